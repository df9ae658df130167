package se.tortenix.smspark;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, for RunApp and the tests (which use @LazyApplication(LazyLoad.ON), so
 * that the Application is created by start()).
 */
final class AppHost {
    private AppHost() {}

    /**
     * Creates the Application named in the manifest. A non-empty url is first stored as the app's
     * debug base URL (the preference that SmsParkApplication.onCreate reads).
     */
    static Application start(String url) throws IOException {
        // one JVM runs many tests, each with a new Application: the previous one's Koin goes first
        GlobalContext.INSTANCE.stop();
        if (!url.isEmpty()) {
            Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("se.tortenix.smspark-dataDir")
                    .resolve("shared_prefs");
            Files.createDirectories(prefs);
            Files.write(prefs.resolve("sms_park_start_parking_settings.xml"),
                    ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                            + "<string name=\"sms_park_debug_url\">" + url + "</string>\n</map>\n")
                            .getBytes(StandardCharsets.UTF_8));
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the intent's activity, then each activity that the open one starts, until none is started. */
    static Activity follow(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }
}
