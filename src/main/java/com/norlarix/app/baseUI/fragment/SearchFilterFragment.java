/*
 * Edits a working SearchFilterSet for a search results page. The set, a facet response, a shopping
 * flag and a primary category id arrive in the arguments, and the working set is kept across
 * recreation through saved state. initViews wires every control to onClick and calls refreshAll,
 * which copies the set's state into toggles, price buttons and the category, brand, site and color
 * rows. Each tap, and each picker result delivered to an onEventMainThread handler, changes
 * filterSet, redraws the affected row and calls refreshResults, which runs a small query and
 * parses its metadata into filterResponse. Back or Done posts a FilterSetEvent carrying the
 * working set.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Thing;
import com.norlarix.model.filter.FilterTreeNode;
import com.norlarix.model.filter.SearchFacets;
import com.norlarix.model.filter.SearchFilter.PriceFilterRange;
import com.norlarix.model.filter.SearchFilter.SearchFilterType;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;

import de.greenrobot.event.EventBus;

public class SearchFilterFragment extends SubPageFragment {
  private View colorsLayout;
  private View clearAllButton;
  private View clearAllContainer;
  private View brandsRow;
  private View categoriesRow;
  private View sitesRow;
  private View justInContainer;
  private View onSaleButton;
  private View plusButton;
  private View priceButtons;
  /**
   * The price button currently shown as selected, or null when no range is set.
   */
  private Button selectedPriceButton;
  private PVSquareImgView colorImage;
  /**
   * Facet data; refreshResults parses each new response into this same object.
   */
  private SearchFacets filterResponse;
  private SearchFilterSet filterSet;
  /**
   * Replaced by a fresh request on every refreshResults call.
   */
  private EntityDataSource<Thing, DataSourceItem> filterRequest;
  private TextView colorsTitle;
  private TextView brandsTitle;
  private TextView categoriesTitle;
  private TextView sitesTitle;
  private TextView plusText;
  private TextView justInText;
  private TextView onSaleText;
  /**
   * When the set's category id equals this id, the category row reads as "all" plus the label and
   * is not marked selected.
   */
  private String primaryCategoryId;
  /**
   * Plural "stores" or "sites" label, used as the sites row title and as the title of the sites
   * picker.
   */
  private String siteLabel;
  private boolean forShopping;
  /**
   * 0 to 3 map to the cheap, ordinary, expensive and luxury buttons; -1 means no price range.
   */
  private int selectedPriceIndex = -1;

  public static SearchFilterFragment newInstance(SearchFilterSet filterSet, SearchFacets filterResponse, boolean forShopping,
      String primaryCategoryId)
  {
    SearchFilterFragment frag = new SearchFilterFragment();
    Bundle args = new Bundle();
    args.putSerializable("SEARCH_FILTER_FILTER_SET", filterSet);
    args.putSerializable("SEARCH_FILTER_FILTER_RESPONSE", filterResponse);
    args.putBoolean("SEARCH_FILTER_FOR_SHOPPING_KEY", forShopping);
    args.putString("SEARCH_FILTER_PRIMARY_CATEGORY_ID_KEY", primaryCategoryId);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    subPageTitle = getString(R.string.filter);

    Bundle args = getArguments();
    if (args != null) {
      filterSet = (SearchFilterSet) args.getSerializable("SEARCH_FILTER_FILTER_SET");
      filterResponse = (SearchFacets) args.getSerializable("SEARCH_FILTER_FILTER_RESPONSE");
      primaryCategoryId = args.getString("SEARCH_FILTER_PRIMARY_CATEGORY_ID_KEY");
      forShopping = args.getBoolean("SEARCH_FILTER_FOR_SHOPPING_KEY", false);
      // Quantity 2 selects the plural form of the store or site string.
      siteLabel = ViewUtils.getQuantityString(forShopping ? R.plurals.store : R.plurals.site, 2);
    }

    // A saved working set overrides the argument set, so edits made before recreation are kept.
    if (savedInstanceState != null) {
      filterSet = (SearchFilterSet) savedInstanceState.getSerializable("SEARCH_FILTER_WORKING_FILTER_SET");
    }

    // Only logged; onCreate continues without a set.
    if (filterSet == null) {
      Logger.errorCaller("missing filter set to work with");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under its own key, separate from the argument key, so onCreate can restore edits in
    // place of the initial set.
    outState.putSerializable("SEARCH_FILTER_WORKING_FILTER_SET", filterSet);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public String getPageName() {
    return "search filter view";
  }

  @Override
  protected void initViews(View itemView, Bundle savedInstanceState) {
    super.initViews(itemView, savedInstanceState);

    Activity activity = getActivity();

    // Most controls are looked up through the activity, so these ids can sit anywhere in the
    // activity's views; colorImage and colorsLayout below come from itemView instead.
    onSaleText = (TextView) activity.findViewById(R.id.on_sale);
    onSaleButton = activity.findViewById(R.id.on_sale_btn);
    onSaleButton.setOnClickListener(this);
    plusButton = activity.findViewById(R.id.plus_btn);
    {
      plusText = (TextView) plusButton.findViewById(R.id.plus);
    }
    plusButton.setOnClickListener(this);
    justInText = (TextView) activity.findViewById(R.id.just_in);
    View justInButton = activity.findViewById(R.id.just_in_btn);
    {
      justInButton.setOnClickListener(this);
    }
    justInContainer = activity.findViewById(R.id.just_in_plus_container);

    // justInButton stays hidden for non-shopping pages because nothing later shows it again;
    // updateRowVisibility recomputes onSaleButton and also requires forShopping.
    if (!forShopping) {
      onSaleButton.setVisibility(View.GONE);
      justInButton.setVisibility(View.GONE);
    }

    priceButtons = activity.findViewById(R.id.prices_btns);
    {
      activity.findViewById(R.id.cheap_category_btn).setOnClickListener(this);
      activity.findViewById(R.id.ordinary_category_btn).setOnClickListener(this);
      activity.findViewById(R.id.expensive_category_btn).setOnClickListener(this);
      activity.findViewById(R.id.luxury_category_btn).setOnClickListener(this);
    }

    categoriesRow = activity.findViewById(R.id.categories);
    {
      categoriesTitle = (TextView) categoriesRow.findViewById(R.id.filter_row_title);
      categoriesRow.setOnClickListener(this);
    }

    brandsRow = activity.findViewById(R.id.brands);
    {
      brandsTitle = (TextView) brandsRow.findViewById(R.id.filter_row_title);
      brandsRow.setOnClickListener(this);
    }

    sitesRow = activity.findViewById(R.id.sites);
    {
      sitesTitle = (TextView) sitesRow.findViewById(R.id.filter_row_title);
      sitesRow.setOnClickListener(this);
    }

    clearAllButton = activity.findViewById(R.id.clear_all_btn);
    clearAllContainer = activity.findViewById(R.id.clear_all);
    {
      clearAllButton.setOnClickListener(this);
      // Clear-all starts disabled; refreshAll enables it if the set already has selections.
      clearAllButton.setEnabled(false);
      clearAllContainer.setEnabled(false);
    }

    Button doneButton = (Button) activity.findViewById(R.id.done);
    {
      doneButton.setOnClickListener(this);
    }

    colorImage = (PVSquareImgView) itemView.findViewById(R.id.color_img);
    colorsLayout = itemView.findViewById(R.id.colors_layout);
    {
      colorsTitle = (TextView) colorsLayout.findViewById(R.id.colors);
      colorsLayout.setOnClickListener(this);
    }

    // Must run after every view above is found, since each update method writes to them.
    refreshAll();
  }

  @Override
  public boolean handleBack() {
    // Posted before the base back handling, so every exit through back delivers the edited set to
    // subscribers such as the results page.
    EventBus.getDefault().post(new Events.FilterSetEvent(filterSet));
    return super.handleBack();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.search_filter;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    Activity activity = getActivity();

    if (activity == null) {
      return;
    }

    // The top Done button is found here rather than in initViews and leads to the same
    // applyFilters path as the bottom one.
    Button doneButton = (Button) activity.findViewById(R.id.top_done_btn);
    {
      doneButton.setOnClickListener(this);
    }
  }

  @Override
  protected int getActionBarLayoutId() {
    return R.layout.filter_action_bar;
  }

  @Override
  public void onClick(View v) {
    PVActionBarActivity activity = (PVActionBarActivity) getActivity();
    boolean newState;
    boolean selected;

    // Price buttons store their index, in the same order findPriceButton uses, and then let
    // selectPriceRange toggle the range.
    switch (v.getId()) {
    case R.id.luxury_category_btn:
      selectedPriceIndex = 3;
      selectPriceRange();
      break;
    case R.id.expensive_category_btn:
      selectedPriceIndex = 2;
      selectPriceRange();
      break;
    case R.id.ordinary_category_btn:
      selectedPriceIndex = 1;
      selectPriceRange();
      break;
    case R.id.cheap_category_btn:
      selectedPriceIndex = 0;
      selectPriceRange();
      break;
    case R.id.done:
    case R.id.top_done_btn:
      applyFilters();
      break;
    case R.id.on_sale_btn:
      // Each toggle flips the set's current flag, mirrors it on the label's selected state and
      // requeries.
      selected = !filterSet.hasOnSale();
      onSaleText.setSelected(selected);
      filterSet.setOnSale(selected);
      refreshResults();
      break;
    case R.id.just_in_btn:
      newState = !filterSet.hasNewlyArrived();
      justInText.setSelected(newState);
      filterSet.setNewlyArrived(newState);
      refreshResults();
      break;
    case R.id.plus_btn:
      selected = !filterSet.hasPlusSize();
      plusText.setSelected(selected);
      filterSet.setPlusSize(selected);
      refreshResults();
      break;
    case R.id.categories:
      // A selected row means a non-primary category is set, so a tap clears it; otherwise the
      // hierarchy picker opens and its choice arrives as a SelectionEvent. Unlike brands and
      // sites, this path requeries in both branches.
      if (categoriesTitle.isSelected()) {
        filterSet.removeSelected(SearchFilterType.PVSearchFilterTypeCategory);
        updateCategories();
      } else {
        CategoryHierarchyFragment.show(activity, filterSet.getParsedCategoryId());
      }
      refreshResults();
      break;
    case R.id.brands:
      // A selected row is cleared on tap; otherwise the list picker opens with the plural brand
      // label and the set, and the result arrives as a BrandEvent. The last argument is 3 here and
      // 4 for sites.
      if (brandsTitle.isSelected()) {
        filterSet.removeSelected(SearchFilterType.PVSearchFilterTypeBrand);
        updateBrands();
        refreshResults();
      }
      else
        ListSelectionFragment.show(activity, ViewUtils.getQuantityString(R.plurals.brand, 2), filterSet, 3);
      break;
    case R.id.sites:
      // Same clear-or-pick pattern as brands, using siteLabel; the result arrives as a
      // DisplayUrlEvent.
      if (sitesTitle.isSelected()) {
        filterSet.removeSelected(SearchFilterType.PVSearchFilterTypeDisplayURL);
        updateSites();
        refreshResults();
      }
      else
        ListSelectionFragment.show(activity, siteLabel, filterSet, 4);
      break;
    case R.id.colors_layout:
      onColorsClicked();
      break;
    case R.id.clear_all_btn:
      clearAllFilters();
      refreshResults();
      break;
    default:
      super.onClick(v);
    }

    // Runs after every click, including the default branch, so clear-all always follows the set's
    // current state.
    updateClearAllButtons();
  }

  private void refreshAll() {
    // Visibility comes first, because updateJustInContainer at the end reads the plus and on-sale
    // visibility set here.
    updateRowVisibility();
    updateOnSaleState();
    updateJustInState();
    updatePlusState();
    updatePriceButtons();
    updateCategories();
    updateBrands();
    updateSites();
    updateColors();
    updateJustInContainer();
    updateClearAllButtons();
  }

  /**
   * Each control's visibility comes from one predicate on the set; the on-sale button also needs
   * forShopping.
   */
  private void updateRowVisibility() {
    if (filterSet.isCategoryActive())
      categoriesRow.setVisibility(View.VISIBLE);
    else
      categoriesRow.setVisibility(View.GONE);

    if (filterSet.isUnrestricted())
      plusButton.setVisibility(View.VISIBLE);
    else
      plusButton.setVisibility(View.GONE);

    if (filterSet.isBrandEmpty())
      brandsRow.setVisibility(View.VISIBLE);
    else
      brandsRow.setVisibility(View.GONE);

    if (filterSet.isColorEmpty())
      colorsLayout.setVisibility(View.VISIBLE);
    else
      colorsLayout.setVisibility(View.GONE);

    if (filterSet.isDisplayUrlEmpty())
      sitesRow.setVisibility(View.VISIBLE);
    else
      sitesRow.setVisibility(View.GONE);

    // This toggles the just-in label, not the justInButton hidden in initViews.
    if (filterSet.isNewlyArrivedAbsent())
      justInText.setVisibility(View.VISIBLE);
    else
      justInText.setVisibility(View.GONE);

    if (forShopping && filterSet.isOnSaleAbsent())
      onSaleButton.setVisibility(View.VISIBLE);
    else
      onSaleButton.setVisibility(View.GONE);

    if (filterSet.isPriceRangeAbsent())
      priceButtons.setVisibility(View.VISIBLE);
    else
      priceButtons.setVisibility(View.GONE);
  }

  private void updateJustInContainer() {
    // The container hides only when both the plus and on-sale buttons are gone; the just-in state
    // does not count.
    if (plusButton.getVisibility() == View.GONE && onSaleButton.getVisibility() == View.GONE)
      justInContainer.setVisibility(View.GONE);
    else
      justInContainer.setVisibility(View.VISIBLE);
  }

  private void updateOnSaleState() {
    onSaleText.setSelected(filterSet.hasOnSale());
  }

  private void updateJustInState() {
    justInText.setSelected(filterSet.hasNewlyArrived());
  }

  private void updatePlusState() {
    plusText.setSelected(filterSet.hasPlusSize());
  }

  private void updatePriceButtons() {
    PriceFilterRange selectedRange = filterSet.getPriceRange();

    // ordinal() is used as the button index, so the four dollar-sign constants must come first and
    // in order (One=0 to Four=3) to match isPriceRangeSelected. Any other range gives -1 and no
    // button.
    switch (selectedRange) {
    case PriceFilterRangeOneDollarSign:
    case PriceFilterRangeTwoDollarSigns:
    case PriceFilterRangeThreeDollarSigns:
    case PriceFilterRangeFourDollarSigns:
      selectedPriceIndex = selectedRange.ordinal();
      break;
    default:
      selectedPriceIndex = -1;
    }

    // Only selects; the previously selected button is cleared by selectPriceRange before this
    // runs.
    selectedPriceButton = findPriceButton(selectedPriceIndex);
    if (selectedPriceButton != null)
      selectedPriceButton.setSelected(true);

    priceButtons.setBackgroundColor(getResources().getColor(R.color.page_bg));
  }

  private void updateCategories() {
    String label = filterSet.getCategoryLabel();
    String categoryId = filterSet.getCategoryId();

    // Three cases. An empty label shows the generic category text, unselected. An id equal to
    // primaryCategoryId (two nulls also count as equal) shows "all" plus the label, unselected, so
    // a tap opens the picker. Any other category shows its label as selected, so a tap clears it.
    if (TextUtils.isEmpty(label)) {
      categoriesTitle.setText(getString(R.string.category));
      setRowSelected(false, categoriesTitle);
    }
    else if (ViewUtils2.equalsNullSafe(categoryId, primaryCategoryId)) {
      categoriesTitle.setText(String.format("%s %s", PVApplication.getInstance().getString(R.string.all), label));
      setRowSelected(false, categoriesTitle);
    }
    else {
      categoriesTitle.setText(label);
      setRowSelected(true, categoriesTitle);
    }
  }

  private void updateBrands() {
    String brand = filterSet.getBrand();
    // An empty brand shows the plural label; otherwise the singular label, then ": " and the
    // brand. For brand "Acme" this gives "<singular>: Acme" and marks the row selected.
    if (TextUtils.isEmpty(brand))
      brandsTitle.setText(PVApplication.getInstance().getResources().getQuantityText(R.plurals.brand, 2));
    else
      brandsTitle.setText(String.format("%s: %s", PVApplication.getInstance().getResources()
          .getQuantityText(R.plurals.brand, 1), brand));
    setRowSelected(!TextUtils.isEmpty(brand), brandsTitle);
  }

  private void updateSites() {
    String displayUrl = filterSet.getDisplayUrl();
    if (TextUtils.isEmpty(displayUrl))
      sitesTitle.setText(siteLabel);
    else
      sitesTitle.setText(String.format("%s: %s", ViewUtils.getQuantityString(R.plurals.store, 1), displayUrl));
    // The selected state tells onClick to clear the site on the next tap instead of opening the
    // picker.
    setRowSelected(!TextUtils.isEmpty(displayUrl), sitesTitle);
  }

  private void updateColors() {
    String color = filterSet.getColor();

    if (TextUtils.isEmpty(color)) {
      colorsTitle.setText(getResources().getQuantityText(R.plurals.color, 2));
      colorsTitle.setBackgroundDrawable(null);
      colorImage.setVisibility(View.GONE);
    } else {
      // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known color name and throws
      // IllegalArgumentException otherwise, so the set's color must be in one of those forms.
      colorImage.setBackgroundColor(Color.parseColor(color));
      colorImage.setVisibility(View.VISIBLE);
      colorsTitle.setText(String.format("%s: ", ViewUtils.getQuantityString(R.plurals.color, 1)));
    }

    // Selecting the layout also selects its child views, including colorsTitle, which
    // onColorsClicked checks.
    colorsLayout.setSelected(!TextUtils.isEmpty(color));
  }

  private void updateClearAllButtons() {
    if (filterSet.hasSelected())
    {
      clearAllButton.setEnabled(true);
      clearAllContainer.setEnabled(true);
    }
    else
    {
      clearAllButton.setEnabled(false);
      clearAllContainer.setEnabled(false);
    }
  }

  /**
   * Returns the displayed buttons (ids without the _btn suffix, unlike the click targets); -1 or
   * any other index gives null.
   */
  private Button findPriceButton(int index) {
    Activity activity = getActivity();
    switch (index) {
    case 0:
      return (Button) activity.findViewById(R.id.cheap_category);
    case 1:
      return (Button) activity.findViewById(R.id.ordinary_category);
    case 2:
      return (Button) activity.findViewById(R.id.expensive_category);
    case 3:
      return (Button) activity.findViewById(R.id.luxury_category);
    default:
      return null;
    }
  }

  private void setRowSelected(boolean selected, TextView text) {
    text.setSelected(selected);
  }

  /**
   * True when the tapped index is already the set's range, which selectPriceRange treats as
   * turning it off.
   */
  private boolean isPriceRangeSelected(int index) {
    PriceFilterRange selectedRange = filterSet.getPriceRange();
    return ((index == 0 && selectedRange == PriceFilterRange.PriceFilterRangeOneDollarSign)
        || (index == 1 && selectedRange == PriceFilterRange.PriceFilterRangeTwoDollarSigns)
        || (index == 2 && selectedRange == PriceFilterRange.PriceFilterRangeThreeDollarSigns) 
        || (index == 3 && selectedRange == PriceFilterRange.PriceFilterRangeFourDollarSigns));
  }

  /**
   * Example: the two-sign range is set and cheap is tapped, so the index is 0. The old button is
   * deselected, the range becomes One and updatePriceButtons selects cheap. Tapping cheap again
   * matches isPriceRangeSelected(0), so the range is cleared. Both paths requery.
   */
  private void selectPriceRange() {
    if (selectedPriceButton != null) {
      selectedPriceButton.setSelected(false);
    }
    if (isPriceRangeSelected(selectedPriceIndex))
      clearPriceRange();
    else {
      if (selectedPriceIndex == 0)
        filterSet.setPriceRange(PriceFilterRange.PriceFilterRangeOneDollarSign);
      else if (selectedPriceIndex == 1)
        filterSet.setPriceRange(PriceFilterRange.PriceFilterRangeTwoDollarSigns);
      else if (selectedPriceIndex == 2)
        filterSet.setPriceRange(PriceFilterRange.PriceFilterRangeThreeDollarSigns);
      else if (selectedPriceIndex == 3)
        filterSet.setPriceRange(PriceFilterRange.PriceFilterRangeFourDollarSigns);
      updatePriceButtons();
    }
    refreshResults();
  }

  private void clearPriceRange() {
    // PriceFilterRangeAny also makes updatePriceButtons choose no button. The index and button
    // reset below make the next price tap set a range rather than clear one.
    filterSet.setPriceRange(PriceFilterRange.PriceFilterRangeAny);
    if (selectedPriceButton != null) {
      selectedPriceButton.setSelected(false);
    }
    selectedPriceButton = null;
    selectedPriceIndex = -1;
  }

  private void onColorsClicked() {
    // Same clear-or-pick pattern as the other rows; the picker's result arrives as a ColorEvent.
    if (colorsTitle.isSelected()) {
      filterSet.removeSelected(SearchFilterType.PVSearchFilterTypeColor);
      updateColors();
      refreshResults();
    }
    else
      ColorPickerFragment.show((PVActionBarActivity) getActivity(), filterSet);
  }

  private void applyFilters() {
    // Posts the working filter set so the results fragment can reload its data source
    handleBack();
  }

  private void clearAllFilters() {
    filterSet.clearSelected();
    // Still called after clearSelected, for the fragment's own price button and index state;
    // refreshAll then redraws every control.
    clearPriceRange();
    refreshAll();
  }

  private void refreshResults() {
    updateClearAllButtons();
    filterRequest = filterSet.toSearchRequest();
    // Asks for only the (0, 1) range of a fresh query. Only the final-page callback is used, to
    // parse the response metadata into filterResponse so the facets follow the current filters.
    filterRequest.loadRange(0, 1, new PageListener<Thing, DataSourceItem>() {
      @Override
      public void onPageRefreshed(EntityDataSource<Thing, DataSourceItem> dataSource) {
      }

      @Override
      public void onPageLoaded(EntityDataSource<Thing, DataSourceItem> dataSource) {
      }

      @Override
      public void onPageLoaded(EntityDataSource<Thing, DataSourceItem> dataSource, boolean isFinal) {
        filterResponse.parseResponse(dataSource.getResponseMeta());
      }
    });
  }

  public void onEventMainThread(Events.SelectionEvent event) {
    FilterTreeNode selected = event.node;
    // A null node changes nothing. Otherwise any category is removed first, and a node with an
    // empty URL leaves the category cleared.
    if (selected != null) {
      filterSet.removeSelected(SearchFilterType.PVSearchFilterTypeCategory);
      if (!TextUtils.isEmpty(selected.getUrl()))
        filterSet.setCategory(selected.getTitle(), selected.getUrl());

      refreshResults();
      updateCategories();
    }
  }

  public void onEventMainThread(Events.ColorEvent event) {
    String selectedColor = event.color;
    // The color is stored as given; updateColors then treats null or empty as no color.
    filterSet.setColor(selectedColor);
    updateColors();
    refreshResults();
  }

  public void onEventMainThread(Events.DisplayUrlEvent event) {
    String siteEntity = event.displayUrl;
    // Stored as given; an empty value shows the plain site label, unselected.
    filterSet.setDisplayUrl(siteEntity);
    updateSites();
    refreshResults();
  }

  public void onEventMainThread(Events.BrandEvent event) {
    String brand = event.brand;
    // Stored as given; an empty value shows the plural brand label, unselected.
    filterSet.setBrand(brand);
    updateBrands();
    refreshResults();
  }
}
