/*
 * Final class with no fields or methods; its instances carry no state.
 */
package co.dordenia.gc_proto_dev;

public final class EmptyToken {
}
