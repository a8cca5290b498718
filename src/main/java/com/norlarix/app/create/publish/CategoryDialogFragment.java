/*
 * Shows a single-choice category picker as an alert dialog. When OK is pressed, it posts the
 * chosen category's display text on the default EventBus as a CategorySelectedEvent. newInstance
 * stores an optional preselected category in the arguments. onCreateDialog reads it back, builds a
 * static bimap from radio-button ids to localized display strings, makes the radio group track the
 * selection, and checks the matching button. The bimap is shared by all instances and built only
 * once, so its strings are those resolved on first use.
 */
package com.norlarix.app.create.publish;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.common.collect.ImmutableBiMap;
import com.norlarix.R;
import com.norlarix.utils.events.Events;

public class CategoryDialogFragment extends DialogFragment {

    /**
     * Shared across instances; maps each radio button id to its category display string, and back
     * again through inverse(). Filled lazily by initCategoryIds.
     */
    private static ImmutableBiMap<Integer, String> categoryIds;
    private RadioGroup categoryRadioGroup;

    /**
     * Display string of the current choice. Null means nothing is picked yet, in which case OK
     * posts nothing.
     */
    private String selectedCategory;

    public static CategoryDialogFragment newInstance(String selectedCategory) {
        CategoryDialogFragment categoryDialogFragment = new CategoryDialogFragment();

        Bundle args = new Bundle();
        // The key must match the one read back in onCreateDialog.
        args.putString("BUNDLE_SELECTED_CATEGORY", selectedCategory);
        categoryDialogFragment.setArguments(args);

        return categoryDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Only overwritten when present, so a missing argument leaves selectedCategory null and no
        // button checked.
        if (bundle != null && bundle.getString("BUNDLE_SELECTED_CATEGORY") != null) {
            selectedCategory = bundle.getString("BUNDLE_SELECTED_CATEGORY");
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.select_category_dialog, null);

        // Must run before the listener or checkSelectedCategory, since both read categoryIds.
        initCategoryIds();
        categoryRadioGroup = (RadioGroup) dialogView.findViewById(R.id.category_radio_group);
        categoryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(id);
                // Looks up the display string for the checked id; for example, checking
                // R.id.beauty sets selectedCategory to the beauty string.
                if (radioButton.isChecked()) {
                    selectedCategory = categoryIds.get(id);
                }
            }
        });
        // Runs after the listener is attached, so the check() below fires it and selectedCategory
        // is re-derived from the same map.
        if (selectedCategory != null) {
            checkSelectedCategory(selectedCategory);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_category)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel has a null listener and only dismisses the dialog; OK with no
                        // selection also posts nothing.
                        if (selectedCategory != null) {
                            // broadcast the selected category
                            de.greenrobot.event.EventBus.getDefault().post(new Events.CategorySelectedEvent(selectedCategory));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        final AlertDialog dialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so recoloring happens in the show
        // listener; getButton can still return null, hence the checks.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.active_state_blue));
                    positiveButton.invalidate();
                }
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.active_state_blue));
                    negativeButton.invalidate();
                }
            }
        });
        return dialog;
    }

    private void initCategoryIds() {
        // Built once per process; later dialogs reuse the existing map even if the strings would
        // now resolve differently.
        if (categoryIds == null) {
            categoryIds = new ImmutableBiMap.Builder<Integer,
                    String>().put(R.id.womens_fashion, getContext().getString(R.string.display_name_womens_fashion))
                    .put(R.id.mens_fashion, getContext().getString(R.string.display_name_mens_fashion))
                    .put(R.id.all_fashion, getContext().getString(R.string.display_name_all_fashion))
                    .put(R.id.beauty, getContext().getString(R.string.beauty))
                    .put(R.id.home, getContext().getString(R.string.home))
                    .put(R.id.art_and_expression,
                            getContext().getString(R.string.art_and_expression)).build();
        }
    }

    /**
     * A string that is not among the map values is ignored, leaving no button checked.
     */
    private void checkSelectedCategory(String category) {
        if (categoryIds.containsValue(category)) {
            Integer categoryButtonId = categoryIds.inverse().get(category);
            categoryRadioGroup.check(categoryButtonId);
        }
    }

}
