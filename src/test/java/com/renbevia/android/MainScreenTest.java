/*
 * Starts MainActivity and checks its main screen in Robolectric with native graphics, so decoded
 * bitmaps hold real pixels. The first test checks the header texts, the add-friends icon, the
 * three entries of the album strip with their names and covers, and the two menu items with the
 * dialogs they open. The second test checks touches on an empty participants area. Each test
 * starts and stops its own app, and the tests share no state. touch sends a down and up pair
 * through the decor view, so the screen's own touch handling decides what a tap at a given height
 * does; cover and centre compare pictures by one centre pixel.
 */
package com.renbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.renbevia.android.ui.FileBrowserDialog;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.ui.UserSettingsController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The main screen as the launcher starts it: its views, the album strip, the options menu, the participants area. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void mainScreenShowsHeaderAlbumStripAndMenu() throws Exception {
        ActivityController<MainActivity> app = AppHarness.startApp();
        MainActivity activity = app.get();
        ViewGroup albums = (ViewGroup) activity.findViewById(R.id.albumsList);
        // albumsList holds a single child, the strip, and the strip must hold three album views
        // before the loop below can read them; checking any earlier could find an empty or
        // half-filled strip.
        AppHarness.waitFor("album strip", 5000,
                () -> albums.getChildCount() == 1 && ((ViewGroup) albums.getChildAt(0)).getChildCount() == 3);
        ViewGroup strip = (ViewGroup) albums.getChildAt(0);

        assertEquals("Participants", ((TextView) activity.findViewById(R.id.textViewParticipants)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageAddFriends)).getDrawable());
        assertEquals("Albums", ((TextView) activity.findViewById(R.id.textViewAlbums)).getText().toString());
        // A height above zero shows that layout has run and that the participants area takes up
        // space even though it is empty.
        assertTrue(activity.findViewById(R.id.onlineParticipants).getHeight() > 0);
        String[] names = {"Camera", "Art Samples", "Nature Samples"};
        for (int i = 0; i < 3; i++) {
            View album = strip.getChildAt(i);
            assertEquals(names[i], ((TextView) album.findViewById(R.id.albumName)).getText().toString());
            assertNotNull(((ImageView) album.findViewById(R.id.albumImage)).getDrawable());
        }
        // The sample albums show their first bundled sample picture as the cover.
        assertEquals(centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.art_001)), cover(strip, 1));
        assertEquals(centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.nature_001)), cover(strip, 2));

        // The items are read from the appcompat action bar Toolbar's menu.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Create album", menu.findItem(R.id.create_album).getTitle().toString());
        // performIdentifierAction fires the item as a tap would, so the dialog it opens becomes
        // ShadowDialog's latest dialog.
        menu.performIdentifierAction(R.id.action_settings, 0);
        AppHarness.run(200);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof UserSettingsController && settings.isShowing());
        settings.dismiss();
        menu.performIdentifierAction(R.id.create_album, 0);
        AppHarness.run(200);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileBrowserDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        AppHarness.stopApp(app);
    }

    @Test
    public void touchOnEmptyParticipantsAreaOpensPhoneBookOrHelp() throws Exception {
        ActivityController<MainActivity> app = AppHarness.startSignedIn();
        MainActivity activity = app.get();
        View area = activity.findViewById(R.id.onlineParticipants);
        // Precondition: nobody is online, so the touches below land on the empty area.
        assertEquals(0, activity.GetServerOnlineParticipantsList().GetListLength());
        // Registers DeviceContacts for the contacts authority, so the phone book has a provider to
        // query when it opens.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);

        // A touch in the upper half opens the phone book and one in the lower half opens help;
        // with a height of 400 the touches land at y 100 and y 300.
        touch(activity, area, area.getHeight() / 4);
        Dialog phoneBook = ShadowDialog.getLatestDialog();
        assertTrue(phoneBook instanceof PhoneBookController && phoneBook.isShowing());
        phoneBook.cancel();
        AppHarness.run(200);

        touch(activity, area, area.getHeight() * 3 / 4);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof PresentationDialog && help.isShowing());
        // The expected URI is the android.resource scheme with the package name and the raw
        // resource id of the help video.
        assertEquals("android.resource://com.renbevia.android/" + R.raw.help_final,
                shadowOf(((PresentationDialog) help).videoView).getVideoURIString());
        help.dismiss();
        AppHarness.stopApp(app);
    }

    /** A finger put down and lifted at the given height of the view, through the activity's window. */
    private static void touch(MainActivity activity, View view, int y) {
        // Window coordinates are needed because the event goes through the decor view, which
        // treats them as relative to the window; x is the view's horizontal centre.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2, at[1] + y, 0));
        // The up event is at the same point and 50 ms after the down, so it reads as a tap and not
        // a drag.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2, at[1] + y, 0));
        AppHarness.run(300);
    }

    /**
     * Casts assume the album image holds a BitmapDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int cover(ViewGroup strip, int i) {
        ImageView image = (ImageView) strip.getChildAt(i).findViewById(R.id.albumImage);
        return centre(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /**
     * Integer halves pick the pixel; a 101 by 51 bitmap gives (50, 25), returned as a packed ARGB
     * int.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
