package net.taldano.altitude.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import net.taldano.altitude.AppConfig;
import net.taldano.altitude.model.BaseResp;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.model.PayListResp;
import net.taldano.altitude.model.WXCodeResp;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Backend calls of the app. The Retrofit client is built on the first getInstance call, against
 * the AppConfig.API_HOST of that moment; later changes to API_HOST do not affect it.
 */
public class ApiService {

    private static ApiService sInstance;

    private final Api mApi;

    interface Api {
        @GET("config")
        Call<ConfigResp> getConfig(@Query("uid") String uid,
                                   @Query("version") String version,
                                   @Query("channel") String channel);

        @FormUrlEncoded
        @POST("order/create")
        Call<WXCodeResp> createOrder(@Field("uid") String uid,
                                     @Field("price") int price,
                                     @Field("period") String period,
                                     @Field("channel") String channel);

        @GET("order/list")
        Call<PayListResp> getPayList(@Query("uid") String uid);

        @FormUrlEncoded
        @POST("user/update")
        Call<BaseResp> updateUser(@Field("uid") String uid,
                                  @Field("name") String name,
                                  @Field("phone") String phone);

        @FormUrlEncoded
        @POST("user/add")
        Call<BaseResp> addUser(@Field("uid") String uid,
                               @Field("name") String name,
                               @Field("phone") String phone);
    }

    private ApiService(String baseUrl) {
        // Retrofit rejects a base URL without a trailing slash.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        // Callbacks touch views and show toasts, so they are posted to the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mApi = retrofit.create(Api.class);
    }

    public static synchronized ApiService getInstance() {
        if (sInstance == null) {
            sInstance = new ApiService(AppConfig.API_HOST);
        }
        return sInstance;
    }

    public Call<ConfigResp> getConfig(String uid, String version, String channel) {
        return mApi.getConfig(uid, version, channel);
    }

    public Call<WXCodeResp> createOrder(String uid, int price, String period, String channel) {
        return mApi.createOrder(uid, price, period, channel);
    }

    public Call<PayListResp> getPayList(String uid) {
        return mApi.getPayList(uid);
    }

    public Call<BaseResp> updateUser(String uid, String name, String phone) {
        return mApi.updateUser(uid, name, phone);
    }

    public Call<BaseResp> addUser(String uid, String name, String phone) {
        return mApi.addUser(uid, name, phone);
    }
}
