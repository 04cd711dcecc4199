package com.ixvaza.cps.utils.koin

import com.ixvaza.cps.utils.api.GsonAdapterApplier
import org.koin.core.definition.Definition
import org.koin.core.instance.InstanceFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind

/**
 * Kind.Factory builds a new GsonAdapterApplier on every lookup; the name qualifier keeps several
 * appliers apart.
 */
fun Module.gsonAdapterApplier(name: String, definition: Definition<GsonAdapterApplier>): Pair<Module, InstanceFactory<out GsonAdapterApplier>> {
    // Registers a named factory definition in the root scope
    // Returning the module and factory pair lets further DSL calls like bind chain.
    return factory(named(name), definition).bind(GsonAdapterApplier::class)
}
