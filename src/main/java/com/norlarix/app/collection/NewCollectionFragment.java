package com.norlarix.app.collection;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVCollectionDetailStreamActivity;
import com.norlarix.app.baseUI.fragment.BaseFragment;
import com.norlarix.model.Collection2;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows users to create new collections to save items to.
 *
 */
public class NewCollectionFragment extends BaseFragment {
    private EditText titleField;
    private EditText descriptionField;
    private String itemId;
    private String entityType;

    /**
     * The arguments survive fragment re-creation, so onCreate reads the ids from the bundle
     * instead of fields.
     */
    public static NewCollectionFragment newInstance(String entityType, String itemId) {
        NewCollectionFragment dialog = new NewCollectionFragment();
        Bundle args = new Bundle();
        args.putString("ID_OF_ITEM_TO_ADD", itemId);
        args.putString("ENTITY_TYPE_OF_ITEM_TO_ADD", entityType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments, both ids stay null and are sent as null in the request.
        if (bundle != null) {
            itemId = bundle.getString("ID_OF_ITEM_TO_ADD");
            entityType = bundle.getString("ENTITY_TYPE_OF_ITEM_TO_ADD");
        }
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        descriptionField = (EditText) v.findViewById(R.id.collection_description);
        titleField = (EditText) v.findViewById(R.id.collection_title);
        final View publishButton = v.findViewById(R.id.publish);
        final View cancelButton = v.findViewById(R.id.cancel);
        final View buttons = v.findViewById(R.id.action_buttons);
        final View progressSpinner = v.findViewById(R.id.progress_spinner);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The buttons are hidden while the request runs, so a second publish cannot be
                // tapped before the dialog closes.
                progressSpinner.setVisibility(View.VISIBLE);
                buttons.setVisibility(View.INVISIBLE);

                // The new collection is created already holding this one item, identified by id
                // and class.
                JsonObject itemPointer = new JsonObject().put("id", itemId).put("class", entityType);
                JsonArray itemsList = new JsonArray();
                itemsList.add(itemPointer);

                Map<String, Object> params = new HashMap<String, Object>();

                // Passes the raw Editable objects; empty fields are sent as empty text.
                params.put("title", titleField.getText());
                params.put("description", descriptionField.getText());
                params.put("items", itemsList);


                JsonObjectRequest.post("1.0/collection", params, new Response.Listener<JsonObject>() {

                    @Override
                    public void onResponse(JsonObject response) {
                        // The response can arrive after the fragment is detached; then no message
                        // is shown, but dismiss still runs.
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            final Collection2 collection = new Collection2(response.getObject("content"));
                            ViewUtils.showMessage(getResources().getString(R.string.added_to, collection.getLabel()), 5000, activity,
                                    getResources().getString(R.string.view),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            PVCollectionDetailStreamActivity.open(activity, collection, getPageName());
                                        }
                                    });
                        }
                        dismiss();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ViewUtils.showMessage(getResources().getString(R.string.generic_error), 0, activity);
                        }
                        // The dialog closes on failure as well, so the user must reopen it to
                        // retry.
                        dismiss();
                    }

                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_collection_dialog;
    }

}
