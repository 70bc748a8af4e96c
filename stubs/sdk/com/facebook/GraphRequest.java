// Stand-in for the Facebook SDK's GraphRequest (the "me" request only), used because that SDK is not
// available here. It answers, on the main looper, the token's user as
// {"id":..,"name":..,"picture":{"data":{"url":..}}}.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /** The stand-in always answers id, name and picture, whatever fields are asked for. */
    public void setParameters(Bundle parameters) {
    }

    /**
     * No network is used; the answer is posted to the main looper and arrives when it idles.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject me = new JSONObject()
                            .put("id", token.userId)
                            .put("name", token.userName)
                            .put("picture", new JSONObject().put("data", new JSONObject().put("url", token.pictureUrl)));
                    callback.onCompleted(me, new GraphResponse());
                } catch (JSONException e) {
                    throw new FacebookException(e.toString());
                }
            }
        });
    }
}
