/*
 * Shows a dialog that lists the current user's groups as checkboxes and collects the picked ones
 * as a map from group id to label. The caller's picks and the set id arrive as fragment arguments.
 * onCreate restores any saved picks, and onCreateDialog seeds the picks from the arguments only on
 * a fresh start. onCreateDialog then builds a GroupListAdapter over the user's group stream for
 * that set. Each checkbox toggle updates the selectedGroups map, OK posts that map on the default
 * EventBus as a GroupsSelectedEvent, and Cancel posts nothing.
 */
package com.norlarix.app.create.publish;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.events.Events;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AddToGroupDialog extends DialogFragment implements HeaderFooterRecyclerAdapter.OnItemAttachListener {

    private GroupListAdapter adapter;
    private RecyclerView groupList;
    private String setId;
    /**
     * Group id to label. This is the live selection that the toggle listener edits and that OK
     * posts.
     */
    private Map<String, String> selectedGroups = new HashMap<String, String>();

    /**
     * The map is cast to Serializable so it fits in the Bundle, so callers must pass a
     * serializable map such as a HashMap. A null map is stored as null and later skipped by the
     * instanceof checks.
     */
    public static AddToGroupDialog newInstance(Map<String, String> groups, String setId) {
        AddToGroupDialog f = new AddToGroupDialog();
        Bundle b = new Bundle();
        b.putSerializable("BUNDLE_SELECTED_GROUPS", (Serializable) groups);
        b.putString("BUNDLE_SET_ID", setId);
        f.setArguments(b);
        return f;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores picks made before a configuration change; onCreateDialog then takes only the
        // set id from the arguments.
        if (null != savedInstanceState) {
            Serializable srg = savedInstanceState.getSerializable("BUNDLE_SELECTED_GROUPS");
            if (srg instanceof Map<?, ?>)
                this.selectedGroups.putAll((Map<String, String>) srg);

            this.setId = savedInstanceState.getString("BUNDLE_SET_ID");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments seed the selection only on first creation; after a restore the saved picks are
        // kept as they are.
        Bundle b = this.getArguments();
        if (null != b) {
            Serializable srg = b.getSerializable("BUNDLE_SELECTED_GROUPS");
            if (null == savedInstanceState && srg instanceof Map<?, ?>)
                this.selectedGroups.putAll((Map<String, String>) srg);

            this.setId = b.getString("BUNDLE_SET_ID");
        }

        // Use the Builder class for convenient dialog construction
        LayoutInflater li = LayoutInflater.from(this.getContext());
        View dialogView = li.inflate(R.layout.add_to_group_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        this.groupList = (RecyclerView) dialogView.findViewById(R.id.groups);
        this.groupList.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        User user = AccountSession.getCurrentUser();
        // The group list comes from the signed-in user, so the dialog cannot be built without one.
        if (null == user) throw new RuntimeException("User is null! This should not happen!");

        // The adapter keeps its own copy of the selection for drawing check marks. This dialog's
        // map stays the one that gets posted, and the toggle listener below keeps it updated.
        adapter = new GroupListAdapter(this.getContext(), user.getGroupStream(this.setId), this.selectedGroups);
        adapter.setOnItemAttachListener(this);
        adapter.setOnGroupToggleListener(new GroupListAdapter.OnGroupToggleListener() {
            @Override
            public void onGroupToggled(String groupId, String groupLabel, boolean selected) {
                // Adds only when the group is absent and removes only when it is present, so a
                // repeated report of the same state leaves the map unchanged. The label is stored
                // with the id so the receiver can show names.
                if (selected && null == AddToGroupDialog.this.selectedGroups.get(groupId))
                    AddToGroupDialog.this.selectedGroups.put(groupId, groupLabel);
                else if (!selected && null != AddToGroupDialog.this.selectedGroups.get(groupId))
                    AddToGroupDialog.this.selectedGroups.remove(groupId);
            }
        });

        this.groupList.setAdapter(adapter);

        // Set up the basic look of the dialog
        builder.setTitle(R.string.add_to_groups)
               .setView(dialogView)
               .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Posts this dialog's own map, and the receiver copies its entries. Cancel
                       // has no listener, so it just closes and the caller keeps its previous
                       // picks.
                       EventBus.getDefault().post(new Events.GroupsSelectedEvent(AddToGroupDialog.this.selectedGroups));
                   }
               })
               .setNegativeButton(this.getString(R.string.cancel), null);

        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the recoloring waits for the show
        // callback and skips any button that is missing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE); // grab reference that is created
                                                                                           // by show method.
                if (null != positiveButton) {
                    positiveButton.setTextColor(ContextCompat.getColor(AddToGroupDialog.this.getContext(), R.color.active_state_blue));
                    positiveButton.invalidate();
                }

                Button negButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (null != negButton) {
                    negButton.setTextColor(ContextCompat.getColor(AddToGroupDialog.this.getContext(), R.color.active_state_blue));
                    negButton.invalidate();
                }
            }
        });
        return dialog;
    }

    /**
     * The three attach callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void onHeaderAttached(View v, int position) {}

    @Override
    public void onItemAttached(View v, int position) {}

    @Override
    public void onFooterAttached(View v, int position) {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty selection is not saved, so the key is absent on restore and onCreate adds
        // nothing. Because savedInstanceState is then non-null, onCreateDialog does not reseed
        // from the arguments. This is how unchecking every box survives a rotation.
        if (this.selectedGroups.size() > 0) outState.putSerializable("BUNDLE_SELECTED_GROUPS", (Serializable) this.selectedGroups);
    }
}
