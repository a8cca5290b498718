/*
 * Lists the comments on one entity, lets the user write and post a new one, and keeps a comment
 * count shown in the title. The entity comes from ModelCache, keyed by an id in the arguments. If
 * that entity is not loaded yet, it is loaded or refreshed in the background to get its count.
 * commentsTotal is updated from several places: the arguments, the saved state, those async loads,
 * each data source callback and a successful post. updateCommentCountTitle turns the current value
 * into the title. Posting first requires a login. It then sends a server request, and on success
 * it adds a local Comment to the entity, reloads the list and slides the new last row in.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.CommentListAdapter;
import com.norlarix.app.baseUI.widgets.PVListView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Comment;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the comments list.
 */
public class CommentsFragment extends PagedListFragment<Comment> implements TextWatcher
{
    private EditText commentEditor;
    private ImageView sendButton;
    private Entity commentedEntity;
    private int commentsTotal = 0;
    private boolean addCommentsFlag = false;
    private String trackLocation;
    /**
     * Counts text-change events in the editor. It is held at or below the current text length and
     * reset when the text is emptied, and it is sent as comment_ks with each post.
     */
    private int commentKeystrokes = 0;
    /**
     * Row currently running the slide-in animation. It is cleared on pause and before each new
     * post, so no earlier animation keeps running on a recycled row.
     */
    private View animatedView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the inherited loading flag while the first page has not arrived yet.
        loading = true;
        Bundle args = getArguments();
        if (args != null) {
            commentsTotal = args.getInt("COMMENTS_TOTAL_KEY");
            addCommentsFlag = args.getBoolean("ADD_COMMENTS_FLAG");
            trackLocation = args.getString("TRACK_LOCATION");
            String entityId = args.getString("COMMENTED_ENTITY");
            if (!TextUtils.isEmpty(entityId)) {
                // The cached entity is used without a null check, so the id in the arguments must
                // resolve in ModelCache. An unloaded SetModel is loaded and an unloaded
                // Collection2 is refreshed. Each callback copies the reported count into
                // commentsTotal and rebuilds the title. Entities of any other type are not loaded.
                commentedEntity = ModelCache.getInstance().getByKey(entityId);
                if (!commentedEntity.isLoaded()) {
                    if (commentedEntity instanceof SetModel) {
                        ((SetModel) commentedEntity).load(new Response.Listener<Entity>() {
                            @Override
                            public void onResponse(Entity response) {
                                commentsTotal = ((SetModel) response).getCommentCount();
                                updateCommentCountTitle();
                            }
                        });
                    } else if (commentedEntity instanceof Collection2) {
                        ((Collection2) commentedEntity).refresh(new Response.Listener<Entity>() {
                            @Override
                            public void onResponse(Entity response) {
                                commentsTotal = ((Collection2) response).getCommentsTotal();
                                updateCommentCountTitle();
                            }
                        });
                    }
                }
            }
        }
        // Runs after the argument handling, so a count saved before recreation takes precedence
        // over the one passed in the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("COMMENTS_TOTAL_KEY")) {
            commentsTotal = savedInstanceState.getInt("COMMENTS_TOTAL_KEY", commentsTotal);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("COMMENTS_TOTAL_KEY", commentsTotal);
    }

    @Override
    public String getPageName() {
        return "comments stream view";
    }

    @Override
    protected void initViews(final View V, Bundle savedInstanceState) {
        super.initViews(V, savedInstanceState);
        updateCommentCountTitle();

        PVListView listView = (PVListView) this.listView;

        // ALWAYS_SCROLL keeps the list pinned to the bottom as rows are added. onItemClick relaxes
        // this once the user opens a commenter's profile.
        this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        sendButton = (ImageView) V.findViewById(R.id.message_send_btn);
        // The send button starts disabled; onTextChanged enables it only while the editor holds
        // text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);
        commentEditor = (EditText) V.findViewById(R.id.comment_editor);
        commentEditor.addTextChangedListener(this);
        // When the fragment was opened to add a comment, the editor takes focus and the keyboard
        // opens right away.
        if (addCommentsFlag) {
            commentEditor.requestFocus();
            ViewUtils.showKeyboard(commentEditor);
        }
    }

    @Override
    public void onItemsAdded(EntityDataSource<Comment, DataSourceItem> source, List<Comment> items,
            int position) {
        if (listView != null) {
            int count = items != null ? items.size() : 0;
            // Moves the selection forward by the number of items added, measured from the first
            // visible row. Example: with row 3 first visible and 10 items added, row 13 is
            // selected. The reload is posted to a Handler, so it runs after this callback returns
            // instead of inside it.
            listView.setSelection(count + listView.getFirstVisiblePosition());
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
        updateCommentCount();
    }

    @Override
    public void onItemsLoaded(EntityDataSource<Comment, DataSourceItem> source, List<Comment> items) {
        super.onItemsLoaded(source, items);
        updateCommentCount();
    }

    @Override
    public void onPageLoaded(EntityDataSource<Comment, DataSourceItem> source, boolean success) {
        super.onPageLoaded(source, success);
        updateCommentCount();
        // Only scrolls once the source has moved past its first page, and only while attached with
        // a list present.
        if (listView != null && !isDetached() && source.getOffset() > 0) {
            listView.smoothScrollToPosition(source.getOffset());
        }

    }

    /**
     * The stored comment count never goes down: it is raised to at least the comments loaded.
     * The title is rebuilt only when the count actually changes.
     */
    private void updateCommentCount() {
        // Example for a SetModel: with a stored count of 5 and a data source total of 7, the
        // entity is set to 7. commentsTotal is then 5, which differs from 7, so it becomes 7 and
        // the title is rebuilt. With a stored count of 9, the entity stays at 9.
        if (commentedEntity != null && dataSource != null) {
            if (commentedEntity instanceof SetModel) {
                SetModel entity = (SetModel) commentedEntity;
                ((SetModel) commentedEntity).setCommentCount(Math.max(entity.getCommentCount(), dataSource.getTotalCount()));
                if (commentsTotal != entity.getCommentCount()) {
                    commentsTotal = entity.getCommentCount();
                    updateCommentCountTitle();
                }
            } else if (commentedEntity instanceof Collection2) {
                Collection2 entity = (Collection2) commentedEntity;
                entity.setCommentsTotal(Math.max(entity.getCommentsTotal(), dataSource.getTotalCount()));
                if (commentsTotal != entity.getCommentsTotal()) {
                    commentsTotal = entity.getCommentsTotal();
                    updateCommentCountTitle();
                }
            }
        }
    }

    private void updateCommentCountTitle() {
        // Does nothing until the entity is loaded. The singular string is used only for exactly 1,
        // so 0 reads as "0" plus the plural string. The text is kept in subPageTitle even when
        // there is no action bar yet, and onCreateOptionsMenu calls this again once the menu
        // exists.
        if (commentedEntity != null && commentedEntity.isLoaded()) {
            int strId = commentsTotal == 1 ? R.string.comment : R.string.comments;
            subPageTitle = String.format("%d %s", commentsTotal,
                        PVApplication.getInstance().getString(strId));
            if (actionBar != null) {
                actionBar.setTitle(subPageTitle);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (animatedView != null) {
            animatedView.clearAnimation();
            animatedView = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.comments;
    }

    @Override
    public BaseAdapter createAdapter() {
        return new CommentListAdapter(dataSource, getActivity());
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_comments);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        
        final Comment comment = (Comment) getListItem(position);
        if (comment != null) {
            // Opens the profile of the comment's author. Switching to NORMAL transcript mode stops
            // later list changes from forcing a jump to the bottom when the user returns.
            PVSubActionActivity.startUserProfile((PVActionBarActivity) getActivity(), comment.getUser(), "comment-creator");
        }
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example of the counter: typing three characters gives 3. Deleting one raises it to 4,
        // which is capped to the new length of 2. Pasting ten characters into an empty editor
        // leaves it at 1, since the count is below the length. Clearing the text resets it to 0.
        int length = commentEditor.getText() == null? 0 : commentEditor.getText().length();
        sendButton.setEnabled(length > 0);
        commentKeystrokes++;
        if (length > 0 && commentKeystrokes > length) {
            commentKeystrokes = length;
        } else if (length == 0) {
            commentKeystrokes = 0;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean handleBack() {
        // Hides the keyboard on navigation; returning false leaves the back step to the
        // activity.
        ViewUtils.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        updateCommentCountTitle();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.message_send_btn:
                // Posting is gated behind a login. The editor is checked again when login
                // succeeds, because it may have been emptied in the meantime. A failed login does
                // nothing. Clicks on any other view go to the base class.
                AccountSession.requireLogin((PVActionBarActivity) getActivity(), new PVActionBarActivity.LoginCallback() {

                    @Override
                    public void onLoginSuccess() {
                        if (!TextUtils.isEmpty(commentEditor.getText())) {
                            postComment(commentEditor.getText().toString(), commentKeystrokes);
                        }
                    }

                    @Override
                    public void onLoginFailure() {
                    }
                });
                break;
            default:
                super.onClick(view);
        }

    }

    /**
     * Builds a local Comment from the text, the current user and a creation time in epoch seconds,
     * with the entity as its parent. A separate parameter map is sent to the server.
     */
    private void postComment(final String content, int comment_ks) {
        final Map<String, Object> params = new HashMap<>();
        params.put("comment", content);
        params.put("age", "1");
        long createdOn = System.currentTimeMillis() / 1000;
        params.put("createdon_ts", createdOn);
        User u = AccountSession.getCurrentUser();
        params.put("user_id", u.getEntityId());
        params.put("user_name", u.getLabel());
        params.put("buddyicon", u.getBuddyIcon());
        final Comment comment = new Comment(new JsonObject(params));
        comment.setParent(commentedEntity);

        Map<String, Object> event_params = new HashMap<>();
        event_params.put("object_id", commentedEntity.getEntityId());
        // The server request names the entity type: "lookbook" for a Collection2, "collection" for
        // anything else.
        if(commentedEntity instanceof Collection2) {
            event_params.put("cls", "lookbook");
        } else {
            event_params.put("cls", "collection");
        }

        event_params.put("comment", content);
        event_params.put("comment_ks", comment_ks);

        // The send button stays disabled while the request is in flight. It is enabled again at
        // the end of the success path, and on the error path only when the activity is a
        // PVActionBarActivity.
        sendButton.setEnabled(false);
        AnalyticsTracker.trackCommentSent(commentedEntity, trackLocation);
        long durationMs = getResources().getInteger(R.integer.comment_appending_animation_duration_ms);
        if (animatedView != null) {
            animatedView.clearAnimation();
            animatedView = null;
        }
        JsonObjectRequest.post("comment.add", event_params,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // Writes the server-assigned id into the same params map used to build the
                        // comment and reads it back in, so the local comment carries that id
                        // before it is added to the entity.
                        String id = comment.readEntityId(response);
                        params.put("id", id);
                        comment.readFields(new JsonObject(params));
                        ViewUtils.showToast(R.string.comment_added, getActivity());
                        if (commentedEntity instanceof SetModel) {
                            ((SetModel) commentedEntity).addComment(comment);
                            AnalyticsTracker.trackEngagement("commentset", commentedEntity.getEntityId());
                            commentsTotal = ((SetModel) commentedEntity).getCommentCount();
                        } else if (commentedEntity instanceof Collection2) {
                            ((Collection2) commentedEntity).addComment(comment);
                            commentsTotal = ((Collection2) commentedEntity).getCommentsTotal();
                            AnalyticsTracker.trackEngagement("commentcollection", commentedEntity.getEntityId());
                        }
                        updateCommentCountTitle();
                        reload();
                        commentEditor.setText("");
                        commentEditor.clearFocus();
                        // Jumps to the last row now. The delayed runnable below repeats this on a
                        // later turn of the main loop, after the reload above.
                        if (listView.getCount() > 0) {
                            listView.setSelection(listView.getCount() - 1);
                        }
                        ViewUtils.hideKeyboard(getActivity());

                        // scroll to the new comment and slide it in
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null && listView.getCount() > 0) {
                                    listView.setSelection(listView.getCount() - 1);
                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
                                    // getChildAt takes a child index counted from the first
                                    // visible row, so the difference picks the last visible child.
                                    // Example: with rows 5 to 9 visible, child 4 is animated.
                                    final int in = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                                    animatedView = listView.getChildAt(in);
                                    if (animatedView != null) {
                                        animatedView.startAnimation(anim);
                                    }
                                }
                            }
                        }, 10L);
                        sendButton.setEnabled(true);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Asks for email confirmation through the activity. The error text, or a
                        // generic one when the error has no message, is shown only if the email is
                        // confirmed and ViewUtils.isNetworkError(true) returns false.
                        FragmentActivity activity = getActivity();
                        if (activity instanceof PVActionBarActivity) {
                            sendButton.setEnabled(true);
                            AccountSession.ensureConfirmedEmail((PVActionBarActivity) activity, new AccountSession.EmailConfirmCallback() {
                                @Override
                                public void onEmailConfirmResult(boolean confirmed) {
                                    if (confirmed && !ViewUtils.isNetworkError(true)) {
                                        ViewUtils.showToast(error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage()
                                                : getString(R.string.error), Toast.LENGTH_SHORT, getActivity());
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected int getHeaderLayoutId() {
        return 0;
    }
}
