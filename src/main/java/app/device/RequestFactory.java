/*
 * Builds Volley GET requests that deliver the response body as a String, with a 30-second timeout
 * and no retries.
 */
package app.device;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class RequestFactory {

    public static Request<?> createGetRequest(String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                responseListener, errorListener);
        applyRetryPolicy(request);
        return request;
    }

    // Fails on the first error instead of retrying.
    private static void applyRetryPolicy(Request<?> request) {
        // Because retry() always rethrows, Volley passes the first failure, including a timeout,
        // straight to errorListener.
        request.setRetryPolicy(new RetryPolicy() {

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentTimeout() {
                // Timeout in milliseconds, the same for the single attempt each request gets.
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });

    }
}
