package com.selledor.mylibman;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Implements singleton pattern.
 * getInstance returns the first instance created.
 * Use the request queue to queue requests to an end point.
 */
public class VolleySingleton {

    private RequestQueue requestQueue;
    private static VolleySingleton instance =null;

    /**
     * MyApplication.getAppContext() must already return a context when getInstance is first
     * called.
     */
    private VolleySingleton (){
        // Application context from the MyApplication class
        requestQueue = Volley.newRequestQueue(MyApplication.getAppContext());

    }
    /**
     * Created on the first call, then the same instance and queue are reused.
     */
    public static VolleySingleton getInstance(){
        if (instance == null){
            instance = new VolleySingleton();
        }
        return instance;
    }

    public RequestQueue getRequestQueue(){
        return requestQueue;
    }
}
