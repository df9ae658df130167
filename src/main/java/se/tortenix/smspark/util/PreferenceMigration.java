/*
 * Moves data from two older SharedPreferences files into current storage. The app code goes to
 * SharedAppPreferences, and a comma-separated list of registration numbers becomes Vehicle rows
 * through VehicleDao. Each old file is cleared after its data is copied, so a later run finds no
 * keys and does nothing.
 */
package se.tortenix.smspark.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.database.VehicleDao;
import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

public class PreferenceMigration {

    private static List<String> parseCsvList(SharedPreferences sharedPreferences) {
        // The null default marks a missing key. Both a missing key and an empty string produce an
        // empty list.
        String csv = sharedPreferences.getString("csv", null);
        List<String> items = new ArrayList<>();
        if (csv != null) {
            // Splits on a comma plus any following whitespace. For example, "ABC123,
            // XYZ789,,DEF456" gives three entries, because the empty piece from the doubled comma
            // is dropped below.
            String[] splits = csv.split(",\\s*");
            for (int k = 0; k < splits.length; k++) {
                if (splits[k].length() > 0) {
                    items.add(splits[k]);
                }
            }
        }
        return items;
    }

    private static void migrateAppCode(SharedPreferences sharedPreferences) {
        // The caller checks that the key exists first, so the empty default is only a fallback.
        String appCode = sharedPreferences.getString("sms_park_app_code", "");
        SharedAppPreferences.Companion.requireInstance().setAppCode(appCode);
    }

    private static void migrateVehicles(SharedPreferences sharedPreferences, VehicleDao vehicleDao) {
        List<String> regNums = parseCsvList(sharedPreferences);
        for(String regNum: regNums) {
            // Each registration number becomes a vehicle with the fixed values "", 0 and "sedan".
            // Duplicates in the list are each passed to insert.
            vehicleDao.insert(new Vehicle(regNum, "", 0, "sedan"));
        }
    }

    // Moves the app code and saved vehicles from the old preference files, then clears them.
    public static void migrateLegacyPreferences(Context context, VehicleDao vehicleDao) {
        SharedPreferences vehiclePreferences = context.getSharedPreferences("sms_park_user_vehicles", (Context.MODE_PRIVATE));
        SharedPreferences dataPreferences = context.getSharedPreferences("sms_park_data_000", (Context.MODE_PRIVATE));
        if(dataPreferences.contains("sms_park_app_code")) {
            migrateAppCode(dataPreferences);
            // Cleared only after migrateAppCode has stored the value. Clearing first would lose
            // the code.
            dataPreferences.edit().clear().apply();
            // A migrated app code also marks the login flow as finished.
            SharedAppPreferences.Companion.requireInstance().setLoginFlowFinished(true);
        }
        if(vehiclePreferences.contains("csv")) {
            migrateVehicles(vehiclePreferences, vehicleDao);
            // Cleared after every vehicle has been inserted, so the same list is not inserted
            // again on a later run.
            vehiclePreferences.edit().clear().apply();
        }
    }

}
