/*
 * Shows the signed-in user's profile, lets the user edit it, and sends the changes back to the
 * server. On creation the user id is read from shared preferences, a profile request is posted to
 * the profile url, and updateCurrentInfo fills the views from the reply. Sex and birthday are
 * chosen in dialogs, and interest class and areas in child activities. Those choices land in the
 * sex, interestClassID and interestAreasID fields, which editUserInfo sends together with the text
 * fields. An avatar goes from the popup to the camera or album, then to performCrop, then
 * handlePickPhoto writes it to a file and uploadAvatar sends it. The fetch, the edit and the
 * upload all post to the same url and differ by their act value.
 */
package com.talbetec.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.bridatix.volley.toolbox.MultiPartRequest;
import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.UserEntity;
import com.talbetec.modle.UserEntityResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.FileUtils;
import com.talbetec.tool.ImageUtil;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;
import com.talbetec.view.BetterPopupWindow;
import com.talbetec.view.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfo extends BaseActivity implements View.OnClickListener {

	private TextView user_name;
	private EditText nick_name;
	private EditText user_class;
	private TextView user_sex;
	private TextView user_date_birth;
	private EditText user_school;
	private TextView user_interest_class;
	private TextView user_interest_area;
	private EditText person_sigin;

	private ImageButton fun_back;
	private ImageButton fun_next;
	private ImageView user_avatar;
	private ImageView icon_user_sex;
	private ImageView icon_user;

	private TextView view_title;

	private String TAG = LogUtils.makeLogTag(EditUserInfo.class);

	/**
	 * Filled from the server reply in updateCurrentInfo or from the picker result, passed to the
	 * picker as the current choice, and sent as "interest" by editUserInfo.
	 */
	private String interestClassID;
	/**
	 * Same life cycle as interestClassID, but for the concern-areas picker, and sent as "focus".
	 */
	private String interestAreasID;

	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * These share one switch in onActivityResult with Config.CAPTURE_CODE, ALBUM_CODE and
	 * CROP_CODE, so a value equal to any of those would be a duplicate case label and would not
	 * compile.
	 */
	private static final int INTERESTED_CLASS = 1001;
	private static final int CONCERN_AREAS = 1002;

	/**
	 * Set by setUpPhotoFile, then cleared by handlePickPhoto after the upload is queued or when
	 * writing fails; galleryAddPic reads it and needs it non-null.
	 */
	private String mCurrentPhotoPath;
	private TextView user_age;

	private String userId;

	private LinearLayout layout_interest_class;
	private LinearLayout layout_interest_areas;
	
	//用户基本信息对象
	private UserEntity card;
	//用户信息接口地址
	private String url;

	//缓存用户信息
	private SharePreferenceUtil share;
	//请求对象
	private RequestQueue mQueue;

	/**
	 * Holds "0" for man and "1" for woman, as written by sexClickListener and read by
	 * updateCurrentInfo; it stays null until the server or the user supplies a value.
	 */
	private String sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local preference object only feeds the stored id and name to the tool set-up; the
		// share field is assigned later, in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());
		setContentView(R.layout.edit_user_info);

		// The order matters: initValues writes to views and starts the fetch whose callback fills
		// them, so findViews must run first, and listeners are attached last.
		findViews();
		initValues();
		bindEvent();

	}

	@Override
	public void findViews() {
		user_avatar = (ImageView) findViewById(R.id.user_avatar);
		icon_user_sex = (ImageView) findViewById(R.id.icon_user_sex);
		icon_user = (ImageView) findViewById(R.id.icon_user);
		user_name = (TextView) findViewById(R.id.user_name);
		nick_name = (EditText) findViewById(R.id.user_nick_name);
		person_sigin = (EditText) findViewById(R.id.person_sigin);
		user_sex = (TextView) findViewById(R.id.user_sex);
		user_date_birth = (TextView) findViewById(R.id.user_date_birth);
		user_school = (EditText) findViewById(R.id.user_school);
		user_class = (EditText) findViewById(R.id.user_class);
		user_interest_class = (TextView) findViewById(R.id.user_interest_class);
		user_interest_area = (TextView) findViewById(R.id.user_interest_area);
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		user_age = (TextView) findViewById(R.id.user_age);
		layout_interest_class = (LinearLayout) findViewById(R.id.layout_interest_class);
		layout_interest_areas = (LinearLayout) findViewById(R.id.layout_interest_areas);
	}

	@Override
	public void initValues() {
		// The share field must be set before loadUserInfo runs, because both the request
		// parameters and later uploads read share.getId().
		this.share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		card = new UserEntity();
		view_title.setText(R.string.edt_info);
		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		userId = share.getId();
		// The raw id is shown until the server reply replaces it with getUserName.
		user_name.setText(userId);

		// The queue and url must be ready before loadUserInfo, which uses both at once.
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_person_info);

		loadUserInfo();
	}


	@Override
	public void bindEvent() {
		user_avatar.setOnClickListener(this);
		fun_back.setOnClickListener(this);
		fun_next.setOnClickListener(this);
		user_sex.setOnClickListener(this);
		user_date_birth.setOnClickListener(this);
		layout_interest_class.setOnClickListener(this);
		layout_interest_areas.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void loadUserInfo(){

		// The reply arrives asynchronously; dataSuccessListener parses it into a
		// UserEntityResponse and hands the entity to updateCurrentInfo.
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "110");
		params.put("username", share.getId());
		
		GsonRequest<UserEntityResponse> request = new GsonRequest<UserEntityResponse>(Request.Method.POST, url, params,
                UserEntityResponse.class, dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();
	}
	
	
	private Response.Listener<UserEntityResponse> dataSuccessListener(){
		return new Response.Listener<UserEntityResponse>() {
					@Override
					public void onResponse(
							UserEntityResponse response) {
						Log.v(TAG, "response ="
								+ response);
						// A null or unsuccessful reply only shows a toast, and the views keep
						// their layout defaults and the id set in initValues.
						if (response != null&&response.isSuccess()) {
							updateCurrentInfo(response.getUserEntity());
						} else {
							Toast.makeText(EditUserInfo.this,
									R.string.query_info_error,
									Toast.LENGTH_SHORT).show();
						}
					}
		};
	}

	private Response.ErrorListener dataErrorListener(){
				
		// This listener is shared by the fetch and by editUserInfo. Only network and timeout
		// failures show a message; every other VolleyError passes silently.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof NetworkError) {
					Toast.makeText(EditUserInfo.this,
							R.string.server_cannot_connent,
							Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(EditUserInfo.this,
							R.string.time_out,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onClick(View v) {
		// Every clickable view wired in bindEvent ends up here; the popup's own buttons are
		// handled inside PicPopupWindow.
		switch (v.getId()) {
		case R.id.user_avatar:
			PicPopupWindow window = new PicPopupWindow(v);
			window.showLikeQuickAction(0, 30);

			break;
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			editUserInfo();
			break;

		case R.id.user_date_birth:
			showDateTimePicker();
			break;
		case R.id.user_sex:
			showSexPickDialog();
			break;

		case R.id.layout_interest_class:
			// interestClassID may still be null if the profile reply has not arrived, in which
			// case the picker gets no preselection.
			Intent chooseInterestedClass = new Intent(
					EditUserInfo.this, ChooseInterestedClass.class);
			chooseInterestedClass.putExtra(
					"interest_class_id", interestClassID);
			startActivityForResult(chooseInterestedClass,
					INTERESTED_CLASS);
			break;
		case R.id.layout_interest_areas:
			Intent intent = new Intent(EditUserInfo.this,
					ChooseConcernAreas.class);
			intent.putExtra("interest_class_id", interestAreasID);
			startActivityForResult(intent, CONCERN_AREAS);
			break;
		default:
			break;
		}
	}


	private void editUserInfo() {

		// getParams is overridden so the form values are read when Volley builds the body after
		// queuing, not when the button was pressed.
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				Request.Method.POST, url, null,
				editUserInfoSuccessListener(), dataErrorListener()) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("act", "115");
				params.put("name", nick_name.getText().toString());
				params.put("signature", person_sigin.getText().toString());
				params.put("schoolname", user_school.getText().toString());
				params.put("deptName", user_class.getText().toString());
				// sex and the two interest ids can be null here when neither the server nor the
				// user has set them; HashMap accepts null values.
				params.put("sex", sex);
				// The birthday is whatever text is displayed: either the server's string or the
				// picker's format such as "1990年5月3日".
				params.put("birthday",
						user_date_birth.getText().toString());
				params.put("interest", interestClassID);
				params.put("focus", interestAreasID);
				params.put("username", share.getId());
				return params;
			}

		};

		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<JSONObject> editUserInfoSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// getBoolean throws JSONException when "success" is missing or is not a
					// boolean, and that lands in the parse-error toast below.
					if (response != null
							&& response.getBoolean("success")) {
						Toast.makeText(EditUserInfo.this,
								R.string.edit_info_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EditUserInfo.this,
								R.string.edit_info_failed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(EditUserInfo.this,
							R.string.data_parse_error, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * A tap updates the label and the sex value at once. The dialog's OK and Cancel only dismiss
	 * it, so Cancel does not undo a choice.
	 */
	View.OnClickListener sexClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.check_sex_man:
				user_sex.setText(R.string.sex_man);
				sex = "0";
				break;
			case R.id.check_sex_women:
				user_sex.setText(R.string.sex_women);
				sex = "1";
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The same handler serves five request codes: camera, album and crop for the avatar, plus
		// the two interest pickers.
		Log.v(TAG, "requestCode =" + requestCode + "  data =" + data);
		// Cancelled or failed results from every picker, camera and crop are ignored here.
		if (resultCode == RESULT_OK) {
			// Avatar flow: camera or album returns a Uri that goes to performCrop, whose result
			// carries the cropped bitmap that is saved and uploaded. INTERESTED_CLASS and
			// CONCERN_AREAS come from the interest pickers.
			switch (requestCode) {
			// 拍照返回
			case Config.CAPTURE_CODE:
				// Both the camera and album branches pass the returned Uri to the crop step, and
				// the final bitmap arrives later under CROP_CODE.
				if (data != null) {
					Uri uri = data.getData();
					Log.v(TAG, "CAPTURE_CODE uri=" + uri);
					performCrop(uri);
				}
				break;
			// 相册选图返回
			case Config.ALBUM_CODE:
				if (data != null) {
					Uri uri = data.getData();
					Log.v(TAG, "CAPTURE_CODE uri=" + uri);
					// 调用方法裁剪 ,最终头像的处理交给onActivityResult来做
					performCrop(uri);
				}
				break;
			// 裁剪返回
			case Config.CROP_CODE:
				if (data != null) {
					Bitmap thePic = data.getExtras().getParcelable("data");
					// Must be stored before the upload starts, because avatarUploadListener shows this
					// bitmap once the server answers; the response body itself is never used for
					// the image.
					bitmapAvatar = thePic;
					// 调用方法将Bitmap保存为图片
					handlePickPhoto(thePic);
				}
				break;
			case INTERESTED_CLASS:
				// Each picker returns an id and a display name. The id is kept for editUserInfo,
				// and the name is only shown.
				interestClassID = data
						.getStringExtra("interest_class_id");
				String interestClassName = data
						.getStringExtra("interest_class_name");
				user_interest_class.setText(interestClassName);
				break;
			case CONCERN_AREAS:
				interestAreasID = data
						.getStringExtra("concern_areas_id");
				String interestAreasName = data
						.getStringExtra("concern_areas_name");
				user_interest_area.setText(interestAreasName);
				break;
			}
		}
	}
	

	/**
	 * Writes the bitmap to Config.AVATAR_DIR as userId + ".jpg", records that path in imagePath,
	 * and uploads it. The bitmap is written in PNG format, where the quality argument of 100 has
	 * no effect.
	 */
	private void doReturnImage(Bitmap photo) {
		Log.v(TAG, "photo =" + photo);
		File file = FileUtils.CreateFile(Config.AVATAR_DIR, this.userId
				+ ".jpg", this);
		try {

			OutputStream outStream = new FileOutputStream(file);

			photo.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			imagePath = Config.AVATAR_DIR + this.userId + ".jpg";
			uploadAvatar(imagePath);
		} catch (Exception e) {
			Log.v(TAG, "Exception =" + e.getMessage());
		}

	}
	
	/**
	 * setUpPhotoFile already stores the new file's path in mCurrentPhotoPath, and the path is
	 * reassigned after writing. When an IOException occurs the path is nulled, so no upload is
	 * made. After queuing the upload the path is cleared, because uploadAvatar has already
	 * captured the string.
	 */
	private void handlePickPhoto(Bitmap photo){
		Log.v(TAG, "======handlePickPhoto=========");
		// Create an image file name
		try {
		    File file = setUpPhotoFile();
		    OutputStream outStream = new FileOutputStream(file);
		    photo.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		    outStream.flush();
		    outStream.close();
		    mCurrentPhotoPath = file.getAbsolutePath();
		} catch (IOException e) {
			Log.v(TAG, "IOException =" + e.getMessage());
		    mCurrentPhotoPath = null;
		}
		if(mCurrentPhotoPath != null){
			uploadAvatar(mCurrentPhotoPath);
			mCurrentPhotoPath = null;
		}
	}
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		String path = null;
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// A fresh cursor sits before the first row, so getString would fail without this move.
			cursor.moveToFirst(); // <---- Move to the first row as it defaults
									// to -1
			path = cursor.getString(columnIndex);
		}
		if (path == null) { // not from the gallery
			path = uri.getPath();
		}
		return path;
	}

	private String imagePath;
	private Bitmap bitmapAvatar;
	private Uri chooseImageUri;

	// 上传头像
	private Response.Listener<JSONObject> avatarUploadListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {

			user_avatar.setImageBitmap(ImageUtil
					.CropAvatar(bitmapAvatar));
			Log.d(TAG, response.toString());

		}
	};

	// 错误回调
	private Response.ErrorListener avatarUploadErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Upload failures are only logged, and the avatar view keeps its previous image.
			Log.e(TAG, "uploadAvatar error=" + error.getMessage());
		}
	};

	// 上传头像
	private void uploadAvatar(String path) {
		Log.v(TAG, "======uploadAvatar=========path="+path);
		// A multipart post to the profile url with the parts act "113", username and the file.
		MultiPartRequest mRequest = new MultiPartRequest(url, avatarUploadListener, avatarUploadErrorListener);
		
		MultipartEntity mEntity = null;
		try {
			mEntity = new MultipartEntity();
			mEntity.addPart("act", new StringBody("113"));
			mEntity.addPart("username", new StringBody(share.getId()));
			FileBody photo = new FileBody(new File(path), "image/jpeg");
			mEntity.addPart("file", photo);
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "UnsupportedEncodingException "+e.getMessage());
		}
		mRequest.setParams(mEntity);
        // The timeout is 10000 ms with one retry and a backoff multiplier of 1.0. Volley grows the
        // timeout by timeout × multiplier, so the retry waits 20000 ms, giving at most two
        // attempts.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
		// Unlike the other two requests there is no start() here; the queue was already started by
		// loadUserInfo.
		mQueue.add(mRequest);
		
	}

	/**
	 * Asks the media scanner to index mCurrentPhotoPath so it appears in galleries; new File(null)
	 * throws, so the path must be set first.
	 */
	private void galleryAddPic() {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(mCurrentPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
	
	private void dispatchGetAlbumPictureIntent() {
	    // The picked image comes back under ALBUM_CODE as a content Uri in the result's data.
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.setType("image/*");
	        startActivityForResult(intent, Config.ALBUM_CODE); 
	}
	
	private void dispatchTakePictureIntent(int actionCode) {
	    // No output file is supplied, so whatever Uri the camera app places in the returned intent
	    // is what the CAPTURE_CODE branch crops.
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    startActivityForResult(takePictureIntent, actionCode);
	}
	
	private File setUpPhotoFile() throws IOException {
	    File f = createImageFile();
	    mCurrentPhotoPath = f.getAbsolutePath();
	    return f;
	}
	
	private File createImageFile() throws IOException {
	    // Create an image file name 
	    String imageFileName = JPEG_FILE_PREFIX + "_" + userId;
	    File albumF = getAlbumDir();
	    return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
	}
	private File getAlbumDir() {
	    File storageDir = null;

	    // Without mounted external storage no directory is built, and null is returned.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		        storageDir = new File(Environment.getExternalStoragePublicDirectory(
		                Environment.DIRECTORY_PICTURES), "talbetec/avatar/");
	    	}else{
	    		 storageDir = new File(Environment.getExternalStorageDirectory()+"talbetec/avatar/");
	    	}

	        if (storageDir != null) {
	            // mkdirs returns false both on failure and when the directory already exists, so
	            // exists() tells the two apart; only a real failure returns null.
	            if (! storageDir.mkdirs()) {
	                if (! storageDir.exists()){
	                    Log.d(TAG, "failed to create directory");
	                    return null;
	                }
	            }
	        }
	    } else {
	        Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
	    }
	    return storageDir;
	}
	
	/**
	 * The crop request asks for a 1:1 region scaled to 256×256. Because return-data is true, the
	 * result carries the bitmap under the "data" extra that the CROP_CODE branch reads.
	 */
	private void performCrop(Uri uri) {
		// 现在加入裁剪功能
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 256);
			intent.putExtra("outputY", 256);
			// 返回数据
			intent.putExtra("return-data", true);
			startActivityForResult(intent, Config.CROP_CODE);
		} catch (ActivityNotFoundException e) {
			// 弹出提示
			String errorMessage = "Whoops - your device doesn't support the crop action!";
			// When no installed activity handles the crop action, the user only sees this toast
			// and the avatar stays unchanged.
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true when at least one activity can handle a bare intent with this action, counting
	 * only those matching the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	      packageManager.queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	private void setBtnListenerOrDisable( 
			Button btn, 
			View.OnClickListener onClickListener,
			String intentName
		) {
		// If no handler exists, the button is relabelled and made unclickable. For example,
		// "Camera" becomes the can_not_start text followed by " Camera".
		if (isIntentAvailable(this, intentName)) {
			btn.setOnClickListener(onClickListener);        	
		} else {
			btn.setText( 
				getText(R.string.can_not_start).toString() + " " + btn.getText());
			btn.setClickable(false);
		}
	}
	
	/**
	 * The dialog body is 200 pixels wide. Both buttons only dismiss it, because the choice is
	 * applied by sexClickListener as soon as it is tapped.
	 */
	private  void showSexPickDialog() {
		ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(this);
		customBuilder.setTitle(R.string.title_sex);

		View one_layout = LayoutInflater.from(this)
				.inflate(R.layout.sex_pick_dialog, null);
		one_layout.findViewById(R.id.check_sex_man).setOnClickListener(
				sexClickListener);
		one_layout.findViewById(R.id.check_sex_women).setOnClickListener(
				sexClickListener);

		one_layout.setLayoutParams(new LinearLayout.LayoutParams(200,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		customBuilder.setContentView(one_layout);
		customBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// 构建并将对话框显示出来
		customBuilder.create().show();
	}

	private  void showDateTimePicker() {
		ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(
				this);
		customBuilder.setTitle(R.string.title_select_birrhday);

		View one_layout = LayoutInflater.from(this)
				.inflate(R.layout.time_pick, null);

		DatePicker pick = (DatePicker) one_layout
				.findViewById(R.id.datepicker);
		// The picker opens on today's date, not on the stored birthday.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		pick.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int dayOfMonth) {
				// DatePicker months start at 0, hence the +1. Choosing 3 May 1990 reports month 4
				// and writes "1990年5月3日". Each change is written at once, so Cancel keeps the last
				// date shown.
				user_date_birth.setText(year + "年" + (month + 1) + "月"
						+ dayOfMonth + "日");
			}
		});

		one_layout.setLayoutParams(new LinearLayout.LayoutParams(200,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		customBuilder.setContentView(one_layout);
		customBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// 构建并将对话框显示出来
		customBuilder.create().show();
	}

	/**
	 * A popup with camera and album buttons. Its onCreate walks only the direct children of the
	 * inflated layout, so the buttons must sit at that top level to get listeners.
	 */
	private class PicPopupWindow extends BetterPopupWindow implements
			View.OnClickListener {

		public PicPopupWindow(View anchor) {
			super(anchor);

		}

		@Override
		public void onCreate() {

			LayoutInflater inflater = (LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) inflater.inflate(
					R.layout.popup_grid_layout, null);

			int icount = root.getChildCount();
			for (int i = 0; i < icount; i++) {
				View v = root.getChildAt(i);
				switch (v.getId()) {
				case R.id.btn_camera:
					Button camera = (Button) v;
					// The camera button is disabled when nothing can handle the capture action,
					// while the album button is always enabled.
					setBtnListenerOrDisable(camera, this,
							MediaStore.ACTION_IMAGE_CAPTURE);
					break;
				case R.id.btn_album:
					Button album = (Button) v;
					album.setOnClickListener(this);
					break;
				}
			}
			setContentView(root);
		}

		@Override
		public void onClick(View v) {
			// The popup closes before the chosen intent starts, so its window is gone while the
			// camera or album runs.
			dismiss();
			switch (v.getId()) {
			case R.id.btn_camera:
				dispatchTakePictureIntent(Config.CAPTURE_CODE);
				break;
			case R.id.btn_album:
				dispatchGetAlbumPictureIntent();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The card parameter shadows the field of the same name, and the local url shadows the profile
	 * url field, so the avatar address built here never changes the endpoint used for requests.
	 */
	private	void updateCurrentInfo(UserEntity card) {
		try {
			if (card != null) {
				String url = getString(R.string.http_avatar_url)+ card.getPortrait();
				if (ImageCacheManager.getInstance().getImageLoader() != null) {
					SquareImageListener listener = new SquareImageListener(user_avatar, this);
					listener.setDefaultImage(R.drawable.user_avatar_default);
					ImageCacheManager.getInstance().getImageLoader().get(url, listener);
				}

				// Any sex other than "0", including null, shows the girl icons.
				if (card.getSex() != null&&card.getSex().equals("0")) {
					icon_user_sex.setImageResource(R.drawable.icon_sex_boy);
					icon_user.setImageResource(R.drawable.boy);
				} else {
					icon_user_sex.setImageResource(R.drawable.icon_sex_girl);
					icon_user.setImageResource(R.drawable.girl);
				}

				user_name.setText(card.getUserName());
				nick_name.setText(card.getName());
				user_school.setText(card.getSchoolname());
				user_class.setText(card.getDeptName());
				
				if (card.getSex() != null&&card.getSex().equals("0")) {
					icon_user_sex.setImageResource(R.drawable.icon_sex_boy);
					icon_user.setImageResource(R.drawable.boy);
				} else {
					icon_user_sex.setImageResource(R.drawable.icon_sex_girl);
					icon_user.setImageResource(R.drawable.girl);
				}
				interestClassID = (card.getInterestIds());
				interestAreasID = card.getFocus();
				user_age.setText(card.getAge());

				// The sex label and field are set only when the server sends a value, so a null
				// sex leaves the dialog's choice as the only source.
				if(card.getSex()!=null){
					sex = card.getSex();
					user_sex.setText(card.getSex().equals("0") ? R.string.sex_man : R.string.sex_women);
				}
				user_interest_class.setText(card
						.getInterestNames());
				user_date_birth.setText(card
						.getBirthday());
				user_interest_area.setText(card
						.getFocusStr());
				person_sigin.setText(card
						.getSignature());
			}
		} catch (Exception e) {
			Log.v(TAG, "Exception =" + e.getMessage());
			Toast.makeText(this, "更新信息失败！",Toast.LENGTH_SHORT).show();
		}
	}
}
