/*
 * Records microphone audio to an AMR file and plays recordings back, usually through the one
 * instance from getInstance. startRecord prepares and starts a MediaRecorder, then posts two
 * self-repeating tasks to handlerConuter: SecondCounter adds one to millionSeconds and reposts
 * after 1 ms, and MicrophoneThread turns the recorder's peak amplitude into an angle every 100 ms
 * for the caller's listener. stopRecorder queues STOP_RECORDER, whose handling sets stoprecord so
 * both tasks end at their next run, then releases the recorder. playAudioFileAsy queues PREPARE so
 * handlerPlayer calls prepareAsync, and onPrepared starts playback.
 */
package com.talbetec.tool;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * @descripton 录音
 * 
 */
public class AudioTool {
	static final float DROPOFF_STEP = .18f;
	final float minAngle = (float) Math.PI * (1 / 8f);
	final float maxAngle = (float) Math.PI * (7 / 8f);
	/**
	 * angle is the latest sample; mCurrentAngle is the smoothed value reported to the listener.
	 * Both start at minAngle, π/8.
	 */
	float angle;
	float mCurrentAngle;

	private static final String TAG = "AudioTool";
	public static final String TALKSOUND_FILE = "/sdcard/talbetec/sound/";

	/**
	 * MediaRecorderBegin
	 */
	private MediaRecorder mMediaRecorder;
	/**
	 * MediaPlayer
	 */
	private MediaPlayer recordPlayer;
	private OnCompletionListener mListener;
	public static String talkSoundName;
	/**
	 * singleton objects for default constructor
	 */
	private static volatile AudioTool instance = null;

	/**
	 * Both Handler fields use the no-argument constructor when the instance is built, so the
	 * thread that first calls this needs a Looper, and all their messages and tasks run on that
	 * thread.
	 */
	public static AudioTool getInstance() {
		if (instance == null) {
			synchronized (AudioTool.class) {
				if (instance == null) {
					instance = new AudioTool();
				}
			}
		}
		return instance;
	}

	public AudioTool() {
		angle = minAngle;
		mCurrentAngle = angle;
	}

	/**
	 * type Handler
	 */
	private static final int PREPARE = 1;
	private static final int STOP_RECORDER = 2;

	private Handler handlerPlayer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE:
				try {
					recordPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};
	private static Object objLock = new Object();

	/**
	 * A recorder still held from an earlier call is prepared again as is, without this filepath.
	 * Nothing happens when external storage is not mounted.
	 */
	public void startRecord(String filepath,MicRealTimeListener realTimeListener) {
		/**
		 * 设置保存文件的路径
		 * **/

		boolean hasSDcard = false;
		hasSDcard = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (hasSDcard) {

			if (mMediaRecorder == null) {
				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mMediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mMediaRecorder.setOutputFile(filepath);
			}

			try {
				mMediaRecorder.prepare();
			} catch (Exception e) {
				// An unprepared recorder cannot start.
				Log.v(TAG, "startRecord Exception =" + e.getMessage());
				return;
			}
			mMediaRecorder.start();
			Log.v(TAG, "---startRecord----");
			timeCounter = new SecondCounter();
			stoprecord = false;
			handlerConuter.post(timeCounter);
			mirophone = new MicrophoneThread(realTimeListener);
			handlerConuter.post(mirophone);
		}
	}

	public interface MicRealTimeListener{
		public void getMicRealTimeSize(float angle);
	}
	
	/**
	 * With a null filepath nothing is stopped. The tasks end only once handlerConuter has
	 * processed the message and they run again; by then mMediaRecorder is null, which
	 * MicrophoneThread checks before reading it.
	 */
	public void stopRecorder(Context context, String filepath) {
		Log.v(TAG, "---stopRecorder----");
		if (filepath != null) {
			File file = new File(filepath);

			Message message = new Message();
			message.what = STOP_RECORDER;
			handlerConuter.sendMessage(message);

			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
			// The next startRecord makes a new recorder for its own path.
			mMediaRecorder = null;
			Log.v(TAG, "---stopRecorder-2---");
			millionSeconds = 0;
		}
	}

