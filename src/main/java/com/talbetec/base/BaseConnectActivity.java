/*
 * Activity base that obtains an XMPP connection from BaseXmpp on a background thread and hands it
 * to onConnectionFinished on the UI thread. A subclass calls asyncCreateXMPPConnection, and the
 * inner task shows a progress dialog while connecting only when showProcess is true, then
 * dismisses it before the callback. Call setShowProcess before starting the task, since the flag
 * is read when the task begins.
 */
package com.talbetec.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.service.BaseXmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 建立与服务器连接的类
 *
 */
public abstract class BaseConnectActivity extends Activity {
	
	/**
	 * 是否显示等待框
	 */
	private boolean showProcess;
	
	/**
	 * 创建连接
	 */
	protected void asyncCreateXMPPConnection() {
		// Each call creates a new task instance, because an AsyncTask can be executed only once.
		new CreateConnection().execute(null, null);
	}
	
	/**
	 * 完成连接之后
	 * @param connection
	 */
	protected abstract void onConnectionFinished(XMPPConnection connection);
	
	protected void findViews() {}
	protected void initValues() {}
	protected void bindEvent() {}
    protected void loadData() {}
    
    public void makeTextShort(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    public void makeTextShort(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    public void makeTextLong(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
    
    public boolean isShowProcess() {
		return showProcess;
	}

	public void setShowProcess(boolean showProcess) {
		this.showProcess = showProcess;
	}
	
	/**
	 * Returns false when no network is active or the active one is not available; otherwise true.
	 */
	public boolean hasNetWork(Context con){     
	    boolean available = true;     
	    //获取系统的网络服务     
	    ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(CONNECTIVITY_SERVICE);     
	    //获取网络连接信息     
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();     
	    //判断网络是否连接     
	    if (networkInfo == null || !networkInfo .isAvailable()){     
	      available  = false;     
	    }     
	    return available;     
	}

	class CreateConnection extends AsyncTask<Void, Void, XMPPConnection> {
		private ProgressDialog process_dialog=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate dialog that the user can cancel with back; cancelling closes only the
			// dialog, not the background connection.
			if(showProcess&&process_dialog==null)
				process_dialog=ProgressDialog.show(BaseConnectActivity.this, "", getString(R.string.connecting_server),  true, true);
		}

		@Override
		protected XMPPConnection doInBackground(Void... params) {
			return BaseXmpp.getConnection(BaseConnectActivity.this);

		}

		@Override
		protected void onPostExecute(XMPPConnection result) {
			closedProcessDialog();
			onConnectionFinished(result);
		}
		
		private void closedProcessDialog() {
			if(process_dialog!=null&&process_dialog.isShowing())
			process_dialog.dismiss();
		}
	}
}
