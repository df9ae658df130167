/*
 * Sets up and drives the app's process for Robolectric tests. start and restart first reset the
 * process-wide singletons through endProcess. start can seed the shared-preferences XML before the
 * Application is first fetched, so the app's onCreate reads those values. follow and waitFor then
 * advance the main looper while the test's Server answers on other threads: follow chains started
 * screens, and waitFor polls a condition. registerAccount talks to that Server with form posts and
 * reads the texted PIN through pin, giving an app code that start can store as a finished login.
 */
package se.tortenix.smspark;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import se.tortenix.server.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, for RunApp and the tests (lazy Application, see package-info: it is
 * created by start()).
 */
final class AppHost {
    private AppHost() {}

    /** Same as start(url, ""): a fresh install. */
    static Application start(String url) throws IOException {
        return start(url, "");
    }

    /**
     * Creates the Application named in the manifest. A non-empty url is first stored as the app's
     * debug base URL (the preference that SmsParkApplication.onCreate reads), a non-empty app code
     * as a finished login with that code.
     */
    static Application start(String url, String appCode) throws IOException {
        // one JVM runs many tests, each with a new Application: the previous one's process goes first
        endProcess();
        // Entries are built as raw lines in Android's shared-preferences XML format; url and
        // appCode go in exactly as given, without XML escaping.
        StringBuilder prefs = new StringBuilder();
        if (!url.isEmpty()) prefs.append("<string name=\"sms_park_debug_url\">").append(url).append("</string>\n");
        // An app code alone is not a login, so both finished flags are written with it and the app
        // routes past intro and registration; MainActivityTest checks that a code without the
        // login flag still opens registration.
        if (!appCode.isEmpty()) {
            prefs.append("<string name=\"sms_park_app_code\">").append(appCode).append("</string>\n")
                    .append("<boolean name=\"sms_park_is_login_flow_finished\" value=\"true\" />\n")
                    .append("<boolean name=\"sms_park_is_intro_flow_finished\" value=\"true\" />\n");
        }
        // With both arguments empty no file is written at all, which is the fresh-install case.
        if (prefs.length() > 0) {
            writePreferences("sms_park_start_parking_settings", prefs.toString());
        }
        // After endProcess this first call creates the Application, so its onCreate already sees
        // the file written above.
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the app's preference file with the given entries, as Android stores it, before the app starts. */
    static void writePreferences(String file, String entries) throws IOException {
        // The data directory lives in Robolectric's temp directory and is reused if it exists;
        // shared_prefs/<name>.xml is where Android's SharedPreferences loads a named file from.
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("se.tortenix.smspark-dataDir")
                .resolve("shared_prefs");
        Files.createDirectories(dir);
        // Files.write replaces any existing file, so every entry the app should see must be passed
        // in this one call.
        Files.write(dir.resolve(file + ".xml"),
                ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" + entries + "</map>\n")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new process of the same install: the running one ends, and a new Application on the same
     * files is created, to which the screens started afterwards belong.
     */
    static Application restart() throws ReflectiveOperationException {
        // The old Application's base context is kept so that the new one reads the same
        // preferences, files and database.
        Application old = RuntimeEnvironment.getApplication();
        endProcess();
        // This needs a no-argument constructor. The instance is not made by Robolectric's own
        // setup, so the steps below do that work by hand.
        Application app = old.getClass().getDeclaredConstructor().newInstance();
        // Application.attach is the platform's hidden method that sets the base context; without
        // it the new instance has no context to reach files or resources through.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, old.getBaseContext()));
        // Later getApplication calls, buildActivity and follow now use this instance. onCreate
        // runs only after endProcess and this swap, so Koin and the singletons it builds belong to
        // the new process.
        RuntimeEnvironment.application = app;
        app.onCreate();
        return app;
    }

    /**
     * Koin, and the process-wide bus, preferences, database, EventBus, last location fix and usage
     * timer, which hold the running app's subscribers and values.
     */
    private static void endProcess() {
        // Koin is stopped first so that the next onCreate can start it again instead of finding a
        // context already running.
        GlobalContext.INSTANCE.stop();
        // Each field is nulled so that its getter builds a new object for the next Application;
        // class and field names must match exactly, or clearStatic fails the test.
        clearStatic(BusProvider.class, "bus");
        clearStatic(se.tortenix.smspark.util.preferences.SharedAppPreferences.class, "instance");
        clearStatic(se.tortenix.smspark.database.SmsparkDatabaseHelper.class, "instance");
        clearStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        clearStatic(se.tortenix.smspark.util.location.FusedLocationProvider.class, "lastLocation");
        // UsageTimer gets a freshly constructed instance in place of null.
        ReflectionHelpers.setStaticField(se.tortenix.smspark.util.UsageTimer.class, "instance",
                ReflectionHelpers.callConstructor(se.tortenix.smspark.util.UsageTimer.class));
    }

    /**
     * Sets a static field to null through reflection. A missing or inaccessible field becomes an
     * AssertionError, so a renamed singleton fails the test at once instead of carrying state into
     * the next one.
     */
    private static void clearStatic(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the intent's activity, then each activity that the open one starts, until none is started. */
    static Activity follow(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        // Each pass builds the named screen through setup (create, start, resume, visible), drains
        // the main looper so that work it posts can start the next screen, then takes the next
        // queued start. The intent must name its component, since that class is loaded by name.
        // The cap of 10 ends screens that keep starting each other. A null first intent returns
        // null; otherwise the last built activity is returned.
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so any further start by the
            // same screen stays queued for the caller.
            intent = shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }

    /** Runs the main looper until the condition holds (the server and the io threads answer meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) {
        // Allows 30 seconds of wall time. Each pass idles the main looper before testing, so
        // results posted by the server and io threads are delivered first. A condition that
        // already holds returns with no sleep at all, and the 20 ms sleep gives those threads time
        // to run.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The four digits of the last PIN texted to the phone. */
    static String pin(Server server, String phone) {
        // Takes the four digits at the very end of the last text sent to the phone, so a text
        // ending in 4821 yields "4821". String.valueOf turns a missing text into "null", which
        // fails the match and raises the assertion below.
        Matcher m = Pattern.compile("(\\d{4})$").matcher(String.valueOf(server.lastSms(phone)));
        if (!m.find()) throw new AssertionError("no PIN sent to " + phone);
        return m.group(1);
    }

    /**
     * Registers an account on the server as the app would (create, check with the texted PIN,
     * confirm with a password) and returns its app code, for tests that start logged in.
     */
    static String registerAccount(Server server, String phone, String socsec) throws IOException {
        // The phone is URL-encoded, so "+46..." is sent as "%2B46..." and not read as a space;
        // socsec goes as given.
        String created = post(server.url() + "appreg/create",
                "cellphone=" + enc(phone) + "&socsec=" + socsec + "&app_type_string=android");
        // The app code is read from the JSON reply with a regex, as the first quoted value of
        // "app_code"; a reply without one becomes the failure message.
        Matcher m = Pattern.compile("\"app_code\"\\s*:\\s*\"([^\"]+)\"").matcher(created);
        if (!m.find()) throw new AssertionError(created);
        // check needs the PIN that create texted, so the order create, check, confirm matters; the
        // same form is reused, and confirm only adds a password.
        String form = "app_code=" + m.group(1) + "&pin_code=" + pin(server, phone) + "&socsec=" + socsec;
        post(server.url() + "appreg/check", form);
        post(server.url() + "appreg/confirm", form + "&password=secret");
        return m.group(1);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Sends the form as a UTF-8 body. getResponseCode performs the request, and any status of 300
     * or more fails the test; otherwise the whole body comes back as a string.
     */
    private static String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 300) throw new AssertionError(url + ": HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
