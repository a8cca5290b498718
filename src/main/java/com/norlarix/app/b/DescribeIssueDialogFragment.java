/*
 * Collects a free-text description for a report against an entity and posts it to the report-abuse
 * endpoint. newInstance stores the entity's cache key and the reason's wire value in the
 * arguments, and onCreate turns them back into the entity and the reason string. Tapping done
 * calls onDialogClosed(false), which hides the keyboard and, when both values were resolved,
 * passes the typed text to sendReport. sendReport builds a JSON body and shows a toast for success
 * or failure from the Volley callbacks.
 */
package com.norlarix.app.b;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.BaseFragment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Group;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

public class DescribeIssueDialogFragment extends BaseFragment
{

    protected TextView titleView;
    protected EditText inputEditText;
    /**
     * Both stay null when the fragment has no arguments, and entity is also null if the cache no
     * longer holds the key; onDialogClosed then sends nothing.
     */
    private Entity entity;
    private String reason;

    public static DescribeIssueDialogFragment newInstance(Entity entity, ReportInappropriateFragment.ReportReason reason)
    {
        DescribeIssueDialogFragment frag = new DescribeIssueDialogFragment();
        Bundle args = new Bundle();
        args.putString("INAPPROPRIATE_ENTITY_KEY", ModelFactory.toKeyString(entity));
        // The reason is passed as its string value rather than the enum, so only that value
        // reaches the report body.
        args.putString("INAPPROPRIATE_REASON_KEY", reason.getValue());
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState)
    {
        titleView = (TextView) view.findViewById(R.id.dialog_editor_title);
        inputEditText = (EditText) view.findViewById(R.id.editText);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returning false leaves every editor action, including the keyboard's action key,
                // to default handling; only the done button leads to a report.
                return false;
            }
        });

        titleView.setText(getString(R.string.Describe_the_issue));
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Runs before dismiss so the field's text is read and the keyboard hidden while
                // the dialog is still showing.
                onDialogClosed(false);
                dismiss();
            }
        });
        inputEditText.setText("");
        inputEditText.setSelection(0);
        // Makes the dialog window resize rather than sit underneath the soft keyboard while the
        // user types.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            entity = ModelCache.getInstance().getByKey(args.getString("INAPPROPRIATE_ENTITY_KEY"));
            reason = args.getString("INAPPROPRIATE_REASON_KEY");
        }
    }

    @Override
    protected void onDialogClosed(boolean isCanceled)
    {
        ViewUtils.hideKeyboard(getActivity());

        // A dialog closed by cancel, or one whose entity or reason failed to resolve, sends no
        // request.
        if (!isCanceled && entity != null && reason != null)
        {

            sendReport(entity, reason, inputEditText.getText().toString());
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.editor_dialog;
    }


    private void sendReport(Entity entity, String reason, String description)
    {
        // Map the entity type to the class name the report endpoint expects
        String classType = null;
        // The checks run in order, so an entity that is an instance of more than one of these
        // types gets the first matching name; any other type leaves classType null and no request
        // is made.
        if (entity instanceof SetModel)
        {
            classType = "collection";
        } else if (entity instanceof Thing)
        {
            classType = "thing";
        } else if (entity instanceof Collection2)
        {
            classType = "lookbook";
        } else if (entity instanceof Group)
        {
            classType = "group";
        }

        if (classType != null)
        {
            JsonObject report = new JsonObject();
            report.put("cls", classType);
            report.put("object_id", entity.getEntityId());
            report.put("text", description);
            report.put("reason", reason);

            // The callbacks only log and show a toast and never touch this fragment's views.
            JsonObjectRequest.post("report-abuse", report, new Response.Listener<JsonObject>()
            {

                @Override
                public void onResponse(JsonObject response)
                {
                    Logger.debug("reported");
                    ViewUtils.showToast(R.string.Your_report_has_been_sent);
                }
            }, new Response.ErrorListener()
            {

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    ViewUtils.showToast(R.string.Could_not_report_the_issue_Please_try_again_later);
                }
            });
        }
    }

}
