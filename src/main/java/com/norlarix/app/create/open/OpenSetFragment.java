/*
 * A grid fragment that lists either the user's sets or drafts, as chosen by the IS_SET argument.
 * newInstance picks the data source and registers it against the arguments bundle. In drafts mode,
 * addCurrentEntity merges in the set saved by PVCreateActivity, and it does so again on every
 * setDataSource. When onFooterAttached fires for an item, the fragment either returns the item's
 * key as the activity result or, in edit mode, asks to confirm deletion. A confirmed deletion
 * requires login, then calls delete or discard. Edit mode arrives as an EditModeChangedEvent and
 * reaches the adapter through EditStateProvider.
 */
package com.norlarix.app.create.open;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.ColumnGridFragment;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.SetModel;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

public class OpenSetFragment extends ColumnGridFragment<SetModel> implements EditStateProvider {

    /**
     * Defaults to sets mode and is overwritten from the arguments in onCreate.
     */
    private boolean isSetMode = true;
    /**
     * Mirrors the last EditModeChangedEvent received; the adapter reads it through isEditing, and
     * the bitmap listener reads it when drawing.
     */
    private boolean editing = false;
    /**
     * Set true just before a delete request is sent and cleared on success or error; confirmDelete
     * does nothing while it is true.
     */
    private boolean deleting = false;


    public static OpenSetFragment newInstance(boolean isGoSetMode) {
        EntityDataSource<SetModel, DataSourceItem> dataSource = null;
        if (isGoSetMode) {
            // Sets mode reuses the current user's stream. Drafts mode builds a fresh
            // logged-in-dependent source on "mystuff.drafts" with empty params and merges the
            // saved set into it before the fragment exists.
            dataSource = AccountSession.getCurrentUser().getMySetsStream();
        } else {
            JsonObject params = new JsonObject();
            dataSource = new EntityDataSource<SetModel, DataSourceItem>("mystuff.drafts", params);
            dataSource.setLoggedInDependent(true);
            addCurrentEntity(dataSource);
        }
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_SET", isGoSetMode);
        // The source is not handed to the fragment directly; it is stored in DataSourceRegistry
        // against the same bundle that becomes the fragment's arguments.
        DataSourceRegistry.getInstance().saveSource(arguments, dataSource);
        OpenSetFragment openSetFragment = new OpenSetFragment();
        openSetFragment.setArguments(arguments);
        return openSetFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments are present, as they are for fragments built by newInstance.
        isSetMode = getArguments().getBoolean("IS_SET");
    }


    @Override
    public void onFooterAttached(final View view, final int position) {
        // A null item is ignored. The checks run in this order: edit permission, edit mode,
        // template origin, then selection. A template-based set can therefore still be deleted in
        // edit mode, but cannot be chosen outside it.
        final SetModel set = dataSource.get(position);
        if (set != null) {
            if (!set.isEditableBy(AccountSession.getCurrentUser())) {
                showMessage(getString(R.string.sorry), getString(R.string.not_allowed));
            } else if (editing) {
                confirmDelete(position, dataSource, view);
            } else if (!TextUtils.isEmpty(set.getBasedOnTid())) {
                showMessage(getString(R.string.sorry), getString(R.string.set_based_on_template));
            } else {
                Intent returnIntent = new Intent();
                // In drafts mode, the user's own draft at position 0 returns a null key; every
                // other item returns ModelFactory's key string. For example, on the drafts tab,
                // tapping an own draft at position 0 gives null, and tapping the same draft at
                // position 1 gives its key.
                String setId = position == 0 && !isSetMode && set.isOwnDraft() ? null : ModelFactory.toKeyString(set);
                returnIntent.putExtra("ENTITY_GRID_CHOSEN_ENTITY_KEY", setId);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }
    }


    @Override
    protected PVNetworkImageView.BitmapDrawnListener getBitmapDrawnListener() {
        return new PVNetworkImageView.BitmapDrawnListener() {
            @Override
            public void onBitmapDrawn(PVNetworkImageView networkImageView, Entity entity, String url) {
                // Template-based sets are drawn at 35% opacity outside edit mode and at full
                // opacity in it. Every other entity is drawn at full opacity. Because editing is
                // read only at draw time, the alpha changes only when the image is drawn again.
                boolean basedOnTemplate = entity instanceof SetModel && !TextUtils.isEmpty(((SetModel) entity).getBasedOnTid());
                if (!basedOnTemplate) {
                    networkImageView.setAlpha(1.0f);
                } else {
                    if (editing) {
                        networkImageView.setAlpha(1.0f);
                    } else {
                        networkImageView.setAlpha(0.35f);
                    }
                }
            }
        };
    }


    @Override
    protected String getEmptyText() {
        if (isSetMode) {
            return getString(R.string.no_sets);
        }
        return getString(R.string.no_drafts);
    }


    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        // Passes this fragment as the adapter's EditStateProvider and isSetMode as its isSet flag,
        // so both draft checks agree.
        return new OpenSetAdapter(dataSource, columns, getActivity(), getBitmapDrawnListener(), this, isSetMode);
    }


