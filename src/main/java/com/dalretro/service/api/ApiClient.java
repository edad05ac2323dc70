package com.dalretro.service.api;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates implementations of the API endpoints defined by the {@code service} interface.
 */
public class ApiClient {

    // URL del servicio
    public static String baseUrl;

    private static Retrofit.Builder retrofitBuilder;
    private static OkHttpClient.Builder clientBuilder;
    public static Retrofit retrofit;

    /* Setters */

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /* Service helpers */

    /**
     * Creates an implementation of the API endpoints defined by the {@code service} interface.
     * If the API is not protected, there is no credential requires for consume the service.
     */
    public static <S> S createService(Class<S> serviceClass, Gson defaultGson) {
        // Used for endpoints called without credentials, where no Authorization header is added.
        return createService(serviceClass, defaultGson, null, null);
    }

    /**
     * Creates an implementation of the API endpoints defined by the {@code service} interface.
     */
    public static <S> S createService(Class<S> serviceClass, Gson defaultGson, String username, String password) {
        // Builders are recreated on every call, so no interceptor or converter leaks between
        // services. The static retrofit field holds only the last one built.
        clientBuilder = new OkHttpClient.Builder();
        retrofitBuilder = new Retrofit.Builder();
        // Retrofit requires the base URL to end with "/". setBaseUrl must run before any service
        // is created.
        retrofitBuilder.baseUrl(baseUrl);
        // Use the given Gson if any, otherwise a default one
        if (defaultGson != null) {
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(defaultGson));
        } else {
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        }

        // Add Interceptor if web service is protected
        if (username != null && password != null) {
            // concatenate username and password with colon for authentication
            final String credentials = username + ":" + password;
            // create a basic Base64 encoding of the string
            final String basicAuthAuthorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            // The auth header is added only when both username and password are non-null.
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Authorization", basicAuthAuthorization)
                            .header("Accept", "application/json")
                            .method(original.method(), original.body());
                    // Build request with its headers
                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }

        OkHttpClient client = clientBuilder.build();
        retrofit = retrofitBuilder.client(client).build();
        return retrofit.create(serviceClass);
    }

}
