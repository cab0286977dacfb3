/*
 * Creates a persistent XMPP multi-user chat room from the id, name and description the user types.
 * onCreate starts the base class's asynchronous connection, and onConnectionFinished keeps the
 * connection it delivers. The next button runs an AsyncTask: it shows a progress dialog, runs
 * CreateRoom on a worker thread, then shows a toast and finishes on success. CreateRoom joins the
 * room, submits the configuration forms and returns 1 or 0. getConferenceServices separately lists
 * a server's chat services through service discovery.
 */
package com.talbetec.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.base.BaseConnectActivity;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class CreateGroup extends BaseConnectActivity implements View.OnClickListener{
	private String TAG = "CreateGroup";
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private TextView view_title;
	private EditText group_id;
	private EditText group_name;
	private EditText group_introduce;
	/**
	 * Remains null until onConnectionFinished receives a non-null connection; CreateRoom
	 * dereferences it on the worker thread.
	 */
	private XMPPConnection conn = null;
	private SharePreferenceUtil share;
	/**
	 * Created once on first show and kept afterwards, so later calls to showProcessDialog reuse
	 * this field.
	 */
	private ProgressDialog process_dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(CreateGroup.this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.create_group);
		// The connection is requested before the views exist; its result arrives later through
		// onConnectionFinished.
		asyncCreateXMPPConnection();
		findViews();
		initValues();
		bindEvent();
	}
	@Override
	public void findViews() {
		fun_back = (ImageButton)findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton)findViewById(R.id.btn_fun_next);
		view_title = (TextView)findViewById(R.id.view_title);
		group_id = (EditText)findViewById(R.id.group_id);
		group_name = (EditText)findViewById(R.id.group_name);
		group_introduce = (EditText)findViewById(R.id.group_introduce);
	}

	@Override
	public void initValues() {
		view_title.setText(R.string.title_create_group);
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			CreateChatRoom();	
		default:
			break;
		}
	}
	
	private void CreateChatRoom(){

		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread, so the network calls in CreateRoom stay off the UI thread.
		new AsyncTask<Void, Void, Integer>(){

			@Override
			protected void onPreExecute() {  
				showProcessDialog();
	        } 
			@Override
			protected Integer doInBackground(Void... params) {
				return CreateRoom();
			}
			 
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				closedProcessDialog();
				// 1 means every configuration step finished without throwing; anything else shows
				// the failure toast and keeps the screen open.
				if(result==1){
					Toast.makeText(CreateGroup.this, R.string.create_chat_room_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(CreateGroup.this, R.string.create_chat_room_failed, Toast.LENGTH_SHORT).show();
					}
			}
			
		}.execute();
	}

	private int CreateRoom(){
		int result=0;
		try {
			MultiUserChat muc = new MultiUserChat(conn, group_id.getText().toString()+ "@conference." + conn.getServiceName());
			Log.v(TAG, "ServiceName=-----=" + conn.getServiceName());
			// The nickname is the local part of the user's own address, the text before the @.
			String nickName = StringUtils.parseName(conn.getUser());
			muc.join(nickName);			
			// Under the multi-user chat standard, a room created by join stays locked until its
			// owner submits a configuration; an empty submit form accepts the defaults.
			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			// The current form is then fetched so that named fields can be answered on a form
			// built from it.
			Form form = muc.getConfigurationForm(); 	
			Form submitForm = form.createAnswerForm();
			
			// Makes the room persistent and sets its name and description from the text fields.
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			
			submitForm.setAnswer("muc#roomconfig_roomname", group_name.getText().toString());
			
			submitForm.setAnswer("muc#roomconfig_roomdesc", group_introduce.getText().toString());
			
			
			
			muc.sendConfigurationForm(submitForm);
			
			// Second pass: every visible field with a variable name and no answer above gets its
			// default answer, and the form is sent again with the answers above kept.
			Iterator<FormField> it=form.getFields();
			while(it.hasNext()) {
				FormField field = it.next();
				if(!FormField.TYPE_HIDDEN.equals(field.getType())&&
						field.getVariable()!=null&&
						!submitForm.getField(field.getVariable()).getValues().hasNext()) {
					submitForm.setDefaultAnswer(field.getVariable());
				}
			}
			muc.sendConfigurationForm(submitForm);
			result = 1;
		} catch (XMPPException e) {
			Log.v(TAG, "XMPPException--CreateRoom-="+e.getMessage());
		} catch (Exception e) {
			Log.v(TAG, "Exception--CreateRoom-="+e.getMessage());
		}
		
		return result;
	}
	
	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		// A null connection only shows a toast, and conn keeps its previous value.
		if(conn != null)
		this.conn = conn;
		else
			Toast.makeText(this, R.string.error_login_server_not_connected, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Entity ids starting with "conference" or "private" are added without further checks. Any
	 * other item is added only if its disco#info lists the multi-user chat feature, and an
	 * XMPPException on one item is logged and that item skipped. A failure in discoverItems itself
	 * is thrown to the caller.
	 */
	public List<String> getConferenceServices(String server,XMPPConnection connection) throws Exception{
		List<String> answer = new ArrayList<String>();
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
		DiscoverItems items = discoManager.discoverItems(server);
		Iterator<DiscoverItems.Item> it = items.getItems();
		while(it.hasNext()){
			DiscoverItems.Item item = it.next();
			if(!item.getEntityID().startsWith("conference")&&
				!item.getEntityID().startsWith("private")){
				try{
					DiscoverInfo disInfo = discoManager.discoverInfo(item.getEntityID());
					if (disInfo.containsFeature("http://jabber.org/protocol/muc")) {  
		             answer.add(item.getEntityID());
		          }  
				}catch(XMPPException xe){
					Log.v(TAG, "XMPPException getConferenceServices ="+xe.getMessage());
				}
				
			}else{
				answer.add(item.getEntityID());
			}
			
		}
		
		return answer;
	}
	    private void showProcessDialog() {
	    	if (process_dialog == null) {
	    		// Empty title, indeterminate progress, and the user may cancel it.
	    		process_dialog = ProgressDialog.show(CreateGroup.this,"", getString(R.string.registing), true, true);
	    	}
	    		    	
	    }
	    private void closedProcessDialog() {
	    	// Dismisses only a showing dialog; the object is kept in the field rather than
	    	// cleared.
	    	if (this.process_dialog != null && process_dialog.isShowing()) {
	    		process_dialog.dismiss();
	    	}
	    }
}
