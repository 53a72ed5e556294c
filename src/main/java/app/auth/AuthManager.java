/*
 * Signs a user in through a chain of asynchronous Volley requests. login stores the credentials
 * and asks for a salt; the salt reply hashes the password and requests a session; the session
 * reply saves the credentials and session id, then asks for the rank. Each reply handler queues
 * the next step, and all steps share handleNetworkError. When the server cannot be reached, the
 * credentials saved by the last successful online login allow an offline sign-in. Logged-in state,
 * credentials, session id and rank all live in AppSettings rather than in this object.
 */
package app.auth;

import android.content.Context;
import android.util.Log;

import app.device.AppSettings;
import app.device.ParameterLabels;
import app.device.RequestFactory;
import app.device.ResponseParser;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.selvito.sabikcontrol.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class AuthManager {

    private static final String TAG = AuthManager.class.getName();
    private static AuthManager instance = null;

    private final ApiUrls urls;
    private final RequestQueue requestQueue;
    private final Context context;
    /**
     * username and password hold the attempt in progress, and the later reply handlers read them.
     * A second login call before the chain finishes replaces the values those handlers use.
     */
    private String password;

    private String username;

    /**
     * May be null. Every notification checks it first, and outcomes reached while it is null are
     * still written to AppSettings.
     */
    private LoginListener listener;

    private AuthManager(Context context) {
        this.username = null;
        this.password = null;
        this.context = context;
        this.urls = ApiUrls.getInstance(context);
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Creates the single instance lazily. The first caller's context is kept, and later arguments
     * are ignored.
     */
    public static AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    /**
     * Shared error handler for every step of the chain. NetworkError, TimeoutError and unlisted
     * HTTP status codes fall back to offline sign-in, while 403, 404 and 500 are reported as
     * failures. For example, a 502 reply tries the stored credentials and, if they do not match,
     * reports "ErrorCode: 502" followed by the network-error text.
     */
    private void handleNetworkError(VolleyError error) {
        Log.e(TAG, "Network Error: " + error);

        if (error instanceof NetworkError || error instanceof TimeoutError) {
            handleOfflineLogin(error.getClass().getSimpleName());
            return;
        }

        if (error.networkResponse != null) {
            switch (error.networkResponse.statusCode) {
                case 403:
                    notifyLoginError(context.getString(R.string.error_access_denied));
                    break;
                case 404:
                    notifyLoginError(context.getString(R.string.error_not_found));
                    break;
                case 500:
                    notifyLoginError(context.getString(R.string.error_internal_error));
                    break;
                default:
                    handleOfflineLogin("ErrorCode: " + error.networkResponse.statusCode);
            }
        } else {
            // Any other error without an HTTP response ends the attempt without trying offline
            // sign-in.
            notifyLoginError("Network error");
        }
    }

    private void handleRankResponse(String response) {
        // Starts as undefined, so a parse failure leaves nothing to store and no success is sent.
        int rank = UserSession.UserRank.USER_RANK_UNDEFINED.getValue();

        try {
            rank = ResponseParser.parseRank(response);
        } catch (XmlPullParserException | IOException e) {
            notifyLoginError("failed to parse rank response");
            e.printStackTrace();
        }

        // Only a defined rank is saved and reported as success. A parsed value equal to the
        // undefined marker ends the chain without a listener call.
        if (rank != UserSession.UserRank.USER_RANK_UNDEFINED.getValue()) {
            AppSettings.setUserRank(context, rank);
            if (listener != null) {
                listener.onLoginSuccess();
            }
        }

    }

    /**
     * Second step: ParameterLabels.hashPassword combines the pending password with the salt, and
     * only the result goes into the login URL.
     */
    private void handleSaltResponse(String response) {
        SaltResponse salt = null;

        try {
            salt = ResponseParser.parseSalt(response);
        } catch (XmlPullParserException | IOException e) {
            notifyLoginError("failed to parse login response");
            e.printStackTrace();
        }

        // A failed parse leaves salt null, so no login request follows the error already reported.
        if (salt != null) {
            String hashedPassword = ParameterLabels.hashPassword(password, salt.getSalt());
            Request<?> request = RequestFactory.createGetRequest(urls.buildLoginUrl(this.username, hashedPassword), this::handleLoginResponse, this::handleNetworkError);
            requestQueue.add(request);
        }
    }

    /**
     * Third step. A session id is taken as acceptance, so the logged-in flag, credentials and
     * session are saved before the rank is fetched. The listener's success still waits for the
     * rank reply.
     */
    private void handleLoginResponse(String response) {
        String sessionId = null;

        try {
            sessionId = ResponseParser.parseLogin(response);
        } catch (XmlPullParserException | IOException e) {
            notifyLoginError("failed to parse login response");
            e.printStackTrace();
            return;
        }

        // The credentials are kept for offline sign-in only once the server gave a session.
        if (sessionId != null) {
            AppSettings.setLoggedIn(context, true);
            AppSettings.setUsername(context, this.username);
            AppSettings.setPassword(context, this.password);
            AppSettings.setSessionId(context, sessionId);
            Request<?> request = RequestFactory.createGetRequest(urls.buildRankUrl(sessionId), this::handleRankResponse, this::handleNetworkError);
            requestQueue.add(request);
        } else {
            // A reply without a session is a refusal.
            notifyLoginError(context.getString(R.string.error_access_denied));
        }
    }

    /**
     * Every failure clears the logged-in flag before telling the listener, so isLoggedIn and
     * getSavedSession report no session afterwards.
     */
    private void notifyLoginError(String message) {
        AppSettings.setLoggedIn(context, false);
        if (listener != null) {
            listener.onLoginError(message);
        }
    }

    /**
     * Compares the attempted credentials with those saved by the last successful online login. On
     * a match the user is signed in without a server call, reusing whatever session id and rank
     * are already stored.
     */
    private void handleOfflineLogin(String errorMessage) {
        String lastUsername = AppSettings.getUsername(context);
        String lastPwd = AppSettings.getPassword(context);
        if (lastUsername.equals(username) && lastPwd.equals(password)) {
            AppSettings.setLoggedIn(context, true);
            if (listener != null) {
                listener.onLoginSuccess();
            }
        } else {
            notifyLoginError(errorMessage + " " + context.getString(R.string.login_network_error));
        }

    }

    public void markLoggedOut() {
        AppSettings.setLoggedIn(context, false);
    }

    /**
     * Clears the local flag before the request is sent, so the user is logged out locally even if
     * the server is unreachable. The reply is ignored, and errors are only logged.
     */
    public void logout() {
        String sessionID = AppSettings.getSessionId(context);
        String url = urls.buildLogoutUrl(sessionID);
        markLoggedOut();

        Request<?> request = RequestFactory.createGetRequest(url, (response) -> {}, (error) -> {
            if (error != null && error.networkResponse != null) {
                Log.e(TAG, "Logout Error: " + error + " with status code: " + error.networkResponse.statusCode);
            } else {
                Log.e(TAG, "Logout Error: " + error + ". No network.");
            }
        });
        requestQueue.add(request);
    }

    /**
     * Rebuilds a session from AppSettings only while the logged-in flag is set, and otherwise
     * returns null. The stored rank goes through UserRank.fromValue, which gives null for a code
     * with no matching constant.
     */
    public UserSession getSavedSession() {
        if (isLoggedIn()) {
            String username = AppSettings.getUsername(context);
            String password = AppSettings.getPassword(context);
            String sessionId = AppSettings.getSessionId(context);
            int rank = AppSettings.getUserRank(context);

            return new UserSession(username, password, sessionId, UserSession.UserRank.fromValue(rank));
        }

        return null;
    }

    public boolean isLoggedIn() {
        return AppSettings.isLoggedIn(context);
    }

    /**
     * First step: remembers the credentials for the later handlers and requests the user's salt.
     * Call setListener before this, since the outcome arrives only through the listener.
     */
    public void login(String username, String password) {
        this.username = username;
        this.password = password;
        Request<?> request = RequestFactory.createGetRequest(urls.buildSaltUrl(username), this::handleSaltResponse, this::handleNetworkError);
        requestQueue.add(request);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public interface LoginListener {
        void onLoginSuccess();
        void onLoginError(String message);
    }
}
