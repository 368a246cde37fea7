/*
 * Reads the beep and vibrate settings once, at construction. The beep is turned off when the
 * ringer is not in normal mode, and otherwise the sound is preloaded. playVibrate then plays the
 * sound and vibrates according to those cached flags.
 */
package com.dalrolor.weima.zxing.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.dalrolor.weima.activity.R;

/**
 * 功能描述：提示音与振动（按 preferences 中的设置）
 */
public final class BeepManager {

	private static final String KEY_PLAY_BEEP = "preferences_play_beep";
	private static final String KEY_VIBRATE = "preferences_vibrate";

	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	public BeepManager(Activity activity) {
		this.activity = activity;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Both settings default to on when the user has never set them.
		playBeep = prefs.getBoolean(KEY_PLAY_BEEP, true);
		vibrate = prefs.getBoolean(KEY_VIBRATE, true);
		// 静音或振动模式下不响
		AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		if (playBeep) {
			// Makes the hardware volume keys control the media stream that the beep plays on.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// 打不开时返回 null
			mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
		}
	}

	/** 播放提示音并振动 */
	public void playVibrate() {
		if (playBeep && mediaPlayer != null) {
			// Rewinds first, so each later scan replays the sound from its start.
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
