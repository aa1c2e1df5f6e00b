/*
 * Checks that GPS fixes are stored in the app's prefs and reach the server, and that the online
 * list shows nearby users and hides them when Settings turns them off. Fixes are pushed through
 * Robolectric's location manager shadow by fix, and rows are found by their text through
 * ShowFixture.withText, then by climbing to the first ancestor that holds the geo icon. Each test
 * starts its own app through AppHarness and stops it at the end.
 */
package com.renbevia.android;

import static com.renbevia.android.AppHarness.run;
import static com.renbevia.android.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.RenbeViaServer;

/** Geo location: a fix is stored and sent, nearby users are shown, Settings turns them off and on. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from the GPS provider, delivered on the main looper. */
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // run gives the main looper time to deliver the fix before the caller goes on.
        run(100);
    }

    /** The row of the online list that shows the given name, or null. */
    private static View onlineRow(MainActivity activity, String name) {
        return row(activity.findViewById(R.id.onlineServerParticipantsList), name);
    }

    private static View row(View view, String name) {
        View row = ShowFixture.withText(view, name);
        // Climbs from the text view to the first ancestor containing participantImageGeo; the
        // result is null if the name is not shown.
        while (row != null && row.findViewById(R.id.participantImageGeo) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void fixIsStoredAndSentOnceSignedIn() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> app = AppHarness.startApp();
        MainActivity activity = app.get();
        fix(48.2082, 16.3738);
        fix(48.2082, 16.3738);
        // The prefs hold floats, so float literals are compared with zero tolerance.
        assertEquals(48.2082f, activity.GetPrefs().GetLatitude(), 0f);
        assertEquals(16.3738f, activity.GetPrefs().GetLongitude(), 0f);

        waitFor("sign-in", 20000, activity::IsUserLogged);
        String id = activity.GetPrefs().GetLocalUserID();
        RenbeViaServer server = AppHarness.server();
        // Waits until the server's Latitude is no longer the text NaN.
        waitFor("position at the server", 20000, () -> !"NaN".equals(server.user(id).get("Latitude")));
        // Compared as doubles within 1e-5, since the value has passed through float storage.
        assertEquals(48.2082, Double.parseDouble(server.user(id).get("Latitude")), 1e-5);
        assertEquals(16.3738, Double.parseDouble(server.user(id).get("Longitude")), 1e-5);
        AppHarness.stopApp(app);
    }

    @Test
    public void nearbyUsersShownAndSettingsTurnThemOffAndOn() throws Exception {
        ProtocolPeer nearby = ProtocolPeer.signedUp("Nearby");
        RenbeViaCommandWrapper geo = new RenbeViaCommandWrapper();
        // The arguments are longitude then latitude, the reverse of fix's order; the peer ends up
        // about 1.4 km from the app's fix below.
        geo.CreateGeoLocationCommandJSONBody(nearby.userId, 151.2153, -33.8568);
        nearby.request(geo);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> app = AppHarness.startSignedIn();
        MainActivity activity = app.get();
        // The app counts itself signed in on the sign-up reply; its SignIn reaches the server about a second later.
        RenbeViaServer server = AppHarness.server();
        waitFor("sign-in at the server", 10000, () -> "10".equals(server.user(activity.GetPrefs().GetLocalUserID()).get("Status")));
        fix(-33.8688, 151.2093);
        fix(-33.8688, 151.2093);

        waitFor("the nearby user in the online list", 20000, () -> onlineRow(activity, "Nearby") != null);
        assertEquals(View.VISIBLE, onlineRow(activity, "Nearby").findViewById(R.id.participantImageGeo).getVisibility());

        // Opens Settings through the menu; its checkbox is then found in the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        run(300);
        CheckBox showGeo = ShadowDialog.getLatestDialog().findViewById(R.id.showGeoUsers);
        showGeo.performClick();
        assertFalse(showGeo.isChecked());
        // Unticking must take the nearby user out of the online list; ticking again must bring it
        // back within a longer wait.
        waitFor("the nearby user gone", 10000, () -> onlineRow(activity, "Nearby") == null);

        showGeo.performClick();
        waitFor("the nearby user back", 20000, () -> onlineRow(activity, "Nearby") != null);
        nearby.close();
        AppHarness.stopApp(app);
    }
}
