/*
 * Makes contest URLs in a TextView clickable and, on a click or long click, looks up the contest
 * by the id in the URL and opens it in DetailStreamActivity. linkify builds one handler per call
 * and registers it for both callbacks on links matching UrlBuilder.contestUrlPattern.
 */
package com.norlarix.app.baseUI.link;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.model.Contest;
import com.norlarix.model.ModelCache;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;

public class ContestLinkHandler implements com.klinker.android.link_builder.Link.OnClickListener, com.klinker.android.link_builder.Link.OnLongClickListener {
    /**
     * Held weakly so a registered link does not keep the context alive; once it is collected,
     * clicks do nothing.
     */
    protected final WeakReference<? extends Context> contextRef;

    public ContestLinkHandler(Context context) {
        Preconditions.checkNotNull(context);
        contextRef = new WeakReference<>(context);

    }

    public static void linkify(Context context, TextView textView) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(textView);
        ContestLinkHandler listener = new ContestLinkHandler(context);
        com.klinker.android.link_builder.LinkBuilder.on(textView)
                .addLink(new com.klinker.android.link_builder.Link(com.norlarix.utils.UrlBuilder.contestUrlPattern)
                        .setOnClickListener((com.klinker.android.link_builder.Link.OnClickListener) listener)
                        .setOnLongClickListener((com.klinker.android.link_builder.Link.OnLongClickListener) listener)).build();
    }

    @Override
    public void onClick(String s) {
        openContest(s);
    }

    @Override
    public void onLongClick(String s) {
        openContest(s);
    }

    private void openContest(String url) {
        final Context context = contextRef.get();
        final Matcher matcher = com.norlarix.utils.UrlBuilder.contestUrlPattern.matcher(url);
        // find() must succeed before group(5) is read, since reading a group needs a match.
        if (null == context || TextUtils.isEmpty(url) || !matcher.find()) {
            return;
        }

        // Group 5 must hold only digits that fit in an int, or parseInt throws
        // NumberFormatException.
        int contestId = Integer.parseInt(matcher.group(5));
        // The cache query names the model class and id; the result is cast to Contest and opened
        // with the contest-detail tag.
        JsonObject query = new JsonObject();
        query.putString("object_class", "contest");
        query.putInt("id", contestId);
        Contest contest = (Contest) ModelCache.getInstance().getModel(query);
        DetailStreamActivity.open(context, contest, "contest-detail");
    }
}
