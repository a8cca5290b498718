/*
 * An SslHttpStack with no extra rewriter and no socket factory, so only the custom-scheme rewrite
 * applies and HurlStack uses its default sockets.
 */
package com.norlarix.network;

/**
 * Stack for the production hosts. Session cookies come from the CookieHandler NetworkSetup
 * installs and the client headers from BaseApiRequest.getHeaders. It keeps SslHttpStack's scheme
 * mapping, because a custom host set later in the developer settings only reaches AppConfig.
 */
public class AuthHttpStack extends SslHttpStack {

    public AuthHttpStack() {
        super(null, null);
    }
}
