/*
 * Loads the prompt library web page in a WebView, choosing the URL from the intent's extras. When
 * the intent carries a PromptShareToken, it also starts PromptLibraryPreviewActivity on top, so
 * the shared activity appears over the library. That start is skipped when the activity is
 * recreated.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The prompt library, a web page of the backend: at its start, or at the collection, author profile
 * or "my library" tab the intent names. A shared activity named by a PromptShareToken opens in
 * PromptLibraryPreviewActivity over it.
 */
public class PromptLibraryActivity extends ToolbarBaseActivity {
    /**
     * The extra key is shared with PromptLibraryPreviewActivity, which reads the token under the
     * same name.
     */
    static final String SHARE_TOKEN_KEY = "REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_library);

        WebView webView = findViewById(R.id.prompt_library_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getLibraryUrl(getIntent()));

        PromptShareToken shareToken = (PromptShareToken) getIntent().getSerializableExtra(SHARE_TOKEN_KEY);
        // savedInstanceState is non-null only on recreation, such as after a rotation, so the
        // preview opens once per launch and not again each time.
        if (shareToken != null && savedInstanceState == null) {
            startActivity(new Intent(this, PromptLibraryPreviewActivity.class).putExtra(SHARE_TOKEN_KEY, shareToken));
        }
    }

    /**
     * Builds the base library URL on the current API endpoint. It is package-visible so the
     * preview screen builds its URL from the same base.
     */
    static String getLibraryUrl() {
        return NetworkAdaptor.getInstance().getApiEndPoint() + "/class_app_redirect/activities/library";
    }

    /**
     * Precedence is fixed: an override extra wins, then the my-library flag, then the plain
     * library page.
     */
    private static String getLibraryUrl(Intent intent) {
        PromptLibraryUtils.WebViewOverrideUrl override =
                (PromptLibraryUtils.WebViewOverrideUrl) intent.getSerializableExtra(PromptLibraryUtils.WebViewOverrideUrl.WEBVIEW_URL_OVERRIDE_KEY);
        if (override != null) {
            switch (override.getUrlType()) {
                case AUTHOR_PROFILE:
                case SHARE_LINK_AUTHOR_PROFILE:
                    return PromptLibraryUtils.getAuthorProfileLinkFromPublicProfileId(override.getUrlParam());
                default:
                    // Any override type other than the two profile types is treated as a
                    // collection id. For example, param "abc" gives <base>?collection=abc, with
                    // the value inserted as it is.
                    return getLibraryUrl() + "?collection=" + override.getUrlParam();
            }
        }
        if (intent.getBooleanExtra("REQUEST_KEY_SHOULD_OPEN_MY_LIBRARY_TAB", false)) {
            return getLibraryUrl() + "?tab=my_library";
        }
        return getLibraryUrl();
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.prompt_library_title);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }
}
