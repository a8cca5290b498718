/*
 * Shares an entity with one specific installed app by sending it an explicit ACTION_SEND intent
 * that carries the entity's http share URL as text. The target component and the icon come from
 * the ResolveInfo given to the first constructor. canShare accepts Thing, SetModel and Collection2
 * without a login check, unlike the service, chooser and text targets.
 */
package com.norlarix.model.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;

public class AppShareAction extends ShareTarget {
    private final String packageName;
    private final String activityName;
    private final ApplicationInfo applicationInfo;

    /**
     * Copies the package name, the activity class name and the ApplicationInfo out of
     * info.activityInfo; share and getIcon then use them.
     */
    public AppShareAction(String name, String label, ResolveInfo info) {
        super(name, label, 0);
        packageName = info.activityInfo.applicationInfo.packageName;
        activityName = info.activityInfo.name;
        applicationInfo = info.activityInfo.applicationInfo;
    }

    public AppShareAction(String name, String label) {
        super(name, label, 0);
        packageName = null;
        activityName = null;
        applicationInfo = null;
    }

    @Override
    public boolean canShare(Entity entity) {
        return (entity instanceof Thing || entity instanceof SetModel
                    || entity instanceof Collection2);
    }

    @Override
    public void share(PVActionBarActivity activity, Entity entity) {
        Intent intent = new Intent();
        // The explicit component and the setPackage call below both pin the intent to the one app
        // this target was built for, so the system shows no chooser.
        intent.setComponent(new ComponentName(packageName, activityName));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, PVApplication.getInstance().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getShareUrl(entity));
        intent.setPackage(packageName);
        activity.startActivity(intent);
    }

    @Override
    public Drawable getIcon() {
        return PVApplication.getInstance().getPackageManager().getApplicationIcon(applicationInfo);
    }

    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }
}
