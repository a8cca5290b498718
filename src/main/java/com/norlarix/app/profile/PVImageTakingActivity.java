package com.norlarix.app.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.imagecache.BitmapUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * This activity encapsulates the logic of taking an image and cropping it, as
 * well as re-selecting an image and cropping that.
 *
 */
public class PVImageTakingActivity extends PVActionBarActivity {

    /**
     * Intent extra keys read in onCreate; callers must use these constants for the flags to take
     * effect.
     */
    public static final String FORCE_ASPECT_AND_OUTPUT = "FORCE_ASPECT_AND_OUTPUT";
    public static final String THING_IMAGE_UPLOAD = "THING_IMAGE_UPLOAD";
    public static final String OUTPUT_FILE = "OUTPUT_FILE";

    private static final String IMAGE_TAKING_ACTIVITY_CAMERA_INITIATION_LOCATION_KEY = "IMAGE_TAKING_ACTIVITY_CAMERA_INITIATION_LOCATION_KEY";
    private static final String BUNDLE_CAMERA_INITIATION_LOCATION = "BUNDLE_CAMERA_INITIATION_LOCATION";
    private static final String BUNDLE_CAMERA_SOURCE_SELECTION = "BUNDLE_CAMERA_SOURCE_SELECTION";

    /**
     * dialog asking the user whether to take a picture or choose one.
     */
    private AlertDialog chooserDialog;

    /**
     * URI of the captured or picked image.
     */
    private Uri captureUri;

    /**
     * temporary camera file, deleted when the activity finishes.
     */
    private Uri tempUri;

    /**
     * The final destination of the image that has been cropped.
     */
    private Uri outputUri;

    /**
     * boolean for identifying if crop is forced to square.
     */
    private boolean forceAspectAndOutput = false;

    /**
     * boolean for telling this activity to validate the cropped image
     * before returning it for upload
     */
    private boolean thingImageUpload = false;

    /*
     * source of the camera call that this activity is managing
     */
    private String cameraInitiationLocation;
    /**
     * Either "camera" or "gallery" once the user picks a source; it is reported with the
     * initiation location when the crop completes.
     */
    private String cameraSource;


    /**
     * static helper function for the common case
     *
     * @param activity          activity that is calling upon this result.
     * @param inFragment        fragment calling on this result.
     * @param forceAspectAndOut true if you want to ensure a square profile icon should
     *                          always be generated.
     */
    public static void launchCapture(final Activity activity, final Fragment inFragment,
            final boolean forceAspectAndOut) {
        Intent intent = new Intent(activity, PVImageTakingActivity.class);
        intent.putExtra(FORCE_ASPECT_AND_OUTPUT, forceAspectAndOut);
        intent.putExtra(THING_IMAGE_UPLOAD, false);
        if (inFragment != null) {
            // Starting from the fragment routes the result to the fragment's own onActivityResult
            // rather than only the activity's.
            inFragment.startActivityForResult(intent, 1);
        } else {
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Static helper method for picking an image that is to be uploaded. The
     * cropped image is validated before it is returned.
     *
     * @param activity activity that is calling upon this result.
     */
    public static void launchForUpload(final Activity activity, final Uri imageFile,
            final String cameraInitiationLocation) {
        final Intent intent = new Intent(activity, PVImageTakingActivity.class);
        intent.putExtra(FORCE_ASPECT_AND_OUTPUT, false); // not a square output
        intent.putExtra(THING_IMAGE_UPLOAD, true);
        intent.putExtra(OUTPUT_FILE, imageFile);
        if(cameraInitiationLocation != null){
            intent.putExtra(IMAGE_TAKING_ACTIVITY_CAMERA_INITIATION_LOCATION_KEY, cameraInitiationLocation);
        }
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        // Must run before super.onCreate, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            forceAspectAndOutput = extras.getBoolean(FORCE_ASPECT_AND_OUTPUT);
            thingImageUpload = extras.getBoolean(THING_IMAGE_UPLOAD);
            outputUri = (Uri) extras.getParcelable(OUTPUT_FILE);
        }
        // Falls back to a fixed file in the cache directory, so each crop without an explicit
        // output overwrites the last one.
        if (outputUri == null) {
            outputUri = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        }
        // Without a camera the chooser is skipped and the gallery opens directly on first creation
        // (a re-created screen waits for the pick already asked for), so chooserDialog stays null
        // and a cancelled or empty pick finishes with an error toast.
        if (!DeviceInfo.hasCamera()) {
            // equivalent of just hitting the library.
            if (icicle == null) {
                final Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                selfActivity.startActivityForResult(intent, 11);
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new String[] {
                    getString(R.string.take_picture), getString(R.string.choose_photo)
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == 0) {
                        if(cameraInitiationLocation != null){
                            cameraSource = "camera";
                            AnalyticsTracker.trackCamSourceSelection(cameraInitiationLocation, cameraSource);
                        }else{
                            Logger.debugCaller("could not find camera initiation location");
                        }
                        launchCamera();

                    } else {
                        if(cameraInitiationLocation != null){
                            cameraSource = "gallery";
                            AnalyticsTracker.trackCamSourceSelection(cameraInitiationLocation, cameraSource);
                        }else{
                            Logger.debugCaller("could not find camera initiation location");
                        }
                        final Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                        selfActivity.startActivityForResult(intent, 11);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    selfActivity.finish();
                }
            });
            chooserDialog = builder.create();
        }
        // After recreation the camera file and picked image URIs come back from the saved
        // state, since the camera result can arrive in a new instance of this activity.
        if (icicle != null) {
            tempUri = (Uri) icicle.getParcelable("TEMP_URL");
            captureUri = (Uri) icicle.getParcelable("CAPTURE_URL");
            String savedInitiationLocation = icicle.getString(BUNDLE_CAMERA_INITIATION_LOCATION, null);
            if(!TextUtils.isEmpty(savedInitiationLocation)){
                cameraInitiationLocation = savedInitiationLocation;
            }
            String savedCameraSource = icicle.getString(BUNDLE_CAMERA_SOURCE_SELECTION, null);
            if(!TextUtils.isEmpty(savedCameraSource)){
                cameraSource = savedCameraSource;
            }
        }else if(extras != null){
            cameraInitiationLocation = extras.getString(IMAGE_TAKING_ACTIVITY_CAMERA_INITIATION_LOCATION_KEY, null);
        }else{
            // Only reached when there is neither saved state nor intent extras.
            cameraSource = null;
        }
    }

