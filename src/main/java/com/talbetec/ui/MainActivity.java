/*
 * Hosts the app's main screen inside a sliding-menu frame. The constructor builds three canvas
 * animations for the view behind the menu, and onCreate picks one of them at random. onCreate also
 * clears the chat notification, starts a background XMPP login and asks Crittercism for
 * rate-my-app data. Only a successful login puts the MainSession fragment in the content frame and
 * starts the contact and chat services. A long back press opens an exit dialog whose OK closes the
 * connection and services and ends the process, while the menu key and home icon toggle the
 * sliding menu.
 */
package com.talbetec.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.CritterCallback;
import com.crittercism.app.CritterRateMyAppButtons;
import com.crittercism.app.CritterUserData;
import com.crittercism.app.CritterUserDataRequest;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.slidingmenu.lib.SlidingMenu;
import com.talbetec.R;
import com.talbetec.modle.MessageEntity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.Configuration;
import com.talbetec.service.IMChatService;
import com.talbetec.service.IMContactService;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivityFrame {
	private String TAG = "MainActivity";
	
	private SharePreferenceUtil share;
	
	public static HashMap<String, ArrayList<MessageEntity>> messageMap;
	
	/**
	 * One handler shared by every instance of this activity; it holds the last rate-my-app dialog
	 * set by addCritterCallback and is cast back to AlertDialogHandler wherever that dialog is
	 * reached.
	 */
	static final Handler myHandler = new AlertDialogHandler();
	
	private NotificationManager mNotificationManager;

    /**
     * Cubic ease-out: with t shifted to t-1 it returns (t-1)^3+1, so 0 maps to 0, 1 maps to 1 and
     * 0.5 maps to 0.875, rising fast and flattening near the open end.
     */
    private static Interpolator interp = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };
    
    /**
     * Candidate animations for the content behind the sliding menu; filled in the constructor and
     * read once in onCreate by a random index.
     */
    private List<SlidingMenu.CanvasTransformer> transformerList = null;
    
	public MainActivity() {
		super(R.string.app_name);
		
		transformerList = new ArrayList<SlidingMenu.CanvasTransformer>();
		
		// Slides the behind view up from the bottom: the offset is height times (1 - eased
		// percent), so at percentOpen 0 it sits a full height down and at 0.5 it sits 0.125 of the
		// height down.
		SlidingMenu.CanvasTransformer slide = new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                canvas.translate(0, canvas.getHeight()*(1-interp.getInterpolation(percentOpen)));
            }
        };
        transformerList.add(slide);
        
		// Grows the behind view about its centre from 75% at percentOpen 0 to 100% when fully
		// open; at 0.5 the scale is 0.5*0.25+0.75 = 0.875.
		SlidingMenu.CanvasTransformer zoom = new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                float scale = (float) (percentOpen*0.25 + 0.75);
                canvas.scale(scale, scale, canvas.getWidth()/2, canvas.getHeight()/2);
            }
        };
        transformerList.add(zoom);
        
        // Stretches the behind view horizontally from its left edge by percentOpen, so it has zero
        // width when closed and full width when open, with the height unchanged.
        SlidingMenu.CanvasTransformer scale = new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                canvas.scale(percentOpen, 1, 0, 0);
            }
        };
        transformerList.add(scale);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "------onCreate------------");
		
		// The preference store is read by initCrittercism for metadata and by the login task for
		// credentials, so it must exist before either is called.
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		
		initCrittercism();
		
		setContentView(R.layout.content_frame);
		
		SlidingMenu sm = getSlidingMenu();
		setSlidingActionBarEnabled(true);
        sm.setBehindScrollScale(0.0f);
        // Math.random() lies in [0,1), so multiplying by 3 and truncating gives 0, 1 or 2, always
        // a valid index into the three-entry list.
        sm.setBehindCanvasTransformer(transformerList.get((int)(Math.random()*3)));
        
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes any notification posted under Configuration.NOTIFY_ID now that the main screen
        // is open.
        mNotificationManager.cancel(Configuration.NOTIFY_ID);
		
        authUserStatus();
        
        addCritterCallback();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        
        Log.v(TAG, "------onResume------------");
        
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.v(TAG, "------onPause------------");
		
		// Dismisses the rate-my-app dialog if one has been set, so it is not left showing over a
		// paused screen.
		AlertDialogHandler handler = (AlertDialogHandler)myHandler;
		handler.dismissAlertDialog();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.v(TAG, "------onStop------------");
		
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "------onDestroy------------");
		
		// Clears the started flag in preferences as the activity goes away; closedAPP clears the
		// same flag on the exit path.
		share.setIsStart(false);
		
		conn = null;
		// The background login delivers nothing to a screen that is gone.
		authTask.cancel(false);
	}

	/**
	 * Starts both the contact and the chat services; it is called only from onPostExecute after a
	 * successful login.
	 */
	private void initImServer(){
		Intent server = new Intent(this, IMContactService.class);
		startService(server);
		
		Intent chatServer = new Intent(this, IMChatService.class);
		startService(chatServer);
	}
	
	/**
	 * Stops the same two services that initImServer starts.
	 */
	private void stopServer(){
		Intent server = new Intent(this, IMContactService.class);
		stopService(server);
		
		Intent chatServer = new Intent(this, IMChatService.class);
		stopService(chatServer);
	}
	

	
	/**
	 * Exit path from the confirm dialog: closes the shared XMPP connection first, then clears the
	 * started flag and stops the services before finishing; System.exit then ends the whole
	 * process, so nothing after it runs.
	 */
	private void closedAPP(){
		BaseXmpp.closeConnection();
		
		share.setIsStart(false);
		
		stopServer();
		
		finish();
		
		System.exit(0);
	}
	
	private XMPPConnection conn = null;
	private AsyncTask<Void, Void, Boolean> authTask;
	/**
	 * Logs in on a background thread, then on the UI thread either builds the main content and
	 * starts the services, or shows a toast.
	 */
	private void authUserStatus(){
	
		//Throw the network tasks into a background thread.
		authTask = new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... p) {
				XMPPConnection conn = BaseXmpp.getConnection(MainActivity.this);
				
				// A null connection means no server link was obtained and yields false, the same
				// outcome as a failed login.
				if(conn != null){
					// An already authenticated connection skips login, so a new screen does not
					// log in a second time on the same connection.
					if(conn.isAuthenticated()){
						return true;
					}else{
						try {
							// Credentials come from the shared preferences; an XMPPException is
							// logged and reported as false, and a login that returns normally
							// counts as success.
							conn.login(share.getId(), share.getPasswd());
						} catch (XMPPException e) {
							Log.v(TAG, "XMPPException ---="+e.getMessage());
							return false;
						}
						
						return true;
					}
				}
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread, so the fragment transaction and the service
				// starts below happen there.
				if(result){
					initContentView();
					initImServer();
				}else{
					Toast.makeText(MainActivity.this, R.string.error_login_server_not_connected, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		authTask.execute();
	}
	
	
	/**
	 * Replaces whatever is in content_frame with a new MainSession, which then sets up the
	 * action-bar list and its own child fragments.
	 */
	private void initContentView(){
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();   
		
		MainSession session = new MainSession();
		mTransaction.replace(R.id.content_frame, session);
		
		// The login may end after the user has left the screen and its state was saved.
		mTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    Log.v(TAG, "------onStop------------");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "keyCode =" + keyCode);
		
		 // A long press of back opens the exit confirmation; the event is still handed to the
		 // superclass, so normal back handling continues.
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
		    	
			 showAlertDialog(getString(R.string.confirm_exit));
			 
			 return super.onKeyDown(keyCode, event);
		 } else if (keyCode == KeyEvent.KEYCODE_MENU) {
			 // The hardware menu key opens or closes the sliding menu; the event is also passed to
			 // the superclass.
			 toggle();
		 }

		 return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar home icon toggles the sliding menu and consumes the event; every
			// other item goes to the superclass.
			case android.R.id.home:
				toggle();
				return true;
				
		}
		
		return super.onOptionsItemSelected(item);
	}
			

	/**
	 * Cancel only closes the dialog; OK runs closedAPP, which ends the process.
	 */
	private void showAlertDialog(String message) {
		
		ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(MainActivity.this);
		customBuilder.setTitle(R.string.notify_msg);
		customBuilder.setMessage(message);

		// 设置对话框的按钮
		customBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		customBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closedAPP();
				finish();
			}
		});
		customBuilder.create().show();
	}
	
	/**
	 * Keeps at most one dialog; setAlertDialog replaces the earlier reference without dismissing
	 * the earlier dialog.
	 */
	private static class AlertDialogHandler extends Handler {
	        private static final int ALERT_DIALOG_WHAT = 1;
	        private AlertDialog ad = null;
	        
	        public void setAlertDialog(AlertDialog ad) { 
	            this.ad = ad;
	        }

	        public void dismissAlertDialog() {
	            if (ad != null) {
	                ad.dismiss();
	            }
	        }
	        /**
	         * Only message code 1 shows the held dialog; other codes are ignored, as is code 1
	         * when no dialog has been set.
	         */
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case ALERT_DIALOG_WHAT:
	                    if (ad != null) {
	                        ad.show();
	                    }
	                    break;
	                default:
	                    // do nothing.
	            }
	        }
	    }
	
	
	/**
	 * Requests rate-my-app data from Crittercism; when the data says to prompt, the callback
	 * builds the dialog on the thread it is called on and shows it through myHandler.
	 */
	private void addCritterCallback() {
	    // Create an object that implements the CritterCallback.
	    CritterCallback cb = new CritterCallback() {
	        @Override
	        public void onCritterDataReceived(CritterUserData userData) {
	            boolean shouldShowRateMyAppAlert = userData
	                    .shouldShowRateMyAppAlert();
	            if (shouldShowRateMyAppAlert) {
	                String title = userData.getRateMyAppTitle();
	                String rmaMessage = userData.getRateMyAppMessage();

	                // Gives the calling thread a message queue so the dialog can be created and
	                // its events handled on that thread.
	                Looper.prepare();
	                AlertDialog.Builder adb = new AlertDialog.Builder(
	                        MainActivity.this);
	                adb.setTitle(title).setMessage(rmaMessage);
	                AlertDialog ad = adb.create();
	                // The loop below runs this dialog's handlers on this thread; it ends when the dialog goes.
	                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                        Looper.myLooper().quit();
	                    }
	                });
	                // Each button hands the user's choice to Crittercism; the labels are literal
	                // strings, not resources.
	                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog,
	                                    int which) {
	                                Crittercism
	                                        .performRateMyAppButtonAction(CritterRateMyAppButtons.YES);
	                            }
	                        });
	                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog,
	                                    int which) {
	                                Crittercism
	                                        .performRateMyAppButtonAction(CritterRateMyAppButtons.NO);
	                            }
	                        });
	                ad.setButton(AlertDialog.BUTTON_NEUTRAL, "Maybe Later",
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog,
	                                    int which) {
	                                Crittercism
	                                        .performRateMyAppButtonAction(CritterRateMyAppButtons.LATER);
	                            }
	                        });
	                AlertDialogHandler handler = (AlertDialogHandler) myHandler;
	                handler.setAlertDialog(ad);

	                // dispatchMessage calls handleMessage directly on this thread instead of
	                // queueing the message, so the dialog is shown here before Looper.loop blocks.
	                myHandler.dispatchMessage(Message.obtain(myHandler,
	                        AlertDialogHandler.ALERT_DIALOG_WHAT));
	                Looper.loop();
	            }
	        }
	    };
	    // Create a request.
	    CritterUserDataRequest request = new CritterUserDataRequest(cb)
	            .requestRateMyAppInfo();
	    // Make a request.
	    request.makeRequest();
	}
	
	/**
	 * Builds the crash-reporting configuration: the version code is added to the version string,
	 * logcat is attached to reports, and a fixed custom version name is used.
	 */
	private void initCrittercism(){
		CrittercismConfig config = new CrittercismConfig();
		boolean shouldIncludeVersionCode = true;
		config.setVersionCodeToBeIncludedInVersionString(shouldIncludeVersionCode );
		boolean shouldCollectLogcat = true;
		config.setLogcatReportingEnabled(shouldCollectLogcat);
		
		
		
		JSONObject metadata = new JSONObject();             
		// A failed put is printed and skipped, and whatever was added is still sent as metadata.
		try {
			metadata.put("user_id", share.getId());
			metadata.put("name", share.getName());	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Crittercism.setMetadata(metadata);
		
		
		String myCustomVersionName = "YunIm";
		config.setCustomVersionName(myCustomVersionName);
		config.setCustomVersionName("YunIm");
		
		try {
			Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID", config);
		} catch (IllegalArgumentException e) {
			// The agent refuses an app id it doesn't know; the app runs without crash reports.
			e.printStackTrace();
		}
	}
}
