/*
 * Interface with no methods; implementing it adds no behavior or obligations.
 */
package co.dordenia.gc_proto_dev.handlers;

public interface HandlerMarker {
}
