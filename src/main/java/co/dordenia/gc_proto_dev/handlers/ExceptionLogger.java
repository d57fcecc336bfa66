package co.dordenia.gc_proto_dev.handlers;

import co.dordenia.gc_proto_dev.JavascriptMessage;

import kotlinx.coroutines.y_2;
import kotlinx.coroutines.z_2;

/**
 * Any exception that reaches this handler goes to JavascriptHandler.sendResult, together with the
 * failing message's id and action.
 */
public final class ExceptionLogger extends kotlin.coroutines.a_2 implements z_2 {
    public final JavascriptHandler handler;
    public final JavascriptMessage message;

    @Override
    public final void handleException(kotlin.coroutines.i_2 context, Throwable exception) {
        String messageId = this.message.getMessageId();
        String action = this.message.getAction();
        JavascriptHandler.sendResult(this.handler, exception, messageId, action);
    }

    public ExceptionLogger(JavascriptHandler handler, JavascriptMessage message) {
        super(y_2.b);
        this.handler = handler;
        this.message = message;
    }
}
