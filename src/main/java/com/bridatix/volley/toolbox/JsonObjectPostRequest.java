/*
 * Sends a Volley request, POST by default or with any method the caller gives, and parses the
 * response body into an org.json JSONObject for the caller's listener. The parameter map set at
 * construction or through setParams is returned from getParams for Volley to encode.
 */
package com.bridatix.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectPostRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;

    private Map<String, String> mParams;
    
    /**
     * This constructor uses POST, so params are sent as the body.
     */
    public JsonObjectPostRequest(String url, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
    	super(Method.POST,url, errorListener);
    	this.listener = responseListener;
    	this.mParams = params;
    }
    
    /**
     * Lets the caller pick the HTTP method, and params are still offered through getParams.
     */
    public JsonObjectPostRequest(int method,String url, Map<String, String> params ,Response.Listener<JSONObject> listener,Response.ErrorListener errorListener) {
    	super(method,url, errorListener);
    	this.listener = listener;
    	this.mParams = params;
    }

    public void setParams(Map<String, String> mParams) {
		this.mParams = mParams;
	}

	@Override
    protected Map<String, String> getParams() throws AuthFailureError {  
        return mParams;  
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Bytes are decoded with the charset that HttpHeaderParser takes from the response
            // headers.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
    
    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

}
