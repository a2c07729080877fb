/*
 * Builds the Retrofit instances the app uses against one base URL, each with lenient Gson
 * conversion. The default instance adds no headers, the auth instance adds an Authorization header
 * holding the raw token, and the bearer instance adds a JSON Accept header and a Bearer
 * Authorization header. Tokens live in static fields that the interceptors read at request time,
 * so updating a field changes the header for every instance that reads it.
 */
package app.rennevex.app_gain_city.network.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit defaultRetrofit = null;
    private static Retrofit authRetrofit = null;
    private static Retrofit bearerRetrofit = null;
    /**
     * Retrofit requires the base URL to end with a slash, and the relative endpoint paths in
     * ApiService are appended after it.
     */
    public static String baseUrl = "https://www.storefront.example//rest/V1/";
    public static String authToken; // value of the Authorization header
    public static String bearerToken; // sent as a Bearer token
    /**
     * A new instance is built on every call rather than the stored one being reused.
     */
    public static Retrofit getDefaultRetrofit() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        defaultRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return defaultRetrofit;
    }

    public static Retrofit getAuthRetrofit(String token) {
        // The token is stored statically and read inside the interceptor on each request, so a
        // later call with another token also changes the header sent by instances built earlier.
        authToken = token;
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.addHeader("Authorization", authToken);
                        return chain.proceed(builder.build());
                    }
                })
                .build();

        authRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return authRetrofit;
    }

    public static Retrofit getBearerRetrofit() {

        // Built once and then reused; bearerToken is not captured here but read per request, so it
        // must be set before the first request and can change later without a rebuild.
        if (bearerRetrofit == null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            builder.addHeader("Accept", "application/json");
                            builder.addHeader("Authorization", "Bearer "+bearerToken);
                            return chain.proceed(builder.build());
                        }
                    })
                    .build();
            bearerRetrofit = new Retrofit.Builder().baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }

        return bearerRetrofit;
    }
}
