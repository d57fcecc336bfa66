/*
 * Long-press listener that consumes the press unless it lands on the hit type checked below inside
 * a WebView. Returning true suppresses the default long-press behavior; returning false lets it
 * run.
 */
package co.dordenia.gc_proto_dev;

import android.view.View;
import android.webkit.WebView;

public final class WebViewLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        WebView webView = view instanceof WebView ? (WebView) view : null;
        if (webView != null) {
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            // Long presses on editable text are left to the default handling
            if (hitTestResult != null && hitTestResult.getType() == 9) {
                return false;
            }
        }
        // Reached for views that are not WebViews, for a null hit result and for every other hit
        // type.
        return true;
    }
}
