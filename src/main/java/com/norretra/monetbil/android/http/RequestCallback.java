/*
 * Base Runnable for handling a request's result: the caller chains setResponse, setBundle and
 * setActivity, each returning this same instance, and then runs it. run is empty here, so
 * subclasses override it to read the three protected fields.
 */
package com.norretra.monetbil.android.http;

import android.os.Bundle;

public class RequestCallback implements Runnable
{
    protected String requestResponse;
    protected Bundle requestBundle;
    protected Object activity;

    public RequestCallback()
    {

    }

    public RequestCallback setResponse(String response)
    {
        requestResponse = response;
        return this;
    }

    public RequestCallback setBundle(Bundle bundle)
    {
        requestBundle = bundle;
        return this;
    }

    public RequestCallback setActivity(Object activity)
    {
        this.activity = activity;
        return this;
    }

    @Override
    public void run()
    {
    }
}
