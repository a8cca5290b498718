// Stand-in for android.net.http.AndroidHttpClient (left the SDK in API 23): an Apache HttpClient that sends the given User-Agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        // Sets only the User-Agent; Android's newInstance also sets timeouts and turns off
        // redirects.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
