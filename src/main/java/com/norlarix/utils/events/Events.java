/*
 * Defines the payload types sent over the event bus: each nested static class is one event, built
 * by a poster and read by handlers registered for that exact class. Most carry public final fields
 * assigned in the constructor, so every handler reads the values the poster gave. ContestEvent,
 * MainThreadEvent, ScrollViewEvent and RefreshEvent instead have public mutable fields that the
 * poster fills after construction, and PublishCompleteEvent keeps private state that changes as
 * its methods are called. Constructors with aliased fields assign their single parameter to every
 * name in one chained assignment, so the names can never disagree.
 */
package com.norlarix.utils.events;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.create.canvas.EditorItem;
import com.norlarix.model.Entity;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.ImageModel;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.filter.FilterTreeNode;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Event-bus event classes. EventBus dispatches on the exact class, so a poster and its handlers use
 * the same nested class. Fields with two names (action/type, alignment/styleIndex, ...) hold the same
 * value, because handlers read it under either name.
 */
public class Events {

    /** A like, comment, follow, join or avatar change on an entity; user is the entity when it is a User. */
    public static class ActionEvent {
        /**
         * The entity the action happened on, passed to handlers unchanged.
         */
        public final Entity entity;
        public final Entity.ActivityType action, type;
        public final User user;

        public ActionEvent(Entity entity, Entity.ActivityType type) {
            this.entity = entity;
            // Chained assignment: action and type always hold the same ActivityType.
            this.action = this.type = type;
            // instanceof is false for null, so user is null both for a null entity and for any
            // entity that is not a User.
            this.user = entity instanceof User ? (User) entity : null;
        }
    }

    public static class AuthCancelledEvent {
    }

    public static class AvatarChangedEvent {
    }

    /** Brand picked in ListSelectionFragment, for SearchFilterFragment. */
    public static class BrandEvent {
        /**
         * The brand string as chosen in the list, passed on unchanged.
         */
        public final String brand;

        public BrandEvent(String brand) {
            this.brand = brand;
        }
    }

    public static class CanvasChangedEvent {
    }

    public static class CanvasClearedEvent {
    }

    public static class CanvasLoadedEvent {
    }

    public static class CategorySelectedEvent {
        /**
         * Only the category name travels with the event, not a model object.
         */
        public final String categoryName;

        public CategorySelectedEvent(String categoryName) {
            this.categoryName = categoryName;
        }
    }

    /** Color picked in ColorPickerFragment, for SearchFilterFragment. */
    public static class ColorEvent {
        public final String color;

        public ColorEvent(String color) {
            this.color = color;
        }
    }

    /** A click on a view; contest, view and payload are that view. */
    public static class ContestEvent {
        /**
         * Public and non-final with no constructor, so all three start null and the poster assigns
         * them before posting.
         */
        public View contest, view, payload;
    }

    public static class DismissEvent {
    }

    /** Site picked in ListSelectionFragment, for SearchFilterFragment. */
    public static class DisplayUrlEvent {
        public final String displayUrl;

        public DisplayUrlEvent(String displayUrl) {
            this.displayUrl = displayUrl;
        }
    }

    public static class EditModeChangedEvent {
        /**
         * Two independent flags: whether editing is on and whether the set tab is the one in view.
         */
        public final boolean isEditing, isSetTab;

        public EditModeChangedEvent(boolean isEditing, boolean isSetTab) {
            this.isEditing = isEditing;
            this.isSetTab = isSetTab;
        }
    }

    /** Result of EditorDialogFragment; fieldId and targetId are the edited view's id. */
    public static class EditorDoneEvent {
        public final String text;
        public final boolean canceled;
        public final int fieldId, targetId;

        /**
         * The single viewId argument fills both fieldId and targetId.
         */
        public EditorDoneEvent(String text, boolean canceled, int viewId) {
            this.text = text;
            this.canceled = canceled;
            // Chained assignment keeps fieldId and targetId equal.
            this.fieldId = this.targetId = viewId;
        }
    }

