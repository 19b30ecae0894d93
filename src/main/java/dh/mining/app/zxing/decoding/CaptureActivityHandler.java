/*
 * Runs a frame-decode loop between the main thread and a background decode thread.
 * requestNextFrame asks the camera for one preview frame addressed to decodeHandler, which decodes
 * it on the decode thread. decodeHandler then posts success or failure back to this main-thread
 * handler, which passes any result to handleDecode and asks for the next frame. CameraManager.init
 * must have run before construction, and quitSynchronously ends the loop.
 */
package dh.mining.app.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import dh.invoice.camera.cView.Fragment_Camera;
import dh.mining.app.zxing.camera.CameraManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Decodes preview frames on its own thread: a code found goes to the camera screen's
 * handleDecode, and the next frame is asked for either way, until quitSynchronously.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final Fragment_Camera activity;
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private volatile boolean running = true;

	public CaptureActivityHandler(Fragment_Camera activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// With no formats given, only QR codes are searched for.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
				? Collections.singletonList(BarcodeFormat.QR_CODE) : decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				byte[] data = (byte[]) msg.obj;
				Result result = null;
				try {
					result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
							new PlanarYUVLuminanceSource(data, msg.arg1, msg.arg2, 0, 0, msg.arg1, msg.arg2, false))));
				} catch (ReaderException e) {
					// no code in this frame
				} finally {
					// The reader is reset after every frame so no state carries into the next one.
					reader.reset();
				}
				CaptureActivityHandler.this.obtainMessage(result != null ? DECODE_SUCCEEDED : DECODE_FAILED, result)
						.sendToTarget();
			}
		};
		requestNextFrame();
	}

	@Override
	public void handleMessage(Message msg) {
		// Once quit, late results are dropped and no further frame is asked for.
		if (!running) {
			return;
		}
		if (msg.what == DECODE_SUCCEEDED) {
			activity.handleDecode((Result) msg.obj);
		}
		requestNextFrame();
	}

	private void requestNextFrame() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		// Each frame request also redraws the viewfinder.
		activity.drawViewfinder();
	}

	public void quitSynchronously() {
		running = false;
		decodeThread.quit();
		try {
			// Waits at most 500 ms for the decode thread; a decode still running may post a result
			// afterwards, which the running flag makes handleMessage drop.
			decodeThread.join(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
