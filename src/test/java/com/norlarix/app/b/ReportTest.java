/*
 * Loads the first page of the topic set stream, opens the report dialog for its first set, picks
 * the DMCA reason, types a description and sends it, then waits for the confirmation toast. Home
 * serves only as the host the dialog fragments are shown in. Each step waits 300 ms so that
 * fragment transactions run on the main looper.
 */
package com.norlarix.app.b;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A set is reported as inappropriate with a reason and a description (ViewUtils2.showReportDialog). */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aSetIsReportedWithTheReasonPicked() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        FragmentManager dialogs = home.getSupportFragmentManager();
        EntityDataSource<Entity, DataSourceItem> sets = new EntityDataSource<>("mobile.topic",
                new JsonObject().putString("topic", "Everything"));
        // The cast fixes which loadNextPage overload receives the null. No listener is needed,
        // since the test polls the count.
        sets.loadNextPage((PageListener<Entity, DataSourceItem>) null);
        // Up to 10 s for ApiServer's answer to fill the source.
        assertTrue(AppHost.settle(() -> sets.getTotalCount() > 0, 10000));

        ViewUtils2.showReportDialog(home, sets.get(0));
        AppHost.settle(() -> false, 300);
        ListView reasons = (ListView) ((DialogFragment) dialogs.findFragmentByTag("PVReportInappropriateDialogFragment"))
                .getView().findViewById(android.R.id.list);
        assertTrue(AppHost.texts(reasons).contains(home.getString(R.string.reason_dmca)));
        // The reason's position is found from the adapter's items rather than from the shown
        // order; for example, it is position 2 if the DMCA reason is the third item.
        int position = 0;
        while (reasons.getAdapter().getItem(position) != ReportInappropriateFragment.ReportReason.REASON_TYPE_DMCA) {
            position++;
        }
        // The position is passed as the row id as well.
        reasons.performItemClick(reasons.getChildAt(position), position, position);
        AppHost.settle(() -> false, 300);

        View describe = ((DialogFragment) dialogs.findFragmentByTag("PVDescribeIssueDialogFragment")).getView();
        assertEquals(home.getString(R.string.Describe_the_issue),
                ((TextView) describe.findViewById(R.id.dialog_editor_title)).getText().toString());
        ((EditText) describe.findViewById(R.id.editText)).setText("Copied from my blog");
        describe.findViewById(R.id.done).performClick();
        String sent = home.getString(R.string.Your_report_has_been_sent);
        // The report is sent over the network, so the toast may appear only after the answer
        // arrives; the wait allows up to 10 s.
        assertTrue(AppHost.settle(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
