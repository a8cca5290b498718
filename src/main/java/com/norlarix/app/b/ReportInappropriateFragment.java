/*
 * Asks why an entity is being reported, with a header previewing the entity above a list of six
 * reasons. onCreate resolves the entity from the model cache using the key that newInstance put in
 * the arguments, and builds the reason list; initViews then wires the ListView, adds the header
 * and sets a ReasonAdapter. The header depends on the entity type: a collection gets four preview
 * cells filled asynchronously, a group gets a text title, and anything else gets one image.
 * Picking a reason opens DescribeIssueDialogFragment for the same entity and reason and dismisses
 * this dialog.
 */
package com.norlarix.app.b;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.PaddedDialogFragment;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Group;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.ArrayList;

public class ReportInappropriateFragment extends PaddedDialogFragment implements AdapterView.OnItemClickListener
{
    /**
     * The four cells and collectionLabelView are set only when the entity is a Collection2 and are
     * read only by the page-load callbacks.
     */
    private PVSquareImgView previewImage1;
    private PVSquareImgView previewImage2;
    private PVSquareImgView previewImage3;
    private PVSquareImgView previewImage4;
    private TextView collectionLabelView;
    private Entity entity;
    private ListView listView;
    /**
     * Reasons in display order; built once in onCreate.
     */
    private ArrayList<ReportReason> reasons;

    public static ReportInappropriateFragment newInstance(Entity entity)
    {
        // Returns null instead of a fragment, so callers must check before showing it.
        if (entity == null)
            return null;

        Bundle args = new Bundle();
        args.putString("INAPPROPRIATE_ENTITY_KEY", ModelFactory.toKeyString(entity));
        ReportInappropriateFragment v = new ReportInappropriateFragment();
        v.setArguments(args);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("INAPPROPRIATE_ENTITY_KEY"))
        {
            // entity stays null if the key is absent or no longer cached.
            entity = ModelCache.getInstance().getByKey(args.getString("INAPPROPRIATE_ENTITY_KEY"));
        }
        // The null check keeps an already built list if onCreate runs again on this instance; the
        // add order below is the order shown on screen.
        if (reasons == null)
        {
            reasons = new ArrayList<ReportInappropriateFragment.ReportReason>();
            reasons.add(ReportReason.REASON_TYPE_ADULT);
            reasons.add(ReportReason.REASON_TYPE_DMCA);
            reasons.add(ReportReason.REASON_TYPE_VIOLENCE);
            reasons.add(ReportReason.REASON_TYPE_INAPPROPRIATE);
            reasons.add(ReportReason.REASON_TYPE_PRIVACY);
            reasons.add(ReportReason.REASON_TYPE_OTHER);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.report_inappropriate;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState)
    {
        // The list is taken only if the view under android.R.id.list is a ListView; removing the
        // divider draws rows without separators.
        View listContainer = root.findViewById(android.R.id.list);
        if (listContainer instanceof ListView)
        {
            listView = (ListView) listContainer;
            listView.setDivider(null);
        }

        ReasonAdapter adapter = new ReasonAdapter(reasons, getActivity());
        listView.setOnItemClickListener(this);

        // The header is added before setAdapter because on older platform versions ListView
        // accepts header views only before an adapter is set.
        setUpHeader(root);

        listView.setAdapter(adapter);
    }