	/**
	 * Only a player that is currently playing is stopped and released; a finished or not yet
	 * started one is kept.
	 */
	public void StopPlayRecord() {
		if (recordPlayer != null && recordPlayer.isPlaying()) {
			recordPlayer.stop();
			recordPlayer.release();
			recordPlayer = null;
		}
	}

	/**
	 * Any earlier player is released first, so one recording plays at a time. A null or missing
	 * file leaves the current player alone, though mListener is still replaced.
	 */
	public void playAudioFileAsy(Context context, OnCompletionListener listen,
			File file) {
		mListener = listen;
		if (file != null && file.exists()) {
			if (recordPlayer != null) {
				recordPlayer.stop();
				recordPlayer.release();
				recordPlayer = null;
			}

			recordPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				recordPlayer.setDataSource(fis.getFD());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The message is queued, not handled at once, so when called on the thread that built
			// handlerPlayer, the prepared listener below is set before prepareAsync runs.
			Message message = new Message();
			message.what = PREPARE;
			handlerPlayer.sendMessage(message);
			recordPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					// 播放结束时才通知
					mp.setOnCompletionListener(mListener);
				}
			});
		}
	}

	/**
	 * Applies one level, on MediaPlayer's 0.0 to 1.0 scale, to both channels.
	 */
	public void setVolume(float volume) {
		if (recordPlayer != null) {
			recordPlayer.setVolume(volume, volume);
		}
	}

	public boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Searches the shared audio media store by display name and returns the first match's duration
	 * in milliseconds as text, or "unKnow" when the query gives no cursor or no row.
	 */
	public String getAudioTime(Context context, String fileName) {
		String time = "unKnow";
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DURATION }, selection,
				new String[] { fileName }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				time = cursor.getLong(0) + "";
			}
			cursor.close();
		}
		return time;
	}

	private long millionSeconds = 0L;
	private boolean stoprecord = false;

	/**
	 *保存聊天影像文件名称，为当前时间
	 */
	public static String saveTalkSoundsFileNames() {
		// Also stores the result in talkSoundName; two calls within one second give the same
		// yyyyMMdd_HHmmss_sound.amr name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMdd_HHmmss");
		talkSoundName = simpleDateFormat.format(date) + "_sound" + ".amr";
		return talkSoundName;
	}

	public static String getAudioFile() {
		new File(TALKSOUND_FILE);
		try {
			File file = new File(TALKSOUND_FILE);
			if (!file.exists()) {
				file.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return TALKSOUND_FILE + saveTalkSoundsFileNames();
	}

	/**
	 * Runs until stoprecord is set, reposting itself each time.
	 */
	class SecondCounter implements Runnable {
		public void run() {
			synchronized (objLock) {
				if (stoprecord == false) {
					millionSeconds++;
					handlerConuter.postDelayed(timeCounter, 1);
				}
			}

		}

	}
	
	class MicrophoneThread implements Runnable {
		private MicRealTimeListener realTimeListener;
		public MicrophoneThread(MicRealTimeListener listener) {
			realTimeListener = listener;
		}
		
		public void run() {

			synchronized (objLock) {
				if (stoprecord == false) {

					if (mMediaRecorder != null) {
						// getMaxAmplitude is 0..32767, so the angle stays from minAngle to under
						// maxAngle. For example, 16384 gives π/8 + 3π/8 = π/2 ≈ 1.57 rad.
						angle = minAngle + (float) ((mMediaRecorder.getMaxAmplitude()) * 3 * Math.PI / 4) / 32768;
					}
					// A louder sample shows at once; a quieter one lowers the shown angle by at
					// most DROPOFF_STEP, so from 1.2 a sample of 0.5 gives 1.02, then 0.84 on the
					// next tick.
					if (angle > mCurrentAngle) {
						mCurrentAngle = angle;
					} else {
						mCurrentAngle = Math.max(angle, mCurrentAngle
								- DROPOFF_STEP);
					}
					mCurrentAngle = Math.min(maxAngle, mCurrentAngle);
					if (realTimeListener != null) {
						realTimeListener.getMicRealTimeSize(mCurrentAngle);
					}
					handlerConuter.postDelayed(mirophone, 100);
				}
			}
		}
	}

	private Handler handlerConuter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_RECORDER:
				stoprecord = true;
				break;
			default:
				break;
			}
		}
	};
	private SecondCounter timeCounter;
	private MicrophoneThread mirophone;
}
