/*
 * Shows the masks available for one image element and reports the chosen mask to its callback.
 * setItem must be called before the views are built, or initViews removes the fragment.
 * refreshMasks queries masks for the item's thing id and seeds the data source with the original
 * mask and, when allowed, an auto mask. After loading, it adds a mask built from the item's own
 * spec if no listed mask matches the item. The flip state lives in a local flag until the adapter
 * exists and is read from the adapter after that; setPickerFlipped keeps both in step.
 */
package com.norlarix.app.create.editor;

import android.os.Bundle;
import android.view.View;

import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.ImageMask;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;

public class MaskControlFragment extends PickerFragment
{
    private ImageElement editorItem;
    protected MaskPickerAdapter pickerAdapter;
    protected EntityDataSource<ImageMask, DataSourceItem> dataSource = null;
    private boolean flipped;

    public MaskControlFragment()
    {
        super();
        dataSource = new EntityDataSource<>("", null);
        setPickerFlipped(false);
    }

    public void setItem(ImageElement item)
    {
        // Only a different item resets the flip state; setting the same item again changes
        // nothing.
        if (editorItem != item)
        {
            editorItem = item;
            setPickerFlipped(editorItem.isFlipped());
        }
    }

    private void setPickerFlipped(boolean value)
    {
        flipped = value;
        if (pickerAdapter != null)
        {
            pickerAdapter.setFlipped(value);
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState)
    {
        // Without an item there is nothing to list, so the fragment removes itself before the base
        // class builds its views.
        if(editorItem == null)
        {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        super.initViews(rootView, savedInstanceState);
        refreshMasks(true);
    }

    private void refreshMasks(boolean selectCurrentOnLoad)
    {
        if(editorItem != null)
        {
            // Brings the picker's mirrored previews in line with the item before the list is
            // reloaded or scrolled.
            if (editorItem.isFlipped() != isFlipped())
            {
                setFlipped(editorItem.isFlipped());
            }

            // Items whose masking policy is NEVER, and items with no thing id, get the mask query
            // without a tid parameter and no seeded entries.
            if (!isMaskable(editorItem))
            {
                dataSource.setQuery("app.get_masks", new JsonObject());
            }
            else
            {
                String thingId = editorItem.getThingId();
                if(thingId == null)
                {
                    dataSource.setQuery("app.get_masks", new JsonObject());
                }
                else
                {
                    // Reads the tid of the current query, or null. The list is rebuilt only when
                    // this differs from the item's thing id, so repeated refreshes for the same
                    // item just scroll.
                    String params = dataSource.getParams() != null && dataSource.getParams().containsKey("tid") && dataSource.getParams().get("tid") != null ? (String) dataSource.getParams().get("tid") : null;
                    if (!thingId.equals(params))
                    {
                        dataSource.reset();
                        notifyAdapterChanged();
                        JsonObject queryParams = new JsonObject();
                        queryParams.putString("tid", thingId);
                        dataSource.setQuery("app.get_masks", queryParams);
                        ArrayList<ImageMask> items = new ArrayList<>();
                        items.add(ImageMask.getOriginalMask());
                        // The auto mask goes first, ahead of the original, and only for items that
                        // allow masking, are not colorizable and do not allow opacity.
                        if (editorItem.getMaskingPolicy() != ImageMask.MaskDefault.NEVER && !editorItem.isColorizable() && !editorItem.isOpacityAllowed())
                        {
                            items.add(0, ImageMask.getAutoMask());
                        }

                        dataSource.addItems(items);
                        // Loads from index 0 up to at least the seeded count and at least the
                        // selected index. Example: two seeded masks and no match give max(2,
                        // max(-1, 0)) = 2.
                        dataSource.loadRange(0, Math.max(dataSource.getTotalCount(), Math.max(getSelectedPosition(), 0)), new PageListener<ImageMask, DataSourceItem>()
                        {

                            @Override
                            public void onPageLoaded(EntityDataSource<ImageMask, DataSourceItem> dataSource, boolean requestSuccessful)
                            {
                                // If no loaded mask matches the item, a mask built from the item's
                                // current spec is appended so the item's present state appears in
                                // the list.
                                if ((getSelectedPosition() < 0))
                                {
                                    JsonObject item = new JsonObject();
                                    item.put("spec", editorItem.getMaskSpec());
                                    ImageMask mask = new ImageMask(item);
                                    MaskControlFragment.this.dataSource.addItem(mask);
                                }
                                notifyAdapterChanged();
                                scrollToSelected(true);
                            }

                            @Override
                            public void onPageRefreshed(EntityDataSource<ImageMask, DataSourceItem> dataSource)
                            {
                            }

                            @Override
                            public void onPageLoaded(EntityDataSource<ImageMask, DataSourceItem> dataSource)
                            {
                            }
                        });
                    }
                    else
                    {
                        scrollToSelected(selectCurrentOnLoad);
                    }
                }
            }
        }
    }

    private boolean isFlipped()
    {
        // Once the adapter exists its flag is the source of truth; the local field covers only the
        // time before createAdapter runs.
        return (pickerAdapter != null)? pickerAdapter.throwUnknownViewType() : flipped;
    }

    public void setFlipped(boolean value)
    {
        // Changing the flip state redraws the list so each cell's rotation is bound again.
        if(value != isFlipped())
        {
            setPickerFlipped(value);
            notifyAdapterChanged();
        }
    }

    public static boolean isMaskable(ImageElement item)
    {
        return (item.getMaskingPolicy() != ImageMask.MaskDefault.NEVER);
    }

    @Override
    protected int getSelectedPosition()
    {
        // Returns the index of the first mask the item matches, or -1 if none does; it scans the
        // whole data source on each call and needs editorItem to be set.
        for (int i = 0; i < dataSource.getTotalCount(); i++)
        {
            ImageMask mask = dataSource.get(i);
            if (editorItem.matchesThing(mask))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter()
    {
        ImageElement item = this.editorItem;
        // The item's thing id and colorize value become the two keys the adapter uses to build
        // each mask's image URL.
        pickerAdapter =  new MaskPickerAdapter(getActivity(), dataSource, item.getThingId(), item.getColorize(), new HeaderFooterRecyclerAdapter.OnItemAttachListener()
        {
            @Override
            public void onItemAttached(View child, int position)
            {
            }

            @Override
            public void onHeaderAttached(View child, int position)
            {
            }

            @Override
            public void onFooterAttached(View child, int position)
            {
                // Selection is reported from the footer-attach hook: the mask at that position
                // goes to the callback, then refreshMasks(false) reloads only if the item's thing
                // id has changed.
                if (dataSource != null && editorItem != null)
                {
                    ImageMask mask = dataSource.get(position);
                    if (callback != null)
                    {
                        callback.onSelected(MaskControlFragment.this, mask);
                    }
                    refreshMasks(false);
                }
            }
        });
        return pickerAdapter;
    }
}
