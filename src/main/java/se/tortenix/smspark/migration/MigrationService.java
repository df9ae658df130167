/*
 * Declares a Retrofit 2 HTTP API from which Retrofit builds a client. It groups the migration
 * calls (check, migrate, status, texts, PIN send and verify, review) with vehicle create, read,
 * update and delete and a parking search. Every call returns an RxJava type, so no request is made
 * until that type is subscribed to. The paths have no leading slash, so they resolve against the
 * path of the base URL rather than the host root.
 */
package se.tortenix.smspark.migration;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import se.tortenix.smspark.api.model.ApiVehicle;
import se.tortenix.smspark.api.model.MigrateDataResponse;
import se.tortenix.smspark.api.model.MigrationCheckResponse;
import se.tortenix.smspark.api.model.MigrationReview;
import se.tortenix.smspark.api.model.MigrationSendPinRequest;
import se.tortenix.smspark.api.model.MigrationSendPinResponse;
import se.tortenix.smspark.api.model.MigrationStatusResponse;
import se.tortenix.smspark.api.model.MigrationTextResponse;
import se.tortenix.smspark.api.model.MigrationVerifyPinRequest;
import se.tortenix.smspark.api.model.MigrationVerifyPinResponse;
import se.tortenix.smspark.api.model.Parking;

public interface MigrationService {
    @GET("easypark/check")
    Observable<MigrationCheckResponse> getMigrationCheck();

    @POST("easypark/migrate")
    Observable<MigrateDataResponse> migrate();


    @GET("easypark/status")
    Observable<MigrationStatusResponse> getMigrationStatus();

    /**
     * Returns a Completable, so only success or failure reaches the subscriber and no response
     * body is parsed.
     */
    @DELETE("vehicle/{licenceNumber}")
    Completable deleteVehicle(@Path("licenceNumber") String licenceNumber);

    /**
     * The licence number in the path selects the vehicle, the whole ApiVehicle is sent as the
     * body, and the response is emitted as an ApiVehicle.
     */
    @PUT("vehicle/{licenceNumber}")
    Observable<ApiVehicle> updateVehicle(@Path("licenceNumber") String licenceNumber, @Body ApiVehicle vehicle);

    @GET("parkings")
    Observable<List<Parking>> getParkings(
            @Query("selection") String selection
    );

    @GET("easypark/texts")
    Observable<MigrationTextResponse> getMigrationTexts();

    @GET("vehicles")
    Observable<List<ApiVehicle>> getVehicles();

    @POST("easypark/sendpin")
    Observable<MigrationSendPinResponse> sendMigrationPin(@Body MigrationSendPinRequest request);

    @POST("vehicles")
    Observable<ApiVehicle> createVehicle(@Body ApiVehicle parameters);

    @POST("easypark/verifypin")
    Observable<MigrationVerifyPinResponse> verifyMigrationPin(@Body MigrationVerifyPinRequest request);

    @GET("easypark/review")
    Observable<MigrationReview> getMigrationReview();

    @GET("vehicle/{licenceNumber}")
    Observable<ApiVehicle> getVehicle(@Path("licenceNumber") String licenceNumber);
}
