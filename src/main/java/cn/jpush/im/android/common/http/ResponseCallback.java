package cn.jpush.im.android.common.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Handles the response of an http request, or its failure.
 */
public interface ResponseCallback {

    void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error);

    void handleResponse(HttpURLConnection urlConnection) throws IOException;
}
