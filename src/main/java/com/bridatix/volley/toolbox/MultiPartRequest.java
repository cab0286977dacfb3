/*
 * Sends a MultipartEntity as a POST body and reads the reply as JSON through
 * JsonObjectPostRequest. setParams must be called before the request is queued, because both the
 * content type and the body are read from the entity.
 */
package com.bridatix.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

/**
 * POST 一个 multipart 表单（文件上传），返回 JSONObject
 */
public class MultiPartRequest extends JsonObjectPostRequest {

    private MultipartEntity mEntity;

    public MultiPartRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, null, listener, errorListener);
    }

    public void setParams(MultipartEntity entity) {
        this.mEntity = entity;
    }

    @Override
    public String getBodyContentType() {
        // The content type comes from the entity, so the boundary in the header matches the one
        // written into the body.
        return mEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
}
