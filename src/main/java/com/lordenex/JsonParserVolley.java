/*
 * One process-wide holder, built by the first getInstance call, owns the Volley request queue and
 * an image loader that runs on that same queue. Callers add requests through the holder and load
 * images through the loader, which checks a small in-memory cache before going to the network.
 */
package com.lordenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app-wide Volley request queue, with an image loader that keeps recent images in memory.
 */
public class JsonParserVolley {
    /**
     * sizeOf is not overridden, so the LruCache counts entries, not bytes: up to 20 bitmaps stay
     * cached whatever their size.
     */
    private static final int IMAGE_CACHE_ENTRIES = 20;

    private static JsonParserVolley mInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private JsonParserVolley(Context context) {
        // The application context keeps the queue from holding on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<>(IMAGE_CACHE_ENTRIES);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads calling at once cannot build two queues; the context passed
     * on any later call is ignored.
     */
    public static synchronized JsonParserVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JsonParserVolley(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