    /** The selected editor item changed (null when cleared). */
    public static class EditorItemChangedEvent {
        public final EditorItem item;

        public EditorItemChangedEvent(EditorItem item) {
            this.item = item;
        }
    }

    public static class EndpointSelectedEvent {
        /**
         * The picked external service item, passed by reference.
         */
        public final ExtServiceItem endpoint;

        public EndpointSelectedEvent(ExtServiceItem endpoint) {
            this.endpoint = endpoint;
        }
    }

    public static class ExperimentFlagEvent {
    }

    public static class ExperimentsChangedEvent {
    }

    public static class ExtractorLoadingEvent {
        public final String tag;

        public ExtractorLoadingEvent(String tag) {
            this.tag = tag;
        }
    }

    public static class FacebookSessionEvent {
        /**
         * Both values are plain strings handed over as received.
         */
        public final String sessionKey, user;

        public FacebookSessionEvent(String sessionKey, String user) {
            this.sessionKey = sessionKey;
            this.user = user;
        }
    }

    public static class FilterSetEvent {
        public final SearchFilterSet filterSet;

        public FilterSetEvent(SearchFilterSet filterSet) {
            this.filterSet = filterSet;
        }
    }

    public static class GroupsSelectedEvent {
        /**
         * The map is stored as passed, not copied, so later changes by the poster are visible to
         * handlers.
         */
        public final Map<String, String> groups;

        public GroupsSelectedEvent(Map<String, String> groups) {
            this.groups = groups;
        }
    }

    public static class ImageLoadResultEvent {
        public final ImageModel imageModel;
        /**
         * Pairs the image with the outcome of its load; false marks a failed load for that
         * imageModel.
         */
        public final boolean success;

        public ImageLoadResultEvent(ImageModel imageModel, boolean success) {
            this.imageModel = imageModel;
            this.success = success;
        }
    }

    /** An editor item was attached to the canvas. */
    public static class ItemChangedEvent {
        public final EditorItem item;

        public ItemChangedEvent(EditorItem item) {
            this.item = item;
        }
    }

    public static class ItemUpdatedEvent {
        /**
         * Carries both the image model and the Thing that was updated.
         */
        public final ImageModel imageModel;
        public final Thing thing;

        public ItemUpdatedEvent(ImageModel imageModel, Thing thing) {
            this.imageModel = imageModel;
            this.thing = thing;
        }
    }

    /** Network status change; every field is true when connected. */
    public static class LoadEvent {
        public final boolean active, enabled, success, refresh;

        public LoadEvent(boolean connected) {
            // One boolean fills all four flags, so a handler gets the same answer whichever name
            // it checks.
            this.active = this.enabled = this.success = this.refresh = connected;
        }
    }

    public static class LoginStateEvent {
    }

    /** An image finished loading into a view; success and succeeded are the same flag. */
    public static class MainThreadEvent {
        /**
         * Held weakly so a queued event does not keep the view alive; get() returns null once the
         * view is collected, and handlers must check for that.
         */
        public WeakReference<PVNetworkImageView> viewRef;
        /**
         * Both flags default to false until the poster sets them.
         */
        public boolean success, succeeded;
        /**
         * The URL that was loaded, null unless the poster assigns it.
         */
        public String url;
    }

    public static class NavBadgeEvent {
    }

    /** A page closed that may have changed the profile; fragmentTag, source and tag name it (its getClassName). */
    public static class ProfileRefreshEvent {
        public final String fragmentTag, source, tag;

        public ProfileRefreshEvent(String tag) {
            // The one tag argument fills fragmentTag, source and tag.
            this.fragmentTag = this.source = this.tag = tag;
        }
    }

    /**
     * Sticky event posted when publishing finishes. extras, payload and topic are the same bundle,
     * which holds NEWLY_PUBLISHED_SET_KEY.
     */
    public static class PublishCompleteEvent {
        /**
         * All three names refer to the same Bundle instance.
         */
        public final Bundle extras, payload, topic;
        private List<String> shares;
        private boolean contest, submitted, profileOpened;

