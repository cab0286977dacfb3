/*
 * Plays a raw sound resource once and releases its MediaPlayer when playback completes, so each
 * call owns a short-lived player.
 */
package com.talbetec.tool;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放提示音（res/raw）
 */
public class SoundNotification {

	public static void playSound(Context context, int rawId) {
		// MediaPlayer.create returns null when the resource cannot be prepared; in that case
		// nothing plays and nothing throws.
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing in onCompletion frees the player's native resources once the sound
					// ends.
					mp.release();
				}
			});
			player.start();
		}
	}
}
