/*
 * Every object here is a Koin definition that ignores the Scope and ParametersHolder it is given
 * and instead resolves its dependencies from the isolated context through
 * KoinServiceLocator.koinOf. Each dependency type is taken from the parameter types of the
 * constructor or provide function being called. Resolution is lazy, inside get, so every
 * dependency must already be registered in that same context when a definition first runs, or that
 * get call fails.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.sdk.data.api.Api
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.api.SettingsApi
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.AuthInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.CommonHeadersInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.LoggingInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.provideApi
import no.ixvora.chatsdk.chat.sdk.data.api.provideOkHttpClient
import no.ixvora.chatsdk.chat.sdk.data.api.provideRetrofit
import no.ixvora.chatsdk.chat.sdk.data.api.provideSettingsApi
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

// The network layer's definitions that NetworkModuleInit registers, each resolved from the isolated Koin context

internal object AuthInterceptorDefinition : Function2<Scope, ParametersHolder, AuthInterceptor> {
    /**
     * Both arguments are resolved by type from AuthInterceptor's constructor, so resolution goes
     * to the isolated context even when Koin invokes this from another scope.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): AuthInterceptor =
        AuthInterceptor(KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(), KoinServiceLocator.koinOf(MyIsolatedKoinContext).get())
}

internal object CommonHeadersInterceptorDefinition : Function2<Scope, ParametersHolder, CommonHeadersInterceptor> {
    /**
     * The same holds here as for the auth interceptor: both arguments come from the isolated
     * context, typed by CommonHeadersInterceptor's constructor.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): CommonHeadersInterceptor =
        CommonHeadersInterceptor(KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(), KoinServiceLocator.koinOf(MyIsolatedKoinContext).get())
}

internal object LoggingInterceptorDefinition : Function2<Scope, ParametersHolder, LoggingInterceptor> {
    /**
     * LoggingInterceptor needs nothing from Koin, so it can be built no matter what else is
     * registered.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): LoggingInterceptor = LoggingInterceptor()
}

internal object OkHttpClientDefinition : Function2<Scope, ParametersHolder, OkHttpClient> {
    override fun invoke(scope: Scope, holder: ParametersHolder): OkHttpClient {
        val koin = KoinServiceLocator.koinOf(MyIsolatedKoinContext)
        // The four arguments are resolved left to right, each typed by the matching parameter of
        // provideOkHttpClient, and all from the one context fetched above.
        return provideOkHttpClient(koin.get(), koin.get(), koin.get(), koin.get())
    }
}

internal object RetrofitDefinition : Function2<Scope, ParametersHolder, Retrofit> {
    override fun invoke(scope: Scope, holder: ParametersHolder): Retrofit =
        provideRetrofit(KoinServiceLocator.koinOf(MyIsolatedKoinContext).get())
}

internal object ApiDefinition : Function2<Scope, ParametersHolder, Api> {
    override fun invoke(scope: Scope, holder: ParametersHolder): Api =
        provideApi(KoinServiceLocator.koinOf(MyIsolatedKoinContext).get())
}

internal object SettingsApiDefinition : Function2<Scope, ParametersHolder, SettingsApi> {
    override fun invoke(scope: Scope, holder: ParametersHolder): SettingsApi =
        provideSettingsApi(KoinServiceLocator.koinOf(MyIsolatedKoinContext).get())
}

internal object NetworkCallsDefinition : Function2<Scope, ParametersHolder, NetworkCalls> {
    override fun invoke(scope: Scope, holder: ParametersHolder): NetworkCalls {
        val koin = KoinServiceLocator.koinOf(MyIsolatedKoinContext)
        // The dispatcher and config are named explicitly, and the middle argument takes its type
        // from the NetworkCalls constructor.
        return NetworkCalls(koin.get<CoroutineDispatcher>(), koin.get(), koin.get<CoreSDKConfig>())
    }
}
