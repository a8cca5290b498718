/*
 * Static helpers that reach resources through the application instance, so a caller needs only
 * resource ids, not an activity. Messages go out as toasts or snackbars, and keyboard calls go
 * through the system input method manager. The entity helpers bind prices, collection previews,
 * follow and like states, and share and buy actions. The rest are small utilities: a main-thread
 * handler, a one-shot view size callback, a two-pass box blur and a scale pop animation.
 */
package com.norlarix.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipboard.bottomsheet.commons.BottomSheetFragmentInterface;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.adapter.ShareEndpointAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.Thing;
import com.norlarix.model.TierProgress;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.utils.analytics.AffiliateLinks;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.imagecache.ImageLoader;

import java.net.URL;
import java.util.Date;

/**
 * Static resource, message, keyboard and entity view helpers. Resources come from the
 * application context.
 */
public class ViewUtils {

    /**
     * Bound to the main looper, so post runs the runnable on the main thread whichever thread
     * calls it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Resources getResources() {
        return PVApplication.getInstance().getResources();
    }

    // ---- resources

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    /**
     * The plural text for quantity, formatted with args when there are any.
     */
    public static String getQuantityString(int resId, int quantity, Object... args) {
        // Without args, the plural string is returned with no formatting pass. With args, for
        // example quantity 3 and args {3}, the chosen form is formatted with them.
        return args.length == 0 ? getResources().getQuantityString(resId, quantity)
                : getResources().getQuantityString(resId, quantity, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(PVApplication.getInstance(), resId);
    }

    /**
     * "#RRGGBB", for HTML font tags.
     */
    public static String getColorString(int resId) {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six digits: an opaque blue
        // 0xFF0000FF gives #0000FF.
        return String.format("#%06X", 0xFFFFFF & getColor(resId));
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(PVApplication.getInstance(), resId);
    }

    /**
     * Looks a drawable up by its resource name; null when there is none by that name.
     */
    public static Drawable loadDrawable(String name) {
        // getIdentifier returns 0 for a name with no drawable, which becomes null here.
        int resId = getResources().getIdentifier(name, "drawable", PVApplication.getInstance().getPackageName());
        return resId == 0 ? null : getDrawable(resId);
    }

    /**
     * The dimension in pixels, truncated.
     */
    public static int getDimension(int resId) {
        // A cast, so 12.7 px becomes 12, whereas getDimensionPixelSize rounds instead.
        return (int) getResources().getDimension(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    // ---- toasts and snackbar messages

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(String message, int duration) {
        // Without a context the application context is used, so a toast can be shown when no
        // activity is at hand.
        showToast(message, duration, PVApplication.getInstance());
    }

    public static void showToast(String message, Context context) {
        showToast(message, Toast.LENGTH_SHORT, context);
    }

    public static void showToast(int resId, Context context) {
        showToast(getString(resId), context);
    }

    public static void showToast(int resId, int duration, Context context) {
        showToast(getString(resId), duration, context);
    }

    public static void showToast(String message, int duration, Context context) {
        // Toast.makeText needs a thread with a looper; post can move a call to the main thread.
        Toast.makeText(context, message, duration).show();
    }

    public static void showMessage(int resId, Activity activity) {
        showMessage(getString(resId), activity);
    }

    public static void showMessage(String message, Activity activity) {
        showMessage(message, Snackbar.LENGTH_LONG, activity);
    }

    public static void showMessage(int resId, int duration, Activity activity) {
        showMessage(getString(resId), duration, activity);
    }

    public static void showMessage(String message, int duration, Activity activity) {
        showMessage(message, duration, activity, null, null);
    }

    public static void showMessage(String message, int duration, Activity activity, String action, View.OnClickListener listener) {
        // The snackbar is anchored to the activity's content view, so the activity must have its
        // layout attached.
        showMessage(message, duration, activity.findViewById(android.R.id.content), action, listener);
    }

    /**
     * Shows a snackbar; duration is a Snackbar length or a time in ms. The action button shows only
     * with both a text and a listener.
     */
    public static void showMessage(String message, int duration, View view, String action, View.OnClickListener listener) {
        Snackbar.make(view, message, duration).setAction(action, listener).show();
    }

    // ---- keyboard

    private static InputMethodManager getInputMethodManager() {
        return (InputMethodManager) PVApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Shows the keyboard for whatever view has the focus.
     */
    public static void showKeyboard() {
        // toggleSoftInput toggles the keyboard, forcing it up when it is hidden.
        getInputMethodManager().toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void showKeyboard(View view) {
        // Focus is requested first because showSoftInput acts only for the view that holds the
        // focus.
        view.requestFocus();
        getInputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view supplies the window token, so the keyboard is still
        // hidden.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- network

    /**
     * True when the device has no network connection; with showMessage the network error message
     * is shown as a toast as well, so callers show their own error only when this is false.
     */
    public static boolean isNetworkError(boolean showMessage) {
        // The toast is long and goes through the application context, so this can be called
        // without an activity.
        boolean noNetwork = !DeviceInfo.isNetworkConnected();
        if (noNetwork && showMessage) {
            showToast(getNetworkErrorMessage(), Toast.LENGTH_LONG);
        }
        return noNetwork;
    }

    public static String getNetworkErrorMessage() {
        return getString(R.string.no_network_available);
    }

    // ---- entity actions

    /**
     * Opens the list of share targets for the entity; picking one tracks the press under origin and
     * runs the target's share.
     */
    public static void share(final PVActionBarActivity activity, final Entity entity, final String origin) {
        // The click handler reads the picked target from this same adapter that the grid shows.
        final ShareEndpointAdapter adapter = new ShareEndpointAdapter(activity, entity);
        GridView grid = new GridView(activity);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        // show returns the dialog, which the click handler dismisses before running the share, so
        // the share target starts with the dialog already closed.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.share).setView(grid).show();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                ShareTarget target = (ShareTarget) adapter.getItem(position);
                // Tracked before share runs, with the target's own share URL for the entity.
                AnalyticsTracker.trackSharePress(target.getName(), entity, target.getShareUrl(entity), origin);
                target.share(activity, entity);
            }
        });
    }

    public static void showBottomSheet(PVActionBarActivity activity, BottomSheetFragmentInterface fragment) {
        // The sheet is placed in the activity's R.id.bottomsheet container, which its layout must
        // contain.
        fragment.show(activity.getSupportFragmentManager(), R.id.bottomsheet);
    }

    /**
     * Opens the thing's outbound link, with the affiliate tracking for origin, in the web view.
     */
    public static void openBuyPage(Thing thing, String origin, PVActionBarActivity activity) {
        // The outbound link is tracked first, with origin passed twice, even when no outbound URL
        // can be built; a null URL then opens nothing.
        AnalyticsTracker.trackOutboundLink(thing, origin, origin);
        URL url = AffiliateLinks.buildOutboundUrl(thing, origin);
        if (url != null) {
            PVWebViewActivity.launch(activity, url.toExternalForm(), thing.getLabel(), true);
        }
    }

    public static void sendSms(String phone, Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }

    public static void sendEmail(String subject, String body, String address, Context context) {
        // fromParts encodes the address into a mailto URI, and ACTION_SENDTO limits the choice to
        // mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * A mail to the feedback address, with the app version and device below the empty body.
     */
    public static void showFeedbackEmail(Activity activity) {
        // Two leading newlines leave blank lines for the user's text above one line with the app
        // name, version, Android version and device description.
        String info = String.format("\n\n%s %s, Android %s, %s", getString(R.string.app_name),
                DeviceInfo.getAppVersionName(), DeviceInfo.getOsVersion(), DeviceInfo.getDeviceDescription());
        sendEmail(getString(R.string.feedback_subject), info, getString(R.string.feedback_email), activity);
    }

    // ---- entity views

    /**
     * Host, current price and, when it differs, the original price (the views passed in as
     * original price are struck through by the card holders).
     */
    public static void bindPriceViews(Thing thing, TextView hostText, TextView priceText, TextView originalPriceText) {
        String price = thing.getLocalOrDisplayPrice();
        CharSequence originalPrice = thing.getLocalOrOrigPrice();
        hostText.setText(thing.getHost());
        priceText.setText(price);
        // Example: price 20 with original 30 shows both. An empty original, or one equal to the
        // price, clears the original view's text and hides it with GONE.
        boolean reduced = !TextUtils.isEmpty(originalPrice) && !TextUtils.equals(originalPrice, price);
        originalPriceText.setText(reduced ? originalPrice : null);
        originalPriceText.setVisibility(reduced ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the four preview images and the label of a collection preview layout. The view is
     * tagged with the collection, so a recycled view ignores a late answer for an earlier one.
     */
    public static void bindCollectionPreview(final View view, final Collection2 collection) {
        final PVNetworkImageView[] images = {
                (PVNetworkImageView) view.findViewById(R.id.entity_preview_img_1),
                (PVNetworkImageView) view.findViewById(R.id.entity_preview_img_2),
                (PVNetworkImageView) view.findViewById(R.id.entity_preview_img_3),
                (PVNetworkImageView) view.findViewById(R.id.entity_preview_img_4)};
        final TextView label = (TextView) view.findViewById(R.id.collection_label_text_view);
        for (PVNetworkImageView image : images) {
            // Images are cleared and the plain label set first, so a recycled view never shows the
            // previous collection's content while the load runs.
            image.clearImage();
        }
        label.setText(R.string.COLLECTION);
        // bindPreviewItems compares against this tag, so it must be set before loadRange can
        // answer.
        view.setTag(collection);
        // Asks for the first four items, one per image.
        collection.getCollectionItems().loadRange(0, 4, new PageListener<Entity, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> ds, boolean reverse) {
                // This callback fills the images up to the total count. The other onPageLoaded
                // passes 0, so every cell gets the empty background.
                bindPreviewItems(ds.getTotalCount(), ds);
            }

            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> ds) {
                bindPreviewItems(0, ds);
            }

            @Override
            public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> ds) {
            }

            private void bindPreviewItems(int count, EntityDataSource<Entity, DataSourceItem> ds) {
                if (!collection.equals(view.getTag())) {
                    return;
                }
                for (int i = 0; i < images.length; i++) {
                    // Example: a total of 2 binds images 0 and 1 and gives images 2 and 3 the
                    // empty cell. A total above four still touches only the four images.
                    if (i < count) {
                        ImageLoader.bindEntity(images[i], ds.get(i));
                    } else {
                        images[i].setBackgroundResource(R.drawable.empty_collection_cell);
                    }
                }
                int itemCount = collection.getItemCount();
                // The label uses the collection's own item count, not the loaded range: with 7
                // items it shows the numbered text even though at most four previews load.
                label.setText(itemCount > 0 ? formatString(R.string.COLLECTION_NUM, itemCount) : getString(R.string.COLLECTION));
            }
        });
    }

    public static void setFollowButton(TextView button, boolean following) {
        // The selected state mirrors following, so the button's state drawables can style both
        // cases.
        button.setText(following ? R.string.following : R.string.follow);
        button.setSelected(following);
    }

    /**
     * Bold text for a liked item; inverse puts it in white for dark backgrounds.
     */
    public static void setLikeTextStyle(TextView textView, boolean liked, boolean inverse) {
        textView.setTypeface(null, liked ? Typeface.BOLD : Typeface.NORMAL);
        // The color is set on every call, so a reused view always gets either the default text
        // color or white.
        textView.setTextColor(getColor(inverse ? R.color.white : R.color.default_text));
    }

    /**
     * Scales the bar from its left edge to the tier progress, a percentage.
     */
    public static void setTieringProgress(TierProgress progress, View bar) {
        bar.setPivotX(0);
        // Clamped to 0..1: 42 gives 0.42, 150 gives 1 and a negative value gives 0. The pivot at 0
        // keeps the left edge fixed.
        bar.setScaleX(Math.max(0f, Math.min(1f, progress.getProgress() / 100f)));
    }

    // ---- time

    /**
     * "two days left" style text for the time until end.
     */
    public static String formatTimeLeft(Date end) {
        // Whole seconds until the end; zero or a past end gives contest_ended. Example: an end 90
        // s ahead passes 90 to formatTimeAgo.
        long seconds = (end.getTime() - System.currentTimeMillis()) / 1000L;
        return seconds > 0 ? formatString(R.string.time_left, ViewUtils2.formatTimeAgo(seconds, true))
                : getString(R.string.contest_ended);
    }

    // ---- misc

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Calls the listener with the view's size once it has one.
     */
    public static void requestViewSize(final View view, final SizeListener listener) {
        // A positive width counts as laid out, and the listener is called at once, even when the
        // height is 0.
        if (view.getWidth() > 0) {
            listener.onSizeChanged(view.getWidth(), view.getHeight());
            return;
        }
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed before the callback so it fires only once; returning true lets the draw
                // go ahead.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                listener.onSizeChanged(view.getWidth(), view.getHeight());
                return true;
            }
        });
    }

    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * An animator listener for the end of the animation only.
     */
    public abstract static class AnimatorEndListener extends AnimatorListenerAdapter {
        @Override
        public abstract void onAnimationEnd(Animator animation);
    }

    /**
     * Box blur of a copy of the bitmap: each pixel becomes the mean of the (2 * radius + 1)
     * square around it, edges repeated.
     */
    public static Bitmap fastBlur(Bitmap source, int radius) {
        // Copies to a mutable ARGB_8888 bitmap, so the source stays unchanged and its pixels can
        // be read whatever its config.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass blurs rows into transposed, laid out h by w. The second pass treats those
        // columns as rows and writes back into pixels in the original layout.
        blurRows(pixels, transposed, w, h, radius);
        blurRows(transposed, pixels, h, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each row of src (w wide, h high) with a running sum and writes the result transposed
     * into dst, so a second call with w and h swapped blurs the columns and restores the layout.
     */
    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        // div is the window size; the four channels each keep a running sum over the same window.
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the sums for x = 0, with indexes clamped to the row so the first pixel repeats
            // to its left. Example with radius 1 on one channel's row 10, 20, 30, 40: the seed is
            // 10 + 10 + 20 = 40, written out as 40 / 3 = 13.
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                // >>> keeps alpha unsigned; >> with the 0xff mask extracts the other bytes.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // The index x * h + y is the transpose. After each write, the pixel entering at x
                // + radius + 1 is added and the one leaving at x - radius removed, both clamped.
                // For the row above, the sums then run 60, 90 and 110, giving 20, 30 and 36.
                dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int in = src[row + Math.min(x + radius + 1, w - 1)];
                int out = src[row + Math.max(x - radius, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Pops the view in from nothing: reset, then prepare and start.
     */
    public static class HeartAnimator {
        private final View view;

        public HeartAnimator(View view) {
            this.view = view;
        }

        public void reset() {
            // Cancelling first stops a running pop, so its end does not override the reset scale.
            view.animate().cancel();
            view.setScaleX(1f);
            view.setScaleY(1f);
        }

        public void prepare() {
            // Zero scale hides the view until start runs.
            view.setScaleX(0f);
            view.setScaleY(0f);
        }

        public void start() {
            // Scales back to 1 over 600 ms; the overshoot tension of 3 carries the view past full
            // size before it settles.
            view.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator(3f)).setDuration(600).start();
        }
    }
}
