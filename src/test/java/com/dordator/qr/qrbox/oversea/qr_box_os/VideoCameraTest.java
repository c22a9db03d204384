/*
 * Robolectric tests for the video and photo screen opened from the main menu's zoom list, run
 * against the stub server. afterGuide opens the screen, closes the step guide it starts, and
 * delivers a location. Each capture test then completes the capture the screen started, either the
 * system video capture or the app's camera tracking screen, and returns its result with
 * receiveResult. assertUploaded and shared then check the WebDAV upload, the InsertRecord entry,
 * the preview and the share intent. Other tests check MergeBitmap directly, the media-store
 * insert, when location listeners are registered, and failing uploads, with a minimal media-store
 * provider and a media-scanner shadow nested in the class.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import apparatus.com.camera.MergeBitmap;
import apparatus.com.camera.PictureInformation;

import com.dordator.qr.qrbox.oversea.qr_box_os.activity.CampaignActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.QRCameraTrackingActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.VideoAndCameraActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import qrstub.StubServer;

/** Video and photo capture, upload and share, from the main menu's zoom list. */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraTest {

    /**
     * Path prefix under which the stub server keeps uploaded files. It is both the key in
     * StubServer.files() and part of the url stored in each record.
     */
    private static final String WEBDAV = "/owncloud/remote.php/webdav/QR_OS/";

    @Before
    public void setUp() throws Exception {
        TestHelper.startServer();
        // Only location is granted here; the tests that need the camera and storage grant those
        // themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // FileProvider keeps its roots in a static cache, while each test gets a new external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private field found by reflection; if it is absent, getDeclaredField throws
        // and every test fails in setup.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void finishCalls() throws Exception {
        TestHelper.finishCalls();
    }

    @Test
    public void videoIsRecordedAfterTheGuideThenUploadedRecordedAndShared() throws Exception {
        // Item 1 of the zoom list is the video entry, and its guide is step-video.png.
        VideoAndCameraActivity screen = afterGuide(1, "/static/step-video.png");
        Intent camera = ZoomBookingTest.started(MediaStore.ACTION_VIDEO_CAPTURE);
        // The screen supplies the output Uri in the capture intent, and a camera app would write
        // the clip there.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] clip = "a recorded clip".getBytes("UTF-8");
        // Writes the clip through the content resolver, as a camera app would.
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(clip);
        }
        // The phone's media framework reads the clip for the preview.
        String name = output.getLastPathSegment();
        // The metadata is keyed by the file path under external storage that the output Uri's last
        // segment maps to.
        String path = new File(Environment.getExternalStorageDirectory(), "Double A QR/" + name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame sits at 500000 µs, i.e. 0.5 s into the clip whose duration is given as 1000
        // ms.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(output));

        // Type "2" is what the record stores for a video.
        assertUploaded(screen, name, clip, "2");
        Intent send = shared(screen);
        assertEquals("video/mp4", send.getType());
        // The shared stream is the same Uri that the camera wrote to.
        assertEquals(output, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void photoIsABackShotAndASelfieMergedWithTheFixThenUploadedAndShared() throws Exception {
        // The camera tracking screen needs the camera and storage permissions as well as location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoAndCameraActivity screen = afterGuide(2, "/static/step-camera.png");
        Intent capture = ZoomBookingTest.started(QRCameraTrackingActivity.class.getName());
        // The PictureInformation in the intent carries the file name that the merged photo must
        // end up at.
        PictureInformation information = capture.getParcelableExtra("extra-information");
        // The merge step inserts the photo into the media store, so a provider has to answer for
        // MediaStore.AUTHORITY.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        // The package check (CameraTrackingActivity.onCreate) lets this app's camera screen start.
        QRCameraTrackingActivity camera = Robolectric.buildActivity(QRCameraTrackingActivity.class, capture).setup().get();
        assertEquals("com.dordator.qr.qrbox.oversea.qr_box_os", camera.getApplicationContext().getPackageName());
        LocationManager locations = (LocationManager) camera.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(ZoomBookingTest.fix());
        // The location line shows four decimals of the location that ZoomBookingTest.fix()
        // simulates.
        TestHelper.waitFor(() -> ((TextView) camera.findViewById(R.id.locationTextView)).getText().toString()
                .equals("Latitude 13.7563, Longitude 100.5018"));
        // The first tap takes the back shot; the looper is idled before the second tap, which
        // takes the selfie.
        camera.findViewById(R.id.captureButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.captureButton).performClick();
        TestHelper.waitFor(camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File merged = (File) shadowOf(camera).getResultIntent().getSerializableExtra("result-file");
        assertEquals(information.getFileName(), merged.getPath());
        Bitmap photo = BitmapFactory.decodeFile(merged.getPath());
        // The shape is 4:3 landscape, 1980/1485; the portrait MergeBitmap test expects the same
        // two sizes swapped.
        assertEquals("1980x1485", photo.getWidth() + "x" + photo.getHeight());
        float[] latLng = new float[2];
        // The merged photo's EXIF carries the latitude and longitude, and they are read back at
        // four decimals.
        assertTrue(new ExifInterface(merged.getPath()).getLatLong(latLng));
        assertEquals("13.7563,100.5018", String.format("%.4f,%.4f", latLng[0], latLng[1]));

        // The camera screen's own result intent, which holds result-file, goes back to the
        // capturing screen.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // Type "1" is what the record stores for a photo, and the upload must match the merged
        // file byte for byte.
        assertUploaded(screen, merged.getName(), Files.readAllBytes(merged.toPath()), "1");
        Intent send = shared(screen);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared through the app's FileProvider authority rather than as a file path.
        assertEquals("com.dordator.qr.qrbox.oversea.qr_box_os.provider", stream.getAuthority());
        assertEquals(merged.getName(), stream.getLastPathSegment());
    }

    @Test
    public void theMergedPhotoIsAddedToTheMediaStoreWithItsDatesInSeconds() throws Exception {
        // A one-element array lets the anonymous provider hand the inserted values back to the
        // test.
        ContentValues[] added = new ContentValues[1];
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore() {
            @Override public Uri insert(Uri uri, ContentValues values) { added[0] = values; return super.insert(uri, values); }
        });
        QRCameraTrackingActivity camera = cameraScreen(File.createTempFile("merged", ".jpg").getPath()).get();
        shadowOf((LocationManager) camera.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ZoomBookingTest.fix());
        // Idling delivers the simulated location before the captures start.
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.captureButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.captureButton).performClick();
        TestHelper.waitFor(camera::isFinishing);
        // The assertion compares DATE_MODIFIED with DATE_ADDED, so the two must be written in the
        // same unit.
        assertEquals(added[0].getAsLong(MediaStore.Images.ImageColumns.DATE_MODIFIED), added[0].getAsLong(MediaStore.Images.ImageColumns.DATE_ADDED));
    }

    @Test
    public void theCameraScreenListensForFixesOnlyWhileStarted() throws Exception {
        ActivityController<QRCameraTrackingActivity> controller = cameraScreen("merged.jpg");
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // setup() has run the screen up to resume, so a listener is already registered.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        // After pause and stop the listener must be removed.
        controller.pause().stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Restarting and resuming must register the listener again.
        controller.restart().resume();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds the camera screen with a minimal PictureInformation, giving a customer, an empty car
     * name and the file name. It returns the controller so that tests can drive the lifecycle
     * further.
     */
    private static ActivityController<QRCameraTrackingActivity> cameraScreen(String fileName) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PictureInformation information = new PictureInformation();
        information.setCI_CUSTOMER("Siam Farm Supply");
        information.setCAR_NAME("");
        information.setFileName(fileName);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCameraTrackingActivity.class);
        return Robolectric.buildActivity(QRCameraTrackingActivity.class, intent.putExtra("extra-information", information)).setup();
    }

    @Test
    public void mergeBitmapStampsTheSelfieAndTheTextOnAPortraitShot() throws Exception {
        PictureInformation information = new PictureInformation();
        information.setCAR_NAME("");
        information.setCI_CUSTOMER("Siam Farm Supply");
        information.setCaptureDateTime(System.currentTimeMillis());
        information.setLatitude(13.7563);
        information.setLongitude(100.5018);
        // The merged file goes into a shots folder under the cache directory, and process must put
        // it exactly at that path.
        information.setFileName(RuntimeEnvironment.getApplication().getCacheDir() + "/shots/merged.jpg");
        MergeBitmap merge = new MergeBitmap(RuntimeEnvironment.getApplication());
        merge.setPictureInformation(information);
        merge.setBackShotFile(jpeg(Color.BLUE));
        merge.setFaceShotFile(jpeg(Color.RED));

        // Both shots come from jpeg() at 480x640, so the scale is 3.09375: 480 × 3.09375 = 1485
        // and 640 × 3.09375 = 1980.
        File merged = merge.process();
        assertEquals(information.getFileName(), merged.getPath());
        Bitmap photo = BitmapFactory.decodeFile(merged.getPath());
        assertEquals("1485x1980", photo.getWidth() + "x" + photo.getHeight());
        // The point (742, 600) lies near the horizontal centre of the back shot, above the bar.
        // The colour limits are loose because JPEG does not keep exact colours.
        int back = photo.getPixel(742, 600);
        assertTrue(Color.blue(back) > 200 && Color.red(back) < 60);
        // The round selfie sits at the right of the bottom bar (shot scale: 368 + 96/2, 518 + 128/2).
        int face = photo.getPixel(Math.round(416 * 3.09375f), Math.round(582 * 3.09375f));
        assertTrue(Color.red(face) > 150 && Color.blue(face) < 100);
        // White text (shop name, date and GPS line) at the left of the bar.
        boolean text = false;
        // Scans every second pixel of the region x 80 to 898 and y 1700 to 1978; both loops stop
        // at the first near-white pixel.
        for (int x = 80; x < 900 && !text; x += 2) {
            for (int y = 1700; y < 1980 && !text; y += 2) {
                int p = photo.getPixel(x, y);
                text = Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200;
            }
        }
        assertTrue(text);
    }

    /** Opens the screen as the zoom list's item does, closes the step guide and gives the location fix. */
    private static VideoAndCameraActivity afterGuide(int item, String guide) throws Exception {
        // Account 1001 is what assertUploaded expects in the record's customeraccid.
        MainMenuActivity menu = ZoomBookingTest.mainMenu("1001");
        ZoomBookingTest.zoomList(menu, item);
        VideoAndCameraActivity screen = ZoomBookingTest.open(VideoAndCameraActivity.class);
        Intent step = ZoomBookingTest.started(CampaignActivity.class.getName());
        // The guide screen is given the server URL of this item's step image.
        assertEquals(StubServer.BASE + guide, step.getStringExtra("extra-url"));
        CampaignActivity campaign = Robolectric.buildActivity(CampaignActivity.class, step).setup().get();
        campaign.findViewById(R.id.closeButton).performClick();
        assertTrue(campaign.isFinishing());
        // Returns the guide screen's result code with no data intent, as closing the guide
        // produces.
        shadowOf(screen).receiveResult(step, shadowOf(campaign).getResultCode(), null);
        // The upload record stores the location delivered here, 13.7563 and 100.5018.
        ZoomBookingTest.deliverFix();
        return screen;
    }

    /** The preview shows, the file is on the WebDAV store and InsertRecord holds its address, the user, the fix and the type. */
    private static void assertUploaded(VideoAndCameraActivity screen, String name, byte[] content, String type) throws Exception {
        // The "Uploaded" toast comes before the preview and record checks.
        TestHelper.waitFor(() -> "Uploaded".equals(ShadowToast.getTextOfLatestToast()));
        ImageView preview = screen.findViewById(R.id.imageView);
        TestHelper.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100)); // Picasso hands over on a delayed message
            return preview.getDrawable() != null;
        });
        assertArrayEquals(content, StubServer.files().get(WEBDAV + name));
        JsonObject record = null;
        for (JsonObject r : StubServer.records()) {
            // If several records end with this name, the last one in the list is kept.
            if (r.has("url") && r.get("url").getAsString().endsWith("/" + name)) record = r;
        }
        // Joins the five fields with "|" so that one comparison checks the url, the account, the
        // latitude, the longitude and the type.
        assertEquals(StubServer.BASE + WEBDAV + name + "|1001|13.7563|100.5018|" + type,
                record.get("url").getAsString() + "|" + record.get("customeraccid").getAsString() + "|"
                        + record.get("lat").getAsString() + "|" + record.get("lng").getAsString() + "|"
                        + record.get("type").getAsString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shareView).getVisibility());
    }

    /** Taps share and returns the intent offered in the chooser. */
    private static Intent shared(VideoAndCameraActivity screen) throws Exception {
        screen.findViewById(R.id.buttonShare).performClick();
        // The screen wraps its send intent in a chooser; the real intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = ZoomBookingTest.started(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static File jpeg(int color) throws Exception {
        // A 480x640 portrait shot of one colour, saved as JPEG at quality 95, so the merge test
        // can tell the two shots apart by colour.
        Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        File file = File.createTempFile("shot", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The phone's media store as an app built for Android 9 (target 28) has it: the file path column is kept. */
    public static class LegacyMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Accepts any values and returns the given Uri with id 1 appended.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** The media scanner as a phone runs it: the callback follows the scan (named in robolectric.properties). */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // The base shadow records the scan with no callback; this method then calls the
            // callback itself once for each path, with a null Uri.
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
            for (int i = 0; callback != null && i < paths.length; i++) callback.onScanCompleted(paths[i], null);
        }
    }

    @Test
    public void aFailedUploadOrRecordIsToldAndNothingIsShared() throws Exception {
        VideoAndCameraActivity screen = afterGuide(1, "/static/step-video.png");
        Intent camera = ZoomBookingTest.started(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write("a recorded clip".getBytes("UTF-8"));
        }
        String name = output.getLastPathSegment();
        // First the file store can't be reached during the upload, then the server can't be after it.
        boolean[] storeDown = {true};
        // Runs each AsyncTask inline. While the upload runs, the server is reachable only when
        // storeDown is false, and afterwards reachability is flipped. The first pass fails the
        // upload itself; the second pass uploads the file and then cannot reach the server for the
        // record.
        ShadowPausedAsyncTask.overrideExecutor(upload -> {
            StubServer.setReachable(!storeDown[0]);
            upload.run();
            StubServer.setReachable(storeDown[0]);
        });
        try {
            for (int i = 0; i < 2; i++) {
                // Clearing the toasts makes each pass wait for its own "Upload failed" toast.
                ShadowToast.reset();
                shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(output));
                TestHelper.waitFor(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(View.GONE, screen.findViewById(R.id.progressView).getVisibility());
                assertEquals(View.INVISIBLE, screen.findViewById(R.id.shareView).getVisibility());
                // The file reaches the store only on the second pass, when the upload ran while
                // the server was reachable.
                assertEquals(i == 1, StubServer.files().containsKey(WEBDAV + name));
                storeDown[0] = false;
            }
        } finally {
            StubServer.setReachable(true);
        }
        // Neither pass may leave a record whose url names the clip.
        assertTrue(StubServer.records().stream().noneMatch(r -> r.has("url") && r.get("url").getAsString().endsWith("/" + name)));
    }
}
