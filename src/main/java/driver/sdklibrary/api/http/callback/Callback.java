package driver.sdklibrary.api.http.callback;

import okhttp3.Response;

/**
 * Callback whose result is the response body as text.
 */
public abstract class Callback extends BaseRequestCallback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        // Reads the whole body into memory; the manager closes the response afterwards.
        return response.body().string();
    }
}
