/*
 * Fills a list with the board names returned by an external-service request, then posts the tapped
 * name back to the same path. The boards list is shared with the adapter made in createAdapter,
 * and an arriving response only appends to it and refreshes. After a successful post it may record
 * that setup is done, may share the entity, and then closes. Every failure ends in the same toast.
 */
package com.norlarix.utils.sharing;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.fragment.BaseListFragment;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the Pinterest board: the linked account's boards, from 1.0/user/%s/external_service/%s,
 * in a list; the picked one becomes the account's default board. Opened for the sharing setup it
 * then sets SP_SET_BOARD_DONE for the screen that opened it; opened with an entity
 * (PVSubActionActivity.startPinterestBoard) it then shares the entity to Pinterest.
 */
public class PinterestBoardSettingsFragment extends BaseListFragment {

    /**
     * Backs boardAdapter directly, so appending names and calling notifyDataSetChanged is what
     * updates the rows.
     */
    private final List<String> boards = new ArrayList<String>();
    private ArrayAdapter<String> boardAdapter;
    private boolean sharingSetup;
    private Entity entity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subPageTitle = getString(R.string.pinterest_board);
        Bundle args = getArguments();
        // The opener must supply arguments; a missing flag reads as false.
        sharingSetup = args.getBoolean("PINTEREST_BOARD_SHARING_SETUP");
        if (args.containsKey("PINTEREST_BOARD_ENTITY")) {
            entity = ModelCache.getInstance().getByKey(args.getString("PINTEREST_BOARD_ENTITY"));
        }
        // A connect that just ran without opening a Pinterest session leaves nothing to pin to.
        if (args.getBoolean("PINTEREST_BOARD_CONNECTED") && !PinterestShareManager.getInstance().isConnected()) {
            showError();
            // Returns before the board request, so no call is made once the activity starts
            // finishing.
            getActivity().finish();
            return;
        }

        Map<String, Object> params = PinterestShareManager.serviceParams();
        params.put("detail_level", "full");
        JsonObjectRequest.get("1.0/user/%s/external_service/%s", params, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // Expects content.boards to be an array of objects that carry board_name; the cast
                // assumes every element is an object.
                for (Object board : response.getJsonObject("content").getJsonArray("boards")) {
                    boards.add(((JsonObject) board).getString("board_name"));
                }
                boardAdapter.notifyDataSetChanged();
                // The empty view appears only after a response arrives with no boards.
                emptyView.setVisibility(boards.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, errorListener);
    }

    @Override
    protected BaseAdapter createAdapter() {
        boardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, boards);
        return boardAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> params = PinterestShareManager.serviceParams();
        // position indexes boards in response order, which is the order of the adapter rows.
        params.put("board_name", boards.get(position));
        JsonObjectRequest.post("1.0/user/%s/external_service/%s", params, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // Set only after the server accepts the board, so a failed post leaves setup
                // unfinished.
                if (sharingSetup) {
                    DeviceInfo.putBooleanPref("SP_SET_BOARD_DONE", true, PVApplication.getInstance());
                }
                if (entity != null) {
                    // Started before this screen closes; its callbacks use only the application
                    // instance and ViewUtils.
                    shareEntity();
                }
                // isAdded skips closing when the response arrives after the fragment has been
                // detached; when there is no back stack entry to pop, the whole activity finishes.
                if (isAdded() && !getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
            }
        }, errorListener);
    }

    /**
     * The server pins the entity to the default board, as it posts the other services' shares.
     */
    private void shareEntity() {
        // Any entity that is neither a SetModel nor a Thing is shared as a collection.
        String method = entity instanceof SetModel ? "set.share" : (entity instanceof Thing ? "thing.share" : "collection.share");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("share", "pinterest");
        params.put("id", entity.getEntityId());
        JsonObjectRequest.request(method, params, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                ViewUtils.showToast(String.format(PVApplication.getInstance().getString(R.string.shared_to), "Pinterest"));
            }
        }, errorListener);
    }

    /**
     * Shared by all three requests; a failure only shows the toast and leaves the screen open.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showError();
        }
    };

    private void showError() {
        ViewUtils.showToast(String.format(PVApplication.getInstance().getString(R.string.cannot_connect_to_service),
                "Pinterest"), Toast.LENGTH_LONG);
    }
}
