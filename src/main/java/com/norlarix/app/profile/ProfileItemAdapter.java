/*
 * Shows a message thread in a list, turning each message into a left or right chat bubble
 * depending on whether the current user sent it. Rows are read from the paged data source in
 * reverse order, and asking for the top row starts loading the next page. Each message is scanned
 * for its first link. If that link resolves to a set, a thing or a collection, the row shows a
 * card for it beside the rest of the text; otherwise it shows plain linkified text. Card details
 * and collection previews load asynchronously, and each callback writes to the row only if the row
 * still shows the same entity and the fragment is attached.
 */
package com.norlarix.app.profile;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.PagingAdapter;
import com.norlarix.app.baseUI.link.GroupLinkHandler;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.Message;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.UrlRouter;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging adapter whose rows are Message objects; the item at row position p is the source entry at
 * index getCount() - p - 1.
 */
public class ProfileItemAdapter extends PagingAdapter<Message> {

    /**
     * Row layout kinds returned by getItemViewType; TYPE_RIGHT marks messages whose sender id
     * equals the current user id.
     */
    private final static int TYPE_LEFT = 0;
    private final static int TYPE_RIGHT = 1;
    
    /**
     * Shared by the avatar and the entity card; the clicked view's tag holds either the sender
     * User or the linked Entity, so the listener tells them apart by tag.
     */
    private final View.OnClickListener clickListener; 
    /**
     * Every asynchronous callback checks fragment.isAdded() before touching views; if no fragment
     * is supplied this stays null and those callbacks never update the row.
     */
    private Fragment fragment;
    private static final Pattern URL_PATTERN;

