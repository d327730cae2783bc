/*
 * Builds an HTTP request through chained setters; execute then runs send on a new thread. send
 * form-encodes the params in insertion order, writes them as the body, and reads the reply as
 * UTF-8 text, taking the error stream for status 400 and above. Any exception leaves the response
 * empty. The worker then hands the response and a bundle to the callback, which is posted to the
 * activity's UI thread only if cancel has not been called and a callback is set. A null url makes
 * new URL throw, so the callback then gets an empty response.
 */
package com.norretra.monetbil.android.http;

import android.app.Activity;
import android.os.Bundle;

import com.norretra.monetbil.android.utils.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends form-encoded params off the main thread, then runs the callback on the activity's UI
 * thread with the response text and a bundle. The bundle's "unknownHostException" is true when
 * the host could not be resolved. After cancel the callback is not run.
 */
public class Request
{
    private Activity activity;
    private String method = "GET";
    private String url;
    /**
     * LinkedHashMap makes the body follow the order of addParam calls; a repeated key replaces its
     * value but keeps its first position.
     */
    private Map<String, Object> params = new LinkedHashMap<>();
    private RequestCallback callback;
    /**
     * volatile so the worker thread sees a cancel made on another thread.
     */
    private volatile boolean cancelled = false;

    public Request(Activity activity)
    {
        this.activity = activity;
    }

    public Request setMethod(String method)
    {
        this.method = method;
        return this;
    }

    public Request setUrl(String url)
    {
        this.url = url;
        return this;
    }

    /**
     * A null value is left out of the request.
     */
    public Request addParam(String key, Object value)
    {
        if(value != null)
            params.put(key, value);
        return this;
    }

    public Request setCallback(RequestCallback callback)
    {
        this.callback = callback;
        return this;
    }

    public void cancel()
    {
        // This only stops the callback: a request already sent goes on, and a cancel that comes
        // after the worker's check still lets the callback run.
        cancelled = true;
    }

    public void execute()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // Stays empty whenever send throws, so every failure reaches the callback as "";
                // only an unresolved host also sets a bundle flag.
                String response = "";
                try {
                    response = send();
                } catch(UnknownHostException e) {
                    bundle.putBoolean("unknownHostException", true);
                    Debugger.printStackTrace(e);
                } catch(Exception e) {
                    Debugger.printStackTrace(e);
                }

                if(!cancelled && callback != null) {
                    // The chained setters end in the Runnable that runOnUiThread posts, so the
                    // callback reads response, bundle and activity on the UI thread.
                    activity.runOnUiThread(callback.setResponse(response).setBundle(bundle).setActivity(activity));
                }
            }
        }).start();
    }

    private String send() throws Exception
    {
        // Joins key=value pairs with '&', each side URL-encoded as UTF-8 and non-String values
        // passed through String.valueOf; amount 500 and phone "237670000000" give
        // "amount=500&phone=237670000000", and a space becomes '+'.
        StringBuilder body = new StringBuilder();
        for(Map.Entry<String, Object> param : params.entrySet()) {
            if(body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            body.append('=');
            body.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Both timeouts are in milliseconds: 15 s to connect and 30 s per read; running out
            // throws, and the callback gets an empty response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The body is written whatever the method, so even the default GET carries the params
            // in the body and not in the URL.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Below 400 the normal stream is read; 4xx and 5xx read the error stream so the
            // server's error text still reaches the callback.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // getErrorStream can return null, in which case the loop never reads and the response
            // is "".
            for(int n; in != null && (n = in.read(buffer)) != -1; )
                text.write(buffer, 0, n);
            return text.toString("UTF-8");
        } finally {
            // In finally so the connection is released both after a reply and after a throw.
            connection.disconnect();
        }
    }
}