    @Override
    public void setDataSource(EntityDataSource<SetModel, DataSourceItem> dataSource, boolean completePageLoad) {
        // Drafts mode merges the saved set into every new source before handing it on, so a reload
        // still shows the set being created.
        if (!isSetMode) {
            addCurrentEntity(dataSource);
        }
        super.setDataSource(dataSource, completePageLoad);
    }


    /**
     * Merges the set saved by PVCreateActivity into the source. If nothing is saved, the method
     * does nothing. A saved set with an empty id is marked as an unsynced draft. A set that has an
     * id but is not the user's own draft goes straight to replaceItem and returns. Any own draft,
     * including one just marked, goes to replaceItem only if the source's first item is not
     * already an own draft.
     */
    private static void addCurrentEntity(EntityDataSource<SetModel, DataSourceItem> dataSource) {
        SetModel currentSet = PVCreateActivity.loadSavedSet();
        if (currentSet != null) {
            if (TextUtils.isEmpty(currentSet.getId())) {
                currentSet.markAsUnsyncedDraft();
            } else if (!currentSet.isOwnDraft()) {
                dataSource.replaceItem(currentSet);
                return;
            }
            // The count check comes first so get(0) is only called on a non-empty source.
            if (dataSource.getTotalCount() > 0 && dataSource.get(0).isOwnDraft()) {
                // the first item is already the own draft
            } else {
                dataSource.replaceItem(currentSet);
            }
        }
    }


