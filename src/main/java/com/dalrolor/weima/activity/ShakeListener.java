/*
 * Turns accelerometer readings into a single shake callback. The constructor registers for
 * game-rate sensor events at once. Each event that arrives at least 70 ms after the last accepted
 * one is compared with the previous sample. A change that is fast enough calls onShake once and
 * sets isRefresh, so later shakes are ignored until setRefresh(false) is called. The listener
 * given to setOnShakeListener must be in place before the first shake, and stop() unregisters from
 * the sensor.
 */
package com.dalrolor.weima.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 功能描述：摇一摇监听，创建即开始监听加速度传感器。
 * 摇动一次后不再响应，直到 setRefresh(false)。
 */
public class ShakeListener implements SensorEventListener {

	/** 速度阈值，摇动速度达到该值时触发 */
	private static final int SPEED_THRESHOLD = 3000;
	/** 两次检测的最小时间间隔（毫秒） */
	private static final int UPDATE_INTERVAL_TIME = 70;

	public interface OnShakeListener {
		void onShake();
	}

	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;

	/** 是否正在处理上一次摇动 */
	private boolean isRefresh;

	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	/**
	 * Passing true here starts the listener muted, so no shake is reported until
	 * setRefresh(false).
	 */
	public ShakeListener(Context context, boolean isRefresh) {
		this.isRefresh = isRefresh;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Events closer than 70 ms to the last accepted one are dropped. lastUpdateTime only moves
		// on accepted events, so the interval is always measured from the last sample that was
		// processed.
		if (timeInterval < UPDATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		// The previous sample starts at 0,0,0 with time 0. The first accepted event therefore
		// divides by the current epoch time in milliseconds, which gives a speed near zero and
		// cannot trigger.
		lastX = x;
		lastY = y;
		lastZ = z;

		// The speed is the length of the change vector divided by the interval in milliseconds,
		// times 10000. For example, a change of length 25 over 70 ms gives 25 / 70 * 10000 ≈ 3571,
		// which reaches the 3000 threshold.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_THRESHOLD && !isRefresh) {
			// The flag is set before the callback, so a shake detected while onShake runs is
			// already ignored.
			isRefresh = true;
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
