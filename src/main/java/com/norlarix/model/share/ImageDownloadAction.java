/*
 * Saves an entity's image to the device gallery by downloading it with the system DownloadManager
 * into the public Downloads folder. share registers a completion receiver, enqueues the request,
 * then records the id in a shared array that the receiver reads and in the default shared
 * preferences. When the matching download succeeds, the receiver decodes the file, watermarks it
 * for sets and for collections with a uuid-only cover, and saves it through BitmapUtil. On any
 * other status it removes the download.
 */
package com.norlarix.model.share;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.imagecache.BitmapUtil;
import com.norlarix.utils.imagecache.ImageLoader;

public class ImageDownloadAction extends ShareTarget {
    /**
     * Both are obtained once, from the application context, when the target is constructed.
     */
    private SharedPreferences preferences;
    private DownloadManager  downloadManager;

    public ImageDownloadAction(String name, String label) {
        super(name, label, 0);
        preferences = PreferenceManager.getDefaultSharedPreferences(PVApplication.getInstance());
        downloadManager = (DownloadManager) PVApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public boolean canShare(Entity entity) {
        return entity instanceof Thing
                        || entity instanceof SetModel
                        || entity instanceof Collection2
                        || entity instanceof Contest
                        || entity instanceof Group;
    }

    @Override
    public void share(final PVActionBarActivity activity, final Entity entity) {

        ViewUtils.showToast(ViewUtils.getString(R.string.downloading), activity);

        // The receiver is registered before enqueue so that a quick completion is not missed. It
        // ignores broadcasts of other downloads and unregisters on the completion of its own.
        final long[] requestID = {-1};
        // The receiver is registered on the application context, not on the activity. The
        // one-element requestID array lets it read an id that is only assigned after enqueue
        // returns; until then the array holds -1.
        PVApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id comes from the broadcast, so each receiver handles only its own download.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadID != requestID[0]) {
                    return;
                }
                // Unregistering before the result is handled means an exception further down still
                // leaves no receiver registered.
                PVApplication.getInstance().unregisterReceiver(this);
                Cursor c =
                        downloadManager
                                .query(new DownloadManager.Query().setFilterById(downloadID));
                // moveToFirst is false when the manager has no row for this id, and then nothing
                // more is done.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        try {
                            Uri imageUri = downloadManager.getUriForDownloadedFile(downloadID);
                            // The file is read through the manager's descriptor; closing the
                            // AutoCloseInputStream further down also closes that descriptor.
                            ParcelFileDescriptor descriptor = downloadManager.openDownloadedFile(downloadID);
                            ParcelFileDescriptor.AutoCloseInputStream instr = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                            Bitmap bitmap = null;
                            try {
                                bitmap = BitmapFactory.decodeStream(instr);
                            } catch (OutOfMemoryError e) {
                                // An out-of-memory error while decoding is only logged; bitmap
                                // stays null, so no image is written.
                                Logger.error("OOM .... when sharing entity");
                            }
                            if (bitmap != null) {
                                Bitmap res = bitmap;
                                // Sets, and collections whose cover is uuid-only, get a
                                // watermarked copy, and the original is recycled at once because
                                // only the copy is saved.
                                if (entity instanceof SetModel
                                        || (entity instanceof Collection2 && ((Collection2) entity)
                                                .hasUuidCoverOnly())) {
                                    res = BitmapUtil.addWatermark(bitmap);
                                    bitmap.recycle();
                                }
                                // The image is written to the downloaded file's Uri and then
                                // recycled, whether it is the watermarked copy or the original.
                                BitmapUtil.saveToGallery(res, imageUri);
                                res.recycle();
                            }
                            instr.close();
                            ViewUtils.showToast(ViewUtils.getString(R.string.image_saved), activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(e.getLocalizedMessage());
                            Logger.error(ViewUtils.getString(R.string.error_download_image));
                        }

                    } else {
                        // A download with any status other than successful is removed from the
                        // manager, which also deletes its file, and is only logged, with no toast.
                        downloadManager.remove(downloadID);
                        Logger.error(ViewUtils.getString(R.string.error_download_image));
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The public Downloads directory is created first so that the destination set on the
        // request exists.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();


        // The image URL is built for the image size that matches the loader's current pixel size.
        Uri uri = Uri.parse(entity.buildImageUrl(entity.getImageSize(ImageLoader.getCurrentSizePx())).toString());

        // The file is named after the entity id, so an entity with id 42 is saved as
        // Downloads/42.jpg; the system notification stays visible after completion.
        long downloadID =
                downloadManager.enqueue(new DownloadManager.Request(uri)
                        .setTitle(entity.getLabel())
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, entity.getEntityId()+".jpg")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
        requestID[0] = downloadID;


        SharedPreferences.Editor editor = preferences.edit();
        // Only the latest id is stored, because each share overwrites PREF_DOWNLOAD_ID.
        editor.putLong("PREF_DOWNLOAD_ID", downloadID);
        // commit writes synchronously, so the id is stored before this method returns.
        editor.commit();

    }

    @Override
    public Drawable getIcon() {
        return PVApplication.getInstance().getResources().getDrawable(R.drawable.ic_sharing_3d464d_gallery);
    }

    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }

}
