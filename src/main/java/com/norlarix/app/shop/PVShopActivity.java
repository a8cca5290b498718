/*
 * Runs the shop screen, a drawer activity that shows the shop tabs once the user is logged in. It
 * can also jump straight to search results from filter parameters in the launching intent.
 * AccountSession.requireLogin reports the login result: success installs ShopTabsFragment and
 * reads the intent, and failure starts onboarding. Intents delivered later to the running activity
 * go through onNewIntent to the same parsing. showResults is the shared exit to the result grid,
 * used by the intent parsing and by the category and trend fragments.
 */
package com.norlarix.app.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

public class PVShopActivity extends BaseDrawerActivity {

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_shop;
    }

    @Override
    protected Section getNavigationSection() {
        return Section.SHOP;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shop_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.shop));

        // pop up login screen if necessary
        AccountSession.requireLogin(this, new PVActionBarActivity.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // This runs only on a fresh start. Re-reading the intent after recreation would
                // open the result screen a second time.
                if (savedInstanceState == null) {
                    setContentFragment(new ShopTabsFragment());

                    // The tabs are set before the intent is read, so they sit behind any result
                    // screen it opens.
                    handleShopIntent(getIntent());
                }
            }

            @Override
            public void onLoginFailure() {
                /* This forces onboarding screen. */
                startActivityOfClass(PVOnboardingActivity.class);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Filters from a new intent are applied to the activity that already exists, and the login
        // check is not repeated here.
        handleShopIntent(intent);
    }

    /**
     * Turns the SHOP_FILTER_PARAMS bundle into a JSON parameter object and opens results if a
     * filter set comes out of it. Missing extras, a missing or empty bundle, null keys and values
     * that are null or not strings are skipped. For example, cat="shoes" with an int page=2 keeps
     * only cat.
     */
    private void handleShopIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bundle bundle = extras.getBundle("SHOP_FILTER_PARAMS");
            if (bundle != null && bundle.size() != 0) {
                JsonObject params = new JsonObject();
                for (String key : bundle.keySet()) {
                    if (key != null) {
                        String val = bundle.getString(key);
                        if (val != null) {
                            params.putString(key, val);
                        }
                    }
                }
                // Every entry may have been dropped above, so the count is checked again before a
                // filter is built.
                if (params.size() != 0) {
                    SearchFilterSet filter = SearchFilterSet.createFromParams("1.0/shop/search", params);
                    // createFromParams can return null, and then the tabs stay on screen.
                    if (filter != null) {
                        showResults(filter);
                    }
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_search:
                AnalyticsTracker.trackSrpStart("shop");
                // The search action is tracked before the search screen starts, and other menu
                // items fall through to the base class.
                PVSubActionActivity.startSearch(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public String getPageNamePrefix() {
        return "shop";
    }

    /**
     * This method is package-private so that the category and trend fragments in this package can
     * call it.
     */
    void showResults(SearchFilterSet filterSet) {
        PVShopResultGridActivity.startWithFilters(this, filterSet);
    }

}