    private void setUpHeader(View root)
    {
        if (listView != null)
        {
            View view = LayoutInflater.from(root.getContext()).inflate(R.layout.report_inappropriate_headerview, null);
            // Passing false for isSelectable keeps the header from being clicked, so onItemClick
            // only ever sees reason rows.
            listView.addHeaderView(view, null, false);
            listView.setOnItemClickListener(this);
            // imgLayout and itemImg are looked up in the dialog's root layout, while the title
            // comes from the inflated header view.
            View imgLayout = root.findViewById(R.id.report_inappropriate_image_layout);
            PVSquareImgView itemImg = (PVSquareImgView) root.findViewById(R.id.entity_preview_img);
            TextView title = (TextView) view.findViewById(R.id.report_inappropriate_entity_title);

            if (entity instanceof Collection2)
            {
                imgLayout.setVisibility(View.VISIBLE);
                itemImg.setVisibility(View.GONE);
                title.setVisibility(View.GONE);

                // Making a ViewStub visible inflates its layout, after which the stub leaves the
                // hierarchy and this lookup returns null; the preview cells below exist only after
                // that inflation.
                ViewStub stub = (ViewStub) root.findViewById(R.id.collection_representative_view_stub);
                if (stub != null)
                {
                    stub.setVisibility(View.VISIBLE);
                }

                previewImage1 = (PVSquareImgView) root.findViewById(R.id.entity_preview_img_1);
                previewImage2 = (PVSquareImgView) root.findViewById(R.id.entity_preview_img_2);
                previewImage3 = (PVSquareImgView) root.findViewById(R.id.entity_preview_img_3);
                previewImage4 = (PVSquareImgView) root.findViewById(R.id.entity_preview_img_4);
                collectionLabelView = (TextView) root.findViewById(R.id.collection_label_text_view);

                loadCollectionPreviews();
                // Skips the group and single-image branches, which apply only to entities that are
                // not collections.
                return;
            }
            if (entity instanceof Group)
            {
                // Groups get a text title instead of any image.
                title.setText(R.string.report_group);
                title.setVisibility(View.VISIBLE);
                imgLayout.setVisibility(View.GONE);
            } else
            {
                imgLayout.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                itemImg.setVisibility(View.VISIBLE);
                ImageLoader.bindEntity(itemImg, entity);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // With a header, the ListView's adapter wraps ReasonAdapter and position counts the header
        // row; the wrapper's getItem subtracts it, so tapping the first reason gives position 1
        // and returns reasons.get(0).
        ReportReason reason = (ReportReason) parent.getAdapter().getItem(position);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // The follow-up dialog is shown before this one is dismissed, through the activity's
        // support fragment manager.
        DescribeIssueDialogFragment.newInstance(entity, reason).show(manager, "PVDescribeIssueDialogFragment");
        dismiss();
    }

    // Loads the first four items of the collection into the preview cells
    private void loadCollectionPreviews()
    {
        if (entity instanceof Collection2)
        {
            final Collection2 collection = (Collection2) entity;
            collection.getCollectionItems().loadRange(0, 4, new PageListener<Entity, DataSourceItem>()
            {

                @Override
                public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> dataSource)
                {
                }

                @Override
                public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> dataSource, boolean cached)
                {
                    // The callback can arrive after the fragment has left its activity; getString
                    // and the view updates are skipped then.
                    if (isAdded())
                    {
                        // Cell n shows item n-1 when the source has at least n items and the
                        // empty-cell background otherwise; with a total of 2, cells 1 and 2 are
                        // bound and cells 3 and 4 are empty.
                        if (dataSource.getTotalCount() >= 1)
                        {
                            Entity thingEntity = dataSource.get(0);
                            ImageLoader.bindEntity(previewImage1, thingEntity);
                        } else
                        {
                            previewImage1.setBackgroundResource(R.drawable.empty_collection_cell);
                        }

                        if (dataSource.getTotalCount() >= 2)
                        {
                            Entity thingEntity = dataSource.get(1);
                            ImageLoader.bindEntity(previewImage2, thingEntity);
                        } else
                        {
                            previewImage2.setBackgroundResource(R.drawable.empty_collection_cell);
                        }

                        if (dataSource.getTotalCount() >= 3)
                        {
                            Entity thingEntity = dataSource.get(2);
                            ImageLoader.bindEntity(previewImage3, thingEntity);
                        } else
                        {
                            previewImage3.setBackgroundResource(R.drawable.empty_collection_cell);
                        }


                        if (dataSource.getTotalCount() >= 4)
                        {
                            Entity thingEntity = dataSource.get(3);
                            ImageLoader.bindEntity(previewImage4, thingEntity);
                        } else
                        {
                            previewImage4.setBackgroundResource(R.drawable.empty_collection_cell);
                        }
                        // The label uses the collection's own item count rather than the loaded
                        // page's size; a count of 7 formats COLLECTION_NUM with 7, while 0 or less
                        // shows the plain COLLECTION text.
                        int collectionItemCount = collection.getItemCount();
                        if (collectionItemCount > 0)
                        {
                            collectionLabelView.setText(String.format(getString(R.string.COLLECTION_NUM), collectionItemCount));
                        } else
                        {
                            collectionLabelView.setText(R.string.COLLECTION);
                        }
                    }
                }

                // This overload, without the cached flag, binds no items: all four cells get the
                // empty-cell background and the label is set as in the other overload.
                @Override
                public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> dataSource)
                {
                    if (isAdded())
                    {
                        previewImage1.setBackgroundResource(R.drawable.empty_collection_cell);
                        previewImage2.setBackgroundResource(R.drawable.empty_collection_cell);
                        previewImage3.setBackgroundResource(R.drawable.empty_collection_cell);
                        previewImage4.setBackgroundResource(R.drawable.empty_collection_cell);
                        int collectionItemCount = collection.getItemCount();
                        if (collectionItemCount > 0)
                        {
                            collectionLabelView.setText(String.format(getString(R.string.COLLECTION_NUM), collectionItemCount));
                        } else
                        {
                            collectionLabelView.setText(R.string.COLLECTION);
                        }
                    }
                }
            });
        }
    }

    /**
     * Closes this screen by dismissing it, or by popping the back stack when isDialog is false.
     * Always reports the event as handled.
     */
    @Override
    public boolean handleBack()
    {
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null)
        {
            if (isDialog())
            {
                dismiss();
            } else
            {
                FragmentManager fm = activity.getSupportFragmentManager();
                fm.popBackStack();
            }
        }
        return true;
    }

    /**
     * Each reason pairs the string resource shown in the list with the value that
     * DescribeIssueDialogFragment sends as the report's reason field.
     */
    public enum ReportReason
    {
        /**
         * The declaration order here does not set the on-screen order; the adds in onCreate do.
         */
        REASON_TYPE_ADULT(R.string.reason_adult, "adult"), REASON_TYPE_DMCA(R.string.reason_dmca, "dmca"), REASON_TYPE_VIOLENCE(R.string.reason_violence, "violence"), REASON_TYPE_INAPPROPRIATE(
                R.string.reason_inappropriate, "inappropriate"), REASON_TYPE_PRIVACY(R.string.reason_privacy, "privacy"), REASON_TYPE_OTHER(R.string.reason_other, "other");

        private int labelResId;
        private String value;

        private ReportReason(int labelResId, String value)
        {
            this.labelResId = labelResId;
            this.value = value;
        }

        public int getLabelResId()
        {
            return labelResId;
        }

        public String getValue()
        {
            return value;
        }
    }
}
