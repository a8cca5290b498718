package com.norlarix.utils;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

/**
 * In-page JavaScript that detects the images on a document
 * 
 */
public class PVHtmlExtractor {
    /**
     * The images with sizes reported with the WebView's interface
     */
    private final ImmutableSet.Builder<URI> sizedImageUris;
    
    /**
     * The images with no sizes reported with the WebView's interface
     */
    private final ImmutableSet.Builder<URI> unsizedImageUris;
    
    private long startTime;
    private boolean callInDone;
    private final URL pageUrl;
    private final ExtractionListener listener;
    
    private static final ImmutableSet<String> allowedImageTypes = ImmutableSet.of(
            "image/jpeg",
            "image/png");
    
    private static final Pattern spritePattern = Pattern.compile("sprite", Pattern.CASE_INSENSITIVE);
    

    
    public interface ExtractionListener {
        void onExtracted(String title, URL url, String html, List<URL> urls, long timeElapsed);
    }
    
    public PVHtmlExtractor(URL pageUrl, ExtractionListener listener) {
        this.sizedImageUris = ImmutableSet.builder();
        this.unsizedImageUris = ImmutableSet.builder();
        this.callInDone = false;
        this.pageUrl = pageUrl;
        this.listener = listener;
        com.google.common.base.Preconditions.checkNotNull(pageUrl);
        com.google.common.base.Preconditions.checkNotNull(listener);
    }
    
    /**
     * Invokes the listener once the page has finished loading
     */
    @JavascriptInterface
    public void finish(final String title, final String urlString, final String html) {
        try {
            final com.google.common.collect.ImmutableList.Builder unionCollector = com.google.common.collect.ImmutableList.builder();
            // Sized images come before unsized ones in the list handed to the listener.
            final Iterable<URI> unionUris = Sets.union(sizedImageUris.build(), unsizedImageUris.build());
            for (final URI uri : unionUris)
                unionCollector.add(uri.toURL());
            
            // If the page URL string is malformed, the exception is logged and the listener is not
            // called. The elapsed time is measured from the last loadPage call.
            listener.onExtracted(title, new URL(urlString), html, unionCollector.build(), System.currentTimeMillis() - startTime);
        } catch (MalformedURLException e) {
            Logger.errorCaller(e);
        }
    }
    
    /** Convert a URL string into a fully qualified URL object */
    private URL absoluteUrl(final String url) {
        // A relative URL fails the first parse and is then resolved against the page URL. Null is
        // returned if both parses fail.
        URL maybeAbsoluteUrl = null;
        try {
            maybeAbsoluteUrl = new URL(url);
        } catch (final MalformedURLException e1) {
            Logger.errorCaller(e1);
            try {
                maybeAbsoluteUrl = new URL(pageUrl, url);
            } catch (final MalformedURLException e2) {
                Logger.errorCaller(e2);
            }
        }
        return maybeAbsoluteUrl;
    }
    
    
    /**
     * Reports one URL and its sizes from offsetWidth/Height and naturalWidth/Height.
     */
    @JavascriptInterface
    public void report(final String url, final int offsetWidth, final int offsetHeight, final int naturalWidth, final int naturalHeight) {
        Logger.debug("Image size: %s %dx%d (%dx%d)",url,naturalWidth, naturalHeight, offsetWidth, offsetHeight);
        // Ignore really long or really wide images
        final double aspectRatio = naturalWidth / (double)naturalHeight;
        final String mimeType = HttpURLConnection.guessContentTypeFromName(url);
        
        // A URL whose type cannot be guessed from its name is still accepted. Only a recognised
        // type other than JPEG or PNG is rejected.
        if (mimeType == null || allowedImageTypes.contains(mimeType)) {
            // Only images of at least 40000 natural pixels and with a width/height ratio strictly
            // between 0.33 and 3.0 are kept. For example, 200x200 passes, 199x200 fails on area,
            // and 600x200 fails because its ratio is exactly 3.0. A zero natural height leaves the
            // area at 0, so it fails before the ratio matters.
            if (naturalWidth * naturalHeight >= 40000 && aspectRatio < 3.0 && aspectRatio > 0.33) {
                // This is null when the URL parses neither on its own nor against the page URL.
                final URL urlString = absoluteUrl(url);
    
                // Any image whose path contains "sprite", in any case, is dropped. Only the path
                // is checked, so the host and query string cannot trigger it.
                if (urlString != null && !spritePattern.matcher(urlString.getPath()).find()) {
                    // A non-zero offset size means the image was laid out on the page. Images with
                    // both offsets at zero go to the unsized set.
                    if (offsetWidth > 0 || offsetHeight > 0) {
                        try {
                            sizedImageUris.add(urlString.toURI());
                        } catch (java.net.URISyntaxException e) {
                            Logger.errorCaller(e);
                        }
                    } else {
                        try {
                            unsizedImageUris.add(urlString.toURI());
                        } catch (java.net.URISyntaxException e) {
                            Logger.errorCaller(e);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Injects an {@link android.webkit.WebViewClient} into the web page
     * @param webPage {@link android.webkit.WebView}
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void injectInto(final WebView webPage) {
        // The flag is reset here so that a fresh injection calls in again after the next page
        // finishes.
        this.callInDone = false;
        webPage.getSettings().setJavaScriptEnabled(true);
        
        /**
         * To access the JavaScript interface from the WebView page, it must be accessed by the global window variable "NorlarixOut"
         */
        webPage.addJavascriptInterface(this, "NorlarixOut");
        webPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once for a single load. This flag runs the
                // script only once per injectInto call.
                if (!PVHtmlExtractor.this.callInDone) {
                    callIn(webPage);
                    callInDone = true;
                }
            }
        });
    }
    
    /**
     * Loads a {@link android.webkit.WebView} with the default page URL
     * 
     * @param webPage {@link android.webkit.WebView}
     */
    public void loadPage(final WebView webPage) {
        this.startTime = System.currentTimeMillis();
        webPage.loadUrl(pageUrl.toExternalForm());
    }
    
    /**
     * Calls into the {@link android.webkit.WebView} to extract presented information
     * 
     * @param webPage {@link android.webkit.WebView}
     */
    public void callIn(final WebView webPage) {
        // Every report call runs before finish in the same script, so finish sees all the images
        // reported for the page.
        webPage.loadUrl(
          "javascript:var imgs = document.getElementsByTagName('img');"
        + " for(var i = 0; i < imgs.length; ++i) {"
        +   " window.NorlarixOut.report(imgs[i].src, imgs[i].offsetWidth, imgs[i].offsetHeight, imgs[i].naturalWidth, imgs[i].naturalHeight);"
        + " };"
        + " window.NorlarixOut.finish(document.title, window.location.href, document.documentElement.outerHTML);"
        );
    }
}
