/*
 * Process-wide map from request key to in-flight OkHttp call, iterated in insertion order.
 */
package co.dordenia.gc_proto_dev;

import java.util.LinkedHashMap;

public abstract class PendingRequests {
    public static final LinkedHashMap<String, com.squareup.okhttp.Call> pending = new LinkedHashMap<>();

}
