package co.dordenia.gc_proto_dev;

public interface Awaitable {
    /**
     * The return type is Object, so the caller has to cast the result.
     */
    Object await(kotlin.coroutines.c_2 continuation);
}
