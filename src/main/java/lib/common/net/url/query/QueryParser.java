package lib.common.net.url.query;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryParser {

    /**
     * The decoded query parameters of the URL, in their order; a repeated name keeps its first
     * value.
     */
    public static Map<String, String> parse(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

}
