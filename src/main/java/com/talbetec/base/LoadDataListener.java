/*
 * Adapts Volley's success and error callbacks to two abstract methods, so one object serves as
 * both listeners of a request.
 */
package com.talbetec.base;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class LoadDataListener<T> implements Response.Listener<T>, Response.ErrorListener {

	@Override
	public void onResponse(T response) {
		dataSuccessListener(response);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dataErrorListener(error);
	}
	
	public abstract void dataSuccessListener(T response);
	
	public abstract void dataErrorListener(VolleyError error);

}
