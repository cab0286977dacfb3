/*
 * Service base that fetches an XMPP connection from BaseXmpp in a background task and passes it to
 * onConnectionFinished on the main thread.
 */
package com.talbetec.base;

import android.app.Service;
import android.os.AsyncTask;

import com.talbetec.service.BaseXmpp;

import org.jivesoftware.smack.XMPPConnection;

public abstract class BaseConnectService extends Service {
	
	/**
	 * 创建连接
	 */
	protected void asyncCreateXMPPConnection() {
		new CreateConnection().execute(null, null);
	}
	
	/**
	 * 完成连接之后
	 * @param connection
	 */
	protected abstract void onConnectionFinished(XMPPConnection connection);

	class CreateConnection extends AsyncTask<Void, Void, XMPPConnection> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XMPPConnection doInBackground(Void... params) {
			// The service itself is the context, so this works with no activity on screen.
			return BaseXmpp.getConnection(BaseConnectService.this);
		}

		@Override
		protected void onPostExecute(XMPPConnection result) {
			onConnectionFinished(result);
		}
		
	}
}
