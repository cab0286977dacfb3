/*
 * Sends a Volley request and uses Gson to map the decoded response body onto the class given at
 * construction. The result goes to the caller's listener. Form parameters come from a map that
 * setParams can replace before sending, and Volley reads that map through getParams.
 */
package com.bridatix.volley.toolbox;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    	private Map<String, String> mParams;
	    private final Gson mGson;
	    private final Class<T> mClass;
	    private final Response.Listener<T> mListener;
	    
	    public GsonRequest(int method, String url,Map<String, String> params, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
	        super(method, url, errorListener);
	        mParams = params;
	        mClass = clazz;
	        mListener = listener;
	        mGson = new Gson();
	    }
	    
	    @Override
	    protected Response<T> parseNetworkResponse(NetworkResponse response) {
	        try {
	            // The charset is read from the response headers through HttpHeaderParser, so the
	            // body bytes are decoded with the encoding the server names.
	            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	            Log.v("TAG", "json="+json);
	            // The response's cache headers are attached so Volley's cache can keep the parsed
	            // result.
	            return Response.success(mGson.fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
	        } catch (UnsupportedEncodingException e) {
	            Log.v("TAG", "UnsupportedEncodingException ="+e.getMessage());
                return Response.error(new ParseError(e));
	        } catch (JsonSyntaxException e) {
	        	  Log.v("TAG", "JsonSyntaxException ="+e.getMessage());
	            return Response.error(new ParseError(e));
	        }
	    }

	    @Override
	    protected void deliverResponse(T response) {
	        mListener.onResponse(response);
	    }
	    
	    @Override
	    protected Map<String, String> getParams() throws AuthFailureError {
	    	return mParams;
	    }
	 
	    public void setParams(Map<String, String> mParams) {
			this.mParams = mParams;
		}
}
