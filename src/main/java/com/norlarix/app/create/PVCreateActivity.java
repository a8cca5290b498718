/*
 * Hosts the canvas editor for outfits. It decides what the canvas opens with, keeps the work saved
 * locally, and runs draft saving, publishing, group and contest submission, and sharing. Static
 * open methods put cache keys and flags on an intent, and handleIntent turns them into "open
 * state" fields. onStart restores the locally saved canvas and then calls loadOpeningContent,
 * which seeds the canvas, usually behind runAfterSaveCheck. Canvas callbacks mark the work
 * unsaved, write it to the CREATE_PREFERENCE shared preferences and feed undo snapshots.
 * Publishing is a chain of callbacks (publishSet, submitToGroups, continueAfterPublish,
 * submitContest, the sticky share queue) that ends in finishPublish.
 */
package com.norlarix.app.create;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Iterables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.create.editor.CanvasFragment;
import com.norlarix.app.create.editor.CreateSliderFragment;
import com.norlarix.app.create.canvas.EditorItem;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.app.create.publish.DatePickerDialog;
import com.norlarix.app.create.publish.PublishFragment;
import com.norlarix.app.gcd.ContestHelper;
import com.norlarix.app.profile.PVImageTakingActivity;
import com.norlarix.model.Contest;
import com.norlarix.model.ContestItem;
import com.norlarix.model.Entity;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.ModelCache;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.PVInspiration;
import com.norlarix.model.PVInspirationEditorial;
import com.norlarix.model.PVInspirationThing;
import com.norlarix.model.PVOnboardingTopic;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.SearchFilterLoader;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.BitmapUtil;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;
import com.soundcloud.android.crop.Crop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The activity acts as both the listener and the fit-bounds provider for its canvas. onCreate
 * registers it on every path that obtains a canvas, and onDestroy detaches the listener.
 */