        public PublishCompleteEvent(Bundle data) {
            // The Bundle is stored as passed, so changes to it are seen under all three names.
            this.extras = this.payload = this.topic = data;
        }

        public void setShares(List<String> shares) {
            this.shares = shares;
        }

        public void setContest(boolean contest) {
            this.contest = contest;
        }

        /**
         * One-way: submitted can be set to true but never reset.
         */
        public void markSubmitted() {
            this.submitted = true;
        }

        /** True once, for a contest publish, so the sticky event opens the profile a single time. */
        public boolean shouldOpenProfile() {
            // Example: after setContest(true) the first call gives true and every later call
            // false; with contest false every call gives false.
            boolean open = contest && !profileOpened;
            // Set on every call, even when contest is false, so a later setContest(true) no longer
            // opens the profile.
            profileOpened = true;
            return open;
        }
    }

    public static class PublishFailedEvent {
    }

    public static class QueryChangedEvent {
        /**
         * Holds the current query text, not yet submitted.
         */
        public final String query;
        /**
         * Tells handlers which tab the query belongs to.
         */
        public final int tabIndex;

        public QueryChangedEvent(String query, int tabIndex) {
            this.query = query;
            this.tabIndex = tabIndex;
        }
    }

    public static class QuerySubmitEvent {
        public final String query;
        public final int tabIndex;

        public QuerySubmitEvent(String query, int tabIndex) {
            this.query = query;
            this.tabIndex = tabIndex;
        }
    }

    /** Saved items or likes changed, so streams reload. */
    public static class RefreshEvent {
        /**
         * Starts true; a poster can set it to false before posting.
         */
        public boolean shouldRefresh = true;
    }

    /** A page was popped or left, so the create screen's slider updates. */
    public static class SliderRefreshEvent {
    }

    public static class ScrollViewEvent {
        /**
         * Weak for the same reason as MainThreadEvent.viewRef: handlers must check get() for null.
         */
        public WeakReference<ViewGroup> scrollViewRef;
    }

    public static class SelectionEvent {
        /**
         * The filter tree node that was selected.
         */
        public final FilterTreeNode node;

        public SelectionEvent(FilterTreeNode node) {
            this.node = node;
        }
    }

    public static class SetDataEvent {
        public final JsonObject json;
        /**
         * Marks whether the JSON describes a draft rather than a published set.
         */
        public final boolean isDraft;

        public SetDataEvent(JsonObject json, boolean isDraft) {
            this.json = json;
            this.isDraft = isDraft;
        }
    }

    /** The set.publish request succeeded. */
    public static class SetPublishedEvent {
        public final SetModel set;

        public SetPublishedEvent(SetModel set) {
            this.set = set;
        }
    }

    public static class SetSelectedEvent {
        public final SetModel set;

        public SetSelectedEvent(SetModel set) {
            this.set = set;
        }
    }

    /** Sticky queue of share targets still to run after publishing. */
    public static class ShareQueueEvent {
        /**
         * The list is stored as passed, so removing targets from it changes what later readers of
         * the sticky event see.
         */
        public final List<ShareTarget> items;
        public final SetModel set;
        /**
         * Private and only read through getMessage.
         */
        private final String message;

        public ShareQueueEvent(List<ShareTarget> items, SetModel set, String message) {
            this.items = items;
            this.set = set;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ShowItemsEvent {
    }

    /** Result of TextEditorDialog; styleIndex is the alignment and actionId the view id. */
    public static class TextAppliedEvent {
        public final String text;
        /**
         * Four int fields fed by two constructor arguments.
         */
        public final int alignment, styleIndex, viewId, actionId;
        public final boolean cancelled, silent;

        public TextAppliedEvent(String text, int alignment, boolean cancelled, int viewId, boolean silent) {
            this.text = text;
            // alignment and styleIndex always hold the same value.
            this.alignment = this.styleIndex = alignment;
            this.cancelled = cancelled;
            // viewId and actionId always hold the same value.
            this.viewId = this.actionId = viewId;
            // A separate flag from cancelled; both are passed through as given.
            this.silent = silent;
        }
    }
}
