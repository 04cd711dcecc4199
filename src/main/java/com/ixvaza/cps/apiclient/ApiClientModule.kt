/*
 * Holds one process-wide ServiceGenerator that must be set once before it is read. Reading it
 * earlier fails with IllegalStateException from error().
 */
package com.ixvaza.cps.apiclient

import com.ixvaza.cps.apiclient.core.ServiceGenerator

/***
 * Este objeto singleton provee el ServiceGenerator, que se setea una unica vez
 *
 */
@Deprecated("Importar directamente ServiceGenerator usando Koin<")
object ApiClientModule {

    private var currentGenerator: ServiceGenerator? = null

    @JvmStatic
    val serviceGenerator: ServiceGenerator
        get() = currentGenerator
            ?: error("ApiClientModule is not initialized")

    fun setServiceGenerator(generator: ServiceGenerator) {
        // A second call throws, even when it passes the same generator.
        if (currentGenerator == null) currentGenerator = generator
        else throw IllegalStateException("No se puede setear mas de una vez")
    }
}
