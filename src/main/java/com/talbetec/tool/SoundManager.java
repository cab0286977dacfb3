/*
 * Records microphone audio to a file, feeds a live level to a listener while recording, registers
 * the finished file with MediaStore, and plays recordings back. Callers run init to create and
 * configure the recorder and get its output path, then startRecord, which starts it and schedules
 * two runnables on handlerConuter: one counts ticks into millionSeconds, the other sends a
 * smoothed angle to the listener every 100 ms. stopRecord releases the recorder and posts
 * STOP_RECORDER, whose handling sets stoprecord so that neither runnable reposts; it then writes
 * the tick count as the file's duration.
 */
package com.talbetec.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundManager {
	static String TAG = "SoundManager";
	static final float DROPOFF_STEP = 0.18f;
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private static final double EMA_FILTER = 0.6;
	private MediaPlayer recordPlayer;
	private MediaPlayer.OnCompletionListener mListener;
	private static final int PREPARE = 1;
	private static final int STOP_RECORDER = 2;
	/**
	 * Static, so every SoundManager shares one lock; both runnables read stoprecord and update
	 * their values under it.
	 */
	private static Object objLock = new Object();
	private SecondCounter timeCounter;
	private MicrophoneThread mirophone;
	/**
	 * Incremented once per SecondCounter run and stored as DURATION by stopRecord, which then
	 * resets it to 0.
	 */
	private long millionSeconds = 0;
	private boolean stoprecord = false;
	private Handler handlerConuter;

	/**
	 * Needle range in radians, about 0.39 to 2.75; their difference, 3π/4 ≈ 2.356, is the scale
	 * factor used in MicrophoneThread.
	 */
	final float minAngle = (float) (Math.PI / 8);
	final float maxAngle = (float) ((Math.PI * 7) / 8);
	/**
	 * angle holds the latest raw reading, while mCurrentAngle is the reported value with falloff
	 * applied.
	 */
	float angle = minAngle;
	float mCurrentAngle = angle;

	public SoundManager() {
		// Created without a Looper argument, so it runs on the constructing thread's looper;
		// STOP_RECORDER takes effect only when that looper handles the message, not inside
		// stopRecord itself.
		handlerConuter = new Handler() {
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

	}

	/**
	 * prepareAsync is deferred to a message so that playAudioFileAsy can attach the prepared
	 * listener first; this holds when the caller runs on this handler's thread.
	 */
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

	public interface MicRealTimeListener {
		void getMicRealTimeSize(float size);
	}

	class SecondCounter implements Runnable {

		@Override
		public void run() {
			synchronized (objLock) {
				if (!stoprecord) {
					millionSeconds++;
					// Reposts itself with a 1 ms delay until stoprecord is set, so millionSeconds
					// counts handler ticks.
					handlerConuter.postDelayed(timeCounter, 1);
				}
			}

		}

	}

	class MicrophoneThread implements Runnable {

		private MicRealTimeListener realTimeListener;

		public MicrophoneThread(MicRealTimeListener realTimeListener) {
			this.realTimeListener = realTimeListener;
		}

		@Override
		public void run() {
			synchronized (objLock) {

				if (!stoprecord) {
					if (mRecorder != null) {
						// Scales 0..32768 to minAngle..maxAngle; an amplitude of 16384 gives about 1.57.
						angle = minAngle + (2.3561947f * mRecorder.getMaxAmplitude())
								/ 32768.0f;
					}

					// Rises at once to a louder reading but falls by at most DROPOFF_STEP per 100
					// ms tick: from 2.0 with a new angle of 0.39, the next value is max(0.39,
					// 1.82) = 1.82.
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

	/**
	 * Returns the output path only when external storage is mounted and a new recorder was created
	 * here; if a recorder already exists or setup throws, it returns null.
	 */
	public String init() {
		String recordpath = null;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return recordpath;
		}
		if (mRecorder == null) {
			try {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recordpath = ClippingSounds.saveSounds();
				mRecorder.setOutputFile(recordpath);
			} catch (Exception e) {
				Log.v(TAG, "init MediaRecorder Exception=" + e.getMessage());
			}
		}
		return recordpath;
	}

	/**
	 * After releasing the recorder, it looks for a MediaStore row with this file path and updates
	 * that row, or inserts a new one if none exists. DATE_ADDED is written in seconds.
	 */
	public void stopRecord(Context context, String path) {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
		if (path != null) {
			File file = new File(path);
			Message msg = new Message();
			msg.what = STOP_RECORDER;
			handlerConuter.sendMessage(msg);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());
			Cursor cursor = context.getContentResolver().query(
					uri,
					null,
					MediaStore.Audio.Media.DATA + "=?",
					new String[] { file.getAbsolutePath() }, null);
			boolean add = false;
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				add = false;
			} else {
				add = true;
			}
			cursor.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATE_ADDED,
					(int) (System.currentTimeMillis() / 1000));
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Audio.Media.TITLE, file.getName());
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/amr");
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Audio.Media.DURATION, millionSeconds);

			if (add) {
				context.getContentResolver().insert(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				context.getContentResolver().update(uri, values,
						MediaStore.Audio.Media.DATA + "=?",
						new String[] { file.getAbsolutePath() });
			}
			millionSeconds = 0;
		}
	}

	/**
	 * Stops the recorder without releasing it or clearing the field, and leaves both runnables
	 * scheduled.
	 */
	public void pauseRecord() {
		if (mRecorder != null) {
			mRecorder.stop();
		}
	}

	/**
	 * Does nothing unless init has created the recorder; if prepare or start fails, the failure is
	 * logged and neither runnable is scheduled.
	 */
	public void startRecord(MicRealTimeListener listener) {
		if (mRecorder != null) {
			try {
				mRecorder.prepare();
				mRecorder.start();
				mEMA = 0.0;
				timeCounter = new SecondCounter();
				stoprecord = false;
				handlerConuter.post(timeCounter);
				mirophone = new MicrophoneThread(listener);
				handlerConuter.post(mirophone);
			} catch (IllegalStateException e) {
				Log.v(TAG, "start MediaRecorder IllegalStateException="
						+ e.getMessage());
			} catch (IOException e) {
				Log.v(TAG, "start MediaRecorder IOException=" + e.getMessage());
			} catch (Exception e) {
				Log.v(TAG, "start MediaRecorder Exception=" + e.getMessage());
			}
		}
	}

	public double getAmplitude() {
		if (mRecorder != null) {
			// Maximum amplitude since the previous call, divided by 2700; 0 when no recorder
			// exists.
			return mRecorder.getMaxAmplitude() / 2700.0;
		} else {
			return 0;
		}
	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Weights the new reading 0.6 and the previous average 0.4: an amplitude of 10 after an
		// average of 5 gives 6 + 2 = 8.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	/**
	 * Reads DURATION from the first external audio row whose DISPLAY_NAME matches and returns it
	 * as decimal text, or "unKnow" when there is no row or no cursor.
	 */
	public String getAudioTime(Context context, String displayName) {
		String time = "unKnow";
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
		String[] columns = { MediaStore.Audio.Media.DURATION };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection,
				new String[] { displayName }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				time = cursor.getLong(0) + "";
			}
			cursor.close();
		}
		return time;
	}

	public void StopPlayRecord() {
		// Only a player that is currently playing is stopped and released; a paused or finished
		// one is kept.
		if (recordPlayer != null) {// 停止播放
			if (recordPlayer.isPlaying()) {
				recordPlayer.stop();
				recordPlayer.release();
				recordPlayer = null;
			}
		}
	}

	/**
	 * Releases any previous player, opens the file and hands its descriptor to a new MediaPlayer;
	 * the PREPARE message then triggers prepareAsync, and onPrepared starts playback and attaches
	 * the completion listener. Nothing happens when file is null or does not exist.
	 */
	public void playAudioFileAsy(Context context, final MediaPlayer.OnCompletionListener listener,
			File file) {
		mListener = listener;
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
			Message msg = new Message();
			msg.what = PREPARE;
			handlerPlayer.sendMessage(msg);
			recordPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// mListener is read when preparation completes, so the listener from
							// the most recent call is the one attached.
							mp.start();
							// 播放结束时才通知
							mp.setOnCompletionListener(mListener);

						}
					});
		}
	}

	public void setVolume(float volume) {
		if (recordPlayer != null) {
			// Applies the same gain to the left and right channels.
			recordPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Same mounted-storage check that init makes before it creates the recorder.
	 */
	public boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}
}
