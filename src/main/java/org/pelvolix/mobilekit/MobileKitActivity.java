/*
 * Lets a Unity game take a photo or pick one from the gallery, optionally crop it to a square, and
 * report the resulting file path to the Unity object "MobileKit" through UnitySendMessage; it also
 * opens a share chooser. OpenImagePicker launches the camera or gallery, onActivityResult
 * dispatches on the request code, and handleActivityResultByURI either reports at once or hands
 * off to crop, whose own result is reported later. The fields fileURI, cropURI, resultFilePath and
 * imageType carry state between these calls and are saved in the instance bundle so they survive
 * the activity being recreated while another app is in front.
 */
package org.pelvolix.mobilekit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MobileKitActivity extends UnityPlayerActivity {

    /**
     * Request codes that tell onActivityResult which launched activity is returning; they only
     * need to differ from each other.
     */
    private static final int RESULT_GALLERY = 10;
    private static final int RESULT_CAMERA = 11;
    private static final int RESULT_CROP = 12;

    private Uri fileURI;
    private Uri cropURI;

    /**
     * Only the value "cropped" triggers the crop step; any other value reports the uncropped file.
     */
    private String imageType = "full"; // full = fullSize, cropped = resize, any futher options here..
    /**
     * Path sent to Unity; each stage overwrites it, so if a later stage fails, the last good path
     * is what gets reported.
     */
    private String resultFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity can be recreated while the camera or crop app is in front, and the result
        // reads fileURI, resultFilePath and imageType afterwards.
        outState.putParcelable("fileURI", fileURI);
        outState.putParcelable("cropURI", cropURI);
        outState.putString("resultFilePath", resultFilePath);
        outState.putString("imageType", imageType);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored here so that onActivityResult, which runs after a recreation, still finds the
        // URIs and the pending path.
        fileURI = savedInstanceState.getParcelable("fileURI");
        cropURI = savedInstanceState.getParcelable("cropURI");
        resultFilePath = savedInstanceState.getString("resultFilePath");
        imageType = savedInstanceState.getString("imageType");
    }

    ///---- Open the image picker. Will have two options, camera and from files.
    public void OpenImagePicker(String actionType, String imageType) {

        // Kept on the field because the decision to crop is made later, in onActivityResult.
        this.imageType = imageType; // full or cropped

        // Only MEDIA_MOUNTED passes; on read-only or missing storage a toast is shown, nothing is
        // launched and Unity gets no callback.
        if(!isExternalStorageWritable()) {
            Toast.makeText(getApplicationContext(), "External Storage not ready!", Toast.LENGTH_SHORT).show();
        }else {
            // Capture intent
            try {
                if (actionType.equals("camera")) {

                    // Only builds a path; the camera app creates the file when it writes to the
                    // EXTRA_OUTPUT URI.
                    File f = generateMediaFile();
                    fileURI = getFileURI(f);
                    resultFilePath = f.getAbsolutePath(); // case the crop is skipped or fails.

                    // Named camera packages get explicit grants in addition to the flags on the
                    // intent.
                    getApplicationContext().grantUriPermission("com.android.camera", fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getApplicationContext().grantUriPermission("com.sec.android.app.camera", fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    startActivityForResult(i, RESULT_CAMERA);
                } else if (actionType.equals("select")) {
                    // Select intent
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(i, RESULT_GALLERY);
                } else {
                    Toast.makeText(this, "No type provided.", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                // Any exception, for example no app to handle the intent, becomes a toast, and no
                // message is sent to Unity.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel from any of the three launched activities stops here, so Unity receives no
        // OnImagePickerDone for it.
        if (resultCode == RESULT_CANCELED)
            return;

        if (requestCode == RESULT_GALLERY){
            // The gallery returns a content URI, so it is resolved to a file path first; that path
            // is reported if cropping is off or cannot start.
            resultFilePath = getPath(data.getData());
            handleActivityResultByURI(data.getData());
        }else if (requestCode == RESULT_CAMERA) {
            // fileURI was set in OpenImagePicker before the camera started, and resultFilePath
            // already points at the captured file.
            handleActivityResultByURI(fileURI);
        }else if (requestCode == RESULT_CROP) {
            // crop() set resultFilePath to the crop output file before starting the crop activity.
            UnityPlayer.UnitySendMessage("MobileKit", "OnImagePickerDone", resultFilePath);
        }
    }

    private void handleActivityResultByURI(Uri uri){

        // The source image is granted to several gallery and photo packages by name so that
        // whichever crop app answers can read it.
        if (imageType.equals("cropped")){
            getApplicationContext().grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.android.gallery3d", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.sec.android.gallery3d", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.google.android.apps.plus", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.google.android.apps.photos", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // True only when the crop activity was started; the callback to Unity then waits for
            // the RESULT_CROP result.
            boolean cropSuccess = crop(uri);

            // On failure crop() has already restored the previous path, so the original image is
            // reported instead.
            if (cropSuccess == false){
                UnityPlayer.UnitySendMessage("MobileKit", "OnImagePickerDone", resultFilePath);
            }
        }else{
            UnityPlayer.UnitySendMessage("MobileKit", "OnImagePickerDone", resultFilePath); // use original file.
        }
    }

    ///---- Creates an intent to Crop a photo
    private boolean crop(Uri uri) {
        boolean success = false;
        // Saved so the path can be put back if anything below throws.
        String backupFilePath = resultFilePath; // case of any issue, backup the path.

        try {
            File f = generateMediaFile();
            cropURI = getFileURI(f);
            // Set before launching so the RESULT_CROP branch reports the crop output.
            resultFilePath = f.getAbsolutePath(); // also save it here in case the crop eventually fails.

            getApplicationContext().grantUriPermission("com.android.camera", cropURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.android.gallery3d", cropURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.sec.android.gallery3d", cropURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.google.android.apps.plus", cropURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getApplicationContext().grantUriPermission("com.google.android.apps.photos", cropURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no installed app handles this action, startActivityForResult throws and the catch
            // below restores the previous path.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            // indicate image type and Uri
            cropIntent.setDataAndType(uri, "image/*");

            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropURI); // where the image will be saved

            // set crop properties

            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);

            // retrieve data on return
            cropIntent.putExtra("return-data", false);

            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, RESULT_CROP);
            // Reached only if startActivityForResult did not throw.
            success = true;

        }  // respond to users whose devices do not support the crop action
        catch (Exception anfe) {
            resultFilePath = backupFilePath; // restore the backup.
        }

        return success;
    }

    ///---- Generates an Intent for sharing an image and message
    public void Share(String title, String message, String imagePath) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent targetedShare = new Intent(Intent.ACTION_SEND);
            // The wildcard MIME type lets any app that accepts ACTION_SEND appear in the chooser.
            targetedShare.setType("*/*");
            targetedShare.putExtra(Intent.EXTRA_SUBJECT, title);
            targetedShare.putExtra(Intent.EXTRA_TEXT, message);

            // The string "none" means text only, with no attachment.
            if (!imagePath.equals("none")) {
                targetedShare.putExtra(Intent.EXTRA_STREAM, getFileURI(new File(imagePath)));
            }

            targetedShareIntents.add(targetedShare);
            // The list holds one intent; remove(0) makes it the chooser target and leaves the list
            // empty, so the initial-intents array below has no entries.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        } catch (Exception e) {
            // Failures are only logged.
            Log.v("VM", "Exception while sending image, " + e.getMessage() );
        }
    }

    ///---- Create a Image/Jpeg file. Returns the created temp File.
    private File createImageFile() throws IOException{

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique number between the prefix and ".jpg" and creates the
        // empty file on disk.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        return image;
    }

    ///---- Create a simple, non-temp file for storing the image.
    private File generateMediaFile(){
        // Uses the app-specific pictures directory; unlike createImageFile, no file is created
        // here.
        File mediaStorageDir  = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        String fPath =  mediaStorageDir.getPath();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name has one-second resolution, so two calls in the same second yield the same path,
        // e.g. IMG_20240101_120000.jpg for both.
        File mediaFile = new File(fPath + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    ///---- Is external storage Writtable?
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    ///---- Is external storage Readable?
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    ///-------------------------------------------------------------------
    /// getFileURI
    /// Returns a URI for the file path
    ///-------------------------------------------------------------------
    public Uri getFileURI(File file){
        Context appContext = getApplicationContext();
        // The authority is the app's package name plus a fixed suffix, so it differs for each
        // package that includes this activity.
        String authority = appContext.getPackageName() +".org.pelvolix.mobilekit.provider";
        return MBKFileProvider.getUriForFile(appContext, authority, file);
    }

    public String getPath(Uri uri) {

        // Queries all columns; if the resolver returns no cursor, the URI's own path component is
        // used instead.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        String result;
        if(cursor == null){
            result = uri.getPath();
        }else{
            try {
                cursor.moveToFirst();
                // Takes the DATA column of the first row, the file-system path the media store
                // records for the item.
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                result = cursor.getString(idx);
            } finally {
                // In finally so the cursor is closed even if reading the column throws.
                cursor.close();
            }
        }

        return result;
    }
}