    /**
     * Does nothing while a delete is in flight, when detached from an activity, or when given a
     * null source. Edit permission is checked again here before the confirmation dialog is shown.
     */
    public void confirmDelete(final int position, final EntityDataSource<SetModel, DataSourceItem> dataSource, final View view) {
        final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (!deleting && activity != null && dataSource != null) {
            final SetModel set = dataSource.get(position);
            if (set != null) {
                if (!set.isEditableBy(AccountSession.getCurrentUser())) {
                    activity.showAlert(getString(R.string.sorry), getString(R.string.not_allowed));
                } else {
                    DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button starts the delete; other buttons just close
                            // the dialog.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                // The request is sent only after login succeeds. The activity is
                                // fetched again inside the callback and null-checked before use.
                                AccountSession.requireLogin(activity, new PVActionBarActivity.LoginCallback() {
                                    @Override
                                    public void onLoginSuccess() {
                                        final PVActionBarActivity activity = (PVActionBarActivity) OpenSetFragment.this.getActivity();
                                        if (activity != null) {
                                            activity.hideLoading();
                                            activity.showLoadingMessage(ViewUtils.getString(R.string.delete_progress));
                                            // Set before the request is sent, so a second
                                            // confirmation cannot start another delete.
                                            deleting = true;
                                            Response.Listener<JsonObject> responseListener = new Response.Listener<JsonObject>() {
                                                @Override
                                                public void onResponse(JsonObject o) {
                                                    // !isSetMode is passed as isDraft, which selects the
                                                    // toast text in removeAndNotify.
                                                    finishDelete(set, dataSource, position, view, !isSetMode);
                                                }
                                            };
                                            Response.ErrorListener errorListener =
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            String message;
                                                            // The message is chosen in this order: a network
                                                            // error uses the localized message, another error
                                                            // uses its message, and a missing error gets the
                                                            // generic text.
                                                            if (ViewUtils.isNetworkError(false)) {
                                                                message = String.format(getResources().getString(R.string.error_deleting_draft_with_reason), error.getLocalizedMessage());
                                                            } else if (error != null) {
                                                                message = String.format(getResources().getString(R.string.error_deleting_draft_with_reason), error.getMessage());
                                                            } else {
                                                                message = getResources().getString(R.string.error_deleting_draft);
                                                            }
                                                            Logger.errorCaller(message);
                                                            activity.hideLoading();
                                                            activity.showAlert(getString(R.string.error), message);
                                                            // Cleared so the user can retry after the alert.
                                                            deleting = false;
                                                        }
                                                    };

                                            // Sets are removed with delete, and drafts with
                                            // discard; both paths share the same listeners.
                                            if (isSetMode) {
                                                set.delete(responseListener, errorListener);
                                            } else {
                                                set.discard(responseListener, errorListener);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoginFailure() {

                                    }
                                });
                            }
                        }
                    };
                    // Title and button are both "delete"; the body text depends on the mode.
                    activity.showAlertDialog(getString(R.string.delete), getString(isSetMode ? R.string.delete_set_confirm : R.string.delete_draft_confirm), R.string.delete, R.string.cancel, true, true, positiveButtonListener);
                }
            }
        }
    }


    @Override
    public boolean isEditing() {
        return editing;
    }


    /**
     * Posted as a sticky event, so a subscriber that registers later still receives the last one.
     * A null set posts nothing.
     */
    private void postEntityEvent(SetModel setModel) {
        if (setModel != null) {
            Events.SetSelectedEvent event = new Events.SetSelectedEvent(setModel);
            de.greenrobot.event.EventBus.getDefault().postSticky(event);
        }
    }


    /**
     * Runs when the delete succeeds; it hides the loading message and calls removeAndNotify only
     * while the fragment still has an activity.
     */
    @TargetApi(16)
    private void finishDelete(final SetModel set,
                              final EntityDataSource<SetModel, DataSourceItem> dataSource,
                              final int position,
                              final View view,
                              final boolean isDraft) {
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            activity.hideLoading();
            removeAndNotify(position, dataSource, isDraft, set);
        }
    }


    /**
     * Only the drafts list removes the deleted entry locally, taking one item at position. The
     * toast duration comes from resources, and deleting is cleared last.
     */
    private void removeAndNotify(int position, final EntityDataSource<SetModel, DataSourceItem> dataSource, boolean isDraft, SetModel set) {
        if (!isSetMode) {
            dataSource.removeRange(position, 1);
        }
        ViewUtils.showToast(getString(isDraft ? R.string.draft_deleted : R.string.set_deleted), getResources().getInteger(R.integer.set_deletion_success_message_duration_ms), getActivity());
        postEntityEvent(set);
        deleting = false;
    }


    /**
     * A refresh is scheduled when edit mode ends, or when the event's tab matches this fragment's
     * mode; a match also rebinds the cells so the masks update. editing is updated even when the
     * tabs differ. For example, a drafts fragment that is editing and receives (false, isSetTab
     * true) stops editing and refreshes without a rebind.
     */
    public void onEventMainThread(Events.EditModeChangedEvent event) {
        boolean shouldRefresh = false;
        if (!event.isEditing && editing) {
            shouldRefresh = true;
        }
        editing = event.isEditing;
        if (event.isSetTab == isSetMode) {
            getAdapter().notifyDataSetChanged();
            shouldRefresh = true;
        }
        if (shouldRefresh) {
            scheduleRefresh();
        }
    }

}
