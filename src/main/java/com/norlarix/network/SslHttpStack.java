/*
 * A HurlStack whose URL rewriter first applies AppConfig.toCustomScheme and only then the optional
 * caller rewriter, so the caller's rewriter sees the rewritten scheme.
 */
package com.norlarix.network;

import com.android.volley.toolbox.HurlStack;
import com.norlarix.AppConfig;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stack for a custom host from the developer settings: the socket factory NetworkSetup passes
 * accepts that host's certificate, and URLs on the host get the scheme its setting names.
 */
public class SslHttpStack extends HurlStack {

    public SslHttpStack(final UrlRewriter rewriter, SSLSocketFactory sslSocketFactory) {
        super(new UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                url = AppConfig.toCustomScheme(url);
                // A null rewriter leaves the URL as toCustomScheme returned it.
                return rewriter == null ? url : rewriter.rewriteUrl(url);
            }
        }, sslSocketFactory);
    }
}
