/*
 * Builds the Koin module that wires up this SDK's HTTP stack and the typed service generator for
 * the payment gateway endpoints. Two shared header interceptors are created first. The
 * Authorization one is handed to the token holder and also placed in the consumer interceptor
 * list, so both refer to one instance. The interceptor list, endpoint provider, response adapter
 * factory and a long list of Gson adapter appliers then feed a single ServiceGeneratorBuilder. Its
 * build() result is the object that endpoint creation uses. Definitions are resolved lazily by
 * Koin, so the arguments captured here are only read when a definition is first requested.
 */
package com.ixvaza.payments.transaction.core.koinDI

import com.ixvaza.cps.apiclient.config.ConsumerInterceptors
import com.ixvaza.cps.apiclient.config.EndpointProvider
import com.ixvaza.cps.apiclient.core.DefaultNetworkErrorApiHandler
import com.ixvaza.cps.apiclient.core.HeaderInterceptor
import com.ixvaza.cps.apiclient.core.ServiceGeneratorBuilder
import com.ixvaza.cps.apiclient.logging.LoggingInterceptor
import com.ixvaza.cps.apiclient.logging.NetworkMessageLogger
import com.ixvaza.cps.apiclient.responseAdapter.NetworkErrorApiHandler
import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponseAdapterFactory
import com.ixvaza.cps.model.endpoints.EndpointFactory
import com.ixvaza.cps.model.endpoints.EndpointValidator
import com.ixvaza.cps.model.endpoints.URLUtilEndpointValidator
import com.ixvaza.cps.model.model.AccountType
import com.ixvaza.cps.services.core.TokenHolder
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.ixvaza.payments.transaction.api.gsonAdapter.GwAddressGsonAdapterDeclarations
import com.ixvaza.payments.transaction.api.gsonAdapter.GwEstablishmentGsonAdapterDeclarations
import com.ixvaza.payments.transaction.api.gsonAdapter.GwMerchantGsonAdapterDeclarations
import com.ixvaza.payments.transaction.core.api.gsonAdapter.AccountTypeJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwAmountsJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwBillingInfoJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwCancelJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwCancelResponseJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwCardHolderAuthenticationMethodJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwCardInfoJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwConfirmationJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwContextJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwDeferredErrorJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwDeviceJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwEndUserInterfaceJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwEntryModeJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwPaymentMethodJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwPaymentPlanJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwProcessErrorJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwReaderTypeJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwRefundJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwRefundResponseJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwReversalJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwReversalResponseJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwSaleJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwSaleResponseJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwSensitiveDataItemJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.GwTerminalCapabilitiesJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.TaxJsonAdapter
import com.ixvaza.payments.transaction.core.api.gsonAdapter.TaxesJsonAdapter
import com.ixvaza.payments.transaction.core.configuration.ApiConfiguration
import com.ixvaza.payments.transaction.core.configuration.Compilation
import com.ixvaza.payments.transaction.core.configuration.api.PaymentsModuleEndpointProvider
import com.ixvaza.payments.transaction.core.configuration.api.PaymentsModuleTokenHolder
import com.ixvaza.payments.transaction.model.Tax
import com.ixvaza.payments.transaction.model.Taxes
import com.ixvaza.payments.transaction.model.gateway.GwAmount
import com.ixvaza.payments.transaction.model.gateway.GwBillingInfo
import com.ixvaza.payments.transaction.model.gateway.GwCancel
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.gateway.GwCardHolderAuthenticationMethod
import com.ixvaza.payments.transaction.model.gateway.GwCardInfo
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwContext
import com.ixvaza.payments.transaction.model.gateway.GwDeferredError
import com.ixvaza.payments.transaction.model.gateway.GwDevice
import com.ixvaza.payments.transaction.model.gateway.GwEndUserInterface
import com.ixvaza.payments.transaction.model.gateway.GwEntryMode
import com.ixvaza.payments.transaction.model.gateway.GwPaymentMethod
import com.ixvaza.payments.transaction.model.gateway.GwPaymentPlan
import com.ixvaza.payments.transaction.model.gateway.GwProcessError
import com.ixvaza.payments.transaction.model.gateway.GwReaderType
import com.ixvaza.payments.transaction.model.gateway.GwRefund
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.payments.transaction.model.gateway.GwSensitiveDataItem
import com.ixvaza.payments.transaction.model.gateway.GwTerminalCapabilities
import com.google.gson.reflect.TypeToken
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Stateless holder; callers pass the debug flag and API configuration each time they need the
 * module, and both are captured by the definition lambdas below.
 */
