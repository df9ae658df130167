/*
 * Routes every app start to a screen and finishes itself without showing its own content. Legacy
 * preferences are migrated first; without an app code or a finished login it opens the intro or
 * registration. Otherwise a VIEW deep link is parsed for a zone code and origin, a notification
 * tap cancels all alarms, a custom action forwards its extras, and any other start opens ongoing
 * parkings when alarms are scheduled, else the default parking screen.
 */
package se.tortenix.smspark;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import se.tortenix.smspark.alarm.AlarmSender;
import se.tortenix.smspark.util.DateTimeUtils;
import se.tortenix.smspark.util.preferences.AppPreferences;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

public class MainActivity extends AppRegRedirectActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Resolved through Koin on the first getValue, which happens after the legacy preferences are
     * migrated.
     */
    private Lazy<AppPreferences> userSettings = KoinJavaComponent.inject(AppPreferences.class);

    private void openHome() {
        Intent intent = ParkingActivityLauncher.createOngoingParkingsIntent(this);
        startActivity(intent);
        finish();
    }

    /**
     * The intro runs only until it is marked finished; after that, unfinished logins go straight
     * to registration.
     */
    private void openStartScreen() {
        Intent intent = SharedAppPreferences.Companion.requireInstance().isIntroFlowFinished() ?
                new Intent(this, AppRegActivity.class) : new Intent(this, IntroActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Splits on '&' and then on each pair's first '=', URL-decoding both halves:
     * "zonecode=123&origin=web" gives {zonecode=123, origin=web} and "a=1=2" gives a mapped to
     * "1=2". A repeated key keeps its first position but its last value; a pair without '=' makes
     * substring(0, -1) throw, and a null query throws on split.
     */
    public static Map<String, String> parseQueryParams(String query) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return queryPairs;
    }


    private void openDefaultScreen() {
        Intent intent = ParkingActivityLauncher.createStartIntent(this);
        startActivity(intent);
        finish();
    }

    private void openWithExtras(Bundle extras) {
        Intent intent = ParkingActivityLauncher.createParkingIntent(this, extras );
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmsParkApplication application = (SmsParkApplication) getApplication();
        // The old app's preferences move in before any routing decision.
        application.migrateLegacyPreferences();
        String appCode = userSettings.getValue().getAppCode();
        DateTimeUtils.INSTANCE.initialize(this);
        boolean loginCompleted = userSettings.getValue().isLoginFlowFinished();
        // Both a stored app code and a finished login are needed to skip the start screens.
        if (appCode.isEmpty() || !loginCompleted) {
            openStartScreen();
        } else {
            Uri data = getIntent().getData();
            Bundle extras = getIntent().getExtras();

            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                if (data != null) {
                    try {
                        Map<String,String> queryParams = parseQueryParams(data.getQuery());
                        String zoneCode = queryParams.get("zonecode");
                        String origin = queryParams.get("origin");

                        Bundle queryStartActivityParams = new Bundle();

                        // Only one to nine digits pass: "123" is kept, while "12a" and a ten-digit
                        // code are dropped silently.
                        if (zoneCode != null && zoneCode.matches("[0-9]{1,9}")) {
                            queryStartActivityParams.putString("zonecode", zoneCode);
                        }

                        if (origin != null) {
                            queryStartActivityParams.putString("origin", origin);
                        }

                        // An empty bundle means neither a valid zone code nor an origin was found,
                        // so the link falls back to the default screen.
                        if (!queryStartActivityParams.isEmpty()) {
                            openWithExtras(queryStartActivityParams);
                        } else {
                            openDefaultScreen();
                        }
                    } catch (Exception e) {
                        // A link without a usable query opens the default screen.
                        Log.e(TAG, "Failed to split query from app link data.");
                        openDefaultScreen();
                    }
                } else {
                    openDefaultScreen();
                }

            } else if (extras != null) {
                // Checked before the action, so a notification tap wins even when the custom
                // action is also set; all alarms are cancelled before ongoing parkings open.
                if (extras.getBoolean("notification")) {
                    AlarmSender.cancelAllAlarms(this);
                    openHome();
                } else if ("se.tortenix.smspark.ACTION".equals(getIntent().getAction())) {
                    // The incoming extras are forwarded unchanged to the parking screen.
                    openWithExtras(extras);
                } else if (extras.containsKey("show_welcome")) {
                    openDefaultScreen();
                } else {
                    // Without a recognised extra, scheduled alarms mean a parking is running, so
                    // the ongoing list opens instead of the start screen.
                    if (AlarmSender.hasScheduledAlarms(this)) {
                        openHome();
                    } else {
                        openDefaultScreen();
                    }
                }
            } else {
                // Plain launches with no link and no extras use the same alarm check as an
                // unrecognised extra.
                if (AlarmSender.hasScheduledAlarms(this)) {
                    openHome();
                } else {
                    openDefaultScreen();
                }
            }
        }
    }
}
