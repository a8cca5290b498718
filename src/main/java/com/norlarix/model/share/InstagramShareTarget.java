/*
 * Posts an entity's image to the Instagram app along with hashtag text. share asks the server for
 * the entity's tags and turns them into a hashtag string. It passes that string, or null when the
 * request fails, to sendToInstagram, which loads the image and starts an ACTION_SEND intent aimed
 * at the Instagram package. Progress shows only while the tags are requested, and the icon comes
 * from the installed app's ApplicationInfo.
 */
package com.norlarix.model.share;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class InstagramShareTarget extends AppShareAction {
    /**
     * The installed Instagram app, found by the package manager lookup in ShareTarget; here it is
     * read only by getIcon.
     */
    private ApplicationInfo instagramAppInfo;

    /**
     * Instantiates a new Instagram share target
     *
     * @param name            The target name
     * @param label           The label
     * @param applicationInfo The installed Instagram application
     */
    public InstagramShareTarget(String name, String label, ApplicationInfo applicationInfo) {
        super(name, label);
        instagramAppInfo = applicationInfo;
    }

    @Override
    public void share(final PVActionBarActivity activity, final Entity entity) {
        activity.showProgress();

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", entity.getEntityId());
        // Sets use the set endpoint; every other entity goes to the thing endpoint, each with its
        // id.
        String path = entity instanceof SetModel ? "set.embed_html" : "thing.embed_html";

        JsonObjectRequest.request(path, parameters,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        StringBuffer tags = new StringBuffer();
                        JsonArray jsonArray = response.getArray("tags");
                        if (jsonArray != null) {
                            int len = jsonArray.size();
                            for (int i = 0; i < len; i++) {
                                // Each tag is capitalized, stripped of punctuation and written as
                                // '#tag ' with a trailing space, so the string ends in a space
                                // whenever any tag exists.
                                String tag = jsonArray.getString(i);
                                tags.append("#");
                                tags.append(ViewUtils2.stripPunctuation(ViewUtils2.capitalizeTitle(tag)));
                                tags.append(" ");
                            }
                        }
                        // Progress is hidden before the image load starts, in both the success
                        // path and the error path.
                        activity.hideProgress();
                        sendToInstagram(entity, activity, tags.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        activity.hideProgress();
                        // A failed tag request still shares, only without a tag line.
                        sendToInstagram(entity, activity, null);
                    }
                });
    }

    private void sendToInstagram(final Entity entity, final PVActionBarActivity activity, final String tags) {
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        i.setPackage("com.instagram.android");

        ImageLoader.loadImage(entity, ImageLoader.getCurrentSizePx(), new ImageLoader.LoadListener() {
            @Override
            public void onSuccess(Uri uri) {
                // With a null uri the intent starts with no image and no text extras.
                if (uri != null) {
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    i.putExtra(Intent.EXTRA_SUBJECT, PVApplication.getInstance().getString(R.string.app_name));
                    StringBuffer text = new StringBuffer();
                    // The text holds one hashtag per line: the app tag, then the set creator for
                    // sets, then the entity label, and finally any server tags on the last line.
                    text.append("#stylefolio\n");
                    if (entity instanceof SetModel) {
                        text.append("#");
                        text.append(ViewUtils2.stripPunctuation(((SetModel) entity).getCreator().getLabel()));
                        text.append("\n");
                    }
                    text.append("#");
                    text.append(ViewUtils2.stripPunctuation(entity.getLabel()));
                    text.append("\n");
                    if (!TextUtils.isEmpty(tags)) {
                        text.append(tags);
                    }
                    i.putExtra(Intent.EXTRA_TEXT, text.toString());
                }
                activity.startActivity(i);
            }

            // A failed image load starts no activity, and progress is already hidden at this
            // point.
            @Override
            public void onFailure() {

            }
        });

    }

    @Override
    public Drawable getIcon() {
        return PVApplication.getInstance().getPackageManager().getApplicationIcon(instagramAppInfo);
    }

}
