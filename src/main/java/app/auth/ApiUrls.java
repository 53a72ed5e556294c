/*
 * Builds the query URLs for the server's salt, login, rank and logout calls and sends a version
 * probe. Every URL starts from a base address read from AppSettings on each call, so a changed
 * setting takes effect at once. An empty or missing stored address falls back to the built-in
 * default, which isDefaultBaseUrl compares against. One shared instance is created by the first
 * getInstance call, and its Volley queue is used only by checkVersion.
 */
package app.auth;

import android.content.Context;
import android.net.Uri;

import app.device.AppSettings;
import app.device.RequestFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ApiUrls {

    private static ApiUrls instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private ApiUrls(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Creates the single instance lazily. The context passed on the first call is kept for its
     * lifetime, and later arguments are ignored.
     */
    public static ApiUrls getInstance(Context context) {
        if (instance == null) {
            instance = new ApiUrls(context);
        }
        return instance;
    }

    /**
     * The username goes through Uri.encode, so a name like "a b" becomes un=a%20b, while the hash
     * from the salt step is appended as passed in.
     */
    public String buildLoginUrl(String username, String hashedPwd) {
        return getBaseUrl() + "?q=login&un=" + Uri.encode(username) + "&pw=" + hashedPwd + "&val=android&val2=[application_version]";
    }

    public String buildLogoutUrl(String sessionId) {
        return getBaseUrl() + "?q=logout&sid=" + sessionId;
    }

    public String buildRankUrl(String sessionId) {
        return getBaseUrl() + "?q=rank&sid=" + sessionId;
    }

    public String buildSaltUrl(String username) {
        return getBaseUrl() + "?q=salt&un=" + Uri.encode(username);
    }

    /**
     * Reads the setting each time instead of caching it, so setBaseUrl and resetBaseUrl apply to
     * the very next URL built.
     */
    public String getBaseUrl() {
        String addr = AppSettings.getServerAddress(context);
        if (addr == null || addr.equals("")) {
            addr = "https://server.example";
        }
        return addr;
    }

    public boolean isDefaultBaseUrl() {
        return "https://server.example".equals(getBaseUrl());
    }

    /**
     * Stores null, which getBaseUrl treats like an empty value and replaces with the default.
     */
    public void resetBaseUrl() {
        setBaseUrl(null);
    }

    public void setBaseUrl(String addr) {
        AppSettings.setServerAddress(context, addr);
    }

    /**
     * Probes the given address rather than the stored base, so a candidate server can be checked
     * before setBaseUrl stores it. Any response counts as success, and its body is ignored.
     */
    public void checkVersion(String url, VersionListener listener) {
        String versionUrl = url + "?q=version";
        Request<?> request = RequestFactory.createGetRequest(versionUrl, (response) -> listener.onSuccess(), error -> listener.onError());
        requestQueue.add(request);
    }

    public interface VersionListener {
        void onError();
        void onSuccess();
    }
}
