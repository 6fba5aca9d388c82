package com.lordenex;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends a JSON body and reads a 2xx answer into the given class with Gson.
 */
public class GsonRequest<T> extends Request<T> {
    private final Gson mGson = new Gson();
    private final Class<T> mClass;
    private final HashMap<String, String> mHeaders;
    private final String mBody;
    private final Response.Listener<T> mListener;

    public GsonRequest(int method, String url, Class<T> clazz, HashMap<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = clazz;
        mHeaders = headers;
        mBody = body;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return mBody == null ? super.getBodyContentType() : "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mBody == null ? super.getBody() : mBody.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Any 2xx is a success. An empty body delivers null, and so does any body when the class is a
     * Context (the send passes JsonDownloader, an Activity, which is no data class to fill). Nothing
     * is cached, so a repeated request always reaches the server.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = response.data == null ? ""
                    : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            if (json.trim().isEmpty() || Context.class.isAssignableFrom(mClass)) {
                return Response.success(null, null);
            }
            return Response.success(mGson.fromJson(json, mClass), null);
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