internal object ServiceGeneratorModule {
    @OptIn(ExperimentalStdlibApi::class)
    fun module(isDebug: Boolean, apiConfiguration: ApiConfiguration): Module = module {
        // Registered as single so that the token holder and the interceptor list below receive the
        // very same object; a factory here would give them separate instances and the holder would
        // no longer share its interceptor with the request chain.
        single<HeaderInterceptor>(named("AUTH_HEADER_INTERCEPTOR")) {
            HeaderInterceptor("Authorization")
        }
        // get<Compilation>() must be satisfied by a module loaded alongside this one, otherwise
        // Koin fails when this interceptor is first resolved.
        single<HeaderInterceptor>(named("ANDROID_SDK_VERSION_HEADER_INTERCEPTOR")) {
            HeaderInterceptor("X-AndroidSdkVersion", get<Compilation>().versionName)
        }
        // A factory, so each injection gets a new holder, but every holder wraps the one singleton
        // Authorization interceptor registered above.
        factory<TokenHolder> { PaymentsModuleTokenHolder(get(named("AUTH_HEADER_INTERCEPTOR"))) }

        // One logger shared by every consumer that asks for NetworkMessageLogger, including the
        // debug logging interceptor below.
        single { NetworkMessageLogger(50) }
        // Interceptors configuration implementation
        single {
            // List order is fixed: Authorization header, SDK version header, then the consumer's
            // own interceptors from apiConfiguration, and the logging interceptor last when
            // enabled.
            ConsumerInterceptors(
                buildList {
                    add(get<HeaderInterceptor>(named("AUTH_HEADER_INTERCEPTOR")))
                    add(get<HeaderInterceptor>(named("ANDROID_SDK_VERSION_HEADER_INTERCEPTOR")))
                    // apiConfiguration is read here, when this single is first created, not when
                    // module() is called.
                    addAll(apiConfiguration.lastToAddInterceptors.interceptors)
                    // In non-debug builds no LoggingInterceptor is created, so the logger above is
                    // then only built if something else requests it.
                    if (isDebug) {
                        // Both arguments are resolved by type from this module's graph; the
                        // constructor decides which definitions they map to.
                        add(LoggingInterceptor(get(), get()))
                    }
                },
            )
        }
        // Endpoint configuration implementation
        factory<EndpointProvider> { PaymentsModuleEndpointProvider(apiConfiguration.endpoint, get()) }
        // Endpoint creation utilities
        factory<NetworkErrorApiHandler> { DefaultNetworkErrorApiHandler("Unexpected error") } // Provide your own implementation if you need to handle unexpected errors for Endpoint calls
        // A new validator per request for it; EndpointFactory below receives one through get().
        factory<EndpointValidator> { URLUtilEndpointValidator() }
        // Built fresh on each injection; its dependency is resolved by the constructor's parameter
        // type.
        factory { EndpointFactory(get()) }
        // Server response handler implementation
        factory { NetworkResponseAdapterFactory(get(), "com.trasactionSdk.STATUS_CODE") }
        // ServiceGenerator builder definition, it allows the typed endpoints creation
        single {
            // The builder is not registered itself; only the value returned by build() becomes the
            // singleton, so the interceptors, endpoint provider and adapter factory are resolved
            // once, at first use.
            ServiceGeneratorBuilder(
                endpointProvider = get(),
                gsonAdapterAppliers = buildList {
                    // Merchant, establishment and address adapter appliers come as ready-made
                    // lists and are added before the individual appliers below.
                    addAll(GwMerchantGsonAdapterDeclarations.gsonAdapterAppliers)
                    addAll(GwEstablishmentGsonAdapterDeclarations.gsonAdapterAppliers)
                    addAll(GwAddressGsonAdapterDeclarations.gsonAdapterAppliers)

                    // Each anonymous TypeToken subclass keeps the full generic type at runtime,
                    // which is what lets an adapter be keyed to a specific type rather than an
                    // erased one.
                    add(GsonAdapterApplier(object : TypeToken<GwBillingInfo>() {}.type, GwBillingInfoJsonAdapter()))
                    // Here you can add all other type adapters that your consumer needs to adapt
                    add(GsonAdapterApplier(object : TypeToken<Taxes.BreakDown>() {}.type, TaxesJsonAdapter()))
                    // Keyed to List<GwAmount>, not GwAmount, so this adapter is tied to the whole
                    // amount list as one value.
                    add(GsonAdapterApplier(object : TypeToken<List<GwAmount>>() {}.type, GwAmountsJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<Tax>() {}.type, TaxJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwCancel>() {}.type, GwCancelJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwCancelResponse>() {}.type, GwCancelResponseJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwCardHolderAuthenticationMethod>() {}.type, GwCardHolderAuthenticationMethodJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwCardInfo>() {}.type, GwCardInfoJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwSensitiveDataItem>() {}.type, GwSensitiveDataItemJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwConfirmation>() {}.type, GwConfirmationJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwContext>() {}.type, GwContextJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwEndUserInterface>() {}.type, GwEndUserInterfaceJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwEntryMode>() {}.type, GwEntryModeJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwPaymentMethod>() {}.type, GwPaymentMethodJsonAdapter()))
                    // AccountType comes from the shared cps model package, not the gateway model,
                    // but is adapted alongside the gateway types.
                    add(GsonAdapterApplier(object : TypeToken<AccountType>() {}.type, AccountTypeJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwPaymentPlan>() {}.type, GwPaymentPlanJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwReaderType>() {}.type, GwReaderTypeJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwRefund>() {}.type, GwRefundJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwRefundResponse>() {}.type, GwRefundResponseJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwReversal>() {}.type, GwReversalJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwReversalResponse>() {}.type, GwReversalResponseJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwSale>() {}.type, GwSaleJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwSaleResponse>() {}.type, GwSaleResponseJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwTerminalCapabilities>() {}.type, GwTerminalCapabilitiesJsonAdapter()))
                    // The key string passed here is the same one given to
                    // NetworkResponseAdapterFactory above; if one is changed the other has to
                    // change with it so both refer to the same status code key.
                    add(GsonAdapterApplier(object : TypeToken<GwProcessError>() {}.type, GwProcessErrorJsonAdapter("com.trasactionSdk.STATUS_CODE")))
                    add(GsonAdapterApplier(object : TypeToken<GwDeferredError>() {}.type, GwDeferredErrorJsonAdapter()))
                    add(GsonAdapterApplier(object : TypeToken<GwDevice>() {}.type, GwDeviceJsonAdapter()))
                },
                networkInterceptors = get(),
                networkResponseAdapterFactory = get(),
            ).build()
        }
    }
}
