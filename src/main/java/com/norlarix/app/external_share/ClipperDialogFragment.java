/*
 * Shows the images scraped from a shared page in a two-column grid and lets the user pick which
 * ones to clip. newInstance packs the URL list, page URL, scrape time and blocked flag into
 * arguments, and onCreate reads them back. initViews then either shows an empty state with a
 * failure event (no images or a blocked host) or wires up the grid and save button. Tapping a cell
 * toggles its position in selectedIndices, which drives both the cell's checkmark and whether save
 * is enabled. Save passes the chosen URLs to the host PVExternalShareActivity and finishes it, and
 * close or cancel finish the activity as well.
 */
package com.norlarix.app.external_share;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.fragment.PaddedDialogFragment;
import com.norlarix.app.baseUI.widgets.PVGridView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.utils.AnnouncementHelper;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.imagecache.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClipperDialogFragment extends PaddedDialogFragment {


  // fields
  private List<URL> imageUrls;
  private URL pageUrl;
  /**
   * Starts at -1 but is always replaced from the arguments in onCreate.
   */
  private long scrapeTimeMillis = -1;
  private boolean hostBlocked = false;

  // state
  private boolean emptyStateShown = false;
  /**
   * Holds grid positions, which are also indexes into imageUrls; the set's iteration order, and so
   * the order of the clipped URLs, need not match the grid.
   */
  private Set<Integer> selectedIndices = new HashSet<Integer>();

  // views
  private PVGridView imageGrid;
  private Button saveButton;


  /* pack up extracted data */
  public static ClipperDialogFragment newInstance(List<URL> imageUrls, URL pageUrl,
      long scrapeTimeMillis, boolean hostBlocked) {
    ClipperDialogFragment fragment = new ClipperDialogFragment();
    Bundle args = new Bundle();
    // Copied into an ImmutableList, which is Serializable and is the type onCreate casts back to.
    args.putSerializable("IMAGE_URLS", ImmutableList.copyOf(imageUrls));
    args.putSerializable("PAGE_URL", pageUrl);
    args.putLong("SCRAPE_TIME_MILLIS", scrapeTimeMillis);
    args.putBoolean("HOST_BLOCKED", hostBlocked);
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    imageUrls = (ImmutableList<URL>) args.getSerializable("IMAGE_URLS");
    pageUrl = (URL) args.getSerializable("PAGE_URL");
    scrapeTimeMillis = args.getLong("SCRAPE_TIME_MILLIS");
    hostBlocked = args.getBoolean("HOST_BLOCKED");
  }


  @Override
  protected void initViews(View view, Bundle savedInstanceState) {
    view.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        cancelAndFinish();
      }
    });

    // populate grid
    imageGrid = (PVGridView) view.findViewById(R.id.share_img_grid);
    // A blocked host takes the empty path even when images were found, and the blocked message
    // wins over the no-images message.
    if (imageUrls.size() == 0 || hostBlocked) {
      View emptyContainer = view.findViewById(R.id.no_content_sad_face);
      TextView noContentText = (TextView) emptyContainer.findViewById(R.id.no_content_text);
      emptyContainer.setVisibility(View.VISIBLE);
      // INVISIBLE rather than GONE keeps the save area's space in the layout; saveButton stays
      // null on this path.
      view.findViewById(R.id.save_btn_container).setVisibility(View.INVISIBLE);
      imageGrid.setVisibility(View.GONE);
      if (hostBlocked) {
        AnalyticsTracker.trackClipperFailure("blocked-host", pageUrl, null,
            scrapeTimeMillis, null);
        noContentText.setText(Html.fromHtml(getString(R.string.site_not_clippable, "<font color=\"#888888\">"
            + "<b>" + pageUrl.getHost() + "</b>" + "</font>")));
      } else {
        AnalyticsTracker.trackClipperFailure("no-clippable-images", pageUrl, null,
            scrapeTimeMillis, null);
        noContentText.setText(R.string.no_clippable_images);
      }
      emptyStateShown = true;
    } else {
      // Preselecting the first image means the save button starts enabled when updateSaveButton
      // runs below.
      selectedIndices.add(0); // select first item by default
      saveButton = (Button) view.findViewById(R.id.save_btn);
      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Activity hostActivity = getActivity();
          if (hostActivity != null) {
            ((PVExternalShareActivity) hostActivity).clipImages(getSelectedUrls());
            hostActivity.finish();
          }
        }
      });
      imageGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
      imageGrid.setAdapter(new ClipperGridAdapter());
      imageGrid.setNumColumns(2);
      updateSaveButton();
    }
  }


  @Override
  protected int getLayoutId() {
    return R.layout.clipper_layout;
  }


  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    cancelAndFinish();
  }


  /**
   * Shared by the close button and dialog cancel, so both record the same cancel event and both
   * end the whole share activity.
   */
  private void cancelAndFinish() {
    if (!emptyStateShown) {
      AnalyticsTracker.trackClipperCancelled();
    }
    Activity activity = getActivity();
    if (activity != null) {
      activity.finish();
    }
  }


  private List<String> getSelectedUrls() {
    List<String> selectedUrls = new ArrayList<String>(selectedIndices.size());
    for (int i : selectedIndices) {
      selectedUrls.add(imageUrls.get(i).toExternalForm());
    }
    return selectedUrls;
  }


  /**
   * update look and feel of selected/unselected ImageView
   */
  private void updateItemState(ClipperItemHolder holder, boolean selected) {
    if (selected) {
      holder.container.setBackgroundResource(R.drawable.clickable_img_bg_pressed);
      holder.checkmark.setVisibility(View.VISIBLE);
    } else {
      holder.container.setBackgroundResource(R.drawable.clickable_img_bg_unselected);
      holder.checkmark.setVisibility(View.GONE);
    }
    updateSaveButton();
  }


  /**
   * update availability of save button based on number of items selected
   */
  private void updateSaveButton() {
    // Enabled only while at least one image is selected, e.g. deselecting the preselected first
    // image with nothing else chosen disables save.
    if (selectedIndices.isEmpty()) {
      saveButton.setEnabled(false);
    } else {
      saveButton.setEnabled(true);
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume; if an announcement arrives, a confirm alert offers to open its link in
    // a web view, and this needs the host to be a PVActionBarActivity.
    AnnouncementHelper.fetchAnnouncement(new AnnouncementHelper.AnnouncementCallback() {
      @Override
      public void onAnnouncement(String announcement, final String link) {
        final Activity activity = getActivity();
        if (activity != null) {
          ((PVActionBarActivity) activity).showConfirmAlert(ViewUtils.getString(R.string.announcement),
              announcement, false, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  PVWebViewActivity.launch(activity, link, ViewUtils.getString(R.string.term_of_service), false);
                }
              });
        }
      }
    }, getActivity());
  }

  /**
   * Adapter for clipped images' grid
   */
  public class ClipperGridAdapter extends BaseAdapter {

    /**
     * Selection lives in selectedIndices rather than in the adapter, so items and IDs are not
     * looked up through it.
     */
    @Override
    public int getCount() {
      return imageUrls.size();
    }


    @Override
    public Object getItem(int position) {
      return null;
    }


    @Override
    public long getItemId(int position) {
      return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ClipperItemHolder holder = null;

      // reuse?
      if (convertView != null && convertView.getTag() instanceof ClipperItemHolder) {
        holder = (ClipperItemHolder) convertView.getTag();
      } else {
        holder = new ClipperItemHolder();
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.clipper_grid_item, parent, false);
        holder.container = convertView.findViewById(R.id.clipper_item_container);
        holder.checkmark = (ImageView) holder.container.findViewById(R.id.on_selected_checkmark);
        holder.image = (PVSquareImgView) holder.container.findViewById(R.id.entity_img);
        holder.image.setUseAnimationInShowingImage(true);
        convertView.setTag(holder);
      }

      // bind listener
      holder.container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ClipperItemHolder holder = (ClipperItemHolder) v.getTag();
          if (selectedIndices.contains(position)) {
            selectedIndices.remove(position);
          } else {
            selectedIndices.add(position);
          }
          updateItemState(holder, selectedIndices.contains(position));
        }
      });

      // pack data
      ImageLoader.loadUrl(holder.image, imageUrls.get(position));
      // Always reapplies the selected look, since a recycled cell may still show the previous
      // row's checkmark and background.
      updateItemState(holder, selectedIndices.contains(position));

      return convertView;
    }
  }

  /**
   * Holder for clipped images' grid
   */
  private static class ClipperItemHolder {
    PVSquareImgView image;
    View container;
    ImageView checkmark;
  }

}
