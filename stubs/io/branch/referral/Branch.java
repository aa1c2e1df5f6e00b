/*
 * Stand-in for the Branch deep-link SDK, whose servers can't be had here. A small working replacement:
 * getShortUrl makes a link on this machine that carries the given parameters in its query, and
 * initSession hands the listener the query parameters of the link the app was opened with.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Branch {

    static final String LINK_BASE = "http://localhost/invite";

    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            callback.onInitFinished(params, new BranchError(e.getMessage()));
            return false;
        }
        callback.onInitFinished(params, null);
        return true;
    }

    /**
     * Gives a long link holding every parameter; Branch's own links are short codes whose
     * parameters stay on its servers.
     */
    public void getShortUrl(JSONObject params, BranchLinkCreateListener callback) {
        Uri.Builder builder = Uri.parse(LINK_BASE).buildUpon();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.appendQueryParameter(key, params.optString(key));
        }
        callback.onLinkCreate(builder.build().toString(), null);
    }

    public void closeSession() {
    }
}
