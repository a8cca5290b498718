/*
 * Takes a plain-text share, pulls a URL out of the text, logs in, loads that page in a hidden
 * WebView to scrape its images, and then shows ClipperDialogFragment. handleIntent runs from
 * onCreate and sets sourceUrl, and onStart drives login, extraction, a domain policy lookup and
 * showClipper, with shareStarted stopping the flow from repeating. The dialog calls clipImages,
 * which posts one clip request per chosen image and, once the results add up to the number of
 * images, reports through analytics and one notification slot. Handlers for auth-cancelled and
 * extractor-loading events finish the activity.
 */
package com.norlarix.app.external_share;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.gcd.NotificationListener;
import com.norlarix.model.Policy;
import com.norlarix.model.Thing;
import com.norlarix.network.ModelListRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.PVHtmlExtractor;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PVExternalShareActivity extends PVActionBarActivity {


  private URL pageUrl;
  private String pageTitle;
  private long scrapeTimeMillis;
  private URL sourceUrl;
  /**
   * Hidden view that the extractor is injected into and that loads the shared page.
   */
  private WebView webView;
  /**
   * Set when the login and extraction flow begins; showClipper clears it if the dialog could not
   * be committed, so the next onStart runs the flow again.
   */
  private boolean shareStarted;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AccountSession.getCurrentUser(); // initialize the current user
    webView = (WebView) findViewById(R.id.hidden_web_view);
    handleIntent(getIntent());
  }


  @Override
  protected int getLayoutId() {
    return R.layout.external_share_activity;
  }


  /**
   * retrieve the first url in the text that has a path, or else the first url found
   */
  private URL extractFirstUrl(String text) {
    URL result = null;
    if (!TextUtils.isEmpty(text)) {
      Pattern urlPattern = Patterns.WEB_URL;
      Matcher matcher = urlPattern.matcher(text);
      List<URL> urls = new LinkedList<URL>();
      while (matcher.find()) {
        try {
          urls.add(new URL(matcher.group()));
        } catch (MalformedURLException e) {
          Logger.errorCaller(e);
        }
      }

      if (urls.size() > 0) {
        for (URL url : urls) {
          if (!"".equals(url.getPath())) {
            result = url;
            break;
          }
        }

        // all url are just the home page, take the first one
        if (result == null) {
          result = urls.get(0);
        }
      }
    }

    return result;
  }


  private void handleIntent(Intent intent) {
    String action = intent.getAction();
    String type = intent.getType();
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    // Only ACTION_SEND with type text/plain sets sourceUrl; any other intent leaves it null and
    // onStart starts nothing.
    if (Intent.ACTION_SEND.equals(action)) {
      if ("text/plain".equals(type)) {
        AnalyticsTracker.trackClipperInvoked();
        sourceUrl = extractFirstUrl(text);
        if (sourceUrl == null) {
          AnalyticsTracker.trackClipperFailure("no-url-in-intent", null, null, null, null);
        }

      }
    }
  }


  @Override
  public void onStart() {
    super.onStart();
    // Login and extraction run once, and only when a URL was found in the share; they run again
    // only when the clipper's answer came while the screen was stopped.
    if (sourceUrl != null && !shareStarted) {
      // Set before the asynchronous login, so an onStart that fires while login or extraction is
      // pending does not start a second run.
      shareStarted = true;
      AccountSession.showAuthDialog(this, new LoginCallback() {
        @Override
        public void onLoginSuccess() {
          // show clipper dialog
          PVHtmlExtractor htmlExtractor = new PVHtmlExtractor(sourceUrl, new PVHtmlExtractor.ExtractionListener() {
            @Override
            public void onExtracted(String title, final URL inputUrl, String canonicalUrl, final List<URL> links,
                final long scrapeTimeMillis) {
              pageTitle = title;
              pageUrl = inputUrl;
              PVExternalShareActivity.this.scrapeTimeMillis = scrapeTimeMillis;

              // get blocked status
              JsonObject json = new JsonObject().put("domain", inputUrl.getHost());
              // Asks for the policy of the page's host; if the first returned policy is blocked,
              // the clipper gets an empty list and the blocked flag, and an empty response counts
              // as not blocked.
              ModelListRequest.get("1.0/domain/name:%s", json, new Response.Listener<List<Policy>>() {

                @Override
                public void onResponse(List<Policy> response) {
                  hideLoading();
                  if (response.size() >= 1 && response.get(0).isBlocked()) {
                    showClipper(Collections.<URL> emptyList(), pageUrl,
                        PVExternalShareActivity.this.scrapeTimeMillis, true);
                  } else {
                    showClipper(links, pageUrl, PVExternalShareActivity.this.scrapeTimeMillis, false);
                  }
                }
              }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                  // If the policy lookup fails, the scraped links are still shown and treated as
                  // not blocked.
                  hideLoading();
                  showClipper(links, pageUrl, PVExternalShareActivity.this.scrapeTimeMillis, false);
                }
              });
            }
          });
          // The listener is injected before the page loads; the loading dialog's tag is what the
          // ExtractorLoadingEvent handler checks to tell this cancellation apart.
          htmlExtractor.injectInto(webView);
          htmlExtractor.loadPage(webView);
          showLoadingDialogWithTag(getString(R.string.clipping_images), true, "HTML_EXTRACTOR_LOADING");
        }

        @Override
        public void onLoginFailure() {}
      }, true, false, null);
    }
  }


  private void showClipper(List<URL> links, URL pageUrl, long scrapeTimeMillis, boolean isBlocked) {
    // When fragments cannot be committed, e.g. after the activity has stopped, the result is
    // dropped and the flag cleared, so login and extraction run again on the next start.
    if (canCommitFragments()) {
      ClipperDialogFragment clipperDialog = ClipperDialogFragment.newInstance(links, pageUrl, scrapeTimeMillis,
          isBlocked);
      FragmentManager fm = getSupportFragmentManager();
      clipperDialog.show(fm, "PVClipperDialogFragment");
    } else {
      shareStarted = false;
    }
  }


  @Override
  public String getPageName() {
    return "external_share";
  }


  @Override
  public void onBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    int fragmentCount = fm.getBackStackEntryCount();

    // with only one back stack entry left, close the activity
    if (fragmentCount == 1) {
      finish();
    } else {
      super.onBackPressed();
    }
  }


  // on auth cancelled
  public void onEventMainThread(Events.AuthCancelledEvent event) {
    AnalyticsTracker.trackClipperFailure("auth-cancelled", null, null, null, null);
    finish();
  }


  // extractor cancelled
  public void onEventMainThread(Events.ExtractorLoadingEvent event) {
    if (event.tag.equals("HTML_EXTRACTOR_LOADING")) {
      AnalyticsTracker.trackClipperCancelled();
      finish();
    }
  }


  /**
   * Sends one POST per selected image URL; the success and failure lists and the start time are
   * shared by all callbacks, so whichever callback brings the combined count to urls.size()
   * reports the batch.
   */
  public void clipImages(final List<String> urls) {
    final NotificationListener listener = new NotificationListener(PVExternalShareActivity.this);
    showNotification(listener.buildStartedNotification());

    final List<Thing> things_working = new LinkedList<Thing>();
    final List<String> things_failure = new LinkedList<String>();
    final Long time1 = System.currentTimeMillis();

    for (final String url : urls) {
      Map<String, Object> map = new HashMap<String, Object>();

      map.put("page_title", pageTitle);
      map.put("images", url);
      map.put("page_url", pageUrl);
      ModelListRequest.post("1.0/clipper/clip", map, new Response.Listener<List<Thing>>() {
        @Override
        public void onResponse(List<Thing> response) {
          // Every returned Thing is counted toward the total that the batch check compares against
          // urls.size().
          for (Thing t : response) {
            things_working.add(t);
          }

          if (things_working.size() + things_failure.size() == urls.size()) {
            onClipResults(listener, time1, urls.size(), things_working);
          }

        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          things_failure.add(url);

          if (things_working.size() + things_failure.size() == urls.size()) {
            onClipResults(listener, time1, urls.size(), things_working);
          }

        }
      });
    }

  }


  /**
   * Takes the time since clipImages started as timeTaken and sorts the batch into success, partial
   * failure or failure.
   */
  private void onClipResults(final NotificationListener listener, final long time1, final int total,
      final List<Thing> things_working) {
    final long time2 = System.currentTimeMillis();
    final long timeTaken = time2 - time1;
    String errorType = null;

    // all requests succeeded
    if (things_working.size() == total) {

      // track successful event
      AnalyticsTracker.trackClipperSuccess(pageUrl, total, this.scrapeTimeMillis, timeTaken);

      // build and show the notification in the background
      new Thread(new Runnable() {
        @Override
        public void run() {
          // The success notification is built from the first returned Thing on a background
          // thread.
          Notification notification = listener.buildSuccessNotification(things_working.get(0));
          showNotification(notification);
        }
      }).start();
    } else {
      // track failure event with error type
      if (things_working.size() > 0) {
        // there is partial success
        errorType = "api-partial-error";
      } else {
        // all things in the batch failed
        errorType = "api-error";
      }
      AnalyticsTracker.trackClipperFailure(errorType, pageUrl, total, this.scrapeTimeMillis, timeTaken);

      // show error notification
      showNotification(listener.buildErrorNotification());
    }
  }


  private void showNotification(Notification notification) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Every notification uses the fixed ID 5000, so the started, success and error notices replace
    // one another in one slot.
    nm.cancel(5000);
    nm.notify(5000, notification);
  }

}
