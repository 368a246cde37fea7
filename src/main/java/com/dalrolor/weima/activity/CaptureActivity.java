/*
 * Opens the camera into the preview surface and decodes preview frames one at a time with ZXing
 * until a barcode is found. The camera opens either in onResume, when the surface already exists,
 * or in surfaceCreated once it does; hasSurface records which case applies. Each frame arrives
 * through a one-shot preview callback and is decoded on a new thread. The UI thread then either
 * re-arms the callback for the next frame or passes the result to handleDecode. The static
 * scanFor, set by the caller before starting, decides whether the result goes back to the caller
 * or opens a result screen.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.common.Intents;
import com.dalrolor.weima.model.AnyBarcodeType;
import com.dalrolor.weima.zxing.android.BeepManager;

/**
 * 扫码界面：打开摄像头，解码预览帧
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/** 扫码用途：DECODE 扫码看结果，ENCODE 扫已有二维码用来生成 */
	public static Intents.Scan.SCAN_FOR scanFor = Intents.Scan.SCAN_FOR.DECODE;

	/**
	 * Null whenever no camera is held; the UI-thread step after a decode checks it to tell whether
	 * the screen was paused in the meantime.
	 */
	private Camera camera;
	/**
	 * Read once in initCamera and used as the frame size for every decode, so each frame buffer is
	 * taken to have these dimensions.
	 */
	private Camera.Size previewSize;
	/**
	 * Stays true between surfaceCreated and surfaceDestroyed, so onResume can open the camera at
	 * once instead of waiting for the callback.
	 */
	private boolean hasSurface = false;
	private BeepManager beepManager;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		beepManager = new BeepManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// On the first resume the surface is not ready yet, so opening the camera waits for
			// surfaceCreated.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no further frame is
			// delivered to this activity.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Nulling the field is what makes the result step in onPreviewFrame drop decodes that
			// finish after the pause.
			camera = null;
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is set only where the device lists it; otherwise the camera keeps
			// its default focus mode.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			previewSize = parameters.getPreviewSize();
			camera.startPreview();
			// One-shot delivers a single frame; onPreviewFrame re-registers after each failed
			// decode, so frames are decoded one after another rather than queued.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// 摄像头不可用
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second surfaceCreated without a destroy in between opening the camera
		// twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** 每次取一帧，在后台线程解码，失败则再取下一帧 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		new Thread() {
			public void run() {
				Result rawResult = null;
				try {
					// Decodes the whole frame: crop offset 0,0 and crop size equal to the preview
					// size, without mirroring; the source reads only the luminance plane, the
					// first width*height bytes.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
							previewSize.width, previewSize.height, 0, 0,
							previewSize.width, previewSize.height, false);
					rawResult = multiFormatReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
				} catch (ReaderException e) {
				} finally {
					// Reset in finally so reader state does not carry over to the next frame,
					// whether the decode succeeded or threw.
					multiFormatReader.reset();
				}
				final Result result = rawResult;
				runOnUiThread(new Runnable() {
					public void run() {
						// The screen was paused meanwhile and the camera released, so the result
						// is neither reported nor is the callback re-armed.
						if (CaptureActivity.this.camera == null) {
							return;
						}
						if (result == null) {
							CaptureActivity.this.camera.setOneShotPreviewCallback(CaptureActivity.this);
						} else {
							handleDecode(result);
						}
					}
				});
			}
		}.start();
	}

	private void handleDecode(Result rawResult) {
		beepManager.playVibrate();
		ParsedResult parsedResult = ResultParser.parseResult(rawResult);
		if (scanFor == Intents.Scan.SCAN_FOR.ENCODE) {
			// 注意：AddEncodeActivity 把 "isError" 读作是否有效，true 时 "result" 为二维码网址，否则为错误信息
			boolean isValid = parsedResult.getType() == ParsedResultType.URI;
			Intent intent = new Intent();
			intent.putExtra("isError", isValid);
			intent.putExtra("result", isValid ? rawResult.getText()
					: getResources().getString(R.string.error_encode_invalid));
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent(this, ResultTextActivity.class);
			intent.putExtra("rawResult", rawResult.getText());
			intent.putExtra("barcodeFormat", rawResult.getBarcodeFormat());
			// Maps ZXing's type onto AnyBarcodeType by name, so every ParsedResultType name that
			// reaches here must exist in AnyBarcodeType, or valueOf throws.
			intent.putExtra("barcodeType", AnyBarcodeType.valueOf(parsedResult.getType().name()));
			intent.putExtra("fromShake", false);
			startActivity(intent);
		}
		// Both branches finish, so the scan screen closes after one successful decode.
		finish();
	}
}
