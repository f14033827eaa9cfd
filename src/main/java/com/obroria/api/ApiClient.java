/*
 * Builds and caches one Retrofit instance for the store's JSON API, with an OkHttp client that
 * logs bodies and adds Accept and User-Agent headers to each request. getRetrofitForUrl first
 * sends the base URL through resolveUrl, which can move it to another server. It reuses the cached
 * instance only while that instance's base URL string equals the resolved one, and any other URL
 * replaces the cache. Responses are parsed by the Gson converter, and calls may return RxJava 2
 * types.
 */
package com.obroria.api;

import android.os.Build;
import android.provider.Settings;

import com.obroria.ObroriaApp;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import gson.converter.GsonConverterFactory;

public class ApiClient
{

    /**
     * Only one instance is kept, so callers that alternate between two base URLs rebuild the
     * client on every switch.
     */
    private static Retrofit        retrofit                   = null;

    public static Retrofit getRetrofit()
    {
        // Default base for the relative service paths; it still goes through resolveUrl, so the
        // system property can redirect it.
        final String baseURL = "https://ws75.aptoide.com/api/7/";
        return getRetrofitForUrl( baseURL );
    }

    public static Retrofit getRetrofitForUrl( final String requestedUrl )
    {
        final String url = resolveUrl( requestedUrl );
        // Rebuilds the client whenever a different base URL is requested
        if (retrofit == null || !retrofit.baseUrl().toString().equals( url ))
        {
            // Level BODY logs headers and full bodies, and logRequest drops each line unless debug
            // logging is on.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor( message -> logRequest( message ) );
            loggingInterceptor.setLevel( HttpLoggingInterceptor.Level.BODY );

            // The logging interceptor is added first, so it runs before addHeaders and sees the
            // request without the Accept and User-Agent headers added later.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor( loggingInterceptor )
                                            .addInterceptor( chain -> addHeaders( chain ) )
                                            .build();

            retrofit = new Retrofit.Builder().baseUrl( url )
                                                  .addCallAdapterFactory( RxJava2CallAdapterFactory.create() )
                                                  .addConverterFactory( GsonConverterFactory.create() )
                                                  .client( client )
                                                  .build();
        }
        return retrofit;
    }

    /**
     * Moves url onto the server named by the obroria.server system property, keeping url's path.
     * For example, with http://127.0.0.1:8765/ set, https://x.example/api/7/ gives
     * http://127.0.0.1:8765/api/7/. Without the property url is returned unchanged.
     */
    public static String resolveUrl( final String url )
    {
        final String server = System.getProperty( "obroria.server" );
        // With the property unset, the URL passes through untouched; otherwise HttpUrl.get throws
        // IllegalArgumentException if either string does not parse as an http or https URL.
        if ( server == null ) return url;
        HttpUrl target = HttpUrl.get( server );
        // Only scheme, host and port are replaced, while the path, query and fragment of url are
        // kept.
        return HttpUrl.get( url ).newBuilder()
                                 .scheme( target.scheme() )
                                 .host( target.host() )
                                 .port( target.port() )
                                 .build()
                                 .toString();
    }

	/**
	 * @param message log line produced by the HTTP logging interceptor
	 */
	private static void logRequest( String message )
    {
        // Returns early so that nothing is logged outside debug mode.
        if ( !Logger.isDebug() ) return;
        Logger.debug( "(from interceptor): " + message );
    }

    /**
     * Adds the Accept and User-Agent headers to every request.
     */
    private static Response addHeaders( Interceptor.Chain chain ) throws IOException
    {
        // ANDROID_ID is read again for every request, and getInstance throws if the Application
        // has not been created yet.
        String userId = Settings.Secure.getString( ObroriaApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID );
        // Semicolon-separated fields: a fixed client tag, device name, "v" plus the Android
        // release, os.arch, the fixed 0x0, "id:" plus ANDROID_ID, and two empty trailing fields.
        // For example, release 9 on aarch64 gives "...;v9;aarch64;0x0;id:<id>;;".
        String headerValue = "aptoide-8.1.0.1;" + DeviceInfo.getDeviceName() + ";v"
                        + Build.VERSION.RELEASE + ";" + System.getProperty( "os.arch" )
                        + ";0x0;id:" + userId + ";;";

        // header() replaces any existing value of the same name instead of adding a second one.
        Request request = chain.request().newBuilder()
                                           .header( "Accept", "Application/JSON" )
                                           .header( "User-Agent", headerValue )
                                           .build();

        return chain.proceed( request );
    }

}