public class PVCreateActivity extends PVActionBarActivity implements CanvasFragment.CanvasListener,
        CanvasFragment.FitBoundsProvider {

    /**
     * Container fragment, added under the tag PVCanvasSliderContainerFragment so onCreate can find
     * it again after recreation. Its inner canvas is kept in the canvas field.
     */
    private CreateSliderFragment canvasFragment;
    /**
     * True while the editor-item action bar is shown. In that mode the home button is hidden and
     * onPrepareOptionsMenu clears the menu.
     */
    private boolean editMode;
    /**
     * Where camera use started. It is passed to PVImageTakingActivity and saved across recreation
     * only when it is non-empty.
     */
    private String cameraInitiationLocation;

    // The following variables handle the opening content
    private SetModel entityGridSet = null;
    /**
     * When true, updateTitle shows the generic create title even with an inspiration open.
     * loadOpeningContent sets it, then clears it for inspiration openings.
     */
    private boolean titleUsed = false;
    /**
     * Set from the blank-canvas extra. When no grid-chosen set is present, loadOpeningContent then
     * calls startBlankCanvas.
     */
    private boolean blankCanvas = false;
    /**
     * Inspiration the canvas was opened with. It drives the title, the suggestions source, the
     * publish beacon and share analytics, and saveToDisk stores its cache key as
     * canvas_inspiration.
     */
    private PVInspiration<? extends Entity> inspiration = null;
    /**
     * Item that came with the inspiration. handleIntent sets both together or neither.
     */
    private Entity associatedItem = null;
    private PVOnboardingTopic onboardingTopic = null;
    private SetModel onboardingTopicSet = null;
    /**
     * Contest the editor was opened for. clearOpenState does not reset this field or
     * contestAssociatedItem, so it only changes when a later intent carries a contest key that
     * resolves.
     */
    private Contest contest = null;
    /**
     * Contest item to seed the canvas with. Its selected flag was set from the intent's required
     * extra.
     */
    private ContestItem contestAssociatedItem = null;


    /**
     * True when the canvas matches what the server holds: after a draft save, a load, a publish or
     * a reset. Every canvas edit sets it false. runAfterSaveCheck skips its dialog when it is
     * true, and the flag is stored in the saved JSON.
     */
    private boolean savedToBackend = false;
    /**
     * Set from the intent and consumed by the next onResume, which launches the camera once.
     */
    private boolean photoTaking = false;
    /**
     * True only for a camera launch that onResume started from the photo intent. A cancelled
     * result then finishes the activity.
     */
    private boolean closeOnCameraCancel;

    /**
     * Plain holder behind getItem and setItem; no other code here reads it.
     */
    private Thing item;

    /**
     * Static, so every instance in the process shares it. onCreate resets it, saved state may
     * restore it, and loadOpeningContent sets it so onStart loads opening content only once.
     */
    private static boolean extrasHandled = false;

    /**
     * Set being edited. getCurrentSet creates it lazily, resetCanvas clears it, and
     * restoreSavedCanvas or a SetDataEvent replaces it.
     */
    private SetModel currentSet = null;
    /**
     * Editing surface inside canvasFragment. Most canvas operations here assume it is non-null
     * after onCreate.
     */
    private CanvasFragment canvas = null;
    /**
     * Last canvas snapshot. updateCanvasSnapshot pushes it onto the canvas undo record before
     * replacing it.
     */
    private JsonObject savedCanvasState = null;
    /**
     * Set in onCreate so the first onStart after creation restores the locally saved canvas
     * exactly once.
     */
    private boolean firstStartPending = false;
    /**
     * Thing ids marked as suggested, featured (contest) and required (contest). All three are
     * saved in the local JSON and cleared with the canvas. The featured and required sets drive
     * the missing-item counts.
     */
    private Set<String> suggestedItemIds = new HashSet<String>();
    private Set<String> featuredItemIds = new HashSet<String>();
    private Set<String> requiredItemIds = new HashSet<String>();

    /**
     * True when the canvas was seeded from an inspiration or contest item onto an empty canvas;
     * fresh and blank starts set it false.
     */
    private boolean inspirationLoaded = false;
    /**
     * Things from a loaded set's collection. loadSet fills it only while an onboarding topic is
     * open.
     */
    private ImmutableList<Thing> inspirationItems = ImmutableList.of();

    // autocomplete cache
    public static final ArrayList<SearchFilter> autocompleteItems = new ArrayList<>();
    /**
     * Autocomplete filters and their lookup index, static and shared by every instance. onCreate
     * loads them only while the list is empty.
     */
    public static final HashMap<String, SearchFilter> autocompleteIndex = new HashMap<>();
    /**
     * Failure messages gathered during one publish from group and contest submission. They are
     * cleared on each successful publish response and handed to finishPublish.
     */
    private List<String> groupErrors = new ArrayList<>();

    /**
     * Starts the activity with only the blank-canvas flag set. handleIntent reads the flag and
     * loadOpeningContent then calls startBlankCanvas.
     */
    public static void openBlankCanvas(Context context) {
        Intent intent = new Intent(context, PVCreateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("CREATE_ACTIVITY_OPEN_WITH_BLANK_CANVAS_KEY", true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Tracks the camera start before launching. The photo flag makes the next onResume open the
     * camera, and the location goes on to the image-taking screen.
     */
    public static void openWithPhoto(Context context, String location) {
        AnalyticsTracker.trackCamInitiation(location);
        Intent intent = new Intent(context, PVCreateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("CREATE_ACTIVITY_OPEN_WITH_PHOTO_TAKING", true);
        // Add camera launch location
        bundle.putString("CREATE_ACTIVITY_CAMERA_INITIATION_LOCATION_KEY", location);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The extras carry model cache keys, not the models. handleIntent can only resolve them while
     * the contest and the item are still in ModelCache.
     */
    public static void openWithContest(Context context, Contest contest, ContestItem associatedItem) {
        Intent intent = new Intent(context, PVCreateActivity.class);
        Bundle bundle = new Bundle();
        String contestKey = ModelFactory.toKeyString(contest);
        // A null key leaves the contest extra out, so handleIntent falls through to the next kind
        // of opening.
        if (contestKey != null) {
            bundle.putString("CREATE_ACTIVITY_OPEN_WITH_CONTEST_KEY", contestKey);
        }
        if (associatedItem != null) {
            String itemKey = ModelFactory.toKeyString(associatedItem);
            if (!TextUtils.isEmpty(itemKey)) {
                bundle.putString("CREATE_ACTIVITY_OPEN_WITH_CONTEST__ASSOCIATED_ITEM_KEY", itemKey);
                // handleIntent reads this back and applies it to the cached item with setSelected.
                // addItemToCanvas later uses that flag to file the item as required or featured.
                bundle.putBoolean("CREATE_ACTIVITY_OPEN_WITH_CONTEST__ASSOCIATED_ITEM_IS_REQUIRED_KEY", associatedItem.isSelected());
            }
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     *
     * @param context
     * @param inspiration the inspiration to open
     * @param beaconAction the context at which we should attach the beacon
     */
    public static void openWithInspiration(Context context,  PVInspiration inspiration, String beaconAction) {
        // handleIntent uses the inspiration only when the associated item key also resolves. An
        // inspiration without an item, or with an empty item key, leaves inspiration null after
        // the intent is handled.
        Intent intent = new Intent(context, PVCreateActivity.class);
        Bundle bundle = new Bundle();
        String inspirationKey = ModelFactory.toKeyString(inspiration);
        if (inspirationKey != null) {
            bundle.putString("CREATE_ACTIVITY_OPEN_WITH_INSPIRATION_KEY", inspirationKey);
        }
        Entity associatedItem = inspiration.getItem();
        String itemKey = null;
        if (associatedItem != null) {
            itemKey = ModelFactory.toKeyString(associatedItem);
            if (!TextUtils.isEmpty(itemKey)) {
                bundle.putString("CREATE_ACTIVITY_OPEN_WITH_INSPIRATION__ASSOCIATED_ITEM_KEY", itemKey);
            }
        }
        intent.putExtras(bundle);
        // The beacon is sent before the activity starts. A null label is sent as an empty title,
        // and the associated item key is added only when one was found.
        JsonObject content = new JsonObject();
        content.putValue("action", "inspiration");
        content.putValue("class", inspiration.getObjectClass());
        content.putValue("id", inspiration.getEntityId());
        content.putValue("title", inspiration.getLabel() == null ? "" : inspiration.getLabel());
        if (itemKey != null) {
            content.putValue("associated-item", itemKey);
        }
        AnalyticsTracker.trackBeacon(beaconAction, content);
        context.startActivity(intent);
    }

    /**
     * The topic's initial set key is needed as well. handleIntent sets the topic only when both
     * keys resolve in the cache.
     */
    public static void openWithOnboardingTopic(PVOnboardingTopic topic, PVActionBarActivity activity) {
        Intent intent = new Intent(activity, PVCreateActivity.class);
        Bundle bundle = new Bundle();
        String topicKey = ModelFactory.toKeyString(topic);
        if (topicKey != null) {
            bundle.putString("CREATE_ACTIVITY_OPEN_WITH_ONBOARDING_TOPIC_KEY", topicKey);
        }
        SetModel topicSet = topic.getInitialSet();
        String topicSetKey = null;
        if (topicSet != null) {
            topicSetKey = ModelFactory.toKeyString(topicSet);
        }
        if (!TextUtils.isEmpty(topicSetKey)) {
            bundle.putString("CREATE_ACTIVITY_OPEN_WITH_ONBOARDING_TOPIC_SET_KEY", topicSetKey);
        }
        intent.putExtras(bundle);
        AnalyticsTracker.trackOnboardingTopicChosen(topic);
        activity.startActivity(intent);
    }

    /**
     * Only the title flag, inspiration, onboarding topic, handled flag, camera-cancel flag and
     * camera location are kept. Contest and grid-set state come back only through getIntent() in
     * onCreate, and the canvas comes back from the preferences file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("M_SHOULD_CREATE_A_LOOK_TITLE_USED", this.titleUsed);
        outState.putParcelable("M_INSPIRATION_TO_OPEN", inspiration);
        outState.putParcelable("M_ONBOARDING_TOPIC_TO_OPEN", onboardingTopic);
        // extrasHandled is static, so this stores the process-wide value at the moment of saving.
        outState.putBoolean("M_HANDLED_OBJECTS_FROM_EXTRA_BUNDLE", extrasHandled);
        outState.putBoolean("BUNDLE_CLOSE_ON_CAMERA_CANCEL", this.closeOnCameraCancel);
        if (!TextUtils.isEmpty(this.cameraInitiationLocation)) {
            outState.putString("BUNDLE_CAMERA_INITIATION_LOCATION", this.cameraInitiationLocation);
        }
    }

    /**
     * Handles two request codes. Code 1025 returns a chosen entity key and reopens content, and
     * code 1 returns a cropped image read with Crop.getOutput. Any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1025:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // The key is re-wrapped under this activity's own extra name so the
                        // ordinary handleIntent path resolves it. handleIntent clears the previous
                        // open state first.
                        Intent newIntent = new Intent(this, PVCreateActivity.class);
                        Bundle newIntentBundle = new Bundle();

                        // Retrieve the encoded set
                        String setKey = bundle.getString("ENTITY_GRID_CHOSEN_ENTITY_KEY");
                        if (setKey != null) {
                            newIntentBundle.putString("CREATE_ACTIVITY_OPEN_WITH_ENTITY_GRID_CHOSEN_ENTITY_KEY", setKey);
                        }
                        newIntent.putExtras(newIntentBundle);

                        // Handle content
                        handleIntent(newIntent);
                        // Called directly because onStart skips opening content once extrasHandled
                        // is true.
                        loadOpeningContent();
                    }
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null && Crop.getOutput(data) != null) {
                    // Posted so the image is added on a later main-loop pass, after
                    // onActivityResult returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            handleCameraResult(Crop.getOutput(data));
                        }
                    });
                } else {
                    // A cancelled or empty result finishes the editor only when onResume opened
                    // the camera from the photo intent.
                    if (closeOnCameraCancel) {
                        finish();
                    }
                }
                // Reset after either outcome, so a later camera cancel started from the editor
                // leaves it open.
                closeOnCameraCancel = false;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the contest event's payload id as a toast.
     */
    public void onEventMainThread(Events.ContestEvent event) {
        ViewUtils.showToast("CreateAcivity : " + event.payload.getId(), this);
    }

    /**
     * Returns the container fragment; it can be null before onCreate has run.
     */
    public CreateSliderFragment getSliderFragment() {
        return canvasFragment;
    }

    /**
     * Order matters. The intent is parsed first, then saved state overrides the inspiration, topic
     * and flags it carried. The canvas fragment is found or created before setEditMode, which
     * needs the action bar and the done button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraInitiationLocation = null;
        this.closeOnCameraCancel = false;

        // Reset because the static field may hold a value from an earlier instance; the saved
        // bundle can set it back.
        extrasHandled = false;
        handleIntent(getIntent());
        if (savedInstanceState != null) {
            this.titleUsed = savedInstanceState.getBoolean("M_SHOULD_CREATE_A_LOOK_TITLE_USED");
            this.inspiration = savedInstanceState.getParcelable("M_INSPIRATION_TO_OPEN");
            this.onboardingTopic = savedInstanceState.getParcelable("M_ONBOARDING_TOPIC_TO_OPEN");
            extrasHandled = savedInstanceState.getBoolean("M_HANDLED_OBJECTS_FROM_EXTRA_BUNDLE", false);
            this.closeOnCameraCancel = savedInstanceState.getBoolean("BUNDLE_CLOSE_ON_CAMERA_CANCEL", false);
            // After recreation the container is found by its tag. If it holds no canvas, the block
            // below builds a new container.
            canvasFragment = (CreateSliderFragment) findFragmentByTag("PVCanvasSliderContainerFragment");
            canvas = canvasFragment.getCanvasFragment();
            if (canvas != null) {
                canvas.setListener((CanvasFragment.CanvasListener) this);
                canvas.setBoundsProvider((CanvasFragment.FitBoundsProvider) this);
            }
            String cameraInitiationLocation = savedInstanceState.getString("BUNDLE_CAMERA_INITIATION_LOCATION", null);
            if (!TextUtils.isEmpty(cameraInitiationLocation)) {
                this.cameraInitiationLocation = cameraInitiationLocation;
            }
        } else {
            // Only a fresh start sets the title here; setEditMode(false) below calls updateTitle
            // again.
            updateTitle();
        }

        // Runs on a fresh start and whenever no canvas was recovered. Listener and bounds provider
        // are set before the fragment is added.
        if (canvas == null) {
            canvasFragment = new CreateSliderFragment();
            canvas = canvasFragment.getCanvasFragment();
            canvas.setListener((CanvasFragment.CanvasListener) this);
            canvas.setBoundsProvider((CanvasFragment.FitBoundsProvider) this);
            addFragment(canvasFragment, "PVCanvasSliderContainerFragment");
        }
        // Makes the next onStart restore the locally saved canvas once.
        firstStartPending = true;
        setEditMode(false);

        // The static cache fills once per process and later instances reuse it. The loader writes
        // into the list and index passed in.
        if (autocompleteItems.size() == 0) {
            final Map<String, Object> params2 = new HashMap<>();
            params2.put(".cacheable", "1");
            params2.put("inc_men", 1);
            SearchFilterLoader.loadSearchFilters("autocomplete.editor", params2, autocompleteItems, autocompleteIndex, false, null);
        }
    }

    /**
     * The listener is cleared before the superclass teardown so canvas callbacks stop reaching
     * this activity.
     */
    @Override
    protected void onDestroy() {
        canvas.setListener((CanvasFragment.CanvasListener) null);
        super.onDestroy();
    }

    /**
     * Only the open state changes here. loadOpeningContent is not called; onStart calls it only
     * while extrasHandled is false.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public boolean hasOnboardingTopic() {
        return onboardingTopic != null;
    }

    public boolean hasContest() {
        return contest != null;
    }

    public Contest getContest() {
        return contest;
    }

    /**
     * Handle intent and update "open states" correspondingly This will change options sent through
     * the extra in the intent.
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // The opening kinds exclude each other and are checked in the order inspiration, contest,
        // onboarding topic. With none of them, the inspiration stored by saveToDisk is restored.
        // The grid set, blank flag, photo flag and camera location are read regardless of that
        // choice. A null bundle changes nothing.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Reset open state
            clearOpenState();
            // Sets
            String entityGridSetKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_ENTITY_GRID_CHOSEN_ENTITY_KEY", null);
            // The grid entity is used only when the cache holds a SetModel under that key.
            if (entityGridSetKey != null) {
                Entity chosenEntity = ModelCache.getInstance().getByKey(entityGridSetKey);
                if (chosenEntity instanceof SetModel) {
                    // Open with entity grid chosen entity
                    this.entityGridSet = (SetModel) chosenEntity;
                }
            }
            // Blank canvas
            blankCanvas = bundle.getBoolean("CREATE_ACTIVITY_OPEN_WITH_BLANK_CANVAS_KEY", false);
            // Inspirations
            if (bundle.getString("CREATE_ACTIVITY_OPEN_WITH_INSPIRATION_KEY", null) != null) {
                String inspirationKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_INSPIRATION_KEY", null);
                Entity chosenEntity = ModelCache.getInstance().getByKey(inspirationKey);
                if (chosenEntity instanceof PVInspiration) {
                    // Open with suggested inspirations
                    String itemKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_INSPIRATION__ASSOCIATED_ITEM_KEY", null);
                    // The inspiration is kept only when its associated item also resolves in the
                    // cache.
                    if (itemKey != null) {
                        Entity item = ModelCache.getInstance().getByKey(itemKey);
                        if (item != null) {
                            this.inspiration = (PVInspiration) chosenEntity;
                            this.associatedItem = item;
                        }
                    }
                }
            }else if (bundle.getString("CREATE_ACTIVITY_OPEN_WITH_CONTEST_KEY", null) != null) {
                String contestKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_CONTEST_KEY", null);
                Entity chosenEntity = ModelCache.getInstance().getByKey(contestKey);
                // ContestHelper is told the contest opened even when no associated item was
                // passed.
                if (chosenEntity instanceof Contest) {
                    this.contest = (Contest) chosenEntity;
                    String itemKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_CONTEST__ASSOCIATED_ITEM_KEY", null);
                    if (itemKey != null) {
                        Entity item = ModelCache.getInstance().getByKey(itemKey);
                        if (item instanceof ContestItem) {
                            this.contestAssociatedItem = (ContestItem) item;
                            // The required flag is stored with setSelected on the item object the
                            // cache returned.
                            boolean required = bundle.getBoolean("CREATE_ACTIVITY_OPEN_WITH_CONTEST__ASSOCIATED_ITEM_IS_REQUIRED_KEY", false);
                            this.contestAssociatedItem.setSelected(required);
                        }
                    }
                    ContestHelper.onContestOpened(this, (Contest) chosenEntity);
                }
            }
              else if (bundle.getString("CREATE_ACTIVITY_OPEN_WITH_ONBOARDING_TOPIC_KEY", null) != null) {
                String topicKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_ONBOARDING_TOPIC_KEY", null);
                Entity chosenEntity = ModelCache.getInstance().getByKey(topicKey);
                if (chosenEntity instanceof PVOnboardingTopic) {
                    // Open with onboarding topic
                    String topicSetKey = bundle.getString("CREATE_ACTIVITY_OPEN_WITH_ONBOARDING_TOPIC_SET_KEY", null);
                    if (topicSetKey != null) {
                        Entity chosenSet = ModelCache.getInstance().getByKey(topicSetKey);
                        // Topic and set are assigned together, so loadOpeningContent sees both or
                        // neither.
                        if (chosenSet != null) {
                            this.onboardingTopic = (PVOnboardingTopic) chosenEntity;
                            this.onboardingTopicSet = (SetModel) chosenSet;
                        }
                    }
                }
            } else {
                // restore the inspiration saved along with the last canvas
                String preferredRawContentId = PVCreateActivity.getPreferences().getString("canvas_inspiration", null);
               // A missing or empty preference leaves inspiration null.
               if (!TextUtils.isEmpty(preferredRawContentId)) {
                    PVInspiration insp = (PVInspiration) ModelCache.getInstance().getByKey(preferredRawContentId);
                    if (insp != null) {
                        this.inspiration = insp;
                    }
               }
            }
            // Photo Taking
            this.photoTaking = bundle.getBoolean("CREATE_ACTIVITY_OPEN_WITH_PHOTO_TAKING", false);
            // camera init location
            this.cameraInitiationLocation = bundle.getString("CREATE_ACTIVITY_CAMERA_INITIATION_LOCATION_KEY", null);
        }
    }

    /**
     * Rebuilds the custom action bar on every call. Edit mode shows the editor-item controls.
     * Otherwise it shows the normal bar, refreshes the title and rewires the done button, which
     * reads Save while an onboarding topic is open.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Hide the home button in edit mode
        actionBar.setDisplayHomeAsUpEnabled(!editMode);
        actionBar.setDisplayShowHomeEnabled(!editMode);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        // We get rid of the up index and instead show the cancel and save buttons on left and right
        // side of the action bar
        if (editMode) {
            View customActionbarButtons = inflator.inflate(R.layout.editor_item_control_actionbar, null);
            actionBar.setCustomView(customActionbarButtons, params);
        } else {
            View customActionbarButtons = inflator.inflate(R.layout.canvas_editor_actionbar_normal, null);
            actionBar.setCustomView(customActionbarButtons, params);
            updateTitle();

            // The button lives in the custom view that was just set, so it can only be found after
            // setCustomView.
            Button button = (Button) findViewById(R.id.item_done_button);
            if (hasOnboardingTopic()) {
            	button.setText(R.string.save);
            }
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.debugCaller("publish clicked");
                    // The choice is made at click time. With a contest and no topic, any missing
                    // required item or a positive missing-featured count blocks publishing and
                    // shows a message. Without a topic the publish dialog opens. With a topic,
                    // sign-in leads straight to publishing.
                    if (!hasOnboardingTopic() && hasContest()) {
                        int missingFeatured = countMissingFeatured();
                        int missingRequired = countMissingRequired();
                        if (missingRequired > 0 || missingFeatured > 0) {
                            showMissingItemsMessage(missingFeatured, missingRequired);
                        } else {
                            showPublishDialog();
                        }
                    } else if (!hasOnboardingTopic()) {
                        showPublishDialog();
                    } else {
                        // show the sign in dialog to encourage saving
                        publishAfterSignIn();
                    }
                }
            });
            updateDoneButton();
        }
    }

    /**
     * Show a message indicating the required and featured items.
     *
     * @param featuredMissing
     * @param requiredMissing
     */
    private void showMissingItemsMessage(int featuredMissing, int requiredMissing) {
        // Builds one message. Both kinds missing gives a fixed text. Otherwise a plural string is
        // used, with the count spelled out for 1 to 3 and numeric above that. For example,
        // featuredMissing 2 passes the word resource for two with quantity 2, and 5 passes "5".
        // Zero for both returns without showing anything.
        String message = null;
        if (featuredMissing > 0 && requiredMissing > 0) {
            message = getString(R.string.contest_missing_required_featured);
        } else if (featuredMissing > 0) {
            String countString = Integer.toString(featuredMissing);
            if (featuredMissing == 1) {
                countString = getString(R.string.one);
            } else if (featuredMissing == 2) {
                countString = getString(R.string.two);
            } else if (featuredMissing == 3) {
                countString = getString(R.string.three);
            }
            message = ViewUtils.getQuantityString(R.plurals.contest_missing_featured, featuredMissing, countString);
        } else if (requiredMissing > 0) {
            String countString = Integer.toString(requiredMissing);
            if (requiredMissing == 1) {
                countString = getString(R.string.one);
            } else if (requiredMissing == 2) {
                countString = getString(R.string.two);
            } else if (requiredMissing == 3) {
                countString = getString(R.string.three);
            }
            message = ViewUtils.getQuantityString(R.plurals.contest_missing_required, requiredMissing, countString);
        } else {
            return;
        }
        // Shown for 5000 ms. Its action posts ShowItemsEvent on the EventBus.
        ViewUtils.showMessage(message, 5000, this, getString(R.string.view_items).toUpperCase(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                de.greenrobot.event.EventBus.getDefault().post(new Events.ShowItemsEvent());
            }
        });
    }

    /**
     * Returns the number of required items which have not been added to this set.
     *
     * @return
     */
    private int countMissingRequired() {
        // Counts the contest's required items whose entity id is missing from requiredItemIds.
        // Three required items with one placed returns 2; with no contest it returns 0.
        int requiredNeeded = 0;
        if (hasContest()) {
            List<ContestItem> required = contest.getRequiredItems();
            Set<String> requiredUsed = getRequiredItemIds();
            for (ContestItem item : required) {
                if (!requiredUsed.contains(item.getEntityId())) {
                    requiredNeeded++;
                }
            }
        }
        return requiredNeeded;
    }

    /**
     * Returns the number of featured items needed to qualify this set for the current context
     *
     * @return
     */
    private int countMissingFeatured() {
        // Starts from the contest's required featured count and subtracts one for each featured
        // item on the canvas. A count of 3 with two used returns 1. With four used it returns -1,
        // which callers treat like 0 because they only test for values above zero.
        int featuredNeeded = 0;
        if (hasContest()) {
            featuredNeeded = contest.getRequiredFeaturedCount();
            List<ContestItem> featured = contest.getFeaturedItems();
            Set<String> featuredUsed = getFeaturedItemIds();
            for (ContestItem item : featured) {
                if (featuredUsed.contains(item.getEntityId())) {
                    featuredNeeded--;
                }
            }
        }
        return featuredNeeded;
    }

    /**
     * Verify sign in and if so publish
     */
    private void publishAfterSignIn() {
        // Used in the onboarding flow. After sign-in the set is published directly with a fixed
        // title, its category as tags, and the onboarding and dirty flags, skipping the publish
        // dialog. Null items and quickShares mean no quickshare parameters and no share queue, so
        // the publish finishes once contest handling, if any, is done.
        final LoginCallback login = new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // Publish the set after 1st session log in
                if (null != canvasFragment) {
                    canvasFragment.collapsePanel(false);
                }

                SetModel set = getCurrentSet();
                Map<String, Object> params2 = new HashMap<String, Object>();
                params2.put("did", set.getId());
                params2.put("basedon_tid", set.getBasedOnTid());
                params2.put("dirty", "1");
                params2.put("title", "My First Norlarix Outfit");
                params2.put("description", "");
                params2.put("category", set.getCategory());
                params2.put("tags", set.getCategory());
                params2.put("onboarding", "1");

                // kick off the standard publish sequence, no further callbacks required.
                publishSet(params2, null, null);
            }

            @Override
            public void onLoginFailure() {

            }
        };

        AccountSession.showAuthDialog(this, login, false, true, ViewUtils.getString(R.string.sign_up_to_save_your_look));
    }

    /**
     * Update the title of the current view.
     */
    private void updateTitle() {
        // Precedence: titleUsed forces the create title. Otherwise the two inspiration kinds get
        // the trending-item title, and anything else, including no inspiration, gets the create
        // title.
        if (titleUsed) {
            setTitle(getString(R.string.Create_a_look));
        } else if (inspiration instanceof PVInspirationEditorial
                || inspiration instanceof PVInspirationThing) {
            setTitle(getString(R.string.Style_this_trending_item));
        } else {
            setTitle(getString(R.string.Create_a_look));
        }
    }

    /**
     * Writes into the custom action bar's title view when it exists and is a TextView; a different
     * custom view is left untouched.
     */
    protected void setActionBarTitle(CharSequence title) {
        View v = getSupportActionBar().getCustomView();
        if (v != null) {
            View titleView = v.findViewById(R.id.sub_page_actionbar_title);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setText(title);
            }
        }
    }

    /**
     * Keeps the activity title and the custom action bar title in sync.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setActionBarTitle(title);
    }

    /**
     * While the editor controller is visible, back only clears the selection and records the
     * temporary back; the next press leaves normally.
     */
    @Override
    public void onBackPressed() {
        // intercept the back press to clear the selection first
        if (canvas != null && canvas.isEditorControllerVisible()) {
            AnalyticsTracker.trackTemporalBack(this);
            canvas.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The bitmap and the JSON are both written as the activity leaves the foreground, so they
     * describe the same canvas.
     */
    @Override
    protected void onPause() {
        // save to disk
        saveSnapshot();
        saveToDisk();
        super.onPause();
    }

    /**
     * photoTaking is cleared before posting, so a later resume does not reopen the camera.
     * closeOnCameraCancel lets onActivityResult close the editor on cancel. The share queue and
     * any sticky set-selected event are handled on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.photoTaking) {
            this.photoTaking = false;
            this.closeOnCameraCancel = true;
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    launchCamera();
                }
            });
        }
        processShareQueue();
        checkPendingEvent();
    }

    /**
     * The saved canvas is restored before opening content loads, so runAfterSaveCheck sees the
     * restored items and can offer to save them first.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (firstStartPending) {
            firstStartPending = false;
            restoreSavedCanvas();
        }
        if (!extrasHandled) {
            loadOpeningContent();
        }
    }

    /**
     * Adds the photo as a camera item whose current and original sizes both equal the measured
     * image size, then collapses the panel if it is open.
     */
    private void handleCameraResult(final Uri uri) {
        hideLoading();

        BitmapUtil.ImageSize sz = BitmapUtil.getImageSize(uri);
        JsonObject json = new JsonObject();
        json.putValue("image_uri", uri.toString());
        json.putNumber("w", sz.getWidth());
        json.putNumber("h", sz.getHeight());
        json.putNumber("ow", sz.getWidth());
        json.putNumber("oh", sz.getHeight());
        json.putValue("type", "camera");
        canvas.addItem(json, true);
        if (canvasFragment != null && !canvasFragment.isPanelCollapsed())
            canvasFragment.collapsePanel(true);
    }

    /**
     * Picks one opening in priority order: grid-chosen set, blank canvas, inspiration with item,
     * contest, onboarding topic set. Otherwise it keeps the restored canvas. extras are marked
     * handled first, so onStart does not call this again.
     */
    private void loadOpeningContent() {
        extrasHandled = true;
        titleUsed = true;
        if (entityGridSet != null) {
            // check if we need to save current content and restore when we save or cancel
            // the save/restore should happen here
            if (!TextUtils.isEmpty(entityGridSet.getEntityId()) && !entityGridSet.getEntityId().startsWith("draft")) {
                final String key = entityGridSet.getEntityId();
                runAfterSaveCheck(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(getString(R.string.Create_a_look));
                        loadSet(key);
                        // CanvasLoadedEvent is posted as soon as the request is sent, before the
                        // response arrives.
                        de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasLoadedEvent());
                    }
                });
            } else if (!TextUtils.isEmpty(entityGridSet.getId())) {
                final String key = entityGridSet.getId();
                runAfterSaveCheck(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(getString(R.string.Create_a_look));
                        loadDraft(key);
                        de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasLoadedEvent());
                    }
                });
            }

        } else if (blankCanvas) {
            startBlankCanvas();
        } else if (inspiration != null && associatedItem != null) {
            // We done use title in this instance
            titleUsed = false;
            // Both inspiration kinds seed the canvas with the associated Thing through the same
            // call and clear the suggested ids. Any other pairing starts a fresh canvas.
            if ((inspiration instanceof PVInspirationThing) && associatedItem instanceof Thing) {
                // Seed the canvas with a thing from inspiration
                openItemAsInspiration((Thing) associatedItem, true);
            } else if ((inspiration instanceof PVInspirationEditorial) && associatedItem instanceof Thing) {
                openItemAsInspiration((Thing) associatedItem, true);
            }else {
                // Start fresh canvas
                startFreshCanvas();
            }
        } else if(contest != null) {
            // An associated contest item resets the canvas and seeds it with that item. The item's
            // selected flag decides whether it counts as required or featured.
            if (contestAssociatedItem != null) {
                openItemForEditing(contestAssociatedItem);

            } else {
                startFreshCanvas();
            }

        } else if (onboardingTopic != null && onboardingTopicSet != null) {
            // Only a topic set with an entity id is loaded; one without an id leaves the restored
            // canvas in place.
            if (!TextUtils.isEmpty(onboardingTopicSet.getEntityId())) {
                String setId = this.onboardingTopicSet.getEntityId();
                setTitle(getString(R.string.Create_a_look));
                loadSet(setId);
            }
        } else {
            // a saved inspiration means the title is not used
            if (getCanvasInspiration() != null) {
                // The restored canvas stays, and a stored inspiration lets updateTitle show the
                // inspiration title.
                titleUsed = false;
            }
        }
    }

   /**
    * @return the saved inspiration or null if none has been set
    */
    private PVInspiration<? extends Entity> getCanvasInspiration() {
        // Reads the same preference key as the fallback in handleIntent. A missing key or a cache
        // miss gives null.
        PVInspiration<? extends Entity> insp = null;
        String preferredRawContentId = getPreferences().getString("canvas_inspiration", null);
         if (preferredRawContentId != null) {
              insp = (PVInspiration<? extends Entity>) ModelCache.getInstance().getByKey(preferredRawContentId);
        }
          return insp;
    }

    /**
     * Clear the open state This must be called before handling the intent
     */
    private void clearOpenState() {
        // Resets the six opening fields. The photo flag and camera location are overwritten by
        // handleIntent itself.
        entityGridSet = null;
        blankCanvas = false;
        inspiration = null;
        associatedItem = null;
        onboardingTopic = null;
        onboardingTopicSet = null;
    }

    /**
     * Publishing is enabled only when the canvas has at least one item and all images have loaded.
     * With an onboarding topic the button also needs unsaved changes. Menu item 0 always uses the
     * unsaved-changes rule, but with a topic the menu is cleared instead.
     */
    public void updateDoneButton() {
        final Button doneButton = (Button) findViewById(R.id.item_done_button);
        if (doneButton != null && canvas != null) {
            // we can only publish if all of the images are loaded.
            boolean enableItemDone = canvas.allImagesLoaded();
            // additionally, we can only publish if there are items. saving empty drafts is gruesome.
            boolean hasItems = (canvas.getItems() != null);
            // A null item list counts as empty.
            if (hasItems) {
                hasItems = canvas.getItems().size() > 0;
            }
            if (hasOnboardingTopic()) {
                doneButton.setEnabled(!savedToBackend && hasItems && enableItemDone);
            } else {
                doneButton.setEnabled(hasItems && enableItemDone);
            }
            if (hasOnboardingTopic()) {
                // clear any options menu for the fab case
                canvas.clearMenu();
            } else {
                canvas.setMenuItemEnabled(0, ! savedToBackend && hasItems && enableItemDone);
            }
        }
    }

    /**
     * Requests set.load with the draft id under did. On success a SetDataEvent is posted, and its
     * subscriber resets and rebuilds the canvas. Any earlier loading indicator is hidden before
     * the new one shows.
     */
    private void loadDraft(String id) {
        hideLoading();
        showLoadingMessage(getResources().getString(R.string.load_progress));
        JsonObject params = new JsonObject();
        params.putValue("did", id);
        Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {

            @Override
            public void onResponse(JsonObject response) {
                de.greenrobot.event.EventBus.getDefault().post(new Events.SetDataEvent(response, false));
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error or a Volley error puts its reason into the message; otherwise a
                // generic text is used. The message is logged and shown as an alert.
                String msg;
                if (ViewUtils.isNetworkError(false)) {
                    msg = String
                            .format(getResources().getString(R.string.error_loading_draft_with_reason), error
                                    .getLocalizedMessage());
                } else if (error != null) {
                    msg = String.format(getResources().getString(R.string.error_loading_draft_with_reason), error
                            .getMessage());
                } else {
                    msg = getResources().getString(R.string.error_loading_draft);
                }
                Logger.errorCaller(msg);
                hideLoading();
                showAlert(getString(R.string.error), msg);
            }
        };

        JsonObjectRequest.get("set.load", params, listener, errorListener);
    }

    /**
     * Attempt to restore the saved canvas state.
     *
     * @return true if saved state was found and appears usable.
     */
    private boolean restoreSavedCanvas() {
        // Missing preferences parse as an empty object and give false. A saved set the current
        // user cannot edit is ignored. On success the set, backend flag, layout and three id sets
        // come back from the JSON that saveToDisk wrote.
        String content = PVCreateActivity.getPreferences().getString("canvas_spec", "{}");
        JsonObject savedContent;
        try {
            savedContent = new JsonObject(content);
            Logger.verboseLog("content on disk is %s", savedContent);

        } catch(JsonException ee) {
            Logger.errorCaller(ee);
            return false;
        }

        JsonObject setJson = savedContent.optJsonObject("set");
        boolean restored = false;
        if (setJson == null) {
            Logger.verboseCaller("No set is saved locally");

        } else {

            SetModel set = new SetModel(setJson);
            if (!set.isEditableBy(AccountSession.getCurrentUser())) {
                Logger.error("Canvas %s cannot be edited by current user %s ", set, AccountSession.getCurrentUser());

            } else {
                // restore the canvas data as well.
                JsonObject canvasContent = savedContent.getJsonObject("canvas");
                if (canvasContent == null) {
                    Logger.errorLog("No canvas to thaw %s", savedContent);

                } else {
                    currentSet = set;
                    savedToBackend = savedContent.optBoolean("savedToBackend", false);
                    // The id sets are replaced, not merged, so only the saved ids remain.
                    canvas.restoreLayout(canvasContent, true);
                    JsonArray itemIds = savedContent.getJsonArray("suggestedItemsUsed");
                    clearSuggestedItems();
                    if (itemIds != null) {
                        for (Object o : itemIds) {
                            addSuggestedItem(o.toString());
                        }
                    }
                    itemIds = savedContent.getJsonArray("featuredItemsUsed");
                    clearFeaturedItems();
                    if (itemIds != null) {
                        for (Object o : itemIds) {
                            addFeaturedItem(o.toString());
                        }
                    }
                    itemIds = savedContent.getJsonArray("requiredItemsUsed");
                    clearRequiredItems();
                    if (itemIds != null) {
                        for (Object o : itemIds) {
                            addRequiredItem(o.toString());
                        }
                    }
                    // The menu refresh is posted to the UI thread, and the method then reports
                    // success.
                    invalidateMenu();
                    restored = true;
                }
            }
        }
        return restored;
    }

    /**
     * Starts a new undo baseline. History is cleared and the current layout becomes the saved
     * snapshot, so undo cannot go back past this point.
     */
    private void refreshCanvasState() {
        canvas.clearUndoHistory();
        savedCanvasState = canvas.getLayoutSnapshot();
        canvas.refreshControlStates();
    }

    /**
     * Clears the whole CREATE_PREFERENCE file, including the saved canvas and canvas_inspiration,
     * then empties the canvas. savedToBackend becomes true so an empty canvas never raises the
     * save prompt. The snapshot is refreshed after clearing, so the empty layout is the undo
     * baseline.
     */
    private void resetCanvas() {
        currentSet = null;
        PVCreateActivity.clearPreferences();
        canvas.clearItems();
        savedToBackend = true;
        invalidateMenu();
        refreshCanvasState();
        clearSuggestedItems();
        clearFeaturedItems();
        clearRequiredItems();
    }

    /**
     * Menu invalidation is pushed onto the UI thread, so callers on other threads can use it.
     */
    private void invalidateMenu() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Save the current content to disk.  Content is saved in separate json sections.
     * "set" section includes id, did, basedon_tid, description, title, tags, category.
     * "canvas" section is the current canvas layout.
     * "savedToBackend" is true if the canvas section is reflected on the backend server.
     */
    private boolean saveToDisk() {
        // The set section is always written; with no current set it holds only user_id when
        // someone is signed in. The inspiration key goes to canvas_inspiration, or that key is
        // removed when there is none. The result is always true.
        JsonObject canvasContent = canvas.getLayoutSnapshot();
        JsonObject setinfo = new JsonObject();
        if (this.currentSet != null) {
            setinfo.putValue("id", currentSet.getEntityId());
            setinfo.putValue("did", currentSet.getId());
            setinfo.putValue("basedon_tid", this.currentSet.getBasedOnTid());
            setinfo.putValue("description", this.currentSet.getDescription());
            setinfo.putValue("title", this.currentSet.getLabel());
            setinfo.putValue("tags", this.currentSet.getTags());
            setinfo.putValue("category", this.currentSet.getCategory());
        }
        User u = AccountSession.getCurrentUser();
        if (u != null) {
            setinfo.putValue("user_id", u.getEntityId());
        }
        JsonObject saveContent = new JsonObject();
        saveContent.putJson("set", setinfo);
        saveContent.putJson("canvas", canvasContent);
        saveContent.putBoolean("savedToBackend", savedToBackend);
        // The id sets are written as JSON arrays, and restoreSavedCanvas reads each element back
        // with toString.
        saveContent.putJson("suggestedItemsUsed", new JsonArray(getSuggestedItemIds().toArray()));
        saveContent.putJson("featuredItemsUsed", new JsonArray(getFeaturedItemIds().toArray()));
        saveContent.putJson("requiredItemsUsed", new JsonArray(getRequiredItemIds().toArray()));

        SharedPreferences.Editor editor = PVCreateActivity.getPreferences().edit();
        editor.putString("canvas_spec", saveContent.toString());
        editor.apply();
        String preferredRawContent = (inspiration == null) ?  null : ModelFactory.toKeyString(inspiration);
        if (preferredRawContent != null) {
            editor.putString("canvas_inspiration", preferredRawContent);
        } else {
            editor.remove("canvas_inspiration");
        }
        editor.apply();
        Logger.verboseLog("content saved to disk as %s", saveContent);

        return true;
    }

    /**
     * Push the draft to the backend once the user is signed in.  Naming and validity are checked
     * on the server.
     */
    public void saveDraft() {
        // Requires login, then posts the save so it runs on a later main-loop pass with no
        // follow-up action.
        final LoginCallback login = new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        saveDraftAndRun(null);
                    }
                });
            }

            @Override
            public void onLoginFailure() {

            }
        };

        AccountSession.requireLogin(this, login);
    }

    /**
     * Posts set.draft with the set's ids when a set exists, plus only the items of the alt-encoded
     * canvas state. On success the returned did becomes the draft id, the creator defaults to the
     * current user, and the drafts stream is reset. The state is then marked saved and written to
     * disk, and next runs before the loading indicator hides.
     */
    private void saveDraftAndRun(final Runnable next) {
        showLoadingMessage(getResources().getString(R.string.save_progress));

        JsonObject params = new JsonObject();
        if (currentSet != null) {
            params.putValue("id", currentSet.getEntityId());
            params.putValue("did", currentSet.getId());
            params.putValue("basedon_tid", currentSet.getBasedOnTid());
        }
        params.putValue("items", getCanvasState().getValue("items"));

        Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {

            @Override
            public void onResponse(JsonObject response) {
                // looks successful... anything left here is just a final processing step.
                SetModel set = getCurrentSet();
                // A response without did sets an empty draft id.
                final String draftid = response.optString("did", "");
                set.setId(draftid);
                if (set.getCreator() == null || TextUtils.isEmpty(set.getCreator().getEntityId())) {
                    set.setCreator(AccountSession.getCurrentUser());
                }

                // This method is reached only through login callbacks, so a current user is
                // expected here.
                AccountSession.getCurrentUser().getMyDraftsStream().reset();
                savedToBackend = true;
                saveToDisk();
                if (next != null) {
                    next.run();
                }

                hideLoading();
                ViewUtils.showToast(R.string.draft_saved, PVCreateActivity.this);
                // The button and menu refresh are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        updateDoneButton();
                        invalidateMenu();
                    }
                });
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String msg;
                if (ViewUtils.isNetworkError(false)) {
                    msg = String
                            .format(getResources().getString(R.string.error_saving_draft_with_reason), error
                                    .getLocalizedMessage());
                } else if (error != null) {
                    msg = String.format(getResources().getString(R.string.error_saving_draft_with_reason), error
                            .getMessage());
                } else {
                    msg = getResources().getString(R.string.error_saving_draft);
                }
                Logger.errorCaller(msg);
                hideLoading();
                showAlert(getString(R.string.error), msg);
            }
        };

        JsonObjectRequest.post("set.draft", params, listener, errorListener);
    }

    /**
     * Requests set.load by set id. With an onboarding topic, collection items that have a thing_id
     * become inspirationItems; a missing collection or item list gives an empty list. The response
     * is then posted as a SetDataEvent.
     */
    private void loadSet(String id) {
        hideLoading();
        showLoadingMessage(getResources().getString(R.string.load_progress));
        JsonObject params = new JsonObject();
        params.putValue("id", id);

        Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {

            @Override
            public void onResponse(JsonObject response) {
                if (hasOnboardingTopic()) {
                    // load the associated items
                    ImmutableList.Builder<Thing> items = ImmutableList.builder();
                    JsonObject collection = com.google.common.base.MoreObjects.firstNonNull(response.optJsonObject("collection"), new JsonObject());
                    JsonArray itemlist = com.google.common.base.MoreObjects.firstNonNull(collection.getJsonArray("items"), new JsonArray());
                   for (JsonObject item : Iterables.filter(itemlist, JsonObject.class)) {
                        if (item.opt("thing_id") != null) {
                            items.add(new Thing(item));
                        }
                    }
                    inspirationItems = items.build();
                }
                de.greenrobot.event.EventBus.getDefault().post(new Events.SetDataEvent(response, true));
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String msg;
                if (ViewUtils.isNetworkError(false)) {
                    msg = String
                            .format(getResources().getString(R.string.error_loading_set_with_reason), error
                                    .getLocalizedMessage());
                } else if (error != null) {
                    msg = String.format(getResources().getString(R.string.error_loading_set_with_reason), error
                            .getMessage());
                } else {
                    msg = getResources().getString(R.string.error_loading_set);
                }
                Logger.errorCaller(msg);
                hideLoading();
                showAlert(getString(R.string.error), msg);
            }
        };

        JsonObjectRequest.get("set.load", params, listener, errorListener);
    }

    /**
     * Each edit callback follows the same order: mark unsaved, write to disk, record the undo
     * snapshot, refresh the menu.
     */
    @Override
    public void onItemAdded(CanvasFragment canvas, EditorItem item) {
    	savedToBackend = false;
        saveToDisk();
        updateCanvasSnapshot();
        invalidateMenu();
        // Called after every add, not only the first.
        this.canvas.removeOnboardingPlus();
    }

    /**
     * Nothing to do here; resetCanvas already handles the flags and snapshot when it clears items.
     */
    @Override
    public void onItemsCleared(CanvasFragment canvas) {
    }

    /**
     * Unlike add and remove, a move also refreshes the done button.
     */
    @Override
    public void onItemMoved(CanvasFragment canvas, EditorItem item) {
        savedToBackend = false;
        saveToDisk();
        updateCanvasSnapshot();
        invalidateMenu();
        updateDoneButton();
    }

    /**
     * A restored layout only refreshes the snapshot; it is not marked unsaved or written to disk.
     */
    @Override
    public void onLayoutRestored(CanvasFragment canvas) {
        updateCanvasSnapshot();
    }

    /**
     * Removing an image also drops its thing id from the featured and required sets, so the
     * contest missing counts rise again. Suggested ids stay as they were.
     */
    @Override
    public void onItemRemoved(CanvasFragment canvas, EditorItem item) {
        savedToBackend = false;
        saveToDisk();
        updateCanvasSnapshot();
        invalidateMenu();
        // Only image elements carry a thing id; removing text leaves the contest sets unchanged.
        if (item instanceof ImageElement) {
            removeFeaturedItem(((ImageElement) item).getThingId());
            removeRequiredItem(((ImageElement) item).getThingId());
        }
    }

    /**
     * Pushes the previous snapshot onto the canvas undo record, then keeps the current state. For
     * edits A then B, the first call records the starting layout and keeps A, and the second
     * records A and keeps B.
     */
    private void updateCanvasSnapshot() {
        if (savedCanvasState != null) {
            canvas.recordState(savedCanvasState);
        }
        savedCanvasState = getCanvasState();
        if (canvas != null) {
            canvas.refreshControlStates();
        }
    }

    /**
     * Checks if a new canvas action will impact the current canvas, and if so poses a dialog to the
     * user to save, or discard current progress.  The "action" is performed after the dialog interaction
     * completes.
     * @param action to perform after the dialog is dismissed.
     */
    private void runAfterSaveCheck(final Runnable action) {
        // The action runs at once when the canvas is saved, empty, or the user is signed out.
        // Otherwise a dialog with Cancel, Discard and Save decides.
        if (savedToBackend || canvas.getItems().size() <= 0 || !AccountSession.isLoggedIn()) {
            action.run();
            return;
        }

        // proceed resets the canvas and then runs the action. next is cleared afterwards, so a
        // second call only resets.
        final Runnable proceed = new Runnable() {

            public Runnable next = action;
            @Override
            public void run() {
                resetCanvas();
                if (next != null) {
                    next.run();
                    next = null;
                }
            }
        };
        DialogInterface.OnClickListener saveChanges = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int witch) {
                // Save requires login, saves the draft and then runs proceed. A failed login only
                // clears titleUsed, and the action never runs.
                if (DialogInterface.BUTTON_POSITIVE == witch) {
                    AccountSession.requireLogin(selfActivity, new LoginCallback() {
                        @Override
                        public void onLoginSuccess() {
                            saveDraftAndRun(proceed);
                        }
                        @Override
                        public void onLoginFailure() {
                            titleUsed = false;
                        }
                    });
                } else if (DialogInterface.BUTTON_NEUTRAL == witch) {
                    proceed.run();
                } else if (DialogInterface.BUTTON_NEGATIVE == witch) {
                    // Cancel keeps the canvas and skips the action. If an inspiration is stored,
                    // it is restored and CanvasClearedEvent is posted.
                    titleUsed = true;
                    PVInspiration<? extends Entity> insp = getCanvasInspiration();
                    if (insp != null) {
                        // restore previous inspiration
                        inspiration = insp;
                        titleUsed = false;
                        de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasClearedEvent());
                    }
                }
            }
        };

        // Back or a touch outside the dialog behaves like the Cancel button.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                titleUsed = true;
                PVInspiration<? extends Entity> insp = getCanvasInspiration();
                if (insp != null) {
                    inspiration = insp;
                    titleUsed = false;
                    de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasClearedEvent());
                }
            }
        };

        // Runs after every outcome, including Save before its request has completed.
        DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Update the title and the done button
                updateTitle();
                updateDoneButton();
            }

        };

        // All three buttons share one click listener that switches on the button id.
        AlertDialog confirmation = new AlertDialog.Builder(PVCreateActivity.this).create();
        confirmation.setTitle(getResources().getString(R.string.save_changes_confirm));
        confirmation.setCancelable(true);
        confirmation.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), saveChanges);
        confirmation.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.discard), saveChanges);
        confirmation.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save), saveChanges);
        confirmation.setOnCancelListener(cancel);
        confirmation.setOnDismissListener(dismiss);
        confirmation.show();

    }

    /**
     * Resets through the save check and takes the empty layout as the snapshot. Unlike
     * startBlankCanvas, it keeps the inspiration and topic fields and posts no events.
     */
    private void startFreshCanvas() {
        runAfterSaveCheck(new Runnable() {
            @Override
            public void run() {
                inspirationLoaded = false;
                resetCanvas();
                savedCanvasState = canvas.getLayoutSnapshot();
            }
        });
    }

    /**
     * Also drops the inspiration and onboarding topic, then posts cleared and loaded events in
     * that order.
     */
    public void startBlankCanvas() {
        runAfterSaveCheck(new Runnable() {
            @Override
            public void run() {
                resetCanvas();
                savedCanvasState = canvas.getLayoutSnapshot();
                inspiration = null;
                onboardingTopic = null;
                inspirationLoaded = false;
                titleUsed = true;
                de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasClearedEvent());
                de.greenrobot.event.EventBus.getDefault().post(new Events.CanvasLoadedEvent());
            }
        });
    }

    /**
     * Sends set.publish with the caller's params, quickshare fields and the canvas items. Any
     * groups entry is removed from params before sending, must be a Set<String>, and is submitted
     * after publishing. On success the set is cached, the user's streams are updated, the local
     * canvas is saved and reset, and the chain moves on to groups, contest and sharing.
     */
    public void publishSet(Map<String, Object> params, final List<ExtServiceItem> items, final List<ShareTarget> quickShares) {
        // convert quick shares to a comma delimited string
        showLoading();
        // With items for services a and b, params gain quickshare on and quickshare_list "a,b".
        if (items != null && items.size() > 0) {
            params.put("quickshare", "on");
            String svcs = joinItemNames(items, false);
            params.put("quickshare_list", svcs);
        }

        logPublishEvent();

        // Add the items which are on the canvas to the parameters
        JsonObject state = getCanvasState();
        final Set<String> groups = (Set<String>) params.remove("groups");
        state.removeKey("viewport");
        // Only the state's items array is sent; all other params come from the caller.
        params.put("items", state.getValue("items"));
        Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                hideLoading();
                JsonObject result = response.getJsonObject("result");
                // Tagged as a set so the model cache builds a SetModel from the result.
                result.putValue("object_class", "set");
                SetModel set = (SetModel) ModelCache.getInstance().getModel(result);
                set.unload();
                User user = AccountSession.getCurrentUser();
                if (user != null) {
                    // Invalidate user sets
                    EntityDataSource<SetModel, DataSourceItem> myde = user.getMySetsStream();
                    myde.reset();
                    myde.addItem(set);
                    user.getMyDraftsStream().reset();
                }
                // after the set has been created from a draft, clear the draft and treat future saves and publishes like a new "open with blank canvas"
                savedToBackend = true;
                // saveToDisk runs before resetCanvas, which then clears the preferences, so no
                // local draft survives a publish.
                saveToDisk();
                resetCanvas();
                sharePublishedSet(set, items);
                // Posted sticky so subscribers that register later still receive it.
                de.greenrobot.event.EventBus.getDefault().postSticky(new Events.SetPublishedEvent(set));
                if (hasOnboardingTopic() && onboardingTopic != null) {
                    AnalyticsTracker.trackOnboardingPicked(set, onboardingTopic);
                } else {
                    // The first-time-publisher preference is set only outside the onboarding flow.
                    DeviceInfo.putBooleanPref("NOT_FIRST_TIME_SET_PUBLISHER", true,
                            PVApplication.getInstance());
                }
                // first submit to groups
                groupErrors.clear();
                // groupErrors has just been emptied, so only this publish's failures reach
                // finishPublish.
                if (groups != null && groups.size() > 0) {
                    submitToGroups(set, groups, quickShares);
                } else {
                    continueAfterPublish(set, quickShares);
                }
            }
        };

        // The failure shows as an alert when a fragment can be popped, and as a long toast
        // otherwise. PublishFailedEvent is posted in both cases.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                if (ViewUtils.isNetworkError(false)) {
                    if (ViewUtils2.canPopFragment(PVCreateActivity.this, null)) {
                        showAlert(getString(R.string.error), ViewUtils.getNetworkErrorMessage());
                    } else {
                        ViewUtils.showToast(ViewUtils.getNetworkErrorMessage(), Toast.LENGTH_LONG, PVCreateActivity.this);
                    }
                } else {
                    if (ViewUtils2.canPopFragment(PVCreateActivity.this, null)) {
                        showAlert(getString(R.string.error), error.getLocalizedMessage());
                    } else {
                        ViewUtils.showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG, PVCreateActivity.this);
                    }
                }

                de.greenrobot.event.EventBus.getDefault().post(new Events.PublishFailedEvent());
            }
        };
        JsonObjectRequest.post("set.publish", params, listener, errorListener);
    }

    /**
     * Only reports: a toast listing the display names, and one share event per service with the
     * inspiration type and id when there is one. The quick shares themselves go through the share
     * queue.
     */
    private void sharePublishedSet(SetModel set, List<ExtServiceItem> items) {
        if (items != null && items.size() > 0) {
            ViewUtils.showToast(String.format(getString(R.string.shared_to), joinItemNames(items, true)),
                    Toast.LENGTH_LONG, this);
            // the object class is logged without its 12 character prefix
            com.google.common.collect.ImmutableMap attrs = (inspiration != null)
                    ? com.google.common.collect.ImmutableMap.of("insp_type", inspiration.getObjectClass().substring(12), "insp_id", inspiration.getEntityId()) : null;

            for (ExtServiceItem item :  items) {
                AnalyticsTracker.trackShare(item.getService(), set, attrs);
            }
        }
    }

    /**
     * Shares without an extra message.
     */
    private boolean postShare(SetModel set, List<ShareTarget> quickShares) {
        return postShareWithMessage(set, quickShares, null);
    }

    /**
     * Create a bundle with the share data and post it.
     *
     * @param set - set to share
     * @param quickShares - targets to share
     * @param message - optional message to display
     * @return true if shares were posted.
     */
    private boolean postShareWithMessage(SetModel set, List<ShareTarget> quickShares, String message) {
        // Returns false when there is nothing to share, which tells callers to finish the publish
        // themselves. Otherwise processShareQueue finishes it once the queue empties.
        boolean posted = false;
        if (quickShares != null && quickShares.size() > 0) {
            posted = true;
            Events.ShareQueueEvent evt = new Events.ShareQueueEvent(quickShares, set, message);
            de.greenrobot.event.EventBus.getDefault().postSticky(evt);
        }
        return posted;
    }

    /**
     * Joins labels with commas and no spaces: services a and b give "a,b". Null or empty input
     * gives null, not an empty string.
     */
    private String joinItemNames(List<ExtServiceItem> items, boolean displayName) {
        StringBuilder serviceNames = new StringBuilder();
        if (items != null) {
            boolean firstAdded = true;
            for (ExtServiceItem item : items) {
                String label = displayName ? item.getDisplayName() : item.getService();
                if (firstAdded) {
                    serviceNames.append(label);
                    firstAdded = false;
                } else {
                    serviceNames.append(",");
                    serviceNames.append(label);
                }
            }
        }
        return (serviceNames.length() > 0) ? serviceNames.toString() : null;
    }

    /**
     * Goes through the save check, then resets the canvas, adds the item with amountScale false
     * and takes the layout as the snapshot.
     */
    private void openItemForEditing(final Thing item) {
        runAfterSaveCheck(new Runnable() {
            @Override
            public void run() {
                inspirationLoaded = true;
                resetCanvas();
                addItemToCanvas(item, false);
                savedCanvasState = canvas.getLayoutSnapshot();
            }
        });
    }

    /**
     * Adds to whatever is on the canvas, with no save check or reset. inspirationLoaded is true
     * only when the canvas was empty beforehand. A clipped item clears the suggested ids first.
     */
    private void openItemAsInspiration(final Thing item, final boolean clippedItem) {
        // Posted, so the body runs on a later main-loop pass after the caller returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                inspirationLoaded = (canvas.getItems() == null || canvas.getItems().size() < 1);
                if (clippedItem) {
                    clearSuggestedItems();
                }
                invalidateMenu();
                addItemToCanvas(item, true);
                savedCanvasState = canvas.getLayoutSnapshot();
            }
        });
    }

    /**
     * The canvas view's bounds inset by 30 on every side. A 1080 by 1600 view gives left 30, top
     * 30, right 1050, bottom 1570.
     */
    @Override
    public RectF getFitBounds(CanvasFragment canvas) {
        RectF rect = new RectF(0, 0, canvas.getView().getWidth(), canvas.getView().getHeight());
        rect.inset(30.0F, 30.0F);
        return rect;
    }

    /**
     * After login, opens PublishFragment titled for a contest submission or a plain publish. When
     * the fragment is popped, the panel is set back with collapsePanel(false).
     */
    private void showPublishDialog() {
        final LoginCallback callback = new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                PublishFragment addToPublishFragment = new PublishFragment();
                Bundle toPostFragBundle = new Bundle();
                toPostFragBundle.putString("title", (hasContest() ? getString(R.string.submit_to_contest) : getString(R.string.publish)));
                addToPublishFragment.setArguments(toPostFragBundle);
                addFragmentWithListener(addToPublishFragment, "create.inspiration.publish",
                        new FragmentPopListener() {
                            @Override
                            public void onFragmentPopped() {
                                if (null != canvasFragment) {
                                    canvasFragment.collapsePanel(false);
                                }
                            }
                        });
            }

            @Override
            public void onLoginFailure() {

            }
        };

        AccountSession.requireLogin(this, callback);
    }

    /**
     * Never returns null. An empty set is created on demand and kept, so draft and publish
     * callbacks write into the same object.
     */
    public SetModel getCurrentSet() {
        if (currentSet == null) {
            currentSet = new SetModel(new JsonObject());
        }
        return currentSet;
    }

    /**
     * Used for the items in draft and publish requests and by updateCanvasSnapshot; saveToDisk
     * stores getLayoutSnapshot instead.
     */
    public JsonObject getCanvasState() {
        // get the canvas layout with Alt encoding
        return canvas.getAltLayoutSnapshot();
    }

    /**
     * May throw; saveSnapshot catches any exception from it.
     */
    public Bitmap getCanvasBitmap() {
        return canvas.renderBitmap();
    }

    /**
     * Sticky share events posted by postShareWithMessage arrive here and start processing.
     */
    public void onEventMainThread(Events.ShareQueueEvent evt) {
        processShareQueue();
    }

    /**
     * Handles one target per call: it is removed from the sticky event's list, tracked and shared.
     * onResume and the event subscriber call this again. When the list is empty, the sticky event
     * is removed and the publish finishes with the event's message as the only share message.
     */
    private void processShareQueue() {
        Events.ShareQueueEvent evt = de.greenrobot.event.EventBus.getDefault().getStickyEvent(Events.ShareQueueEvent.class);
        if (evt != null) {
            if (evt.items.size() == 0) {
                List<String> publishMessages = new ArrayList<>();
                publishMessages.add(evt.getMessage());
                de.greenrobot.event.EventBus.getDefault().removeStickyEvent(Events.ShareQueueEvent.class);
                // Finishes with contestSubmit false and without groupErrors, whatever happened
                // before the shares.
                finishPublish(evt.set, false, publishMessages);
            } else {
                ShareTarget target = evt.items.remove(0);
                AnalyticsTracker.trackShare(target.getName(), evt.set, (Map) null);
                AnalyticsTracker.trackShareEvent(target.getName(), evt.set, false);
                target.share(this, evt.set);
            }
        }
    }

    /**
     * Handle a set-selected event that is still pending.
     */
    private void checkPendingEvent() {
        // Passes the sticky event, or null when there is none, to the handler below, which ignores
        // null. The sticky event is not removed.
        onEventMainThread(de.greenrobot.event.EventBus.getDefault().getStickyEvent(Events.SetSelectedEvent.class));
    }

    /**
     * Resets the canvas when the selected set matches the current one by entity id or, failing
     * that, by draft id. For example, current and selected draft ids both d1 trigger a reset even
     * if the entity ids differ or are empty. Anything else leaves the canvas alone.
     */
    public void onEventMainThread(Events.SetSelectedEvent evt) {
        if (evt != null) {
            SetModel set = evt.set;
            if (set != null && currentSet != null) {
                boolean useSet = false;
                // got a new set.  if it's equal to our currently active entity
                // (even as a draft) then we should do a full reset.
                if (!TextUtils.isEmpty(currentSet.getEntityId()) && currentSet.getEntityId().equals(set.getEntityId())) {
                    useSet = true;
                } else if (!TextUtils.isEmpty(currentSet.getId()) && currentSet.getId().equals(set.getId())) {
                    useSet = true;
                }
                if (useSet) {
                    resetCanvas();
                }
            }
        }
    }

    /**
     * Only events from the items_category_list view are handled; others fall through the switch
     * and do nothing.
     */
    public void onEventMainThread(Events.TextAppliedEvent event) {
        final PVCreateActivity createActivity = this;

        switch (event.viewId) {
            case R.id.items_category_list:
                // The flag is set when the dialog opened empty, i.e. for a new text; an edit of
                // an existing text adds nothing here.
                if (!event.silent && !TextUtils.isEmpty(event.text)) {
                    return;
                }

                // A new text item starts at 70 by 70 with point 100 and the canvas's current font
                // and color. It is centred on the canvas frame by integer halves, e.g. at 540,800
                // for a 1080 by 1600 frame.
                JsonObject json = new JsonObject();
                json.putValue("text", event.text);
                json.putNumber("font_id", canvas.getSelectedFontId());
                json.putValue("color", canvas.getSelectedColor());
                json.putNumber("point", 100);
                json.putValue("type", "text");
                json.putNumber("w", 70.0);
                json.putNumber("h", 70.0);
                FrameLayout frame = (FrameLayout) findViewById(R.id.canvas_fragment_frame_layout);
                json.putNumber("x", frame.getWidth()/2);
                json.putNumber("y", frame.getHeight()/2);
                TextElement newTextElement = (TextElement) canvas.addItem(json, true);
                // addItem's result is cast to TextElement, and the text and alignment are then set
                // on it.
                newTextElement.setContent(event.text, event.alignment, canvas.getSelectedFontId());

                // The snapshot is taken directly, without recording an undo step, and then written
                // to disk.
                savedCanvasState = createActivity.getCanvasState();
                createActivity.saveToDisk();
                // The panel collapses 500 ms later on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canvasFragment.collapsePanel(true);
                    }
                }, 500);
                break;
        }
    }

    /**
     * Replaces the canvas with a loaded set. resetCanvas clears local state first, then the
     * collection's layout is restored and the rest of the collection becomes currentSet. A
     * response without a collection leaves the canvas reset and empty.
     */
    public void onEventMainThread(Events.SetDataEvent event) {
        JsonObject json = event.json;
        hideLoading();
        resetCanvas();

        if (json != null) {
            JsonObject set = json.optJsonObject("collection");
            if (set != null) {
                // Load the canvas
                canvas.restoreLayout(set, true);
                // Items are dropped after the layout is restored, so the SetModel is built from
                // the set fields only.
                set.removeKey("items");

                currentSet = new SetModel(set);
                if (currentSet.getCreator() == null || TextUtils.isEmpty(currentSet.getCreator().getEntityId())) {
                    currentSet.setCreator(AccountSession.getCurrentUser());
                }

                // if the set has been saved as a draft then there is an origin set.  it can be
                // recovered via the currentSet.getBasedOnTid() method amongst other ways.
                if (!TextUtils.isEmpty(currentSet.getId()) && event.isDraft) {
                    ViewUtils.showToast(R.string.set_draft_loaded, PVCreateActivity.this);
                }
                // The loaded state matches the server, so it is marked saved, written to disk and
                // made the new undo baseline.
                savedToBackend = true;
                saveToDisk();

                invalidateMenu();

                // Reset all snapshots and undo buffers.
                refreshCanvasState();
                if (hasOnboardingTopic()) {
                    canvas.showOnboardingTooltip();
                }
            }
        }
    }

    /**
     * Sets the undo baseline to the current layout without recording a step.
     */
    public void captureCanvasState() {
        savedCanvasState = canvas.getLayoutSnapshot();
    }

    /**
     * Last snapshot taken by this activity; null before any has been taken.
     */
    public JsonObject getSavedCanvasState() {
        return savedCanvasState;
    }

    public Thing getItem() {
        return item;
    }

    public void setItem(Thing item) {
        this.item = item;
    }

    /**
     * False while the container fragment is absent.
     */
    public boolean isShowingLikedItems() {
        return canvasFragment != null && canvasFragment.isShowingLikedItems();
    }

    /**
     * Contest bookkeeping happens first, then the item is added. With editor data it is added on a
     * later main-loop pass; without it, the thing JSON is fetched and added when the item request
     * returns. A response without a thing adds nothing, and no error listener is given.
     */
    public void addItemToCanvas(final Thing item, final boolean amountScale) {
        // A contest's item counts toward the entry: a selected one as required, others as featured.
        if (item instanceof ContestItem) {
            ContestItem cInsp = (ContestItem) item;
            if (cInsp.isSelected()) {
                addRequiredItem(cInsp.getEntityId());
            } else {
                addFeaturedItem(cInsp.getEntityId());
            }
        }
        // Without editor data, the thing JSON is fetched by entity id.
        if (item.getEditorItem() == null) {
            // the item has no editor data yet, so look up the thing first.
            JsonObjectRequest.get("item", Collections.singletonMap("id", item.getEntityId()), new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(JsonObject response) {
                    if (response.has("thing")) {
                        canvas.addItem(response.getJsonObject("thing"), amountScale);
                        if (canvasFragment != null && !canvasFragment.isPanelCollapsed()) {
                            canvasFragment.collapsePanel(true);
                        }
                    }
                }
            }, null);
        } else {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    canvas.addItem(item.getEditorItem(), amountScale);
                    if (canvasFragment != null && !canvasFragment.isPanelCollapsed()) {
                        canvasFragment.collapsePanel(true);
                    }
                }
            });
        }
        // Collapses at once, before the posted or requested add has happened; the callbacks
        // collapse again only if the panel has reopened.
        canvasFragment.collapsePanel(true);
    }

    /**
     * One private preferences file holds canvas_spec and canvas_inspiration, and clearPreferences
     * wipes it completely.
     */
    private static SharedPreferences getPreferences() {
        return PVApplication.getInstance().getSharedPreferences("CREATE_PREFERENCE", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the file, not only the canvas entries.
     */
    public static void clearPreferences() {
        PVApplication context = PVApplication.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("CREATE_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * @return the previously saved set from the most recent locally preserved edit session and null
     *         if that session is not found.  caller should check here for nullable.
     */
    public static SetModel loadSavedSet() {
        // Same checks as restoreSavedCanvas, but static and with no effect on any instance. It
        // also requires the saved canvas to have at least one item.
        String content = PVCreateActivity.getPreferences().getString("canvas_spec", "{}");
        JsonObject savedContent;
        try {
            savedContent = new JsonObject(content);
            Logger.verboseLog("content on disk is %s", savedContent);

        } catch(JsonException ee) {
            Logger.errorCaller(ee);
            return null;
        }

        JsonObject setJson = savedContent.optJsonObject("set");
        SetModel set = null;
        if (setJson == null) {
            Logger.verboseCaller("No set is saved locally");

        } else {

            SetModel savedSet = new SetModel(setJson);
            if (!savedSet.isEditableBy(AccountSession.getCurrentUser())) {
                Logger.error("Canvas %s cannot be edited by current user %s ", savedSet, AccountSession.getCurrentUser());

            } else {
                // restore the canvas data as well.
                JsonObject canvasContent = savedContent.getJsonObject("canvas");
                if (canvasContent == null) {
                    Logger.errorLog("No canvas to thaw %s", savedContent);

                } else {
                    // validate the stored content
                    JsonArray items = canvasContent.getArray("items");
                    // A saved canvas whose items array is missing or empty gives null.
                    if (items != null && items.size() != 0) {
                        set = savedSet;
                    }
                }
            }
        }

        return set;
    }

    /**
     * Renders the canvas and stores it as draft.jpg with quality 85. A rendering failure is logged
     * and nothing is written.
     */
    private void saveSnapshot() {
        Bitmap bm = null;
        try {
            bm = getCanvasBitmap();
        } catch (Exception e) {
            Logger.errorCaller("failing in get a snapshot for continue draft: " + e.getLocalizedMessage());
        }
        if (bm != null) {
            BitmapUtil.saveBitmap(this, "draft.jpg", bm, 85);
        }
    }

    /**
     * In edit mode the menu is emptied before the superclass prepares it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (editMode) {
            // Clear all the options menu
            menu.clear();
            return super.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Prefix used for this screen's page name.
     */
    @Override
    public String getPageNamePrefix() {
        return "create";
    }

    /**
     * Exposes the canvas's own list; callers see later changes to it.
     */
    public List<EditorItem> getCanvasItems() {
        return canvas.getItems();
    }

    /**
     * The set is recreated if null; adding an id twice keeps one entry.
     */
    public void addSuggestedItem(String itemId) {
        if (suggestedItemIds == null) {
            suggestedItemIds = new HashSet<String>();
        }
        suggestedItemIds.add(itemId);
    }

    /**
     * Replaces the set instead of clearing it, so views returned earlier by getSuggestedItemIds
     * keep showing the old ids.
     */
    public void clearSuggestedItems() {
        suggestedItemIds = new HashSet<String>();
    }

    public Set<String> getSuggestedItemIds() {
        // Returns a read-only view of the current set, which reflects later adds until the set is
        // replaced.
        return suggestedItemIds == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(suggestedItemIds);
    }

    public void addFeaturedItem(String itemId) {
        if (featuredItemIds == null) {
            featuredItemIds = new HashSet<String>();
        }
        featuredItemIds.add(itemId);
    }

    public void clearFeaturedItems() {
        featuredItemIds = new HashSet<String>();
    }

    public Set<String> getFeaturedItemIds() {
        return featuredItemIds == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(featuredItemIds);
    }

    /**
     * Removing an absent id does nothing.
     */
    public void removeFeaturedItem(String itemId) {
        if (featuredItemIds != null) {
            featuredItemIds.remove(itemId);
        }
    }

    public void addRequiredItem(String itemId) {
        if (requiredItemIds == null) {
            requiredItemIds = new HashSet<String>();
        }
        requiredItemIds.add(itemId);
    }

    public void clearRequiredItems() {
        requiredItemIds = new HashSet<String>();
    }

    public void removeRequiredItem(String itemId) {
        if (requiredItemIds != null) {
            requiredItemIds.remove(itemId);
        }
    }

    public Set<String> getRequiredItemIds() {
        return requiredItemIds == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(requiredItemIds);
    }

    /**
     * Suggestions come from the inspiration first, then from the onboarding topic; null when
     * neither is open.
     */
    public EntityDataSource<Thing, DataSourceItem> getItemsEditor() {
        // if there is a suggestion list we will return it
        return inspiration != null ? inspiration.getSuggestions() :
                (onboardingTopic != null ? onboardingTopic.getSuggestions() : null);
    }

    /**
     * All contest items, or null without a contest.
     */
    public EntityDataSource<ContestItem, DataSourceItem> getContestItemsEditor() {
        return contest != null ? contest.allItems() : null;
    }

    /**
     * Empty until loadSet fills it with an onboarding topic open.
     */
    public ImmutableList<Thing> getInspirationItems() {
        return inspirationItems;
    }

    /**
     * Runs only with an inspiration. It sends a publish beacon with the canvas item count and the
     * thing ids of image items that are also suggested, keeping duplicates. For example, images A,
     * B, A with suggested {A} plus one text item give sgt_tids [A, A] and cvs_cnt 4.
     */
    private void logPublishEvent() {
        if (inspiration != null) {
            // gather details needed for logging
            List<EditorItem> items = getCanvasItems();
            Set<String> suggested = getSuggestedItemIds();
            List<String> seen = new LinkedList<>();
            for (ImageElement img : Iterables.filter(items, ImageElement.class)) {
                seen.add(img.getThingId());
            }
            Collection<String> sgtItemsUsed = Collections2.filter(seen, com.google.common.base.Predicates.in(suggested));
            // add the log entry
            AnalyticsTracker.trackBeacon("publish", new JsonObject()
                        .putJson("sgt_tids", new JsonArray(sgtItemsUsed.toArray()))
                        .putNumber("cvs_cnt", items.size())
                        .putValue("insp_type", inspiration.getObjectClass().substring(12))
                        .putValue("insp_id", inspiration.getEntityId()));
        }
    }

    /**
     * Read by other screens to tell whether the canvas was seeded on an empty canvas.
     */
    public boolean isInspirationLoaded() {
        return inspirationLoaded;
    }

    /**
     * Layout inflated by the base activity.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.create_activity;
    }

    /**
     * Records the new location before launching, so it is saved with the instance state.
     */
    public void openCamera(String location) {
        this.cameraInitiationLocation = location;
        launchCamera();
    }

    /**
     * Each launch targets a new upload file named by the current time in milliseconds.
     */
    private void launchCamera() {
        PVImageTakingActivity.launchForUpload(this,
                Uri.fromFile(BitmapUtil.getNorlarixFile(this, String.format("upload_%d.jpg", System.currentTimeMillis()))),
                cameraInitiationLocation);
    }

    /**
     * Ends the activity after posting a sticky PublishCompleteEvent holding the new set's cache
     * key and the messages. Contest sessions are flagged, and marked submitted only when
     * contestSubmit is true.
     */
    private void finishPublish(SetModel set, boolean contestSubmit, List<String> mesgs) {
        Bundle data = new Bundle();
        data.putString("NEWLY_PUBLISHED_SET_KEY", ModelFactory.toKeyString(set));
        Events.PublishCompleteEvent evt = new Events.PublishCompleteEvent(data);
        if (mesgs != null) evt.setShares(mesgs);
        if (contest != null) {
            evt.setContest(true);
            if (contestSubmit) {
                evt.markSubmitted();
            }
        }
        de.greenrobot.event.EventBus.getDefault().postSticky(evt);
        finish();
    }

    /**
     * Submit the set to groups before sharing and finishing.
     * @param set
     * @param groups
     * @param quickShares
     */
    private void submitToGroups(final SetModel set, Set<String> groups, final List<ShareTarget> quickShares) {
        // Posts the group ids for the published set. Success and failure both continue to
        // continueAfterPublish; a failure only adds a message to groupErrors.
        Map<String, Object> params = new JsonObject();
        params.put("id", set.getEntityId());
        JsonArray groupIds = new JsonArray();
        groupIds.addAll(groups);
        params.put("group_ids", groupIds);
        Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                continueAfterPublish(set, quickShares);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
                if (!TextUtils.isEmpty(volleyError.getMessage())) {
                    groupErrors.add(volleyError.getMessage());
                } else {
                    groupErrors.add("Submit set to groups failed");
                }
                continueAfterPublish(set, quickShares);
            }
        };
        JsonObjectRequest.post("1.0/set/%s/group", params, listener, errorListener);
    }

    /**
     * Continue to contest submission or sharing depending on what remains.
     * @param set
     * @param quickShares
     */
    private void continueAfterPublish(SetModel set, List<ShareTarget> quickShares) {
        // if the set is part of a contest submit it there, otherwise share it.
        if (hasContest() && contest != null) {
            // Contest sessions submit first, and sharing follows from submitContest's callbacks.
            submitContest(quickShares, null, set);
        } else {
            // When nothing is queued for sharing, the publish finishes now with any group errors.
            boolean waiting = postShare(set, quickShares);
            if (!waiting) {
                finishPublish(set, false, groupErrors);
            }
        }
    }

    /**
     * Submits the published set's spec uuid to the contest, adding an age as yyyy-MM-dd when a
     * birthday is given. The age-verification error opens a date picker preset to today, whose
     * listener calls this method again. Other errors are recorded and passed on as the share
     * message.
     */
    private void submitContest(final List<ShareTarget> quickShares, Calendar birthday, final SetModel set) {
        JsonObject params = new JsonObject();
        params.putValue("id", contest.getEntityId());
        params.putValue("spec_uuid", set.getSpecUuid());
        if (birthday != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            params.putValue("age", format.format(birthday.getTime()));
        }
        Response.Listener<JsonObject> resListener = new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                ContestHelper.onContestSubmitted(PVCreateActivity.this, contest);
                boolean waiting = postShare(set, quickShares);
                if (!waiting) {
                    finishPublish(set, true, groupErrors);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Matched against the exact server text; any other wording takes the general error
                // path.
                if (TextUtils.equals(volleyError.getMessage(), "This contest requires us to verify your age.")) {
                    Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // Calendar and the picker both use zero-based months, so the values pass
                    // through unchanged.
                    DatePickerDialog dialog = new DatePickerDialog(PVCreateActivity.this, new DateSelectListener(quickShares, set),
                            mYear,
                            mMonth,
                            mDay);
                    dialog.setTitle(getString(R.string.birthday_dialog_title));
                    dialog.show();
                } else {
                    if (!TextUtils.isEmpty(volleyError.getMessage())) {
                        groupErrors.add(volleyError.getMessage());
                    } else {
                        groupErrors.add(volleyError.toString());
                    }
                    // The error text travels with the share queue and reaches finishPublish when
                    // the queue empties. Without shares, the publish finishes now with
                    // contestSubmit false.
                    boolean waiting = postShareWithMessage(set, quickShares, volleyError.getMessage());
                    if (!waiting) {
                        finishPublish(set, false, groupErrors);
                    }
                }
            }
        };

        JsonObjectRequest.post("contest.submit", params, resListener, errorListener);
    }

    /**
     *  Handle the "birthday" that we have to include in the contest submission.
     */
    private class DateSelectListener implements DatePickerDialog.OnDatePickedListener {

        /**
         * Captured so the retry after the birthday picker shares and finishes with the same
         * targets and set.
         */
        private final List<ShareTarget> quickShares;
        private final SetModel set;

        public DateSelectListener(List<ShareTarget> quickShares, SetModel set) {
            this.quickShares = quickShares;
            this.set = set;
        }

        /**
         * Only the date is sent; the time of day left in the Calendar is not formatted.
         */
        @Override
        public void onDatePicked(DatePicker datePicker, int year, int month, int day) {
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(year, month, day);
            submitContest(quickShares, selectedDate, set);
        }

        /**
         * With shares queued, processShareQueue finishes the publish later instead.
         */
        @Override
        public void onCancelled() {
            boolean waiting = postShare(set, quickShares);
            if (!waiting) {
                // Cancelling the birthday picker still shares and finishes. The entry was not
                // submitted, so the set is reported with contestSubmit false.
                finishPublish(set, false, groupErrors);
            }
        }
    }
}
