/*
 * Shows a message thread with one participant as a paged list, with a text editor and a send
 * button under it. While the fragment is resumed, a Handler runs a poll every 5000 ms that loads a
 * fresh page, replaces the data source's contents with it, refreshes the list and, if the newest
 * row is on screen, slides that row in. Sending builds a local Message, posts the text to
 * "mailbox.send", and on success puts the message into the data source, clears the editor and
 * animates the last row. The sending and lastSentMessage fields are shared by the poll and the
 * send path so that the poll does not animate a row while a send is in flight, or animate a
 * message that was just sent. The poll, refresh and send paths all rely on the handler, runnable,
 * participant and data source that onCreate sets up.
 */
package com.norlarix.app.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.fragment.PagedListFragment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.model.Message;
import com.norlarix.model.ModelCache;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own TextWatcher, so each edit in the message editor turns the send button on or off
 * and updates keystrokeCount.
 */
public class ConversationFragment extends PagedListFragment<Message> implements
        TextWatcher {
    /**
     * Its text length decides whether the send button is enabled, and it is cleared after a send
     * succeeds.
     */
    private EditText messageEditor;
    /**
     * Disabled while the editor is empty and while a send request is pending, so the same text is
     * not sent twice.
     */
    private ImageView sendButton;

    /**
     * Set only when the refresh action is chosen from the menu, so refreshStream shows a spinner
     * only after that has happened.
     */
    private MenuItem refreshMenuItem;

    /**
     * Handler and runnable to poll latest messages
     */
    private Handler handler;
    /**
     * Built in onCreate; each run reposts itself from onPageRefreshed, which gives a loop that
     * lasts while the fragment is resumed.
     */
    private Runnable pollRunnable;

    /**
     * Read from the arguments; when it is set, the editor starts with this text and the send
     * button stays enabled.
     */
    private String prepopulatedMessage;
    /**
     * When true, initViews gives the editor focus and opens the keyboard.
     */
    private boolean addMessagesFlag = false;
    /**
     * Looked up in ModelCache by the id in the arguments; it supplies the title, the
     * recipient_name of each send and the adapter's participant.
     */
    private User participant;

    /**
     * Counts onTextChanged calls but is held at no more than the text length and reset to 0 when
     * the text is empty, so it never exceeds what is typed.
     */
    private int keystrokeCount = 0;

    /**
     * True from the start of sendMessage until its success animation runs or its error arrives;
     * while it is true the poll refreshes the list but does not animate.
     */
    private boolean sending = false;
    /**
     * The row that the poll is animating. It is cleared before each new animation, at the start of
     * a send and on pause, so no row is left in mid-animation.
     */
    private View animatedView = null;

    /**
     * Text of the last sent message, so that polling does not animate it again
     */
    private String lastSentMessage = null;

    /**
     * Tracked once with the first send, then set to "", so later sends skip the beacon.
     */
    private String messageBeaconUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default title, replaced by the participant's label when a participant id is given.
        title = getString(R.string.Messages);
        loading = true;
        // Read once here and captured by the poll's delayed animation.
        final long animationDuration = getResources().getInteger(
                R.integer.message_appending_animation_duration_ms);

        // One poll pass: load a fresh page, refresh the list when the user is at the bottom, and
        // animate the newest row unless a send explains the change.
        pollRunnable = new Runnable() {
            public void run() {
                dataSource
                        .loadFresh(new PageListener<Message, DataSourceItem>() {
                            @Override
                            public void onPageLoaded(
                                    final EntityDataSource<Message, DataSourceItem> eds,
                                    boolean async) {
                                // A null or empty page leaves the current list as it is.
                                if (eds != null && eds.getTotalCount() > 0) {
                                    if (null != listView) {

                                        // only refresh the list if the latest message is shown
                                        // in list, otherwise, the user is in the middle of
                                        // browsing message history
                                        if (listView.getLastVisiblePosition() < listView
                                                .getCount() - 1) {
                                            Logger.debugCaller("new message is available but latest message is not shown");
                                            return;
                                        }

                                        // The page replaces the list before the refresh so that the newest
                                        // row exists in the list when the delayed animation looks
                                        // for it.
                                        dataSource.resetFrom(eds);

                                        // make sure the list is refreshed so we can find the
                                        // latest item to perform animation
                                        scheduleRefresh(true);

                                        // The send's own success path animates the row, so the
                                        // poll only clears any running animation here.
                                        if (sending) {
                                            // if we are sending the message, the animation
                                            // will be scheduled after it receives response
                                            // from the server.
                                            clearAnimatedView();
                                            return;
                                        } else {
                                            // The page's first item is compared with the text just
                                            // sent. On a match the field is cleared, so only one
                                            // poll skips its animation for that send.
                                            Message firstMessage = eds.get(0);
                                            if (lastSentMessage != null && firstMessage != null
                                                    && lastSentMessage.equals(firstMessage.getMessage())) {
                                                // The newly received message is the one I just sent, don't animate it.
                                                // This case happens because sending the message is async.
                                                lastSentMessage = null;
                                                return;
                                            }
                                        }
                                    } else {
                                        return;
                                    }

                                    // A 10 ms delay gives the refreshed list time to lay out its
                                    // rows before the last one is looked up.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            // check if the activity is alive, otherwise it will crash
                                            FragmentActivity activity = getActivity();
                                            if (activity == null) {
                                                return;
                                            }

                                            clearAnimatedView();
                                            // Checked again because a send may have started during
                                            // the 10 ms delay.
                                            if (!sending && listView != null
                                                    && listView.getCount() > 0) {

                                                listView.setSelection(listView.getCount() - 1);
                                                Animation slideUp = AnimationUtils.loadAnimation(
                                                        activity,
                                                        android.R.anim.slide_in_left);
                                                slideUp.setDuration(animationDuration);

                                                // The child index is the last visible position minus
                                                // the first visible one. With positions 12 to 18 on
                                                // screen, child 6 is the last visible row.
                                                int selection = listView.getLastVisiblePosition()
                                                        - listView.getFirstVisiblePosition();
                                                animatedView = listView.getChildAt(selection);
                                                animatedView.startAnimation(slideUp);
                                            }
                                        }
                                    }, 10);
                                }
                            }

                            @Override
                            public void onPageRefreshed(
                                    EntityDataSource<Message, DataSourceItem> eds) {
                                // A new poll is posted only while the fragment is resumed, so once
                                // the fragment is paused the loop ends after the pass in flight.
                                // cancelPoll removes any pass that is still waiting.
                                if (handler != null && isResumed()) {
                                    long pollDelay = 5000L;
                                    handler.postDelayed(pollRunnable, pollDelay);
                                }
                            }

                            @Override
                            public void onPageLoaded(
                                    EntityDataSource<Message, DataSourceItem> eds) {
                            }
                        });
            }
        };

        handler = new Handler();

        // Every setting for this screen comes from the arguments; without them the fragment sets
        // up no data source and goes back.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            prepopulatedMessage = arguments.getString("PREPOULATED_MESSAGES_FLAG");
            addMessagesFlag = arguments.getBoolean("ADD_MESSAGES_FLAG");
            final String participantId = arguments
                    .getString("MESSAGING_PARTICIPANT_USER");

            if (!TextUtils.isEmpty(participantId)) {
                participant = (User) ModelCache.getInstance().getByKey(
                        participantId);
                // The participant is expected to be in ModelCache already, because getByKey's
                // result is used without a null check.
                title = participant.getLabel();
            }

            messageBeaconUrl = arguments.getString("MESSAGE_BEACON_URL");

            // The paged data source is restored through the registry from the same arguments, so
            // it is shared with whoever stored it.
            dataSource = (EntityDataSource<Message, DataSourceItem>) DataSourceRegistry.getInstance().restoreSource(arguments);

            setHasOptionsMenu(true);
        } else {
            goBack();
        }

    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        updateTitle3();

        if (listView != null) {
            // Normal transcript mode together with stacking from the bottom keeps the newest rows
            // at the bottom and scrolls to them when new rows arrive while the user is at the end.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            listView.setStackFromBottom(true);
        }

        sendButton = (ImageView) view.findViewById(R.id.message_send_btn);
        sendButton.setOnClickListener(this);

        messageEditor = (EditText) view.findViewById(R.id.comment_editor);
        messageEditor.setHint(R.string.write_a_message);

        // Only prepopulated text leaves the send button enabled at start.
        if (prepopulatedMessage != null) {
            messageEditor.setText(prepopulatedMessage);
        } else {
            sendButton.setEnabled(false);
        }
        // The listener is added after setText, so prepopulated text does not count toward
        // keystrokeCount.
        messageEditor.addTextChangedListener(this);

        if (addMessagesFlag) {
            messageEditor.requestFocus();
            ViewUtils.showKeyboard(messageEditor);
        }
    }

    /**
     * Called from initViews, onCreateOptionsMenu and each successful send, so the participant's
     * label stays in the action bar after the menu is rebuilt.
     */
    private void updateTitle3() {
        if (actionBar != null) {
            this.actionBar.setTitle(title);
        }
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.message_list_loading_view;
    }

    @Override
    public void onItemsAdded(EntityDataSource<Message, DataSourceItem> dataSource, List<Message> added,
            int movedToTopCount) {
        if (listView != null) {
            // Selecting firstVisible plus the number added keeps the same message at the top: with
            // first visible 0 and 20 rows added above, position 20 is selected. The reload is
            // posted so that it runs after this callback returns.
            int count = added == null ? 0 : added.size();
            // Keeps the user's relative scroll position after items are added
            // to top, here we just scroll to a different location and wait for the
            // system to redraw the list
            int pos = listView.getFirstVisiblePosition() + count;
            listView.setSelection(pos);
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    @Override
    public void onPageLoaded(EntityDataSource<Message, DataSourceItem> eds, boolean async) {
        super.onPageLoaded(eds, async);
    }

    private void clearAnimatedView() {
        if (animatedView != null) {
            animatedView.clearAnimation();
            animatedView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules the first poll 5000 ms later; onPause cancels it, so no poll is
        // posted while the fragment is paused.
        schedulePoll();
    }

    private void schedulePoll() {
        long pollDelay = 5000L;
        handler.postDelayed(pollRunnable, pollDelay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Keeps the menu item so that refreshStream can show a spinner on it and later hide it.
        if (item.getItemId() == R.id.action_refresh_stream) {
            refreshMenuItem = item;
            refreshStream();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getPageName() {
        return "conversion view";
    }

    /**
     * Refresh the message list
     */
    public void refreshStream() {
        final PVActionBarActivity activity = (PVActionBarActivity) this.getActivity();
        // Does nothing while a fresh load is already pending, so a manual refresh cannot overlap a
        // poll or another refresh.
        if (!dataSource.isFreshPending()) {
            if (refreshMenuItem != null) {
                activity.showMenuItemSpinner(refreshMenuItem, R.layout.nav_anim_refresh);
            }
            dataSource.loadFresh(new PageListener<Message, DataSourceItem>() {
                @Override
                public void onPageLoaded(
                        final EntityDataSource<Message, DataSourceItem> eds,
                        boolean async) {

                    // An empty or null page keeps the old list and only shows a toast.
                    if (eds == null || eds.getTotalCount() == 0) {
                        ViewUtils.showToast(R.string.refresh_stream_no_new_data, getActivity());
                        return;
                    }

                    // The page replaces the data source's contents in the same way as in the poll,
                    // and the refresh then redraws the list.
                    dataSource.resetFrom(eds);
                    scheduleRefresh(true);
                }

                @Override
                public void onPageLoaded(
                        EntityDataSource<Message, DataSourceItem> eds) {
                }

                @Override
                public void onPageRefreshed(
                        EntityDataSource<Message, DataSourceItem> eds) {
                    // After the refresh the spinner is hidden and the list jumps to its last row
                    // on the UI thread.
                    activity.hideMenuItemSpinner(refreshMenuItem);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null && listView.getCount() > 0) {
                                listView.setSelection(listView.getCount() - 1);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The animation is cleared and the poll cancelled before super.onPause, so no delayed pass
        // touches a paused view.
        if (animatedView != null) {
            animatedView.clearAnimation();
            animatedView = null;
        }
        cancelPoll();
        super.onPause();
    }

    private void cancelPoll() {
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.messages;
    }

    @Override
    public BaseAdapter createAdapter() {
        return new ProfileItemAdapter(dataSource, getActivity(), participant, this, this);
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(
                R.string.start_a_conversation);
    }

    @Override
    protected int getFooterLayoutId() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // no implementation for item click
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The length is read from the editor itself, not from s. After typing "hello" the count is
        // 5; two backspaces raise it to 7 with a length of 3, so it is set back to 3.
        int len = messageEditor.getText() == null ? 0 : messageEditor.getText().length();
        this.sendButton.setEnabled(len > 0);
        keystrokeCount++;

        if (len > 0 && keystrokeCount > len) {
            keystrokeCount = len;
        } else if (len == 0) {
            keystrokeCount = 0;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    @Override
    public boolean handleBack() {
        // The keyboard is hidden as a side effect on each back step, which this always leaves to the
        // activity by returning false.
        ViewUtils.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.messages_actionbar_menu, menu);
        updateTitle3();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The icon's tag holds the user to open; any tag that is not a User is ignored.
            case R.id.title_view_icon: {
                Object tag = view.getTag();
                if (tag instanceof User) {
                    User user = (User) tag;
                    PVSubActionActivity.startUserProfile((PVActionBarActivity) this.getActivity(),
                            user, "message-creator");
                }
            }
                break;

            case R.id.message_send_btn:
                // Sending waits for a signed-in session and goes ahead only if the editor still
                // holds text when login succeeds; a failed login sends nothing.
                AccountSession.requireLogin((PVActionBarActivity) this.getActivity(),
                        new PVActionBarActivity.LoginCallback() {

                            @Override
                            public void onLoginSuccess() {
                                if (!TextUtils.isEmpty(messageEditor.getText())) {
                                    sendMessage(messageEditor.getText().toString(),
                                            keystrokeCount);
                                }
                            }

                            @Override
                            public void onLoginFailure() {

                            }
                        });
                break;

            // An entity tagged on the image layout opens its detail stream; other tags do nothing.
            case R.id.entity_image_view_layout:
                final Object tag = view.getTag();
                if (tag instanceof Entity) {
                    DetailStreamActivity.open(getActivity(), (Entity) tag, "message-detail");
                }
                break;

            default:
                super.onClick(view);
                break;
        }

    }

    /**
     * Builds two maps: rawData describes a local Message sent by the current user, used to show it
     * at once, and data is the request body for the server.
     */
    private void sendMessage(final String text, final int keystrokeCount) {

        final Map<String, Object> data = new HashMap<String, Object>();
        Map<String, Object> rawData = new HashMap<String, Object>();
        rawData.put("message", text);
        // The local copy is given an age of "1" and the class "message", so it can be parsed like
        // a Message row from the server.
        rawData.put("age", "1");
        User currentUser = AccountSession.getCurrentUser();
        rawData.put("user_id", currentUser.getEntityId());
        rawData.put("user_name", currentUser.getLabel());
        rawData.put("buddyicon", currentUser.getBuddyIcon());
        rawData.put("sender", currentUser.getEntityId());
        rawData.put("object_class", "message");

        JsonObject json = new JsonObject(rawData);
        final Message newMessage = new Message(json);

        String url = "mailbox.send";

        // The request sends "0" for reply, and the participant's label, not an id, as
        // recipient_name.
        data.put("message", text);
        data.put("recipient_name", participant.getLabel());
        data.put("reply", "0");
        // Uses the field, so the count is the one kept by onTextChanged when the request is built.
        data.put("message_ks", this.keystrokeCount);

        // disable the send button, so the user can't press it again while it
        // is still sending. It will be re-enabled when the request is complete
        sendButton.setEnabled(false);
        sending = true;
        final long animationDuration = getResources().getInteger(
                R.integer.message_appending_animation_duration_ms);
        // Any poll animation is stopped, because this send will animate the last row itself.
        clearAnimatedView();

        JsonObjectRequest.send(url, data,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // Recorded so that a later poll whose first item has this text does not
                        // animate it a second time.
                        lastSentMessage = text;
                        // The id read from the response is added to rawData and the fields are
                        // read again, so the cached message carries the server's id before
                        // replaceItem stores it.
                        rawData.put("id",
                                newMessage.readEntityId(response));

                        newMessage.readFields(new JsonObject(rawData));
                        // add the message in local cache
                        dataSource.replaceItem(newMessage);

                        // The UI work below runs only while the fragment is attached, since the
                        // response can arrive after it has left its activity.
                        if (isAdded()) {
                            String participantName = participant.getLabel();
                            if (participantName != null) {
                                participantName = participantName.toLowerCase();
                            }
                            updateTitle3();

                            // Reload, clear the editor, then jump to the last row so the new
                            // message is in view.
                            reload();

                            messageEditor.setText("");

                            if (listView.getCount() > 0) {
                                listView.setSelection(listView.getCount() - 1);
                            }

                            // After the same 10 ms layout delay as the poll, the last visible row
                            // slides in, and only then is sending reset, so no poll animation
                            // overlaps this one.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // check if the activity is alive, otherwise it will crash
                                    FragmentActivity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    if (listView != null && listView.getCount() > 0) {
                                        listView.setSelection(listView.getCount() - 1);
                                        Animation slideUp = AnimationUtils.loadAnimation(activity,
                                                android.R.anim.slide_in_left);
                                        slideUp.setDuration(animationDuration);

                                        int selection = listView.getLastVisiblePosition()
                                                - listView.getFirstVisiblePosition();
                                        View slideUpView = listView.getChildAt(selection);
                                        slideUpView.startAnimation(slideUp);
                                    }
                                    sending = false;
                                }
                            }, 10);

                            // Re-enabled here even though clearing the editor has just disabled it
                            // through onTextChanged.
                            sendButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {

                    // On failure the button is enabled again and sending is cleared at once. The
                    // email confirmation check runs first, and an error toast is shown only when
                    // it succeeds and the error is not a network error.
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // re-enable the send button
                        sendButton.setEnabled(true);
                        AccountSession.ensureConfirmedEmail((PVActionBarActivity) getActivity(),
                                new AccountSession.EmailConfirmCallback() {
                                    @Override
                                    public void onEmailConfirmResult(boolean success) {
                                        if (success && !ViewUtils.isNetworkError(true)) {
                                            // Falls back to the generic error string when the
                                            // error or its message is empty.
                                            ViewUtils.showToast(
                                                    error == null || TextUtils.isEmpty((error.getMessage())) ?
                                                            getString(R.string.error) : error.getMessage(),
                                                    Toast.LENGTH_LONG, getActivity());
                                        }
                                    }
                                });
                        sending = false;
                    }
                }
                );
        // The beacon fires on the first send after it is set, whether or not that request
        // succeeds, and is then blanked so that it fires only once.
        if (!TextUtils.isEmpty(messageBeaconUrl)) {
            AnalyticsTracker.trackBeaconUrl("pv-msg-sent", messageBeaconUrl, null);
            messageBeaconUrl = "";
        }
    }
}
