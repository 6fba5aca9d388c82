package com.lordenex;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.HashMap;

/**
 * A request with fixed headers and an optional JSON body whose answer is its HTTP status code.
 */
public class JsonParserVolleySubclass extends GsonRequest<Integer> {
    public JsonParserVolleySubclass(int method, String url, HashMap<String, String> headers, String body,
                                    Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(method, url, Integer.class, headers, body, listener, errorListener);
    }

    public JsonParserVolleySubclass(int method, String url, HashMap<String, String> headers,
                                    Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        this(method, url, headers, null, listener, errorListener);
    }

    /**
     * Volley hands only 2xx answers here; errors go to the error listener. Nothing is cached, so
     * every call asks the server again.
     */
    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode, null);
    }
}
