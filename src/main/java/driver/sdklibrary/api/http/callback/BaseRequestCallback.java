package driver.sdklibrary.api.http.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callback of one request made through HttpRequestManager. onBefore, onResponse or onError and
 * onAfter run on the main thread; parseNetworkResponse runs on OkHttp's thread. id is the request
 * id given by the manager.
 */
public abstract class BaseRequestCallback<T> {

    /**
     * Called before the request is sent.
     */
    public void onBefore(Request request, int id) {
    }

    /**
     * Called last, after onResponse or onError.
     */
    public void onAfter(int id) {
    }

    /**
     * Turns the successful response into the result; an exception here is reported to onError.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /**
     * Also receives cancellations, as an IOException with the message "Canceled!", and HTTP codes
     * outside 200-299.
     */
    public abstract void onError(Call call, Exception e, int id);

    /**
     * response is whatever parseNetworkResponse returned, possibly null.
     */
    public abstract void onResponse(T response, int id);
}
