/*
 * Shows a five-column grid of colors taken from the color facets of a search, and reports the
 * tapped color to the rest of the app. show() packs a SearchFilterSet into the arguments, and
 * onCreate turns it into a paged search request. initViews wires the grid and asks that request
 * for a first page. When the page arrives, its response metadata is parsed into SearchFacets and
 * its colors refill the list shared with the adapter. A tap posts a ColorEvent on the default
 * EventBus and closes the picker. The static helpers expose the filter palette and map a palette
 * entry to a display name.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.ColorGridAdapter;
import com.norlarix.app.baseUI.widgets.PVGridView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Thing;
import com.norlarix.model.filter.SearchFacets;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.events.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shows a grid of colors to pick from as a search filter.
 */
public class ColorPickerFragment extends SubPageFragment implements AdapterView.OnItemClickListener {

    private static final List<String> ALL_HEX_COLORS = Collections.unmodifiableList(Arrays.asList(
        "#000000", "#ffffff", "#980000", "#ff0000", "#e32636", "#e30e5c", "#ff59ac", "#ef8cae", "#ffdfef",
        "#ffc898", "#fa624d", "#de6318", "#ff7f00", "#ffa000", "#ffc549", "#eed54f", "#ffff00", "#ffff6d",
        "#ffffae", "#d3d100", "#8c8c00", "#88ba41", "#96d28a", "#d8ffb2", "#a9ff00", "#00ff00", "#00ae00",
        "#006700", "#293206", "#8c8c62", "#778c62", "#bdd6bd", "#77f6a7", "#65f3c9", "#628c8c", "#318c8c",
        "#205260", "#34e3e5", "#b2ffff", "#a1c4e9", "#589ad5", "#4a73bd", "#31318c", "#1c0946", "#62778c",
        "#77628c", "#5e318c", "#46008c", "#ac59ff", "#a297e9", "#ead0cd", "#c6a5b6", "#8c6277", "#520f41",
        "#840e47", "#660000", "#5e1800", "#33151a", "#3d1f00", "#8c4600", "#8c5e31", "#c69c7b", "#e2db9a",
        "#d1b45b", "#8e7032", "#8c7762", "#505050", "#828283", "#b5b5b6", "#e7e7e7"));

    /**
     * Palette order returned by getFilterColors. getColorName's color_name_index table follows
     * this list position by position, so adding, removing or reordering an entry here needs the
     * matching change in that table.
     */
    private static final List<String> FILTER_HEX_COLORS = Collections.unmodifiableList(Arrays.asList(
        "#000000", "#505050", "#828283", "#b5b5b6", "#e7e7e7", "#ffffff", "#e2db9a", "#d1b45b",
        "#8e7032", "#8c7762", "#3d1f00", "#5e1800", "#8c4600", "#8c5e31", "#c69c7b", "#660000", "#980000",
        "#ff0000", "#e32636", "#fa624d", "#e30e5c", "#ff59ac", "#ef8cae", "#ead0cd", "#ffdfef", "#de6318",
        "#ff7f00", "#ffa000", "#ffc549", "#ffc898", "#d3d100", "#eed54f", "#ffff00", "#ffff6d", "#ffffae",
        "#293206", "#8c8c00", "#778c62", "#8c8c62", "#bdd6bd", "#006700", "#00ae00", "#88ba41", "#96d28a",
        "#d8ffb2", "#a9ff00", "#00ff00", "#77f6a7", "#65f3c9", "#34e3e5", "#205260", "#318c8c", "#628c8c",
        "#62778c", "#b2ffff", "#1c0946", "#31318c", "#4a73bd", "#589ad5", "#a1c4e9", "#46008c", "#5e318c",
        "#ac59ff", "#77628c", "#a297e9", "#33151a", "#520f41", "#840e47", "#8c6277", "#c6a5b6"));

    private PVGridView listView;

    private ColorGridAdapter adapter;
    private EntityDataSource<Thing, DataSourceItem> pager;
    /**
     * Created empty in onCreate and handed to the adapter in initViews; the page callback clears
     * and refills this same list object instead of assigning a new one.
     */
    private List<String> selectedColors;
    /**
     * Set to the empty string in onCreate and passed to the adapter; nothing shown here changes it
     * afterwards.
     */
    private String selectedColor;

    public static List<String> getFilterColors() {
        return FILTER_HEX_COLORS;
    }

