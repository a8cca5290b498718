/*
 * Coordinates the two things a text layout must wait for: a PNG image for every token view and the
 * size metrics of those tokens. start registers with the event bus, asks the image loader for each
 * token's URL built from font, point size and color, and requests metrics unless they are ready or
 * already in flight. Image-load events count down pendingImages, and the metrics callback sets
 * metricsReady. When both are done the listener gets onLayoutReady and the task unregisters.
 * Changing views, font or color cancels the running request and image loads, so start has to be
 * called again afterwards.
 */
package com.norlarix.app.create.text;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextLayoutTask implements TextMetrics.MetricsCallback {
    private int point;
    private List<TextTokenView> views;
    private String color;
    private int fontId;
    private List<TextLine> lines;
    /**
     * Receives the image, metrics and ready callbacks. It may be null, in which case only the
     * internal state advances.
     */
    private LayoutListener metrics;
    private JsonObjectRequest request;
    /**
     * Set once a non-null metrics map arrives, and cleared by every cancelRequest.
     */
    private boolean metricsReady;
    // Token images still waiting to load
    private int pendingImages;

    public TextLayoutTask(LayoutListener metrics) {
        point = 0;
        color = "";
        fontId = 0;
        lines = new ArrayList<TextLine>();
        this.metrics = null;
        request = null;
        metricsReady = false;
        pendingImages = 0;

        this.metrics = metrics;
    }

    public void setViews(List<TextTokenView> views) {
        // Cancels against the old views before they are replaced.
        cancelRequest();
        cancelImageLoads();
        this.views = views;
        // Every token view stays pending until its own load event arrives, so an empty list starts
        // with zero pending images.
        pendingImages = this.views.size();
    }

    private void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        metricsReady = false;
    }

    private void cancelImageLoads() {
        if (views != null && views.size() > 0) {
            for (PVNetworkImageView view : views) {
                view.cancelLoad();
            }
        }
    }

    public void setFontId(int fontId) {
        // Only a real change cancels, so setting the same font keeps the request and the loads
        // running.
        if (fontId != this.fontId) {
            cancelRequest();
            cancelImageLoads();
            this.fontId = fontId;
        }
    }

    public void setColor(String color) {
        // A null or empty color is ignored and the previous one kept. A new color resets the image
        // count, and cancelRequest also clears metricsReady, so metrics are requested again on the
        // next start.
        if (!this.color.equals(color) && color != null && color.length() != 0) {
            cancelRequest();
            cancelImageLoads();
            this.color = color;
            if (views != null) {
                pendingImages = views.size();
            }
        }
    }

    public String getColor() {
        return color;
    }

    public int getFontId() {
        return fontId;
    }

    public List<TextTokenView> getViews() {
        return views;
    }

    public void start() {
        // The isRegistered check keeps a repeated start from registering twice, which the event
        // bus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // setViews must be called first, since views is iterated here without a null check.
        for (TextTokenView view : views) {
            ImageLoader.loadUrl(view, view.getImageUrl(fontId, point, color));
        }

        // A request is sent only when none is pending and metrics have not arrived. measure may
        // call back synchronously and return null when every token is cached, which leaves request
        // null.
        if (!metricsReady && request == null) {
            request = TextMetrics.measure(views, fontId, point, this);
        }
    }

    @Override
    public void onMetrics(Map<String, TextMetrics> metricsMap, int fontId) {
        // A failed response passes a null map: the layout needs metrics, so the request is dropped
        // and the next start() asks again.
        if (metricsMap == null) {
            request = null;
            return;
        }
        if (metrics != null) {
            metrics.onMetricsLoaded(this, metricsMap);
        }

        metricsReady = true;
        notifyIfComplete();
    }

    /**
     * Unregistering once both parts are in stops later image events from reaching this task.
     */
    private void notifyIfComplete() {
        if (isComplete()) {
            if (metrics != null) {
                metrics.onLayoutReady(this);
            }
            EventBus.getDefault().unregister(this);
        }
    }

    public boolean isComplete() {
        // Example: with three views, metrics loaded and two image events counted, pendingImages is
        // 1 and this returns false.
        return metricsReady && views != null && pendingImages <= 0;
    }

    public void cancel() {
        // Unregisters first so that no further image events change the count during cancellation.
        EventBus.getDefault().unregister(this);
        cancelRequest();
        cancelImageLoads();
    }

    public void onEventMainThread(Events.MainThreadEvent e) {
        PVNetworkImageView view = e.viewRef.get();

        // Failed loads are ignored, so a view whose image failed stays pending and the layout
        // remains incomplete until that view loads.
        if (e.success && view != null) {
            for (TextTokenView tokenView : views) {
                // Identity comparison: the event's view must be the same object as one in this
                // task's list, not merely an equal one.
                if (tokenView == view) {
                    pendingImages--;

                    if (metrics != null) {
                        try {
                            // If the URL string cannot be parsed, only the listener call is
                            // skipped; the count and the completion check still run.
                            metrics.onImageLoaded(this, view, new URL(e.url));
                        } catch (MalformedURLException ex) {
                            ex.printStackTrace();
                        }
                    }

                    notifyIfComplete();
                }
            }
        }
    }

    /**
     * onMetricsLoaded and onImageLoaded fire as each part arrives, and onLayoutReady fires after
     * both the metrics and all images are in.
     */
    public interface LayoutListener {
        void onImageLoaded(TextLayoutTask task, PVNetworkImageView view, URL url);
        void onLayoutReady(TextLayoutTask task);
        void onMetricsLoaded(TextLayoutTask task, Map<String, TextMetrics> metrics);
    }
}
