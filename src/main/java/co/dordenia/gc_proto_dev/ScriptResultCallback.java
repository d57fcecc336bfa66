/*
 * WebView value callback that discards the Boolean result it receives.
 */
package co.dordenia.gc_proto_dev;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback<Boolean> {
    // The result is ignored
    @Override
    public final void onReceiveValue(Boolean ignored) {
    }
}
