/*
 * Hosts ContestRulesFragment under an up-enabled action bar titled with the contest label. launch
 * packs the label and the contest's key string into the intent extras. onCreate passes that same
 * extras bundle to the fragment as its arguments, which is how the fragment finds the contest.
 */
package com.norlarix.app.contest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.model.Contest;
import com.norlarix.model.ModelFactory;
import com.norlarix.utils.events.Events;

import de.greenrobot.event.EventBus;

public class PVContestRulesActivity extends PVActionBarActivity {

    private ContestRulesFragment rulesFragment;

    public static void launch(Context context, Contest contest) {
        Intent intent = new Intent(context, PVContestRulesActivity.class);
        Bundle args = new Bundle();
        args.putString("ACTIONBAR_TITLE_KEY", contest.getLabel());
        args.putString("title", contest.getLabel());
        // The fragment reads this exact key to look the contest up in ModelCache.
        args.putString("FRAGMENT_ARG_CONTEST_KEY", ModelFactory.toKeyString(contest));
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setTitle(extras.getString("ACTIONBAR_TITLE_KEY", ""));
        }

        // After recreation the fragment is looked up by tag, so a second copy is not added. A new
        // one is made only when none is found.
        if (savedInstanceState != null) {
            rulesFragment = (ContestRulesFragment) findFragmentByTag("PVContestRulesFragment");
        }

        if (rulesFragment == null) {
            rulesFragment = new ContestRulesFragment();
            rulesFragment.setArguments(extras);
            addFragment(rulesFragment, "PVContestRulesFragment");
        }
    }

    @Override
    public String getPageNamePrefix() {
        return "contest-rules";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sticky event stays available after it is posted, so a publish that finished while
        // this screen was in the background still opens the profile on return.
        Events.PublishCompleteEvent event = EventBus.getDefault().getStickyEvent(Events.PublishCompleteEvent.class);
        if (event != null) {
            Bundle extras = event.extras;
            if (event.shouldOpenProfile()) {
                Intent intent = new Intent(this, PVUserProfileActivity.class);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                startActivity(intent);
            }
        }
    }
}
