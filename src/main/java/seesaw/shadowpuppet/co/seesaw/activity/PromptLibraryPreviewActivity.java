/*
 * Loads the library page for one shared activity in a WebView, reusing the library's layout. The
 * URL is the base library URL with the token's activity id and share token as query parameters.
 * The intent must carry the token under PromptLibraryActivity.SHARE_TOKEN_KEY, because onCreate
 * reads its fields directly.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;

/**
 * The prompt library's page of one shared activity, named by the PromptShareToken the intent holds.
 */
public class PromptLibraryPreviewActivity extends ToolbarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_library);

        PromptShareToken shareToken = (PromptShareToken) getIntent().getSerializableExtra(PromptLibraryActivity.SHARE_TOKEN_KEY);
        WebView webView = findViewById(R.id.prompt_library_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // For activity id "a1" and token "t9" this gives <base>?activity=a1&share_token=t9, with
        // both values inserted as they are.
        webView.loadUrl(PromptLibraryActivity.getLibraryUrl() + "?activity=" + shareToken.activityId + "&share_token=" + shareToken.shareToken);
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
