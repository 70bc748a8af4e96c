/*
 * Builds POST requests from a field map, either form-encoded or multipart with files, attaches the
 * caller's tag, and runs them on one lazily created OkHttpClient whose dispatcher also serves
 * cancel. execute numbers each request, calls onBefore, then enqueues; OkHttp's callback turns
 * cancellation, non-2xx status and parse errors into failures. sendFailure and sendSuccess hop
 * back through mainHandler, so each request ends in one of onError or onResponse, then onAfter.
 */
package driver.sdklibrary.api.http;

import android.os.Handler;
import android.os.Looper;

import driver.sdklibrary.api.http.callback.BaseRequestCallback;
import driver.sdklibrary.logging.OkHttpLogger;
import driver.sdklibrary.logging.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the SDK's requests through one shared OkHttpClient. Every request carries a tag so its
 * owner can cancel it, and gets an id from a counter that is passed to each callback. onBefore,
 * onResponse or onError and onAfter run on the main thread, parseNetworkResponse on OkHttp's thread.
 */
public class HttpRequestManager {

    /**
     * Message of the error a cancelled request reports.
     */
    private static final String CANCELED_MESSAGE = "Canceled!";

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * volatile so the double-checked getInstance never hands another thread a partly constructed
     * manager.
     */
    private static volatile HttpRequestManager instance;

    /**
     * One client for all requests, so cancel can search a single dispatcher for tagged calls.
     */
    private final OkHttpClient client;
    private final Handler mainHandler;
    /**
     * Starts at 0 and incrementAndGet is used, so the first request gets id 1; after
     * Integer.MAX_VALUE it wraps to negative ids.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    private HttpRequestManager() {
        client = new OkHttpClient();
        // Bound to the main looper, so posted runnables run on the UI thread whichever thread
        // built the manager.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static HttpRequestManager getInstance() {
        // The outer check skips the lock once set; the inner one stops two threads that both saw
        // null from each creating one.
        if (instance == null) {
            synchronized (HttpRequestManager.class) {
                if (instance == null) {
                    instance = new HttpRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Form-encoded POST of params to url.
     */
    public <T> void postForm(String url, Object tag, Map<String, String> params,
                             BaseRequestCallback<T> callback) {
        checkArguments(url, callback);
        FormBody.Builder body = new FormBody.Builder();
        // A null map sends an empty form body; fields are added in the map's iteration order.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.add(param.getKey(), param.getValue());
            }
        }
        execute(buildRequest(url, tag, body.build()), callback);
    }

    /**
     * Multipart POST: params as text parts and each file as an application/octet-stream part
     * named fileKey.
     */
    public <T> void postMultipart(String url, Object tag, Map<String, String> params, String fileKey,
                                  List<File> files, BaseRequestCallback<T> callback) {
        checkArguments(url, callback);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        if (files != null) {
            for (File file : files) {
                // The part's file name is the file's own name, not fileKey; several files all
                // share the same part name.
                body.addFormDataPart(fileKey, file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
        }
        execute(buildRequest(url, tag, body.build()), callback);
    }

    /**
     * Cancels the queued and running requests carrying tag; each reports onError with
     * "Canceled!".
     */
    public void cancel(Object tag) {
        if (tag == null) {
            Preconditions.throwIllegalArgument("tag can not be null.");
        }
        // Both lists are searched because a call may still wait in the queue or already be in
        // flight; tags match by equals, and requests sent with a null tag never match.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private void checkArguments(String url, BaseRequestCallback<?> callback) {
        if (url == null) {
            Preconditions.throwIllegalArgument("url can not be null.");
        }
        if (callback == null) {
            Preconditions.throwIllegalArgument("callback can not be null.");
        }
    }

    private Request buildRequest(String url, Object tag, RequestBody body) {
        return new Request.Builder().url(url).tag(tag).post(body).build();
    }

    /**
     * Calls onBefore on the main thread and then enqueues the call, so parseNetworkResponse never
     * runs before onBefore.
     */
    private <T> void execute(final Request request, final BaseRequestCallback<T> callback) {
        // The id is drawn on the caller's thread before the hop to the main thread, so ids follow
        // the order of the calls.
        final int id = requestCounter.incrementAndGet();
        final Call call = client.newCall(request);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request, id);
                // Enqueued only inside the runnable; when execute is called off the main thread, a
                // cancel(tag) made before this runnable runs finds no call in the dispatcher.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        sendFailure(call, e, callback, id);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A call cancelled after its response arrived still ends as a failure,
                            // never as a parsed result.
                            if (call.isCanceled()) {
                                sendFailure(call, new IOException(CANCELED_MESSAGE), callback, id);
                                return;
                            }
                            // isSuccessful covers codes 200 to 299; for example a 404 reaches
                            // onError as "request failed, response code is: 404".
                            if (!response.isSuccessful()) {
                                sendFailure(call, new IOException("request failed, response code is: "
                                        + response.code()), callback, id);
                                return;
                            }
                            // Parsing runs on OkHttp's thread, so blocking body reads stay off the
                            // UI thread; any exception it throws goes to the catch below.
                            T result = callback.parseNetworkResponse(response, id);
                            sendSuccess(result, callback, id);
                        } catch (Exception e) {
                            sendFailure(call, e, callback, id);
                        } finally {
                            // Closing in finally releases the response on every path: cancel, bad
                            // status, parse error or success.
                            response.close();
                        }
                    }
                });
            }
        });
    }

    private <T> void sendFailure(final Call call, Exception e, final BaseRequestCallback<T> callback,
                                 final int id) {
        // OkHttp reports a cancellation in several ways ("Canceled", "Socket closed"); all of
        // them become the one message callbacks know.
        final Exception error = call.isCanceled() ? new IOException(CANCELED_MESSAGE) : e;
        OkHttpLogger.logError("request " + id + " to " + call.request().url() + " failed: " + error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, error, id);
                callback.onAfter(id);
            }
        });
    }

    private <T> void sendSuccess(final T result, final BaseRequestCallback<T> callback, final int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, id);
                callback.onAfter(id);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Already on the main thread the runnable runs at once, so onBefore fires before postForm
        // or postMultipart returns; otherwise it waits for the main loop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