    /**
     * Scans FILTER_HEX_COLORS in order with a case-sensitive equals, then uses the match position
     * to read color_name_index, parses it as an int, and uses that to index color_names. Example:
     * the first filter color is at position 0, color_name_index[0] is "4", and color_names[4] is
     * "Black". A value not in the list returns the empty string, including null or the same hex in
     * another letter case.
     */
    public static String getColorName(String colorHex) {
        String [] color_names = {"Gray", "Beige", "White", "Pink", "Black", "Brick", "Slate", "Brown", "Red",
                "Purple", "Yellow", "Green", "Orange", "Blue", "Teal", "Lavendar", "Tan"};

        // index into color_names for each entry of FILTER_HEX_COLORS
        String [] color_name_index = {"4", "0", "0", "0", "0", "2", "16", "16", "7", "7", "7", "7", "7", "7", "1", "8", "8", "8", "8", "8", "3", "3",
                "3", "3", "3", "12", "12", "12", "10", "1", "10", "10", "10", "10", "10", "11", "11", "11", "11", "11", "11", "11", "11",
                "11", "11", "11", "11", "11", "11", "13", "14", "14", "14", "13", "13", "13", "13", "13", "13", "13", "9", "9", "9", "9",
                "9", "9", "9", "8", "9", "15"};

        int color_name_index_value;

        int idx = 0;
        for(String color : FILTER_HEX_COLORS) {
            if (color.equals(colorHex)) {
                color_name_index_value = Integer.parseInt(color_name_index[idx]);
                return color_names[color_name_index_value];
            }
            idx++;
        }
        return "";
    }

    /**
     * Stores the filter set under the same key that onCreate reads. The fragment is then added
     * through the activity with a fixed tag and no listener.
     */
    public static void show(PVActionBarActivity activity, SearchFilterSet filters) {
        Bundle args = new Bundle();
        args.putSerializable("SEARCH_FILTER_FILTER_SET", filters);

        ColorPickerFragment fragment = new ColorPickerFragment();
        fragment.setArguments(args);
        activity.addFragmentWithListener(fragment, "list.selection.fragment", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedColors = new ArrayList<>();

        // The pager is only built when arguments exist. Without them, initViews skips the load and
        // the grid stays on the empty list.
        Bundle args = getArguments();
        if (args != null) {
            SearchFilterSet filters = (SearchFilterSet) args.getSerializable("SEARCH_FILTER_FILTER_SET");
            pager = filters.toSearchRequest();
        }
        selectedColor = "";
        subPageTitle = getString(R.string.Colors);
    }

    @Override
    public String getPageName() {
        return "color picker view";
    }

    /**
     * Page callbacks may arrive off the main thread, and adapter notifications must run on it.
     * This posts through runOnUiThread when needed and calls directly otherwise.
     */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapterChanged();
                }
            });
        } else {
            notifyAdapterChanged();
        }
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View convertView, int pos, long id) {
        Object temp = convertView.getTag();
        if (temp instanceof ColorGridAdapter.ColorHolder) {
            ColorGridAdapter.ColorHolder holder = (ColorGridAdapter.ColorHolder)temp;
            if (holder.getColor() != null) {

                Events.ColorEvent event = new Events.ColorEvent(holder.getColor());
                de.greenrobot.event.EventBus.getDefault().post(event);
                handleBack();
            }
        }
    }

    @Override
    protected void initViews(final View V, Bundle savedInstanceState) {

        // Shows the loading state before the base views are set up. Only the page callback below
        // hides it again.
        showLoading(false);
        super.initViews(V, savedInstanceState);

        adapter = new ColorGridAdapter(getActivity(), selectedColors, selectedColor);
        listView = (PVGridView) V.findViewById(R.id.grid);
        listView.setNumColumns(5);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if(pager != null) {
            // Requests the range (0, 1) only so that the response metadata arrives. Only the
            // two-argument onPageLoaded acts, and it reads the facets rather than the loaded
            // items; the other two callbacks are empty.
            pager.loadRange(0, 1, new PageListener<Thing, DataSourceItem>() {

                @Override
                public void onPageLoaded(EntityDataSource<Thing, DataSourceItem> source) {

                }

                @Override
                public void onPageRefreshed(EntityDataSource<Thing, DataSourceItem> source) {

                }

                @Override
                public void onPageLoaded(EntityDataSource<Thing, DataSourceItem> source, boolean success) {
                    SearchFacets facets = new SearchFacets(source.getResponseMeta());
                    // Clearing before addAll keeps a repeated callback from duplicating colors.
                    // refresh() then notifies the adapter on the UI thread.
                    selectedColors.clear();
                    selectedColors.addAll(facets.getColors());
                    hideLoading();
                    refresh();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (pager != null) {
            // Resets the paged request while the fragment is being destroyed, before the base
            // class tears down.
            pager.reset();
        }

        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.color_grid_fragment;
    }
}
