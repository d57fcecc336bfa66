package co.dordenia.gc_proto_dev

interface Awaitable {
    /**
     * Finishes the result's own pending work before it is sent.
     */
    suspend fun await()

}
