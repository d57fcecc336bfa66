/*
 * Coroutine exception handler tied to one JavascriptHandler and one incoming message: any uncaught
 * exception in the coroutine goes to JavascriptHandler.Companion.sendResult together with that
 * message's id and action.
 */
package co.dordenia.gc_proto_dev.handlers;

import co.dordenia.gc_proto_dev.JavascriptMessage;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ExceptionLogger extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final JavascriptHandler handler;
    public final JavascriptMessage message;

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        // Id and action are read from the message when the exception arrives, not when the handler
        // is built.
        String messageId = this.message.getMessageId();
        String action = this.message.getAction();
        JavascriptHandler.Companion.sendResult(this.handler, exception, messageId, action);
    }

    public ExceptionLogger(JavascriptHandler handler, JavascriptMessage message) {
        // Registering under CoroutineExceptionHandler.Key is what lets the coroutine context find
        // this element when a launched coroutine fails.
        super(CoroutineExceptionHandler.Key);

        this.handler = handler;
        this.message = message;
    }
}
