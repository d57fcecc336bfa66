/*
 * Signs in through Clever inside a WebView. onCreate loads the authorize URL and routes each
 * navigation through handleRedirect. handleRedirect ignores other URLs, pulls access_token from
 * the redirect's fragment, and calls NetworkAdaptor.logInWithClever with a role derived from the
 * REQUEST_KEY_SESSION_TYPE extra. On success it opens WelcomeActivity only if a valid session
 * exists.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Signs a teacher in with Clever: Clever's sign-in page runs in a WebView, and when it redirects
 * to the app's redirect URI with an access token in the fragment, the backend trades the token for
 * a session and the welcome screen opens the class home.
 */
public class CleverLoginActivity extends BaseActivity {

    /**
     * Kept so onDestroy can cancel the pending exchange; a second redirect replaces it.
     */
    private NetworkAdaptor.APICallback<AccountLoginResponse> mLoginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clever_login);
        WebView webView = (WebView) findViewById(R.id.clever_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps the WebView from loading the redirect URI itself; false
                // lets Clever's own pages load.
                return handleRedirect(request.getUrl().toString());
            }
        });
        webView.loadUrl(getString(R.string.clever_authorize_url));
    }

    @Override
    protected void onDestroy() {
        if (mLoginCallback != null) {
            mLoginCallback.cancel();
        }
        super.onDestroy();
    }

    /**
     * True when the URL is the redirect back to the app, which this then handles.
     */
    private boolean handleRedirect(String url) {
        if (!url.startsWith(getString(R.string.clever_redirect_uri))) {
            return false;
        }
        // The encoded fragment is split on "&" and each value is decoded on its own.
        // "access_token=ab%3Dc&token_type=bearer" yields the token "ab=c".
        String fragment = Uri.parse(url).getEncodedFragment();
        String accessToken = null;
        // A redirect without a fragment becomes an empty array, so the token stays null.
        for (String pair : fragment == null ? new String[0] : fragment.split("&")) {
            if (pair.startsWith("access_token=")) {
                // If the pair appears more than once, the last one wins.
                accessToken = Uri.decode(pair.substring("access_token=".length()));
            }
        }
        if (accessToken == null) {
            DialogUtils.showErrorMessage(this, getString(R.string.clever_sign_in_failed));
            // true is still returned, so the WebView stays on its current page under the error
            // message.
            return true;
        }

        // Callers set this extra; TeacherSignInActivity sends TEACHER.
        Session.SessionType sessionType = (Session.SessionType) getIntent().getSerializableExtra("REQUEST_KEY_SESSION_TYPE");
        mLoginCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void success(AccountLoginResponse response) {
                LoginUtils.handleTeacherLoginResponse(CleverLoginActivity.this, response);
                // handleTeacherLoginResponse may not leave a valid session. In that case the user
                // stays here, without a move to the welcome screen.
                if (Session.getInstance().hasValidSession()) {
                    Intent intent = new Intent(CleverLoginActivity.this, WelcomeActivity.class);
                    // CLEAR_TOP removes the activities above an existing WelcomeActivity in the
                    // task, this screen included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(CleverLoginActivity.this, error);
            }
        };
        NetworkAdaptor.logInWithClever(accessToken, Session.getLoginRoleForSessionType(sessionType), mLoginCallback);
        return true;
    }
}