    private void launchCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // A fixed file name is reused, so any leftover file from an earlier capture is deleted
        // first.
        final File file =
                new File(Environment.getExternalStorageDirectory(), "temppicture.jpg");
        if (file.exists()) {
            file.delete();
        }
        captureUri = Uri.fromFile(file);
        // tempUri marks the camera file for deletion in finish; gallery picks never set it, so the
        // user's own images are not deleted.
        tempUri = captureUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 10);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Removes the temporary camera file whatever the outcome, then clears both URIs.
        if (tempUri != null) {
            final File file = new File(tempUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
        tempUri = null;
        captureUri = null;
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("TEMP_URL", tempUri);
        bundle.putParcelable("CAPTURE_URL", captureUri);
        if(!TextUtils.isEmpty(cameraInitiationLocation)){
            bundle.putString(BUNDLE_CAMERA_INITIATION_LOCATION, cameraInitiationLocation);
        }
        if(!TextUtils.isEmpty(cameraSource)){
            bundle.putString(BUNDLE_CAMERA_SOURCE_SELECTION, cameraSource);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chooser is shown again on every resume, which brings it back after returning from
        // the camera or gallery.
        if (chooserDialog != null) {
            chooserDialog.show();
        }
        AnalyticsTracker.trackPageView("image picker view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog window from leaking while another activity covers
        // this one.
        if (chooserDialog != null) {
            chooserDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    startCrop();
                    break;
                case 11:
                    // Some pickers return RESULT_OK with no data URI; in that case the chooser is
                    // shown again, or without a chooser the screen finishes with an error toast,
                    // instead of cropping nothing.
                    captureUri = data.getData();
                    if (captureUri == null) {
                        if (chooserDialog != null) {
                            chooserDialog.show();
                        } else {
                            ViewUtils.showToast(R.string.error_pick_image, this);
                            finish();
                        }
                    } else {
                        startCrop();
                    }
                    break;
                case 12:
                    // Uploads must pass the size and aspect checks; a failed image reopens the
                    // cropper on the same source so the user can crop again.
                    if (thingImageUpload) {
                        // verify that the image is valid for upload
                        if (!validateImage(Crop.getOutput(data))) {
                            startCrop();
                            break;
                        }
                    }

                    if(cameraInitiationLocation != null && cameraSource != null){
                        AnalyticsTracker.trackCamCompletion(cameraInitiationLocation, cameraSource);
                    }

                    // send back the cropped image
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            // Any cancel or failure returns to the chooser when there is one; without it this
            // screen has nothing to fall back on.
            if (chooserDialog != null) {
                chooserDialog.show();
            } else {
                ViewUtils.showToast(R.string.error_pick_image, this);
                finish();
            }
        }
    }

    private void startCrop() {
        // The crop result is limited to 1024 by 1024 pixels.
        final Crop cropImage = Crop.of(captureUri, outputUri).withMaxSize(1024, 1024);

        if (forceAspectAndOutput) {
            cropImage.asSquare();
        }
        cropImage.start(this, 12);

        if (cameraInitiationLocation == null) {
            AnalyticsTracker.trackPageView("crop profile icon");
        }
    }

    /**
     * verify that the image is not too small or too large
     * @param uri image uri
     * @return true if image is within preferred size
     */
    private boolean validateImage(final Uri uri) {
        boolean isValid = true;
        // if the image does not fit our criteria, display a message and return false
        BitmapUtil.ImageSize size = BitmapUtil.getImageSize(uri);
        // make sure that we fall within the size and aspect bounds
        if (!size.fitsWithin(512, 512, 40000, 40000)) {
            final String toastMessage = ViewUtils.getString(R.string.error_upload_img_size);
            ViewUtils.showToast(toastMessage, Toast.LENGTH_LONG);
            isValid = false;
        } else if (!size.aspectRatioWithin(0.33, 3.0)) {
            int errorId = R.string.error_upload_img_aspect_too_narrow;
            if(size.getAspectRatio() > 1.0) {
                errorId = R.string.error_upload_img_aspect_too_wide;
            }
            final String toastMessage = ViewUtils.getString(errorId);
            ViewUtils.showToast(toastMessage, Toast.LENGTH_LONG);
            isValid = false;
        }
        return isValid;
    }
}
