package co.dordenia.gc_proto_dev;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class HttpCalls {
    public static final OkHttpClient client = new OkHttpClient();

    /**
     * Executes the request synchronously on the shared client.
     *
     * @return the HTTP response.
     * @throws IOException if the call was canceled or could not be executed.
     */
    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
