/*
 * Base for a fragment whose body is a ViewPager linked to a TabLayout, taken either from the
 * activity or from the fragment's own layout. The starting tab comes from saved state first, then
 * from a "DEFAULT_TAB_INDEX" argument, and otherwise 0. The current index is saved under that same
 * key, so it survives recreation. initViews builds the subclass's adapter, links tabs and pager
 * and selects the starting tab, and each page selection calls onTriggered. getPageName builds a
 * name from the selected page's title, or from its fragment class name.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.norlarix.R;

/**
 * Tab view with multiple fragments page in ViewPager.
 * This fragment can be put into either container in tabs of {@link PVActionBarActivity} or in another ViewPager page.
 * <p/>
 * Provide a PagerAdapter via {@link #createPagerAdapter()}
 * To provide tag page name, override {@link #getTabTagPrefix()}.
 * Requires layout @layout/appbar_scrollable_viewpager_fragment.xml.
 */
public abstract class TabbedFragment extends ActionBarFragment implements ViewPager.OnPageChangeListener {

	protected ViewPager viewPager;
	protected PagerAdapter pagerAdapter;
	protected TabLayout tabLayout;
	/** Tabs belong to the activity; they are shown here and hidden again when the view is destroyed. */
	protected boolean tabsInActivity = true;
	/**
	 * The tab to select when the pager is set up.
	 */
	private int defaultTabIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Saved state wins over arguments: with arguments asking for tab 0 and saved state holding
		// 2 after a rotation, the pager reopens on tab 2.
		if (savedInstanceState != null && savedInstanceState.containsKey("DEFAULT_TAB_INDEX")) {
			defaultTabIndex = savedInstanceState.getInt("DEFAULT_TAB_INDEX");
		}
		else if (args != null && args.containsKey("DEFAULT_TAB_INDEX")) {
			defaultTabIndex = args.getInt("DEFAULT_TAB_INDEX");
		}
	}

	public int getCurrentTabIndex() {
		// Valid only after initViews has set viewPager.
		return viewPager.getCurrentItem();
	}

	@Override
	protected void initViews(View rootView, Bundle savedInstanceState) {
		Activity activity = getActivity();
		if (tabsInActivity) {
			tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
			// Shared activity tabs are made visible here and set to GONE again in onDestroyView.
			tabLayout.setVisibility(View.VISIBLE);
		}
		else {
			tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
		}
		viewPager = (ViewPager) rootView.findViewById(R.id.tabs_pager);
		pagerAdapter = createPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
		tabLayout.setupWithViewPager(viewPager);
		// Selected after setupWithViewPager so the tab strip follows it; ViewPager clamps an index
		// outside the adapter's range.
		viewPager.setCurrentItem(defaultTabIndex);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (tabsInActivity) {
			tabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public final String getPageName() {
		String ret = null;
		if (pagerAdapter != null && viewPager != null) {
			CharSequence currentTagName = pagerAdapter.getPageTitle(viewPager.getCurrentItem());
			if (!TextUtils.isEmpty(currentTagName)) {
				// With prefix "shop" and title "Deals" this gives "shop-deals"; with an empty
				// prefix it gives "deals".
				ret = TextUtils.isEmpty(getTabTagPrefix()) ? currentTagName.toString().toLowerCase()
					: getTabTagPrefix() + "-" + currentTagName.toString().toLowerCase();
			}
			else {
				// When the page has no title, the fragment's simple class name is used instead;
				// adapters of any other type give an empty string.
				Fragment currentFragment = null;
				if (pagerAdapter instanceof android.support.v4.app.FragmentPagerAdapter) {
					currentFragment = ((android.support.v4.app.FragmentPagerAdapter) pagerAdapter).getItem(viewPager.getCurrentItem());
				}
				else if (pagerAdapter instanceof android.support.v4.app.FragmentStatePagerAdapter) {
					currentFragment = ((android.support.v4.app.FragmentStatePagerAdapter) pagerAdapter).getItem(viewPager.getCurrentItem());
				}
				ret = (currentFragment != null) ? currentFragment.getClass().getSimpleName() : "";
			}
		}

		// Returns an empty string, never null, including before initViews has set up the pager.
		return ret == null ? "" : ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (viewPager != null) {
			// Uses the same key that onCreate reads first, so the restored tab overrides the
			// argument.
			outState.putInt("DEFAULT_TAB_INDEX", viewPager.getCurrentItem());
		}
	}

	protected abstract PagerAdapter createPagerAdapter();

	@Override
	protected int getLayoutId() {
		return R.layout.appbar_scrollable_viewpager_fragment;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Each newly selected page counts as a trigger, including taps on the tab strip, since it
		// drives the pager.
		onTriggered();
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * Subclasses override this to prefix page names; the empty default yields just the lowercased
	 * title.
	 */
	protected String getTabTagPrefix() {
		return "";
	}
}
