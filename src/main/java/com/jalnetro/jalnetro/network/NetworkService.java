/*
 * Wraps one Retrofit client for the ordering server behind a single shared instance, with one
 * public method per request. On each call, getInstance compares the wanted address and the
 * application context with the current instance and builds a new client when either has changed.
 * Each public method forwards to the private Api interface and adds a bearer token from the stored
 * profile where the server needs the user. updateBundleId returns an unstarted Call rather than an
 * Observable, so its caller must execute or enqueue it.
 */
package com.jalnetro.jalnetro.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnetro.jalnetro.BuildConfig;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.GuestUserBean;
import com.jalnetro.jalnetro.beans.requests.LoginUserBean;
import com.jalnetro.jalnetro.beans.requests.UserBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.CheckZipCodeBean;
import com.jalnetro.jalnetro.beans.response.DeliveryPriceBean;
import com.jalnetro.jalnetro.beans.response.DeliveryZoneRadiusBean;
import com.jalnetro.jalnetro.beans.response.FamilyBean;
import com.jalnetro.jalnetro.beans.response.GeocodeBean;
import com.jalnetro.jalnetro.beans.response.GetDeliveryStartPriceBean;
import com.jalnetro.jalnetro.beans.response.NeedUpdateBean;
import com.jalnetro.jalnetro.beans.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.other.ProfileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * All requests to the ordering server. The server address is the system property
 * "ordering.server.url" when set, else {@link BuildConfig#ServerStartPoint}. Every Observable
 * subscribes on the io scheduler by itself.
 */
public class NetworkService {

    /**
     * Shared by all callers and replaced, not updated, when getInstance sees another address or
     * context. Callers still holding an older reference keep using the old client.
     */
    private static NetworkService instance;

    /**
     * Kept so that each getInstance call can compare it against the wanted address.
     */
    private final String baseUrl;
    /**
     * The application context, or null when the first caller passed none. It is also used to read
     * the profile token.
     */
    private final Context context;
    private final Api api;

    private NetworkService(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        // Retrofit requires the base address to end in '/', and the relative paths in Api are
        // resolved against it. The call adapter makes every Observable subscribe on the io
        // scheduler.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                // Call callbacks on the main thread, as Retrofit does by itself on a device.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(Api.class);
    }

    public static synchronized NetworkService getInstance(Context context) {
        // Read on every call, so setting the property later moves the next caller to a new client
        // for the other address.
        String url = System.getProperty("ordering.server.url", BuildConfig.ServerStartPoint);
        Context appContext = context == null ? null : context.getApplicationContext();
        // Comparing application contexts keeps one client for every activity and fragment of the
        // process. A null context skips the context check and reuses any existing instance, or
        // builds one with a null context when there is none.
        if (instance == null || !instance.baseUrl.equals(url)
                || (appContext != null && instance.context != appContext)) {
            instance = new NetworkService(appContext, url);
        }
        return instance;
    }

    private String token() {
        // Sent as the Authorization header by getReorder, getUser and updateUser. The token is
        // read again for each request, so a new sign-in takes effect without a new instance.
        return "Bearer " + ProfileUtils.getProfileToken(context);
    }

    public Observable<AppCustomizationBean> getAppCustomatization(String familyId) {
        return api.getCustomization(familyId);
    }

    public Observable<FamilyBean> getRestaurantsById(String familyId) {
        return api.getRestaurants(familyId);
    }

    public Observable<GetDeliveryStartPriceBean> requestDeliveryStartPrice(String familyId) {
        return api.getDeliveryStartPrice(familyId);
    }

    /** Restaurants of the family the signed-in user has ordered from. */
    public Observable<List<RestaurantBean>> getReorder(String familyId) {
        return api.getReorder(familyId, token());
    }

    /** Keys platformId, familyId and version. */
    public Observable<NeedUpdateBean> checkUpdate(Map<String, String> params) {
        return api.checkUpdate(params);
    }

    public Observable<UserInfoBean> loginUser(LoginUserBean bean) {
        return api.login(bean);
    }

    /** Keys platformId, familyId and bundleId. */
    public Call<ResponseBody> updateBundleId(Map<String, String> params) {
        // This Call is not started here. Once enqueued, its callbacks arrive on the main thread
        // through the executor set in the constructor.
        return api.updateBundleId(params);
    }

    /** Fails with HttpException 409 when the email already belongs to a user. */
    public Observable<UserInfoBean> createGuestUserBean(GuestUserBean bean) {
        return api.createGuest(bean);
    }

    public Observable<UserInfoBean> getUserInfo() {
        return api.getUser(token());
    }

    public Observable<UpdateUserInfoResponse> updateUserInfo(UserBean bean) {
        return api.updateUser(bean, token());
    }

    public Observable<ArrayList<UserAddressesBean>> getAddressesSearchObservable(String familyId, String query) {
        return api.searchAddresses(familyId, query);
    }

    public Observable<GeocodeBean> getGeocodeDataByPlaceId(String placeId) {
        return api.geocode(placeId);
    }

    public Observable<CheckZipCodeBean> checkZipCode(String postcode, int restId) {
        return api.checkPostcode(restId, postcode);
    }

    public Observable<ArrayList<DeliveryPriceBean>> getZipCodesByRestId(String restId) {
        return api.getPostcodes(restId);
    }

    /** The zone of the address at lat/lng; ref is an optional address reference. */
    public Observable<DeliveryZoneRadiusBean> getDeliveryZones(String restId, double lat, double lng, String ref) {
        // Retrofit leaves a null query parameter out of the URL, so a null ref sends only lat and
        // lng.
        return api.getDeliveryZone(restId, lat, lng, ref);
    }

    /** price = order total before discounts, in currency units. */
    public Observable<PromoCodeResponse> checkPromoCode(String code, int restId, float price) {
        // The float is written into the query as text, so an amount of 12.5 goes out as
        // price=12.5.
        return api.checkPromoCode(restId, code, price);
    }

    public Observable<ArrayList<PaymentMethod>> calculatePaymentFees(NewOrderInfo orderInfo) {
        // The whole order is posted as a JSON body through the Gson converter, and the answer is
        // the list that the payment picker shows.
        return api.paymentFees(orderInfo);
    }

    private interface Api {
        @GET("families/{familyId}/customization")
        Observable<AppCustomizationBean> getCustomization(@Path("familyId") String familyId);

        @GET("families/{familyId}/restaurants")
        Observable<FamilyBean> getRestaurants(@Path("familyId") String familyId);

        @GET("families/{familyId}/delivery-start-price")
        Observable<GetDeliveryStartPriceBean> getDeliveryStartPrice(@Path("familyId") String familyId);

        @GET("families/{familyId}/reorder")
        Observable<List<RestaurantBean>> getReorder(@Path("familyId") String familyId,
                                                    @Header("Authorization") String token);

        @GET("families/{familyId}/addresses")
        Observable<ArrayList<UserAddressesBean>> searchAddresses(@Path("familyId") String familyId,
                                                                 @Query("query") String query);

        /**
         * Each map entry becomes one query parameter.
         */
        @GET("app/update")
        Observable<NeedUpdateBean> checkUpdate(@QueryMap Map<String, String> params);

        /**
         * The map is sent as a JSON object body.
         */
        @POST("app/bundle-id")
        Call<ResponseBody> updateBundleId(@Body Map<String, String> params);

        @POST("users/login")
        Observable<UserInfoBean> login(@Body LoginUserBean bean);

        @POST("users/guest")
        Observable<UserInfoBean> createGuest(@Body GuestUserBean bean);

        @GET("users/me")
        Observable<UserInfoBean> getUser(@Header("Authorization") String token);

        @PUT("users/me")
        Observable<UpdateUserInfoResponse> updateUser(@Body UserBean bean, @Header("Authorization") String token);

        @GET("geocode")
        Observable<GeocodeBean> geocode(@Query("placeId") String placeId);

        @GET("restaurants/{restId}/postcode-check")
        Observable<CheckZipCodeBean> checkPostcode(@Path("restId") int restId, @Query("postcode") String postcode);

        @GET("restaurants/{restId}/postcodes")
        Observable<ArrayList<DeliveryPriceBean>> getPostcodes(@Path("restId") String restId);

        @GET("restaurants/{restId}/delivery-zone")
        Observable<DeliveryZoneRadiusBean> getDeliveryZone(@Path("restId") String restId, @Query("lat") double lat,
                                                           @Query("lng") double lng, @Query("ref") String ref);

        @GET("restaurants/{restId}/promo-code")
        Observable<PromoCodeResponse> checkPromoCode(@Path("restId") int restId, @Query("code") String code,
                                                     @Query("price") float price);

        @POST("orders/payment-fees")
        Observable<ArrayList<PaymentMethod>> paymentFees(@Body NewOrderInfo orderInfo);
    }
}
