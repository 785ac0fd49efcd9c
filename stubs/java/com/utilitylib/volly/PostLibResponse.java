/*
 * Stand-in for the HTTP helper library's PostLibResponse (com.utilitylib.volly), which no registry serves.
 * It hands on to Volley and Gson: it POSTs the params form-encoded with the given headers, parses a 2xx
 * body with Gson into the model's class and hands it to the listener on the main thread; any other answer
 * hands on the body as it came.
 */
package com.utilitylib.volly;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PostLibResponse {
    private static final int TIMEOUT_MS = 30000;
    private static RequestQueue queue;

    public PostLibResponse(LibPostListner listener, Object model, Context context, Map<String, Object> params,
                           String url, int requestCode, boolean showProgress, boolean cancelable) {
        this(listener, model, context, params, new HashMap<String, String>(), url, requestCode, showProgress, cancelable);
    }

    /**
     * @param showProgress shows a progress dialog on the context, when it is an activity, while the request runs
     * @param cancelable   whether Back closes that dialog
     */
    public PostLibResponse(final LibPostListner listener, final Object model, Context context, Map<String, Object> params,
                           final Map<String, String> headers, String url, final int requestCode,
                           boolean showProgress, boolean cancelable) {
        final Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            form.put(param.getKey(), param.getValue() == null ? "" : String.valueOf(param.getValue()));
        }
        final ProgressDialog progress = showProgress && context instanceof Activity && !((Activity) context).isFinishing()
                ? ProgressDialog.show(context, null, "Please wait…", true, cancelable) : null;

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                dismiss(progress);
                Object parsed;
                try {
                    parsed = new Gson().fromJson(body, model.getClass());
                } catch (JsonParseException e) {
                    listener.onPostResponseError(body, requestCode);
                    return;
                }
                listener.onPostResponseComplete(parsed, requestCode);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismiss(progress);
                listener.onPostResponseError(error.networkResponse != null
                        ? new String(error.networkResponse.data, StandardCharsets.UTF_8)
                        : String.valueOf(error.getMessage()), requestCode);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // A POST is sent once: a retry after a time-out could repeat what the server already did.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        request.setShouldCache(false);
        queue().add(request);
    }

    private static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    private static void dismiss(ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
