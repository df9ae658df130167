package se.tortenix.smspark.migration;

import io.reactivex.l;

import java.util.List;

import retrofit2.y.b_2;
import retrofit2.y.e_2;
import retrofit2.y.k;
import retrofit2.y.p;
import retrofit2.y.q;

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
    @e_2("easypark/check")
    l<MigrationCheckResponse> getMigrationCheck();

    @retrofit2.y.l("easypark/migrate")
    l<MigrateDataResponse> migrate();


    @e_2("easypark/status")
    l<MigrationStatusResponse> getMigrationStatus();

    /**
     * This is the only call here with no response model type. The path placeholder name must match
     * the name given to its parameter, or the request cannot be built.
     */
    @b_2("vehicle/{licenceNumber}")
    io.reactivex.a_2 deleteVehicle(@p("licenceNumber") String licenceNumber);

    /**
     * Uses the same "licenceNumber" placeholder as getVehicle and deleteVehicle; the vehicle
     * object goes alongside it.
     */
    @k("vehicle/{licenceNumber}")
    l<ApiVehicle> updateVehicle(@p("licenceNumber") String licenceNumber, @retrofit2.y.a_2 ApiVehicle vehicle);

    /**
     * "selection" is passed through as given, as in ParkingApi.searchParkings.
     */
    @e_2("parkings")
    l<List<Parking>> getParkings(
            @q("selection") String selection
    );

    @e_2("easypark/texts")
    l<MigrationTextResponse> getMigrationTexts();

    @e_2("vehicles")
    l<List<ApiVehicle>> getVehicles();

    /**
     * Both pin calls send a request object rather than separate fields.
     */
    @retrofit2.y.l("easypark/sendpin")
    l<MigrationSendPinResponse> sendMigrationPin(@retrofit2.y.a_2 MigrationSendPinRequest request);

    @retrofit2.y.l("vehicles")
    l<ApiVehicle> createVehicle(@retrofit2.y.a_2 ApiVehicle parameters);

    @retrofit2.y.l("easypark/verifypin")
    l<MigrationVerifyPinResponse> verifyMigrationPin(@retrofit2.y.a_2 MigrationVerifyPinRequest request);

    @e_2("easypark/review")
    l<MigrationReview> getMigrationReview();

    @e_2("vehicle/{licenceNumber}")
    l<ApiVehicle> getVehicle(@p("licenceNumber") String licenceNumber);
}
