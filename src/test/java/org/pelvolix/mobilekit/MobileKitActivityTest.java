/*
 * Checks MobileKitActivity's Unity-facing calls (OpenImagePicker, Share, getFileURI, getPath and
 * the storage checks) by inspecting the intents it starts and the messages that reach Unity. Each
 * picker test calls OpenImagePicker, then answer() takes the started intent and feeds a result
 * back. That happens once for the capture or pick, and once more for the crop when "cropped" is
 * asked for. unityMessages() collects what Unity received, and pathOf turns provider URIs back
 * into file paths. setUp mounts storage and registers MediaStoreStandIn for the media authority
 * before each test, and the @After method empties FileProvider's cached roots.
 */
package org.pelvolix.mobilekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tests of MobileKitActivity under Robolectric, playing the camera, gallery and crop apps
 * by answering the intents the activity starts; Unity's side is read from the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKitActivityTest {

    /**
     * Every URI from getFileURI is expected to carry this authority; pathOf and
     * publicHelpersGiveProviderUriAndPath compare against it.
     */
    private static final String AUTHORITY = "com.zenrodex.blancorazon.org.pelvolix.mobilekit.provider";
    /**
     * The last segment is 7, so MediaStoreStandIn answers "/storage/emulated/0/DCIM/7.jpg", the
     * path the gallery tests expect.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /** The gallery's MediaStore: a DATA column for images, no cursor for anything else. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.getPath().startsWith("/external/images/media/")) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // The DATA value is built from the last segment: ".../media/7" gives
            // "/storage/emulated/0/DCIM/7.jpg".
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ActivityController<MobileKitActivity> controller;
    private MobileKitActivity activity;

    @Before
    public void setUp() {
        // OpenImagePicker needs mounted storage; with MEDIA_REMOVED it toasts "External Storage
        // not ready!" and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MobileKitActivity.class).setup();
        activity = controller.get();
    }

    /** FileProvider keeps its roots for the whole JVM; each test has a new storage folder. */
    @After
    public void clearFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is reached by reflection. Left full, the next
        // test's FileProvider would keep roots from the previous test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Only entries tagged "Unity" count, so other logging cannot break the equality checks;
        // messages keep their logged order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * UnitySendMessage joins object, method and message with spaces, so each success is exactly
     * one "MobileKit OnImagePickerDone <path>" entry.
     */
    private static List<String> done(String path) {
        return Collections.singletonList("MobileKit OnImagePickerDone " + path);
    }

    /** Answers the last intent started for a result, as the other app would; returns that intent. */
    private Intent answer(int resultCode, Intent data) {
        // This removes the intent from the queue, so successive calls answer starts in order. In
        // the cropped flow the first answers the capture and the second the crop, which exists
        // only after the first result.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private String pathOf(Uri providerUri) {
        assertEquals(AUTHORITY, providerUri.getAuthority());
        // For example, ".../external_files/Pictures/IMG_x.jpg" must map to
        // getExternalFilesDir(Pictures)/IMG_x.jpg.
        assertEquals("/external_files/Pictures/" + providerUri.getLastPathSegment(), providerUri.getPath());
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), providerUri.getLastPathSegment()).getAbsolutePath();
    }

    private void recreate() {
        // The activity is destroyed and rebuilt from saved state, so the field must take the new
        // instance or shadowOf would query the old one.
        controller.recreate();
        activity = controller.get();
    }

    @Test
    public void launcherEntryStartsTheActivity() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MobileKitActivity.class.getName(), launch.getComponent().getClassName());
        // A launch through the launcher intent must not make the activity finish itself.
        assertFalse(Robolectric.buildActivity(MobileKitActivity.class, launch).setup().get().isFinishing());
    }

    @Test
    public void cameraFullReportsThePhoto() {
        activity.OpenImagePicker("camera", "full");
        Intent capture = answer(Activity.RESULT_OK, null);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The name is IMG_ followed by 8 digits, an underscore and 6 digits.
        assertTrue(output.getLastPathSegment().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(done(pathOf(output)), unityMessages());
    }

    @Test
    public void cameraCroppedReportsTheSquareCrop() {
        activity.OpenImagePicker("camera", "cropped");
        // The camera answers with null data, so the activity must rely on the EXTRA_OUTPUT URI it
        // chose itself.
        Uri photo = answer(Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent crop = answer(Activity.RESULT_OK, null);

        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop reads the photo's URI, and aspect 1:1 asks for a square; Unity gets the crop's
        // output, not the photo.
        assertEquals(photo, crop.getData());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        assertEquals(done(pathOf((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), unityMessages());
    }

    @Test
    public void croppedWithoutACropAppReportsThePhotoAtOnce() {
        activity.OpenImagePicker("camera", "cropped");
        // This is set after OpenImagePicker, so the capture was already queued and only the crop
        // start finds no matching activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri photo = answer(Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        assertEquals(done(pathOf(photo)), unityMessages());
    }

    @Test
    public void galleryFullReportsTheMediaStorePath() {
        activity.OpenImagePicker("select", "full");
        // The gallery returns PICKED as data, which getPath resolves through the DATA column.
        Intent pick = answer(Activity.RESULT_OK, new Intent().setData(PICKED));

        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals(done("/storage/emulated/0/DCIM/7.jpg"), unityMessages());
    }

    @Test
    public void galleryCroppedCropsThePickedImage() {
        activity.OpenImagePicker("select", "cropped");
        answer(Activity.RESULT_OK, new Intent().setData(PICKED));
        Intent crop = answer(Activity.RESULT_OK, null);

        // The crop gets the picked content URI itself, not the resolved file path.
        assertEquals(PICKED, crop.getData());
        assertEquals(done(pathOf((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), unityMessages());
    }

    @Test
    public void cancelledCapturePickOrCropSendsNothing() {
        activity.OpenImagePicker("camera", "full");
        answer(Activity.RESULT_CANCELED, null);
        activity.OpenImagePicker("select", "full");
        answer(Activity.RESULT_CANCELED, null);
        activity.OpenImagePicker("camera", "cropped");
        answer(Activity.RESULT_OK, null);
        answer(Activity.RESULT_CANCELED, null);

        assertEquals(Collections.emptyList(), unityMessages());
    }

    @Test
    public void badRequestsToastAndStartNothing() {
        activity.OpenImagePicker("video", "full");
        assertEquals("No type provided.", ShadowToast.getTextOfLatestToast());
        // Reset makes the next assertion prove that a second toast was shown for the empty type.
        ShadowToast.reset();
        activity.OpenImagePicker("", "full");
        assertEquals("No type provided.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.OpenImagePicker("camera", "full");
        assertEquals("External Storage not ready!", ShadowToast.getTextOfLatestToast());
        // Null shows that none of the three rejected calls queued an intent.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareStartsAChooserWithTheFileOrNone() {
        // The file is never created; Share and getFileURI only need its path.
        File image = new File(activity.getExternalFilesDir(null), "score.png");
        activity.Share("Title", "Message", image.getAbsolutePath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Title", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getFileURI(image), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // "none" means no attachment, so the send intent has no EXTRA_STREAM.
        activity.Share("Title", "Message", "none");
        Intent noStream = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(noStream.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void storageChecksFollowTheMountState() {
        assertTrue(activity.isExternalStorageWritable());
        assertTrue(activity.isExternalStorageReadable());
        // Read-only storage is readable but not writable; removed storage is neither.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(activity.isExternalStorageWritable());
        assertTrue(activity.isExternalStorageReadable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(activity.isExternalStorageWritable());
        assertFalse(activity.isExternalStorageReadable());
    }

    @Test
    public void recreationKeepsThePendingResult() {
        activity.OpenImagePicker("camera", "full");
        recreate();
        Uri photo = answer(Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(done(pathOf(photo)), unityMessages());

        ShadowLog.clear();
        activity.OpenImagePicker("camera", "cropped");
        // Recreating twice, once before the capture result and once before the crop result, checks
        // that both pending requests and their output URIs survive saved state.
        recreate();
        answer(Activity.RESULT_OK, null);
        recreate();
        Intent crop = answer(Activity.RESULT_OK, null);
        assertEquals(done(pathOf((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), unityMessages());
    }

    @Test
    public void publicHelpersGiveProviderUriAndPath() {
        File image = new File(activity.getExternalFilesDir(null), "score.png");
        // A file in getExternalFilesDir(null) maps under "external_files" with no Pictures folder.
        assertEquals(Uri.parse("content://" + AUTHORITY + "/external_files/score.png"), activity.getFileURI(image));

        assertEquals("/storage/emulated/0/DCIM/7.jpg", activity.getPath(PICKED));
        assertEquals("/external/file/9", activity.getPath(Uri.parse("content://media/external/file/9")));
    }
}
