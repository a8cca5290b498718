/*
 * Turns group URLs in a TextView into links whose click and long click both open the matching
 * group in DetailStreamActivity. linkify registers one new handler for UrlBuilder.groupUrlPattern;
 * openGroup extracts the id from the URL, asks ModelCache for the group model and launches the
 * detail screen.
 */
package com.norlarix.app.baseUI.link;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;

public class GroupLinkHandler implements com.klinker.android.link_builder.Link.OnClickListener, com.klinker.android.link_builder.Link.OnLongClickListener {
    /**
     * Weak so the context can be collected while links remain; a cleared reference turns clicks
     * into no-ops.
     */
    protected final WeakReference<Context> contextRef;

    public GroupLinkHandler(Context context) {
        Preconditions.checkNotNull(context);
        contextRef = new WeakReference<>(context);
    }

    public static void linkify(Context context, TextView textView) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(textView);
        GroupLinkHandler listener = new GroupLinkHandler(context);
        com.klinker.android.link_builder.LinkBuilder.on(textView)
                .addLink(new com.klinker.android.link_builder.Link(com.norlarix.utils.UrlBuilder.groupUrlPattern)
                        .setOnClickListener((com.klinker.android.link_builder.Link.OnClickListener) listener)
                        .setOnLongClickListener((com.klinker.android.link_builder.Link.OnLongClickListener) listener)).build();
    }

    @Override
    public void onClick(String s) {
        openGroup(s);
    }

    @Override
    public void onLongClick(String s) {
        openGroup(s);
    }

    private void openGroup(String url) {
        final Context context = contextRef.get();
        final Matcher matcher = com.norlarix.utils.UrlBuilder.groupUrlPattern.matcher(url);
        // An empty URL, or one in which the pattern finds nothing, leaves nothing to open.
        if (null == context || TextUtils.isEmpty(url) || !matcher.find()) {
            return;
        }
        // Non-numeric or oversized text in group 5 makes parseInt throw NumberFormatException.
        int groupId = Integer.parseInt(matcher.group(5));
        JsonObject query = new JsonObject();
        query.putString("object_class", "group");
        query.putInt("id", groupId);
        // The object_class and id keys select the model; the cast assumes the cache returns a
        // Group for them.
        Group group = (Group) ModelCache.getInstance().getModel(query);
        DetailStreamActivity.open(context, group, "group-detail");
    }
}
