/*
 * Lets the user choose a font for a text element, using a list of font ids held in a static array
 * shared by every instance and by FontPickerAdapter. The first fragment created while that array
 * is empty starts the font.list request, and this fragment acts as both its success listener and
 * its error listener. A successful response is read from result.items, while an error falls back
 * to a font list bundled as a raw resource. In both cases the adapter is refreshed if it exists by
 * then. As in the colour picker, the element's font id seeds the highlight, and the id at a
 * reported position goes to the callback as an Integer.
 */
package com.norlarix.app.create.editor;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.network.CachedRequest;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.Collections;

public class FontPickerFragment extends PickerFragment
                                implements Response.ErrorListener,
                                           Response.Listener<JsonObject>,
                                           PickerFragment.ElementSelectionListener {

    /**
     * One request object is shared by all instances, and its only query parameter is v=5.
     */
    private static CachedRequest<JsonObject> fontListRequest = new CachedRequest<JsonObject>("font.list", Collections.singletonMap("v", "5")
                                                                                                                     , CachedRequest.jsonParser);
    /**
     * This stays empty until parseFontList assigns a new array from a response or from the bundled
     * fallback.
     */
    public static int[] fontIds = new int[0];

    /**
     * As a primitive this starts at 0 and stays there until an element or a pick sets it.
     */
    private int selectedFontId;
    public TextElement element;
    protected FontPickerAdapter fontAdapter;

    @Override
    public void onElementSelected(TextElement _element) {
        // Only a different element resets the chosen font, so a pick made in the strip is not
        // undone when the same element is handed over again.
        if (element != _element) {
            element = _element;
            selectedFontId = element.getFontId();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When ids are already loaded, no request is made and later fragments reuse the static
        // array. The response can arrive after the views exist, which is why both handlers check
        // fontAdapter.
        if (fontIds.length == 0) fontListRequest.load(this, this);
    }

    @Override
    protected void initViews(View _rootView, Bundle _savedInstanceState) {
        // With no element there is nothing to edit, so the fragment removes itself.
        if (element == null) getFragmentManager().beginTransaction().remove(this).commit();
        else {
            super.initViews(_rootView, _savedInstanceState);
            scrollToSelected(true);
        }
    }

    @Override
    protected int getSelectedPosition() {
        int position = -1;
        for (int i = 0; i < FontPickerFragment.fontIds.length; i++) {
            int fontId = FontPickerFragment.fontIds[i];
            if (selectedFontId == fontId) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        fontAdapter = new FontPickerAdapter(getActivity(),
                                            new HeaderFooterRecyclerAdapter.OnItemAttachListener() {
                                                @Override
                                                public void onHeaderAttached(View v, int _position) {
                                                }
                                                @Override
                                                public void onItemAttached(View v, int _position) {
                                                }
                                                @Override
                                                public void onFooterAttached(View v, int _position) {
                                                    // The position must lie within fontIds, because a
                                                    // null from getFontId cannot be unboxed into the int
                                                    // field.
                                                    selectedFontId = fontAdapter.getFontId(_position);
                                                    // Passing false only moves the highlight, leaving
                                                    // the strip where it is.
                                                    scrollToSelected(false);
                                                    callback.onSelected(FontPickerFragment.this, selectedFontId);
                                                }
                                            });

        return fontAdapter;
    }

    @Override
    public void onErrorResponse(VolleyError _error) {
        // Fall back to the font list bundled with the app
        try {
            // When the request fails, the ids come from a JSON array in the bundled raw resource,
            // and any read or parse failure is only logged.
            parseFontList(new JsonArray(ViewUtils2.readRawResource(R.raw.fontlist)));
        }
        catch (Exception e) {
            Logger.error("Fails to load fonts json");
        }
        // The refresh makes getExtraCount report the new array length.
        if (fontAdapter != null) fontAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(JsonObject _response) {
        if (_response != null) {
            // The expected shape is {"result":{"items":[{"font_id":"12"}, ...]}}. When result is
            // null, fontIds keeps its previous value.
            JsonObject result = _response.getObject("result");
            if (result != null) parseFontList(result.getArray("items"));
        }
        if (fontAdapter != null) fontAdapter.notifyDataSetChanged();
    }

    private static void parseFontList(JsonArray _items) {
        try {
            int count = _items.size();
            // The new array is assigned before it is filled, and each font_id is read as a string
            // and parsed as an int, so "12" becomes 12.
            fontIds = new int[count];
            for (int i = 0; i < count; i++)
                fontIds[i] = Integer.parseInt(_items.getObject(i).getString("font_id"));
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.error("Fails to parse fonts json");
        }
    }
}
