/*
 * The constructor keeps the caller's map as it is, so fields put through getPostData before
 * execute go into the request. doInBackground encodes those fields, posts them to the first URL
 * passed to execute and reads the whole reply. onPostExecute then hands that text to the delegate.
 * The fields are sent in HashMap iteration order, which no caller can rely on.
 */
package com.ic.genasync12;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts its data form-encoded to the URL given to execute and hands the reply body to
 * processFinish on the main thread (an empty string when the request fails).
 */
public class PostResponseAsyncTask extends AsyncTask<String, Void, String> {
    private final HashMap<String, String> postData;
    private final AsyncResponse delegate;

    public PostResponseAsyncTask(Context context, HashMap<String, String> postData, AsyncResponse delegate) {
        this.postData = postData;
        this.delegate = delegate;
    }

    /**
     * Starts with an empty map, for callers that fill it through getPostData.
     */
    public PostResponseAsyncTask(Context context, AsyncResponse delegate) {
        this(context, new HashMap<String, String>(), delegate);
    }

    public HashMap<String, String> getPostData() {
        return postData;
    }

    @Override
    protected String doInBackground(String... urls) {
        // appendQueryParameter percent-encodes each key and value, and getEncodedQuery joins them
        // with = and &, so a field name with value "a b" is sent as name=a%20b. When there is no
        // query, the null check below sends an empty body instead.
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entry : postData.entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        String body = form.build().getEncodedQuery();
        try {
            // Only urls[0] is used; calling execute with no URL throws here and ends in the
            // empty-string result.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            // Status codes of 400 and above are read from the error stream, so the delegate also
            // gets the server's error body. getErrorStream can return null, and the loop guard
            // turns that into an empty reply.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            connection.disconnect();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.e("PostResponseAsyncTask", "" + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the delegate may update views.
        delegate.processFinish(result);
    }
}
