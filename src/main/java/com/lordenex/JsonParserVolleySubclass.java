package com.lordenex;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request with fixed headers and an optional JSON body whose answer is its HTTP status code.
 */
public class JsonParserVolleySubclass extends Request<Integer>
{
    private final HashMap<String, String> mHeaders;
    private final String mBody;
    private final Response.Listener<Integer> mListener;

    public JsonParserVolleySubclass(int method, String url, HashMap<String, String> headers, String body,
                                    Response.Listener<Integer> listener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        mHeaders = headers;
        mBody = body;
        mListener = listener;
    }

    public JsonParserVolleySubclass(int method, String url, HashMap<String, String> headers,
                                    Response.Listener<Integer> listener, Response.ErrorListener errorListener)
    {
        this(method, url, headers, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        return mHeaders;
    }

    @Override
    public String getBodyContentType()
    {
        return mBody == null ? super.getBodyContentType() : "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        return mBody == null ? super.getBody() : mBody.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Volley hands only 2xx answers here; errors go to the error listener. Nothing is cached, so
     * every call asks the server again.
     */
    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response)
    {
        return Response.success(response.statusCode, null);
    }

    @Override
    protected void deliverResponse(Integer response)
    {
        mListener.onResponse(response);
    }
}
