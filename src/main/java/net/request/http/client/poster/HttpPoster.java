package net.request.http.client.poster;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Map;

/**
 * Sends form requests through one shared asynchronous client. Parameters with a null value are
 * left out, and the callback runs on the looper of the thread that created it.
 */
public class HttpPoster {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, Map<String, String> params, ResponseHandlerInterface callback) {
        client.get(url, new RequestParams(params), callback);
    }

    public static void post(String url, Map<String, String> params, ResponseHandlerInterface callback) {
        client.post(url, new RequestParams(params), callback);
    }

}
