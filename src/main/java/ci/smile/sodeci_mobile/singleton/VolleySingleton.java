/*
 * Builds one process-wide instance on first use, and one Volley queue on the first getRequestQueue
 * call. That queue's HurlStack passes every URL through a rewriter before it connects. Both
 * getters are synchronized, so first calls made at the same time still create a single instance
 * and a single queue.
 */
package ci.smile.sodeci_mobile.singleton;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue, built on the application context.
 * When the system property "sodeci.server" names an origin (e.g. http://127.0.0.1:8089), every
 * request goes to that origin, its path and query kept; unset, the URLs stand as written.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final Context context;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // Keeping the application context means the long-lived singleton holds no activity. The
        // context passed to any later getInstance call is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // The property is read on every request, so changing it redirects the next
                    // request without rebuilding the queue. For example, the server plus a path of
                    // /api/agences and a query of page=2 gives server + "/api/agences?page=2". The
                    // original scheme, host, port and fragment are dropped.
                    String server = System.getProperty("sodeci.server");
                    if (server == null || server.isEmpty()) {
                        return originalUrl;
                    }
                    Uri uri = Uri.parse(originalUrl);
                    String query = uri.getEncodedQuery();
                    return server + uri.getEncodedPath() + (query == null ? "" : "?" + query);
                }
            }));
        }
        return requestQueue;
    }
}
