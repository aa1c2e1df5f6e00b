package com.renbevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import standin.RenbeViaServer;

/** Prepares the Robolectric device the way a phone is, starts the server stand-in and the app, and runs its looper. */
public final class AppHarness {

    /**
     * Shared by every test in the JVM. It is created on first use and never stopped here, so ports
     * 443 and 5050 stay bound until the JVM exits.
     */
    static RenbeViaServer server;

    private AppHarness() {
    }

    /** The server stand-in on this machine: bootstrap on 443 (the port the app knows), node on 5050. */
    public static synchronized RenbeViaServer server() throws IOException {
        // The method is synchronized, so two first calls cannot both start a server on the same
        // ports.
        if (server == null) {
            server = RenbeViaServer.start(443, 5050);
        }
        return server;
    }

    /** The folders and the Wi-Fi network that every phone has and Robolectric's device lacks. */
    public static void prepareDevice() {
        // mkdirs leaves existing folders as they are, so preparing the device again before each
        // start changes nothing.
        new File("/storage").mkdirs();
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        // the public folders (DCIM, Pictures, ...) lie in the external storage's root, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Clearing first leaves the Wi-Fi entry added below as the only network, and it is also
        // the active one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Every listed network gets a type name: WIFI for the Wi-Fi type and MOBILE for any other.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Starts MainActivity as the launcher does: created, started, resumed and visible. */
    public static ActivityController<MainActivity> startApp() throws IOException {
        // The server is started before the app, so it is already listening when the app first
        // connects.
        server();
        prepareDevice();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Pauses, stops and destroys the app, as leaving it does, so that its threads and connections end. */
    public static void stopApp(ActivityController<MainActivity> app) {
        app.pause().stop().destroy();
        // The looper keeps running for half a second after destroy, so the work queued while the
        // app tears down is carried out.
        run(500);
    }

    /** Starts the app and waits until it has signed in to the server stand-in. */
    public static ActivityController<MainActivity> startSignedIn() throws IOException {
        ActivityController<MainActivity> app = startApp();
        waitForSignIn(app);
        return app;
    }

    /** Waits until the server has the app's user signed in: the app counts itself signed in on the sign-up reply already. */
    public static void waitForSignIn(ActivityController<MainActivity> app) {
        // The user lookup runs twice, and the null check must come before the Status read.
        waitFor("sign-in", 20000, () -> app.get().IsUserLogged() && server.user(app.get().GetPrefs().GetLocalUserID()) != null
                && "10".equals(server.user(app.get().GetPrefs().GetLocalUserID()).get("Status")));
    }

    /** Where the app keeps its settings. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RenbeViaPrefs", Context.MODE_PRIVATE);
    }

    /** An account stored as the app stores its own, so that the app signs in with it. */
    public static void storeCredentials(String userId, String password) {
        // commit writes synchronously, so an app started right after this already reads the
        // account.
        prefs().edit().putString("local_user_id", userId).putString("local_user_pass", password).commit();
    }

    /** Lets the main looper and the app's threads run for the given time. */
    public static void run(long millis) {
        // Each step idles the main looper for 50 ms of clock time and sleeps 50 ms of real time,
        // so background threads move along with it. The time rounds up to whole steps: 120 gives
        // three steps, and 0 or less runs nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        // One round is one condition check and 100 ms of run, so 20000 allows 200 rounds.
        for (long t = 0; t < millis; t += 100) {
            if (condition.getAsBoolean()) {
                return;
            }
            run(100);
        }
        // The check is repeated after the last run, so a condition that became true during it
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
