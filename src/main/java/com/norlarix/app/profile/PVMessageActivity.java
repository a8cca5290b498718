/*
 * Shows the mailbox behind a login gate and can open one conversation directly. An optional
 * participant id is read from the launch extras. On a fresh start after login succeeds, a
 * MailboxFragment is added. If an id was given, a user model is taken from ModelCache, loaded, and
 * the messages screen for that user is opened once the load responds. If login fails, the user is
 * sent to onboarding.
 */
package com.norlarix.app.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.json.JsonObject;

/**
 * Activity for holding the messages UI.
 *
 */
public class PVMessageActivity extends ProfileBaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = this.getIntent().getExtras();
        String participantId = null;
        if (extras != null && extras.containsKey("MAIL_BOX_VIEW_PARTICIPANT_ID")) {
            participantId = extras.getString("MAIL_BOX_VIEW_PARTICIPANT_ID");
        }

        // participantId is assigned twice, so it cannot be captured by the anonymous callback;
        // this final copy can.
        final String lId = participantId;
        AccountSession.requireLogin(this, new PVActionBarActivity.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // On recreation, neither the mailbox fragment nor the conversation is added again,
                // which avoids a second mailbox and a second messages screen.
                if (savedInstanceState == null) {
                    final MailboxFragment mailboxFragment = new MailboxFragment();
                    addFragment(mailboxFragment, "PVMailboxFragment");
                    if (!TextUtils.isEmpty(lId)) {
                        // ModelCache is given an id plus object_class "user". If it returns
                        // anything other than a User, no conversation is opened.
                        final JsonObject json = new JsonObject()
                                .put("id", lId)
                                .put("object_class", "user");
                        final Entity entity = ModelCache.getInstance().getModel(json);
                        if (entity instanceof User) {
                            final User user = (User) entity;
                            user.loadUser(new Response.Listener<Entity>() {

                                @Override
                                public void onResponse(final Entity object) {
                                    // This uses the captured user rather than the response object,
                                    // and it only runs after loadUser has answered.
                                    PVSubActionActivity.startMessages((Context) PVMessageActivity.this, user, true);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onLoginFailure() {
                startActivityOfClass(PVOnboardingActivity.class);
            }
        });

        // The title is set whether or not login has completed.
        setTitle(getString(R.string.Messages));
    }

    @Override
    protected BaseDrawerActivity.Section getNavigationSection() {
        return BaseDrawerActivity.Section.MESSAGES;
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_messages;
    }

    @Override
    public String getPageNamePrefix() {
        return "messages";
    }

}