    static {
        /*
         * Finds a link that starts with http://, https://, ftp://, ftps://
         * or www. anywhere in a message.
         */
        URL_PATTERN = Pattern.compile("(?:^|[\\W])(" + "("
                + "ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?"
                + "([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*" + ")",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }
    
    User owner;
    /**
     * Read once in the constructor, so rows keep the sides computed for the account active when
     * the adapter was built.
     */
    String currentUserId;
    
    public ProfileItemAdapter(EntityDataSource dataSource, Context context, User owner, View.OnClickListener listener, Fragment fragment) {
        super(dataSource, context);
        this.owner = owner;
        this.currentUserId = AccountSession.getCurrentUserId(); 
        
        clickListener = listener;
        if(fragment != null){
            this.fragment = fragment;
        }
    }

    @Override
    public int getCount() {
        // Uses the source's total count, so positions cover the whole thread and not only the
        // pages loaded so far.
        return source.getTotalCount();
    }

    @Override
    public long getItemId(int position) {
        // Mirrors the reversal in getItem: with 10 messages, position 0 gets id 9, which is the
        // source index that getItem reads for that row.
        return getCount() - position - 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable as list items; clicks reach the app only through the listeners
        // attached to the avatar and the entity card.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // A missing item or an unknown current user falls through to TYPE_LEFT.
        Message item = (Message) getItem(position);
        if (item != null && currentUserId != null
                && currentUserId.equals(item.getSenderId())) {
            return TYPE_RIGHT;
        } else {
            return TYPE_LEFT;
        }
    }

    @Override
    public Object getItem(int i) {
        if (source != null) {
            // Showing the top row is the signal to fetch another page; a null listener means the
            // adapter gets no callback here.
            if (i == 0 && source.canLoadMore()) {
                source.loadNextPage((PageListener) null);
            }
            // Reverses order: with a total of 5, position 0 reads source index 4 and position 4
            // reads index 0, so the source's last entry is shown first.
            return source.get(getCount() - i - 1);
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Message item = (Message) getItem(position);
        // Null when the message has no link or its first link does not resolve to one of the three
        // card types.
        final ParsedEntity parsedEntity = parseEntity(item.getMessage());
        boolean isRight = getItemViewType(position) == TYPE_RIGHT;

        final ItemHolder holder;

        // A new row is inflated when there is no view to reuse, when its tag is not an ItemHolder,
        // or when it was built for the other side, because the left and right layouts differ.
        if (convertView == null || (!(convertView.getTag() instanceof ItemHolder)) || ((ItemHolder) convertView.getTag()).isRight != isRight) {
            holder = new ItemHolder();
            
            convertView = isRight ? 
                LayoutInflater.from(context).inflate(R.layout.message_list_item_right, parent, false) : 
                LayoutInflater.from(context).inflate(R.layout.message_list_item_left, parent, false);

            holder.isRight = isRight;
            holder.icon = (PVSquareImgView) convertView.findViewById(R.id.title_view_icon);
            holder.icon.setDefaultImageResId(R.drawable.ic_image_load_user);
            holder.title = (TextView) convertView.findViewById(R.id.title_view_text);
            holder.subtitle = (TextView) convertView.findViewById(R.id.title_view_title_supplementary);
            holder.title.setVisibility(View.VISIBLE);
            holder.subtitle.setVisibility(View.VISIBLE);
            
            holder.image = (PVSquareImgView) convertView.findViewById(R.id.entity_image_view);
            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.entity_image_view_layout);
            holder.entityTitle = (TextView) convertView.findViewById(R.id.entity_title_view_text);
            // Adds the underline flag to the paint flags already set, so the entity title is
            // underlined.
            holder.entityTitle.setPaintFlags(holder.entityTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.entityCreator = (TextView) convertView.findViewById(R.id.entity_creator_text);
            
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }


        // Hidden by default so a recycled row that showed a card loses it; only the parsed-entity
        // branch makes it visible again.
        holder.imageLayout.setVisibility(View.GONE);

        if (parsedEntity != null) {
            holder.imageLayout.setVisibility(View.VISIBLE);

            // The text is empty when the message consisted of the link alone, in which case the
            // text line is hidden.
            if (parsedEntity.text.length() > 0) {
                holder.title.setText(parsedEntity.text);
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
                holder.title.setText("");
            }

            // The tag serves both the click listener and the async callbacks, which compare their
            // loaded entity with it to detect that the row was rebound.
            holder.imageLayout.setTag(parsedEntity.entity);
            holder.imageLayout.setOnClickListener(clickListener);
            holder.imageLayout.setClickable(true);

            // Clear the entity texts left over from a recycled row.
            holder.entityCreator.setText("");
            holder.entityTitle.setText("");

            // Final reference handed to the callbacks so they update the holder that was bound
            // when the request started.
            final ItemHolder captured = holder;
            if (parsedEntity.entity instanceof SetModel) {
                final SetModel set = (SetModel)parsedEntity.entity;
                holder.entityCreator.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                ImageLoader.bindEntity(holder.image, parsedEntity.entity);
                // The stub only exists on rows that once showed a collection; it must be hidden
                // when the row is reused for a set.
                if(holder.collectionStub != null){
                    holder.collectionStub.setVisibility(View.GONE);
                }
                
                if (!TextUtils.isEmpty(set.getLabel())) {
                    holder.entityTitle.setText(set.getLabel());
                }
                if (set.getCreator() != null && set.getCreator().getLabel() != null) {
                    holder.entityCreator.setText(String.format(
                            "%s %s", 
                            PVApplication.getInstance().getString(R.string.by),
                            set.getCreator().getLabel().toUpperCase()));
                }
                
                // Shows the cached label and creator at once, then overwrites them when the load
                // returns, provided the row still shows an equal entity.
                set.load(new Response.Listener<Entity>() {
                    @Override
                    public void onResponse(Entity loaded) {
                        if (loaded instanceof SetModel) {
                            SetModel model = (SetModel) loaded;
                            if (model.equals(captured.imageLayout.getTag())) {
                                // Only if attached should we fill in the text views.
                                if ((fragment != null) && fragment.isAdded()) {
                                    if (!TextUtils.isEmpty(model.getLabel())) {
                                        captured.entityTitle.setText(model.getLabel());
                                    }
                                    if (model.getCreator() != null && model.getCreator().getLabel() != null) {
                                        captured.entityCreator.setText(String.format(
                                                "%s %s",
                                                PVApplication.getInstance().getString(R.string.by),
                                                model.getCreator().getLabel().toUpperCase()));
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (parsedEntity.entity instanceof Thing) {
                final Thing item2 = (Thing) parsedEntity.entity;
                holder.entityTitle.setVisibility(View.VISIBLE);
                // Things have no creator line, so that view is hidden.
                holder.entityCreator.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                
                ImageLoader.bindEntity(holder.image, parsedEntity.entity);
                if(holder.collectionStub != null){
                    holder.collectionStub.setVisibility(View.GONE);                    
                }

                if (!TextUtils.isEmpty(item2.getLabel())) {
                    holder.entityTitle.setText(item2.getLabel());
                }
                // Refreshes the thing and replaces the title only if the row still shows it and
                // the fragment is attached.
                item2.refresh(new Response.Listener<Entity>() {
                    @Override
                    public void onResponse(Entity loaded) {
                        if (loaded instanceof Thing) {
                            Thing model = (Thing) loaded;
                            if (model.equals(captured.imageLayout.getTag())) {
                                // Only if attached should we fill in the text views.
                                if ((fragment != null) && fragment.isAdded()) {
                                    if (!TextUtils.isEmpty(model.getLabel())) {
                                        captured.entityTitle.setText(model.getLabel());
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (parsedEntity.entity instanceof Collection2) {
                // Making a ViewStub visible inflates it and replaces it in the hierarchy, so the
                // stub id cannot be found again; the inflated views are cached in the holder and
                // this runs once per row view.
                if(holder.collectionStub == null){
                    ViewStub vs = (ViewStub) convertView.findViewById(R.id.collection_representative_view_stub);
                    vs.setVisibility(View.VISIBLE);
                    holder.collectionStub = convertView.findViewById(R.id.collection_representative_view_stub_inflated_id);
                    holder.previewImage1 = (PVSquareImgView)convertView.findViewById(R.id.entity_preview_img_1);
                    holder.previewImage2 = (PVSquareImgView)convertView.findViewById(R.id.entity_preview_img_2);
                    holder.previewImage3 = (PVSquareImgView)convertView.findViewById(R.id.entity_preview_img_3);
                    holder.previewImage4 = (PVSquareImgView)convertView.findViewById(R.id.entity_preview_img_4);
                    holder.collectionLabel = (TextView) convertView.findViewById(R.id.collection_label_text_view);
                }
                
                Collection2 model = (Collection2) parsedEntity.entity;
                holder.entityTitle.setVisibility(View.VISIBLE);
                holder.entityCreator.setVisibility(View.VISIBLE);
                // Collections show the four-cell preview grid in place of the single image.
                holder.image.setVisibility(View.GONE);
                holder.collectionStub.setVisibility(View.VISIBLE);
                
                if (!TextUtils.isEmpty(model.getLabel())) {
                    holder.entityTitle.setText(model.getLabel());
                }
                
                if (model.getCreator() != null && model.getCreator().getLabel() != null) {
                    holder.entityCreator.setText(String.format(
                            "%s %s", 
                            PVApplication.getInstance().getString(R.string.by),
                            model.getCreator().getLabel().toUpperCase()));
                }
                
                // Same pattern as the set branch: refresh, then update title and creator only if
                // the row still holds this collection.
                model.refresh(new Response.Listener<Entity>() {
                    @Override
                    public void onResponse(Entity loaded) {
                        if (loaded instanceof Collection2) {
                            Collection2 collection = (Collection2) loaded;
                            if (collection.equals(captured.imageLayout.getTag())) {
                                // Only if attached should we fill in the text views.
                                if ((fragment != null) && fragment.isAdded()) {
                                    if (!TextUtils.isEmpty(collection.getLabel())) {
                                        captured.entityTitle.setText(collection.getLabel());
                                    }
                                    if (collection.getCreator() != null && collection.getCreator().getLabel() != null) {
                                        captured.entityCreator.setText(String.format(
                                                "%s %s",
                                                PVApplication.getInstance().getString(R.string.by),
                                                collection.getCreator().getLabel().toUpperCase()));
                                    }
                                }
                            }
                        }
                    }
                });
                
                // Starts the preview image load independently of the refresh above.
                bindCollection(model, holder);
            }
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.getMessage());
            // Plain messages turn their links into clickable spans on the text view instead of
            // becoming a card.
            GroupLinkHandler.linkify(context, holder.title);

            // Clearing the tag also makes any callback still pending from the row's previous card
            // fail its equality check.
            holder.imageLayout.setTag(null);
            holder.imageLayout.setOnClickListener(null);
            holder.imageLayout.setClickable(false);
        }
        
        // Relative age of the message, shown in upper case under the sender.
        String age = ViewUtils2.formatTimeAgo(item.getAge(), false).toUpperCase();
        holder.subtitle.setText(age);
        

        // The avatar is bound for every row, both card and plain text.
        ImageLoader.bindEntity(holder.icon, item.getSender());
        
        // Tagging the avatar with the sender lets the shared click listener know which user was
        // tapped.
        holder.icon.setTag(item.getSender());
        holder.icon.setOnClickListener(clickListener);
        
        return convertView;
    }
    
    /**
     * View references common to both bubble layouts.
     */
    private static class BaseItemHolder {
        PVSquareImgView icon;
        TextView subtitle;
    }

    /**
     * Cached view references for one row, stored as the row view's tag.
     */
    private static class ItemHolder extends BaseItemHolder {
        TextView title;
        PVSquareImgView image;
        LinearLayout imageLayout;
        /**
         * Records which layout was inflated, so getView can refuse to reuse a row for the opposite
         * side.
         */
        boolean isRight;
        TextView entityTitle;
        TextView entityCreator;

        /**
         * The collection views stay null until a collection is first bound on this row view.
         */
        private View collectionStub;
        private PVSquareImgView previewImage1;
        private PVSquareImgView previewImage2;
        private PVSquareImgView previewImage3;
        private PVSquareImgView previewImage4;
        private TextView collectionLabel;

        private ItemHolder() {
            super();
        }
    }

    private ParsedEntity parseEntity(String message) {
        if (!TextUtils.isEmpty(message)) {
            Matcher m = URL_PATTERN.matcher(message);
            if (m.find()) {
                int matchStart = m.start(1);
                int matchEnd = m.end();
                String url = message.substring(matchStart, matchEnd);
                // Links that resolve to any other entity type, or to null, leave the message as
                // plain text.
                Entity entity = UrlRouter.resolveEntityFromUrl(url, true);
                
                if (entity instanceof SetModel || entity instanceof Thing
                        || entity instanceof Collection2) {
                    // Pattern.quote makes dots, question marks and other regex characters in the
                    // URL match literally, and replaceFirst removes only the first occurrence.
                    String text = message.replaceFirst(Pattern.quote(url), "");
                    text = text.trim();
                    return new ParsedEntity(entity, text);
                }
                
            }
        }

        return null;
    }

    /**
     * Pairs the entity a message links to with the message text left after the link is removed.
     */
    private static class ParsedEntity {
        public final Entity entity;
        public final String text;

        public ParsedEntity(Entity entity, String text) {
            this.entity = entity;
            this.text = text;
        }
    }
    
    /**
     * Resets the four preview cells and the label, then fills them from the collection's first
     * items when they load.
     */
    private void bindCollection(final Collection2 collection, final ItemHolder holder){
        holder.previewImage1.clearImage();
        holder.previewImage2.clearImage();
        holder.previewImage3.clearImage();
        holder.previewImage4.clearImage();
        holder.collectionLabel.setText(R.string.COLLECTION);
        
            if(collection != null){
                // Requests items from index 0 with a bound of 4, matching the four preview cells.
                collection.getCollectionItems().loadRange(0, 4, new PageListener<Entity, DataSourceItem>(){

                    @Override
                    public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> t, boolean isContinuous) {
                        // Only if attached should we fill in the views.
                        if (collection.equals(holder.imageLayout.getTag())) {
                            if ((fragment != null) && fragment.isAdded()) {
                                // Fills cells in order and marks the rest empty; with a total of
                                // 2, cells 1 and 2 get images and cells 3 and 4 the empty
                                // background.
                                if(t.getTotalCount() >= 1){
                                    ImageLoader.bindEntity(holder.previewImage1, t.get(0));
                                }else{
                                    holder.previewImage1.setBackgroundResource(R.drawable.empty_collection_cell);
                                }
                                
                                if(t.getTotalCount() >= 2){
                                    ImageLoader.bindEntity(holder.previewImage2, t.get(1));
                                }else{
                                    holder.previewImage2.setBackgroundResource(R.drawable.empty_collection_cell);
                                }
                
                                if(t.getTotalCount() >= 3){
                                    ImageLoader.bindEntity(holder.previewImage3, t.get(2));
                                }else{
                                    holder.previewImage3.setBackgroundResource(R.drawable.empty_collection_cell);
                                }
                                
                                if(t.getTotalCount() >= 4){
                                    ImageLoader.bindEntity(holder.previewImage4, t.get(3));
                                }else{
                                    holder.previewImage4.setBackgroundResource(R.drawable.empty_collection_cell);
                                }
                                // The label count comes from the collection's own item count, not
                                // from the loaded page; zero or less falls back to the plain
                                // label.
                                int itemCount = collection.getItemCount();
                                if (itemCount > 0) {
                                    holder.collectionLabel.setText(String.format(
                                            context.getString(R.string.COLLECTION_NUM), itemCount));
                                } else {
                                    holder.collectionLabel.setText(R.string.COLLECTION);
                                }
                            }
                        }
                        
                    }

                    @Override
                    public void onPageRefreshed(
                            EntityDataSource<Entity, DataSourceItem> t) {
                        // No-op
                        
                    }

                    @Override
                    public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> t) {
                        if (collection.equals(holder.imageLayout.getTag())) {
                            // Only if attached should we fill in the views.
                            if ((fragment != null) && fragment.isAdded()) {
                                holder.previewImage1.setBackgroundResource(R.drawable.empty_collection_cell);
                                holder.previewImage2.setBackgroundResource(R.drawable.empty_collection_cell);
                                holder.previewImage3.setBackgroundResource(R.drawable.empty_collection_cell);
                                holder.previewImage4.setBackgroundResource(R.drawable.empty_collection_cell);
                                int itemCount = collection.getItemCount();
                                if (itemCount > 0) {
                                    holder.collectionLabel.setText(String.format(
                                            context.getString(R.string.COLLECTION_NUM), itemCount));
                                } else {
                                    holder.collectionLabel.setText(R.string.COLLECTION);
                                }
                            }
                        }
                        
                    }
                });
            }
    }
}
