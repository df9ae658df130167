/*
 * Retrofit 1 declarations for the parking back end: starting, stopping and editing parkings, zone
 * lookup and restriction checks, feature search, account and payment details, customer connection
 * and web login. Each method returns void and takes an ApiCallback last, so the request runs
 * asynchronously and the parsed response or failure goes to that callback. Five methods post to
 * the same /parking/start path and differ only in which form fields they send. Three methods PATCH
 * /parking/{number}, each sending one field.
 */
package se.tortenix.smspark.service;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import se.tortenix.smspark.api.model.Account;
import se.tortenix.smspark.api.model.AlteredParkingResponse;
import se.tortenix.smspark.api.model.CustomerConnectionInfo;
import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.api.model.Payment;
import se.tortenix.smspark.api.model.WebLogin;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.api.model.ZoneRestriction;
import se.tortenix.smspark.controller.ApiCallback;

public interface ParkingApi {
    /**
     * Sends an explicit end time as the stoptime string. use_available_customer_connection is an
     * int flag. lat and lng are boxed Doubles, so they may be null, and Retrofit then leaves those
     * fields out.
     */
    @FormUrlEncoded
    @POST("/parking/start")
    void startParking(@Field("zonecode") int zonecode, @Field("regnum") String regnum,
                      @Field("stoptime") String timestamp,
                      @Field("use_available_customer_connection") int useAvailableCustomerConnection,
                      @Field("evcs_id") String evcsID,
                      @Field("lat") Double lat,
                      @Field("lng") Double lng,
                      ApiCallback<AlteredParkingResponse> apiCallback);
    @GET("/parking/{number}")
    void getParking(@Path("number") String number, ApiCallback<Parking> apiCallback);
    /**
     * Same request as startParking, but it sends a duration in the time field instead of stoptime.
     */
    @FormUrlEncoded
    @POST("/parking/start")
    void startParkingByTime(@Field("zonecode") int zonecode,
                         @Field("regnum") String regnum,
                         @Field("time") String minutes,
                         @Field("use_available_customer_connection") int useAvailableCustomerConnection,
                         @Field("evcs_id") String evcsID,
                         @Field("lat") Double lat,
                         @Field("lng") Double lng,
                       ApiCallback<AlteredParkingResponse> apiCallback);

    @FormUrlEncoded
    @POST("/parking/stop")
    void stopParking(@Field("number") String number, ApiCallback<AlteredParkingResponse> apiCallback);
    /**
     * Sends one query parameter for each map entry.
     */
    @GET("/zones")
    void getZones(@QueryMap Map<String, String> parameters, ApiCallback<List<Zone>> apiCallback);
    /**
     * Passes the selection string unchanged as a query parameter.
     */
    @GET("/parkings")
    void searchParkings(@Query("selection") String selection, ApiCallback<List<Parking>> apiCallback);

    @FormUrlEncoded
    @POST("/parking/stoprepeating")
    void stopRepeatingParking(@Field("number") String number,
                              ApiCallback<AlteredParkingResponse> apiCallback);

    @GET("/account/details")
    void getAccountDetails(ApiCallback<Account> apiCallback);

    /**
     * Long-term variant that sends long_term_id and a repeating int flag instead of a stop time or
     * duration, and has no evcs_id field.
     */
    @FormUrlEncoded
    @POST("/parking/start")
    void startLongTermParking(@Field("zonecode") int zonecode,
                              @Field("regnum") String regnum,
                              @Field("long_term_id") String longTermId,
                              @Field("repeating") int repeating,
                              @Field("use_available_customer_connection") int useAvailableCustomerConnection,
                              @Field("lat") Double lat,
                              @Field("lng") Double lng,
                              ApiCallback<AlteredParkingResponse> apiCallback);

    /**
     * Duration variant of startParkingByTime that sends no evcs_id field at all.
     */
    @FormUrlEncoded
    @POST("/parking/start")
    void startParkingByTimeNoEvcs(@Field("zonecode") int zonecode, @Field("regnum") String regnum,
                                  @Field("time") String timestamp,
                                  @Field("use_available_customer_connection") int useAvailableCustomerConnection,
                                  @Field("lat") Double lat, @Field("lng") Double lng,
                                  ApiCallback<AlteredParkingResponse> apiCallback);

    /**
     * Only the comment field is sent in the form body.
     */
    @FormUrlEncoded
    @PATCH("/parking/{number}")
    void updateParkingComment(@Path("number") String number, @Field("comment") String comment,
                              ApiCallback<Parking> apiCallback);

    /**
     * lat, lon and distance are primitives, so all three are always sent. The response reaches the
     * callback as a raw JsonElement, not a model class.
     */
    @GET("/features/search")
    void searchFeatures(@Query("app_code") String appCode,
                        @Query("lat") double lat, @Query("lon") double lon,
                        @Query("distance") int distance,
                        @Query("include_disabled_when_migrated") int includeDisabledWhenMigrated,
                        ApiCallback<JsonElement> apiCallback);

    @GET("/zone/{zonecode}")
    void getZone(@Path("zonecode") int zonecode,
                 @Query("include_disabled_when_migrated") int includeDisabledWhenMigrated, ApiCallback<Zone> apiCallback);

    /**
     * Here stoptime is an int, unlike the String used by the start calls, so it is always sent and
     * can never be null.
     */
    @FormUrlEncoded
    @PATCH("/parking/{number}")
    void updateParkingStopTime(@Path("number") String number, @Field("stoptime") int stoptime,
                               ApiCallback<Parking> apiCallback);

    @GET("/customer/connection")
    void getCustomerConnection(@Query("regnum") String regnum, ApiCallback<CustomerConnectionInfo> apiCallback);

    /**
     * Stop-time variant of startParking that sends no evcs_id field at all.
     */
    @FormUrlEncoded
    @POST("/parking/start")
    void startParkingNoEvcs(@Field("zonecode") int zonecode, @Field("regnum") String regnum,
                                  @Field("stoptime") String timestamp,
                                  @Field("use_available_customer_connection") int useAvailableCustomerConnection,
                                  @Field("lat") Double lat, @Field("lng") Double lng,
                                  ApiCallback<AlteredParkingResponse> apiCallback);
    /**
     * Checks a zone for a duration given in time; checkZoneRestrictionWithStart calls the same
     * path and adds starttime.
     */
    @GET("/zone/{zonecode}/check")
    void checkZoneRestriction(@Path("zonecode") int zonecode, @Query("time") int time,
                              ApiCallback<ZoneRestriction> apiCallback);
    @GET("/zone/{zonecode}/check")
    void checkZoneRestrictionWithStart(@Path("zonecode") int zonecode, @Query("starttime") int startTime,
                              @Query("time") int time,
                              ApiCallback<ZoneRestriction> apiCallback);

    /**
     * The login parameters go in a query map, so they appear in the request URL.
     */
    @GET("/weblogin")
    void getWebLogin(@QueryMap Map<String, String> params, ApiCallback<WebLogin> apiCallback);

    @GET("/account/payment")
    void getAccountPayment(ApiCallback<Payment> apiCallback);
    @FormUrlEncoded
    @PATCH("/parking/{number}")
    void updateParkingRegnum(@Path("number") String number, @Field("regnum") String regnum, ApiCallback<Parking> parkingApiCallback);
}
