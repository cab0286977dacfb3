/*
 * Holds one process-wide Volley RequestQueue. init must run before any getRequestQueue call, which
 * otherwise throws IllegalStateException, and calling init again replaces the queue.
 */
package com.bridatix.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局共享的 Volley 请求队列，在 Application 中 init
 */
public class RequestManager {
    private static RequestQueue mRequestQueue;

    private RequestManager() {
    }

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }
}
