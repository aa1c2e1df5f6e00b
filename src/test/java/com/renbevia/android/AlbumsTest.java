package com.renbevia.android;

import static com.renbevia.android.AppHarness.run;
import static com.renbevia.android.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.ui.ListPicturesController;
import com.renbevia.android.ui.PictureForSelection;
import com.renbevia.android.ui.SelectPicturesGridView;
import com.renbevia.android.utils.BitmapResizer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Albums: create one through the file browser and the picture grid, open one, delete one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {

    @Test
    public void createAlbumFromFolderPictures() throws Exception {
        File trip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        for (int i = 0; i < 3; i++) {
            jpeg(trip, "p" + i + ".jpg");
        }
        ActivityController<MainActivity> app = AppHarness.startApp();
        MainActivity activity = app.get();

        shadowOf(activity).clickMenuItem(R.id.create_album);
        run(300);
        Dialog browser = ShadowDialog.getLatestDialog();
        ListView folders = browser.findViewById(R.id.listViewFileBrowser);
        List<String> names = new ArrayList<>();
        TextView tripRow = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView name = folders.getChildAt(i).findViewById(R.id.textViewFolderName);
            names.add(name.getText().toString());
            if (name.getText().toString().equals("Trip")) {
                tripRow = name;
            }
        }
        assertEquals(List.of("Trip"), names);

        tripRow.performClick();
        run(300);
        Dialog select = ShadowDialog.getLatestDialog();
        GridView grid = select.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        tap(grid, 0);
        tap(grid, 2);
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.imageViewSelected).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.imageViewSelected).getVisibility());

        select.findViewById(R.id.save_selection).performClick();
        run(100);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText albumName = nameDialog.findViewById(R.id.album_name);
        // "Camera" is taken (case ignored): refused, nothing stored, the dialog stays
        albumName.setText("camera");
        nameDialog.findViewById(R.id.save_album).performClick();
        run(100);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Duplicate album name", shadowOf(refusal).getTitle().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nameDialog.isShowing());

        albumName.setText("Trip");
        nameDialog.findViewById(R.id.save_album).performClick();
        run(300);
        assertFalse(nameDialog.isShowing());
        assertNotNull(((ImageView) cover(activity, "Trip").findViewById(R.id.albumImage)).getDrawable());
        JSONArray images = storedAlbum("Trip").getJSONArray("Images");
        assertEquals(2, images.length());
        assertEquals(new File(trip, "p0.jpg").getAbsolutePath(), images.getJSONObject(0).getString("path"));
        assertEquals(new File(trip, "p2.jpg").getAbsolutePath(), images.getJSONObject(1).getString("path"));
        select.cancel();
        browser.cancel();
        AppHarness.stopApp(app);
    }

    @Test
    public void browserListsFoldersWithBrokenPictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File scans = new File(pictures, "Scans");
        File trip = new File(pictures, "Trip");
        scans.mkdirs();
        Files.write(new File(scans, "broken.jpg").toPath(), new byte[] {1, 2, 3});
        jpeg(trip, "p0.jpg");
        Files.write(new File(trip, "broken.jpg").toPath(), new byte[] {1, 2, 3});
        ActivityController<MainActivity> app = AppHarness.startApp();

        shadowOf(app.get()).clickMenuItem(R.id.create_album);
        run(300);
        Dialog browser = ShadowDialog.getLatestDialog();
        ListView folders = browser.findViewById(R.id.listViewFileBrowser);
        assertEquals(2, folders.getChildCount());
        // Scans holds only a broken picture: no thumb; Trip's thumb comes from its good picture
        assertNull(thumb(folders.getChildAt(0)));
        assertNotNull(thumb(folders.getChildAt(1)));
        // a folder gone since the browser listed it gives no thumb
        assertNull(BitmapResizer.GetFirstThumbInFolder(new File(pictures, "Gone").getPath(), 1f));
        browser.cancel();
        AppHarness.stopApp(app);
    }

    @Test
    public void openAlbumSelectsAtMostSixty() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (int i = 0; i < 61; i++) {
            jpeg(camera, "c" + i + ".jpg");
        }
        // the album grid opens only while a friend is online
        try (ProtocolPeer pal = userWithFriend()) {
            ActivityController<MainActivity> app = AppHarness.startApp();
            MainActivity activity = app.get();
            waitFor("the friend online", 20000, () -> activity.GetServerOnlineParticipantsList().GetListLength() == 1);

            cover(activity, "Camera").performClick();
            run(300);
            Dialog album = ShadowDialog.getLatestDialog();
            assertTrue(album instanceof ListPicturesController);
            GridView grid = album.findViewById(R.id.gridview);
            Button selectMax = album.findViewById(R.id.buttonSelectMax);
            assertEquals(61, grid.getAdapter().getCount());
            String first = ((PictureForSelection) grid.getAdapter().getItem(0)).getPicturePath();
            waitFor("the thumbnail in the image loader's memory cache", 5000, () -> !MemoryCacheUtils
                    .findCachedBitmapsForImageUri("file:///" + first, ImageLoader.getInstance().getMemoryCache()).isEmpty());

            selectMax.performClick();
            assertEquals("Clear all", selectMax.getText().toString());
            assertEquals(60, selected(grid));
            // the 61st picture is refused (scrolled to once the grid has laid out the selection)
            run(100);
            while (grid.getLastVisiblePosition() < 60) {
                grid.scrollListBy(grid.getHeight());
            }
            tap(grid, 60);
            assertEquals("Selection limit reached", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogTitle)).getText().toString());
            assertEquals(60, selected(grid));

            selectMax.performClick();
            assertEquals("Select all", selectMax.getText().toString());
            assertEquals(0, selected(grid));
            album.cancel();
            AppHarness.stopApp(app);
        }
    }

    @Test
    public void brokenPictureIsNeverCounted() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (int i = 0; i < 5; i++) {
            jpeg(camera, "c" + i + ".jpg");
        }
        Files.write(new File(camera, "broken.jpg").toPath(), "not a picture".getBytes());
        try (ProtocolPeer pal = userWithFriend()) {
            ActivityController<MainActivity> app = AppHarness.startApp();
            GridView grid = openCamera(app.get());
            int broken = position(grid, "broken.jpg");
            // the two good pictures in the broken one's row (two full rows of three)
            int a = broken / 3 * 3 + (broken % 3 == 0 ? 1 : 0);
            int b = broken / 3 * 3 + (broken % 3 == 2 ? 1 : 2);
            waitFor("the broken picture found out", 5000, () -> !((PictureForSelection) grid.getAdapter().getItem(broken)).getIsPictureValid());
            // a tap on it, a sweep that starts on it and one that ends on it: only the two good pictures swept are counted
            tap(grid, broken);
            sweep(grid, centre(grid, broken), centre(grid, a), MotionEvent.ACTION_UP);
            sweep(grid, centre(grid, b), centre(grid, broken), MotionEvent.ACTION_UP);
            assertEquals(2, selected(grid));
            assertEquals(2, SelectPicturesGridView.counterSelectedImages);
            ShadowDialog.getLatestDialog().cancel();
            AppHarness.stopApp(app);
        }
    }

    @Test
    public void pressOffThePicturesAndCancelledSweepLeaveTheSelectionAlone() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (int i = 0; i < 4; i++) {
            jpeg(camera, "c" + i + ".jpg");
        }
        try (ProtocolPeer pal = userWithFriend()) {
            ActivityController<MainActivity> app = AppHarness.startApp();
            GridView grid = openCamera(app.get());
            tap(grid, 0);
            // a press on the empty grid below the pictures, moved up onto the third picture: the first stays selected
            float[] empty = {centre(grid, 0)[0], grid.getHeight() - 10};
            sweep(grid, empty, centre(grid, 2), MotionEvent.ACTION_UP);
            assertTrue(((PictureForSelection) grid.getAdapter().getItem(0)).isPicSelected());
            // a sweep the system cancels, then a tap on the fourth picture: the tap selects it
            sweep(grid, centre(grid, 1), centre(grid, 2), MotionEvent.ACTION_CANCEL);
            tap(grid, 3);
            assertTrue(((PictureForSelection) grid.getAdapter().getItem(3)).isPicSelected());
            ShadowDialog.getLatestDialog().cancel();
            AppHarness.stopApp(app);
        }
    }

    @Test
    public void deleteAlbumByLongPress() throws Exception {
        ActivityController<MainActivity> app = AppHarness.startApp();
        MainActivity activity = app.get();
        waitFor("the album strip", 5000, () -> cover(activity, "Art Samples") != null);
        // Camera is never offered for deletion
        cover(activity, "Camera").performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        cover(activity, "Art Samples").performLongClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this album?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertNull(cover(activity, "Art Samples"));
        assertNull(storedAlbum("Art Samples"));
        assertNotNull(storedAlbum("Nature Samples"));
        AppHarness.stopApp(app);
    }

    @Test
    public void startsOnAPhoneWithoutACameraFolder() throws Exception {
        AppHarness.server();
        AppHarness.prepareDevice();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(new File(dcim, "Camera").delete() && dcim.delete());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the album strip", 5000, () -> cover(app.get(), "Camera") != null);
        assertEquals(0, storedAlbum("Camera").getJSONArray("Images").length());
        // a DCIM folder without its Camera folder: the settings load all the same
        dcim.mkdirs();
        assertEquals(0, new AppPreferences(app.get()).GetCameraImagesList().size());
        AppHarness.stopApp(app);
    }

    @Test
    public void keepsAnAlbumMadeOnceTheSamplesAreGoneWithoutItsDeletedPicture() throws Exception {
        File trip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        jpeg(trip, "p0.jpg");
        jpeg(trip, "p1.jpg");
        ActivityController<MainActivity> app = AppHarness.startApp();
        AppPreferences prefs = app.get().GetPrefs();
        // both samples deleted (long press), so only Camera is left; then the name dialog's save
        prefs.deleteAlbum("Art Samples");
        prefs.deleteAlbum("Nature Samples");
        prefs.insertNewAlbum("Trip", new ArrayList<>(List.of(new File(trip, "p0.jpg").getAbsolutePath(),
                new File(trip, "p1.jpg").getAbsolutePath())));
        assertEquals(2, storedAlbum("Trip").getJSONArray("Images").length());

        // a picture deleted on the phone leaves the album when the settings are loaded again, as at the next start
        assertTrue(new File(trip, "p1.jpg").delete());
        new AppPreferences(app.get());
        JSONObject album = storedAlbum("Trip");
        assertEquals(1, album.getJSONArray("Images").length());
        assertEquals(new File(trip, "p0.jpg").getAbsolutePath(), album.getJSONArray("Images").getJSONObject(0).getString("path"));
        assertFalse(album.has("Trip"));
        AppHarness.stopApp(app);
    }

    @Test
    public void keepsTheAlbumsWhenAnSdCardIsPutIn() throws Exception {
        ActivityController<MainActivity> app = AppHarness.startApp();
        File card = new File("/storage/extSdCard");
        try {
            // the card comes after the first start, at first without its DCIM folder, then with it
            assertTrue(card.mkdirs());
            new AppPreferences(app.get());
            assertTrue(new File(card, "DCIM").mkdir());
            AppPreferences prefs = new AppPreferences(app.get());
            assertNotNull(storedAlbum("Art Samples"));
            // an album made with the card in is kept
            prefs.insertNewAlbum("Trip", new ArrayList<>());
            assertNotNull(storedAlbum("Trip"));
        } finally {
            new File(card, "DCIM").delete();
            card.delete();
        }
        AppHarness.stopApp(app);
    }

    /** Opens the Camera album's grid once the friend is online (the grid opens only then). */
    private static GridView openCamera(MainActivity activity) {
        waitFor("the friend online", 20000, () -> activity.GetServerOnlineParticipantsList().GetListLength() == 1);
        cover(activity, "Camera").performClick();
        run(300);
        return ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
    }

    /** The grid position of the picture with the given file name. */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((PictureForSelection) grid.getAdapter().getItem(i)).getPicturePath().endsWith("/" + name)) {
                return i;
            }
        }
        throw new AssertionError("no picture " + name);
    }

    /** Signs up a user who has an online friend; the app will sign in as that user. Returns the friend. */
    private static ProtocolPeer userWithFriend() throws Exception {
        ProtocolPeer pal = ProtocolPeer.signedUp("Pal");
        try (ProtocolPeer me = ProtocolPeer.signedUp("Me")) {
            me.befriend(pal, "t1", "Pal", "Me");
            AppHarness.storeCredentials(me.userId, me.password);
        }
        return pal;
    }

    private static int selected(GridView grid) {
        int n = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            n += ((PictureForSelection) grid.getAdapter().getItem(i)).isPicSelected() ? 1 : 0;
        }
        return n;
    }

    private static void jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static Bitmap thumb(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewFolderThumb)).getDrawable()).getBitmap();
    }

    /** A finger's tap on the grid cell at the position. */
    private static void tap(GridView grid, int position) {
        float[] c = centre(grid, position);
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, c[0], c[1], 0));
        run(100);
    }

    /** A finger pressed at one point and moved to another, where it is lifted or the system cancels the gesture. */
    private static void sweep(GridView grid, float[] from, float[] to, int end) {
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, end, to[0], to[1], 0));
        run(100);
    }

    /** The centre of the grid cell at the position. */
    private static float[] centre(GridView grid, int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return new float[] {cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f};
    }

    /** The cover in the album strip with the given name, or null. */
    private static View cover(MainActivity activity, String name) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.albumsList)).getChildAt(0);
        if (strip == null) {
            return null;
        }
        for (int i = 0; i < strip.getChildCount(); i++) {
            View album = strip.getChildAt(i);
            if (album.getVisibility() == View.VISIBLE
                    && name.equals(((TextView) album.findViewById(R.id.albumName)).getText().toString())) {
                return album;
            }
        }
        return null;
    }

    /** The album of that name in the stored preferences, or null. */
    private static JSONObject storedAlbum(String name) throws Exception {
        String albums = RuntimeEnvironment.getApplication().getSharedPreferences("RenbeViaPrefs", Context.MODE_PRIVATE)
                .getString("albums_list", "{}");
        JSONArray list = new JSONObject(albums).getJSONArray("Albums");
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("AlbumName"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
