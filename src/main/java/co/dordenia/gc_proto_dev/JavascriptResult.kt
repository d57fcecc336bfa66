package co.dordenia.gc_proto_dev

/** Whatever a handler answers the page with: a payload, a string, a map, or an error. */
typealias JavascriptResult = Any
