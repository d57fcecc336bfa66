package co.dordenia.gc_proto_dev;

import java.io.IOException;

public abstract class HttpCalls {
    public static final com.squareup.okhttp.q_2 client = new com.squareup.okhttp.q_2();

    /**
     * Executes the request synchronously on the shared client.
     *
     * @return the HTTP response.
     * @throws IOException if the call was canceled or could not be executed.
     */
    public static com.squareup.okhttp.u execute(com.squareup.okhttp.s_2 request) throws IOException {
        com.squareup.okhttp.e_2 call = new com.squareup.okhttp.e_2(client, request);
        // The flag is checked and set under the call's own lock, so a second execute of the same
        // call throws.
        synchronized (call) {
            if (call.b) {
                throw new IllegalStateException("Already Executed");
            }
            call.b = true;
        }

        try {
            com.squareup.okhttp.l_2 dispatcher = call.a.c;

            // dispatcher.d is only changed while holding the dispatcher's lock.
            synchronized (dispatcher) {
                dispatcher.d.add(call);
            }

            com.squareup.okhttp.u result = call.b();

            // Callers never get null back; a null result becomes IOException "Canceled".
            if (result == null) {
                throw new IOException("Canceled");
            }
            return result;
        } finally {
            // Runs on every exit, including both thrown exceptions, so this call always follows
            // the add above.
            call.a.c.c(call);
        }
    }
}
