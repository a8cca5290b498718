/*
 * Drives the publish screen for the set being created. It shows the title, description, preview
 * image, category, groups and share endpoints, and on submit gathers them into a property map for
 * the hosting PVCreateActivity. The title and description are not typed in place: focusing either
 * one opens an editor dialog whose result comes back as an EditorDoneEvent. The category and group
 * pickers are separate dialogs that also answer through events, updating categoryId and
 * groupNames. Submitting may first show a quick share prompt, and publishing then waits until the
 * prompt closes; a FacebookLoginHelper receives the fragment's lifecycle calls for endpoint
 * logins.
 */
package com.norlarix.app.create.publish;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableBiMap;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.EditorDialogFragment;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.model.Contest;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.SetModel;
import com.norlarix.model.share.FacebookShareTarget;
import com.norlarix.model.share.ServiceShareAction;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.FacebookLoginHelper;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublishFragment extends SubPageFragment implements View.OnClickListener,
        FacebookLoginHelper.AuthListener {

    private EditText titleEdit;
    /**
     * Maps a lowercased category key to its display name and back. It is static and rebuilt from
     * string resources on every initViews. ImmutableBiMap rejects a repeated key or a repeated
     * display name when built, so those resource strings must all differ.
     */
    private static ImmutableBiMap<String, String> categoryNames;

    private CardView categoryCard;
    private TextView categoryText;

    private View groupsButton;
    private TextView groupsText;

    private EditText descriptionEdit;
    private Button submitButton;
    private SetModel draftSet;

    private SharingEndpointsFragment shareEndpointsFragment;

    /**
     * True when the activity has a contest. It switches the submit label and applies the contest's
     * prefill values.
     */
    private boolean isEditMode;
    private Contest remixSource;

    private ImageView previewImage;

    private ExtServiceItem fbShareAccount;
    private FacebookLoginHelper shareHelper = null; // The currently active FacebookLoginHelper instance.

    /**
     * The category key sent with the set. It stays empty until chosen or prefilled, and submit is
     * refused while it is empty.
     */
    private String categoryId;
    /**
     * The picked groups as id to label. It is replaced on each GroupsSelectedEvent and handed to
     * the group dialog so it can precheck rows.
     */
    private HashMap<String, String> groupNames;
    /**
     * The ids from groupNames, rebuilt by updateGroupsText and sent as the groups property.
     */
    private Set<String> groupIds;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper is created once the activity exists and then restores its own saved state.
        // The lifecycle overrides below forward their calls to it.
        shareHelper = new FacebookLoginHelper((PVActionBarActivity) this.getActivity(), this, this);
        shareHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shareHelper.onDestroy();
    }

    @Override
    public String getPageName() {
        return "publish view";
    }

    @Override
    protected void initViews(View v, final Bundle savedInstanceState) {
        Activity a = this.getActivity();

        ScrollView scrollView = (ScrollView) v.findViewById(R.id.publish_scroll);
        // Letting the scroll view take focus before its children keeps the read-only fields from
        // holding it. Requesting focus on touch pulls focus off a field, so the next tap on that
        // field fires its focus listener again. Returning false lets the scroll go on.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });

        this.isEditMode = ((PVCreateActivity) a).hasContest();
        this.remixSource = ((PVCreateActivity) a).getContest();
        this.draftSet = ((PVCreateActivity) a).getCurrentSet();

        this.titleEdit = (EditText) v.findViewById(R.id.publish_title);
        this.titleEdit.setText(this.draftSet.getLabel());
        // With no key listener the field cannot be typed into. Editing goes through the editor
        // dialog opened on focus.
        this.titleEdit.setKeyListener(null);
        this.descriptionEdit = (EditText) v.findViewById(R.id.publish_description);
        final android.support.v4.app.FragmentManager fragmentManager = this.getChildFragmentManager();

        this.descriptionEdit.setKeyListener(null);

        this.titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // An empty field falls back to the draft's label, so the editor starts with a
                // title.
                if (hasFocus) {
                    EditorDialogFragment ed;
                    String title = PublishFragment.this.titleEdit.getText().toString();
                    if (TextUtils.isEmpty(title)) {
                        title = PublishFragment.this.draftSet.getLabel();
                    }
                    ed = EditorDialogFragment.newInstance(PublishFragment.this.getString(R.string.title), title, PublishFragment.this.titleEdit);
                    ed.show(fragmentManager, "PVEditorDialogFragment");
                }
            }
        });

        this.descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the title editor, this one starts from the draft's stored description,
                // which the EditorDoneEvent handler keeps in step with the field.
                if (hasFocus) EditorDialogFragment.newInstance(PublishFragment.this.getString(R.string.description), PublishFragment.this.draftSet.getDescription(),
                        PublishFragment.this.descriptionEdit).show(fragmentManager, "PVEditorDialogFragment");
            }
        });

        // Populate the preview image with the set image, or hide the image view if we can't find it.
        this.previewImage = (ImageView) v.findViewById(R.id.publish_set_preview_img);

        // After recreation the preview comes from the bitmap saved in onSaveInstanceState. On
        // first start it is the activity's canvas bitmap, and the view is hidden when there is
        // none.
        if (null != savedInstanceState) {
            Bitmap bmp = (Bitmap) savedInstanceState.getParcelable("preview_img");
            if (null != bmp) {
                this.previewImage.setImageBitmap(bmp);
            }
        } else {
            Bitmap canvasBitmap = ((PVCreateActivity) a).getCanvasBitmap();
            if (null == canvasBitmap) this.previewImage.setVisibility(View.GONE);
            else {
                this.previewImage.setImageBitmap(canvasBitmap);
            }
        }

        // CONSTRUCT THE STUFF FOR THE CATEGORY
        categoryNames = new ImmutableBiMap.Builder<String, String>()
                .put(this.getString(R.string.category_fashion).toLowerCase(), this.getString(R.string.display_name_womens_fashion))
                .put(this.getString(R.string.category_menswear).toLowerCase(), this.getString(R.string.display_name_mens_fashion))
                .put(this.getString(R.string.category_all_fashion).toLowerCase(), this.getString(R.string.display_name_all_fashion))
                .put(this.getString(R.string.category_art).toLowerCase(), this.getString(R.string.art_and_expression))
                .put(this.getString(R.string.home).toLowerCase(), this.getString(R.string.home))
                .put(this.getString(R.string.beauty).toLowerCase(), this.getString(R.string.beauty))
                .build();

        // The category and group controls are looked up in the activity's view tree, not in the
        // fragment's own view.
        this.categoryCard = (CardView) a.findViewById(R.id.select_category);
        this.categoryText = (TextView) a.findViewById(R.id.selected_category);

        this.categoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublishFragment.this.showCategoryDialog();
            }
        });

        // CONSTRUCT THE STUFF FOR THE GROUPS
        this.groupIds = new HashSet<String>();
        this.groupNames = new HashMap<String, String>();

        this.groupsButton = a.findViewById(R.id.add_to_group);
        this.groupsText = (TextView) a.findViewById(R.id.selected_groups);

        this.groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublishFragment.this.showGroupDialog();
            }
        });

        // get previously available description
        String desc = this.draftSet.getDescription();
        // A missing description falls back to the default text.
        if (desc == null) desc = this.getString(R.string.publish_desc_default);

        this.descriptionEdit.setText(desc);

        // A set with no id yet, or with an id starting with draft, starts with an empty
        // description. This overrides both the stored text and the default above.
        if (TextUtils.isEmpty(this.draftSet.getEntityId()) || this.draftSet.getEntityId().startsWith("draft")) {
            this.draftSet.setDescription("");
            this.descriptionEdit.setText("");
        }

        // The contest prefill runs after that clearing, so non-empty prefill notes, title and
        // category win over the draft's values.
        if (this.isEditMode) {
            if (null != this.remixSource) {
                if (!TextUtils.isEmpty(this.remixSource.getPrefillNotes())) {
                    this.draftSet.setDescription(this.remixSource.getPrefillNotes());
                    this.descriptionEdit.setText(this.remixSource.getPrefillNotes());
                }

                if (!TextUtils.isEmpty(this.remixSource.getPrefillTitle())) {
                    this.titleEdit.setText(this.remixSource.getPrefillTitle());
                }

                if (!TextUtils.isEmpty(this.remixSource.getCategory())) {
                    this.draftSet.setCategory(this.remixSource.getCategory()); // duplicates the category
                    this.categoryId = this.remixSource.getCategory();
                }
            }
        }

        // Share fragment container
        android.support.v4.app.FragmentManager childFragmentManager = this.getChildFragmentManager();
        // After recreation the child manager already holds the restored fragment. A new one is
        // added only when none is found, which avoids two copies in the container.
        this.shareEndpointsFragment = (SharingEndpointsFragment) childFragmentManager.findFragmentById(R.id.share_endpoints_grid);
        if (null == this.shareEndpointsFragment) {
            this.shareEndpointsFragment = SharingEndpointsFragment.newInstance();
            childFragmentManager.beginTransaction().add(R.id.share_endpoints_grid, this.shareEndpointsFragment).commit();
        }

        a.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Only a prefilled category can show here on first start. The label is the display name,
        // or the raw key when the map has no entry for it.
        if (!TextUtils.isEmpty(this.categoryId)) {
            this.categoryText.setText(this.getCategoryName(this.categoryId));
        }

        // At first this shows the prompt text, since groupNames starts empty.
        this.updateGroupsText();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish;
    }

    private void setupSubmitButton() {
        Activity a = this.getActivity();
        // The button lives in the action bar layout, so it is looked up from the activity once the
        // menu is created, and only the first time.
        if (this.submitButton == null && a != null) {
            this.submitButton = (Button) a.findViewById(R.id.publish_submit_btn);
            if (this.isEditMode) this.submitButton.setText(R.string.submit);

            if (this.submitButton != null) {
                this.submitButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.showMenu();
        this.setupSubmitButton();
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.publish_action_bar;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish_submit_btn:
                ViewUtils.hideKeyboard(this.getActivity());
                // A missing category stops here and leaves the submitting flag untouched. The flag
                // then blocks a second publish until a SetPublishedEvent or a PublishFailedEvent
                // clears it.
                if (!this.validateCategory()) return;
                if (!this.submitting) {
                    this.submitting = true;
                    this.submitPublish();
                }
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * When no category is set, this gives the category card the error color and disables submit.
     * CategorySelectedEvent undoes both.
     */
    private boolean validateCategory() {
        boolean hasName = !TextUtils.isEmpty(this.categoryId);
        if (!hasName) {
            this.categoryCard.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.publish_error));
            this.submitButton.setEnabled(false);
        }
        return hasName;
    }

    /**
     * Maps a key to its display name, falling back to the key itself, so an unknown category from
     * a contest still shows as its raw value. Before any choice the id is null and null is
     * returned.
     */
    private String getCategoryName(String key) {
        return categoryNames.containsKey(key) ? categoryNames.get(key) : key;
    }

    /**
     * The inverse lookup. A display name that is not in the map is used unchanged as the key.
     */
    private String getCategoryKey(String name) {
        return categoryNames.containsValue(name) ? categoryNames.inverse().get(name) : name;
    }

    /* ************************************************************************************************************* 
     * PUBLISHING FUNCTIONS - DO ALL THE SHARING, ETC
     * ************************************************************************************************************** */
    private boolean submitting = false;

    private void submitPublish() {
        // The title and description come from the fields. The category and tags come from the
        // draft set, which CategorySelectedEvent and the contest prefill keep up to date.
        final Map<String, Object> setProperties = new HashMap<String, Object>();
        setProperties.put("id", this.draftSet.getEntityId());
        setProperties.put("did", this.draftSet.getId());
        setProperties.put("basedon_tid", this.draftSet.getBasedOnTid());
        setProperties.put("dirty", "1");
        setProperties.put("title", this.titleEdit.getText().toString());
        setProperties.put("description", this.descriptionEdit.getText().toString());
        setProperties.put("category", this.draftSet.getCategory());
        setProperties.put("tags", this.draftSet.getTags());
        // The groupIds set itself goes into the map, so it holds what the last updateGroupsText
        // built.
        setProperties.put("groups", this.groupIds);

        // When the prompt is shown, publishing happens later from its dismiss listener. Publishing
        // here as well would send the set twice.
        boolean showUpsell = this.maybeShowShareUpsell(setProperties);
        if (!showUpsell) this.publishSet(setProperties);
    }

    private boolean maybeShowShareUpsell(final Map<String, Object> setProperties) {
        boolean showUpsell = false;

        // Check that we did not already select anything and if we ever sent a set
        List<ExtServiceItem> endPoints = this.shareEndpointsFragment.getSelectedEndpoints();
        // The prompt is considered only when no endpoint and no share category are selected and
        // the first-time preference is still false, which is its default.
        showUpsell = !(endPoints != null && endPoints.size() > 0);
        if (showUpsell) {
            List<ShareTarget> categories = this.shareEndpointsFragment.getSelectedCategories();
            showUpsell = categories == null || categories.size() == 0;
            if (showUpsell) {
                showUpsell = !DeviceInfo.getBooleanPref("NOT_FIRST_TIME_SET_PUBLISHER", PVApplication.getInstance(), false);
                if (showUpsell) {
                    // Find out which endpoint to push
                    ShareTarget chosen = ShareTarget.getCachedTarget("pinterest"); // prefer pinterest
                    // Without a cached pinterest target, one target is drawn at random from
                    // Instagram, tumblr and facebook, keeping only those the share fragment
                    // reports as connectable. For example, with tumblr and facebook connectable
                    // the index is drawn from 0 to 1. With none connectable, no prompt is shown
                    // and the method returns false.
                    if (null == chosen) {
                        List<ShareTarget> targets = new ArrayList<ShareTarget>();
                        String[] names = new String[] { "Instagram", "tumblr", "facebook" };
                        for (String name : names)
                            if (this.shareEndpointsFragment.isEndpointConnectable(name)) targets.add(ShareTarget.byName(name));

                        if (targets.size() > 0) chosen = targets.get(ViewUtils2.randomInt(0, targets.size() - 1));
                    }

                    if (null != chosen) {
                        final ShareTarget chosenTarget = chosen;
                        this.showQuickShareDialog((PVActionBarActivity) this.getActivity(), chosen, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Targets other than service actions and Facebook are enabled in
                                // the share fragment, so publishSet finds them among the selected
                                // endpoints. The other two kinds are requested through the
                                // quickshare properties on the set instead.
                                if (!(chosenTarget instanceof ServiceShareAction) && !(chosenTarget instanceof FacebookShareTarget))
                                    PublishFragment.this.shareEndpointsFragment.enableEndpoint(chosenTarget.getName());
                                else {
                                    setProperties.put("quickshare", "on");
                                    setProperties.put("quickshare_list", chosenTarget.getName());
                                }
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Every way of closing the prompt leads here, so the set is
                                // published whether or not the offer was taken.
                                PublishFragment.this.publishSet(setProperties);
                            }
                        });

                        showUpsell = true;
                    } else {
                        showUpsell = false;
                    }
                }
            }
        }
        return showUpsell;
    }

    private void publishSet(Map<String, Object> setProperties) {
        // The endpoints and categories are read at publish time, so an endpoint the prompt enabled
        // is included.
        List<ExtServiceItem> endPoints = this.shareEndpointsFragment.getSelectedEndpoints();
        List<ShareTarget> shareIds = this.shareEndpointsFragment.getSelectedCategories();
        ((PVCreateActivity) this.getActivity()).publishSet(setProperties, endPoints, shareIds);
    }

    private void showQuickShareDialog(final PVActionBarActivity a, final ShareTarget chosenTarget, final View.OnClickListener clickListener,
            final DialogInterface.OnDismissListener dismissListener) {
        // CUSTOM DIALOG PROGRAMMATICALLY
        final Dialog dialog = new Dialog(a);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A window feature must be requested before setContentView, because the window refuses
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.first_set_creator_share_upsell);
        dialog.setCanceledOnTouchOutside(true); // enable outside clicks to kill dialog
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.quick_share_service_title);

        ImageView dismiss = (ImageView) dialog.findViewById(R.id.close_up_sell_btn);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView endpointIcon = (ImageView) dialog.findViewById(R.id.publish_share_endpoint_item);

        endpointIcon.setImageDrawable(chosenTarget.getIcon());
        // The share_to string is a format that takes the target's label.
        dialogTitle.setText(String.format(ViewUtils.getString(R.string.share_to), chosenTarget.getLabel()));

        View dialogBody = dialog.findViewById(R.id.body);
        dialogBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body tap dismisses the dialog too, so this path also ends in the dismiss
                // listener's publish. The dismiss callback is delivered through the dialog's
                // handler after this method returns, so clickListener has adjusted the endpoints
                // or properties by then.
                dialog.dismiss();
                clickListener.onClick(v);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissListener.onDismiss(dialog);
            }
        });

        dialog.show();
    }

    /* ************************************************************************************************************* 
     * ACTIVITY RELATED METHODS AND MESSAGES HANDLING
     * ************************************************************************************************************** */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.shareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.shareHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.shareHelper.saveState(outState);

        // This class sets the drawable only through setImageBitmap, so it is a BitmapDrawable. Its
        // bitmap is stored under the key that initViews reads back.
        if (this.previewImage.getDrawable() != null) {
            outState.putParcelable("preview_img", ((BitmapDrawable) this.previewImage.getDrawable()).getBitmap());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.shareHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.shareHelper.onStop();
    }

    /* ************************************************************************************************************* 
     * EVENT HANDLERS
     * ************************************************************************************************************** */
    public void onEventMainThread(Events.SetPublishedEvent event) {
        // Clears the guard in onClick so the user can submit again.
        this.submitting = false;
    }

    public void onEventMainThread(Events.PublishFailedEvent event) {
        this.submitting = false;
    }

    public void onEventMainThread(Events.EditorDoneEvent event) {
        // targetId is the id of the EditText handed to the editor dialog. Only the description is
        // also written to the draft, while the title is read from its field at submit. Clearing
        // focus lets the next tap refocus the field and reopen the editor.
        switch (event.targetId) {
            case R.id.publish_description:
                this.descriptionEdit.setText(event.text);
                this.draftSet.setDescription(event.text);
                this.descriptionEdit.clearFocus();
                break;
            case R.id.publish_title:
                this.titleEdit.setText(event.text);
                this.titleEdit.clearFocus();
                break;
        }
    }

    public void onEventMainThread(Events.EndpointSelectedEvent event) {
        // The chosen account is kept so onResult can mark it authorized once the login returns.
        if (null != event.endpoint) {
            this.fbShareAccount = event.endpoint;
            if (null != this.shareHelper) this.shareHelper.startLogin();
        }
    }

    public void onEventMainThread(Events.GroupsSelectedEvent event) {
        // take the values from the hashmap and send the ids when publishing the set.
        this.groupNames.clear();
        this.groupNames.putAll(event.groups);
        this.updateGroupsText();
    }

    public void onEventMainThread(Events.CategorySelectedEvent event) {
        this.categoryCard.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.card_bg));
        // The event carries a display name, so the stored key is mapped back through the bimap.
        this.categoryId = this.getCategoryKey(event.categoryName);
        if (null != this.submitButton) this.submitButton.setEnabled(true);

        this.draftSet.setCategory(this.categoryId);
        this.categoryText.setText(event.categoryName);
    }

    @Override
    public void onResult(FacebookLoginHelper.AuthResult result, String accessToken, String fbUserId, Date expiryDate) {
        Logger.debugCaller("finish FB auth with " + result + " : " + fbUserId + " : " + expiryDate);
        // Only a finish with write permission and a non-empty token and user id marks the kept
        // account authorized. The endpoints are refreshed for every result.
        if (result == FacebookLoginHelper.AuthResult.FBAuthFinishWithWritePermission) {
            // A valid FB auth result: update the model
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(fbUserId)) {
                if (this.fbShareAccount != null && !this.fbShareAccount.isAuthorized()) {
                    // It was unauthorized before: set it as authorized
                    this.fbShareAccount.setAuthorized(true);
                }
            }
        }
        if (this.shareEndpointsFragment != null) this.shareEndpointsFragment.refreshEndpoints();
    }

    /* ************************************************************************************************************* 
     * DIALOG SHOWERS and helpers
     * ************************************************************************************************************** */

    private void showCategoryDialog() {
        // Passes the current display name, or null before any category is chosen.
        CategoryDialogFragment dialog = CategoryDialogFragment.newInstance(this.getCategoryName(this.categoryId));
        dialog.show(this.getFragmentManager(), "CategoryDialog");
    }

    private void showGroupDialog() {
        // The current picks and the set's id go to the dialog, which lists the groups for that set
        // and prechecks the picks.
        AddToGroupDialog dialog = AddToGroupDialog.newInstance(this.groupNames, this.draftSet.getEntityId());
        dialog.show(this.getFragmentManager(), "GroupDialog");
    }

    private void updateGroupsText() {
        this.groupIds.clear();

        // Labels are collected in a HashSet, so a repeated label shows once and the order is not
        // fixed. For example, {g1: Shoes, g2: Bags} gives groupIds {g1, g2} and a text such as
        // "Shoes, Bags". An empty map shows the tap-to-add prompt instead.
        Set<String> labelList = new HashSet<String>();
        for (Map.Entry<String, String> group : this.groupNames.entrySet()) {
            this.groupIds.add(group.getKey());
            labelList.add(group.getValue());
        }

        String groupListText = Joiner.on(", ").join(labelList);

        if (!TextUtils.isEmpty(groupListText)) this.groupsText.setText(groupListText);
        else this.groupsText.setText(this.getString(R.string.tap_to_add_groups));
    }
}
