/*
 * Retrofit declarations of the REST calls the app makes; each path is resolved against the base
 * URL of the Retrofit instance that creates the service.
 */
package app.rennevex.app_gain_city.network.client;

import app.rennevex.app_gain_city.network.model.MembershipInfo;
import app.rennevex.app_gain_city.network.model.MenuItem2;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {

    @GET("menu/api/android")
    Call<ArrayList<MenuItem2>> getMenu();

    /**
     * With encoded = true the username is sent as given, without Retrofit URL-encoding it, while
     * the password is encoded as usual.
     */
    @FormUrlEncoded
    @POST("integration/customer/token")
    Call<String> getToken(@Field(value = "username", encoded = true) String userName, @Field(value = "password") String password);

    /**
     * With Object as the type, Gson returns the cart as generic maps and lists.
     */
    @GET("carts/mine")
    Call<Object> getCart();

    @GET("customers/membershipinfo")
    Call<MembershipInfo> getMembership();



}
