/*
 * Keeps one process-wide camera wrapper, made by init and fetched by get, that the camera screen
 * and the QR decoder share. openDriver must run first: torch, size choice and preview frames do
 * nothing while no camera is open, and closeDriver releases the camera. doTakePicture stores the
 * screen size and framing rectangle that onPictureTaken later uses for cropping.
 * requestPreviewFrame feeds one frame at a time to the decode loop.
 */
package dh.mining.app.zxing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import dh.invoice.Util.FileUtil;
import dh.invoice.Util.ImageUtil;

import java.io.IOException;
import java.util.List;

/**
 * The one camera of the camera screen: preview, torch, pictures cropped to the framing rectangle,
 * and preview frames for the QR decoder.
 */
public class CameraManager implements Camera.PictureCallback {
	private static CameraManager cameraManager;

	private Camera camera;
	private boolean previewing;
	private int screenW, screenH;
	private Rect pictureRect;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Shows each picture taken, when set. */
	public ImageView imageView;

	public static void init(Context context) {
		// get returns null until this has run once; later calls keep the first instance.
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/** Opens the camera on this surface and starts the preview. */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
		camera.setDisplayOrientation(90);
		// Calling again with a new surface only rebinds the display; a running preview is not
		// restarted.
		if (!previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	/** Torch on. */
	public void openF() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	/** Torch off. */
	public void stopF() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	private void setFlashMode(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Chooses the preview and picture sizes whose long side over short side is nearest
	 * previewRate, the one nearest width in its long side among equals.
	 */
	public void initCameraPicSize(float previewRate, int width) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size preview = nearest(parameters.getSupportedPreviewSizes(), previewRate, width);
		Camera.Size picture = nearest(parameters.getSupportedPictureSizes(), previewRate, width);
		parameters.setPreviewSize(preview.width, preview.height);
		parameters.setPictureSize(picture.width, picture.height);
		camera.setParameters(parameters);
	}

	private static Camera.Size nearest(List<Camera.Size> sizes, float rate, int width) {
		// The list must hold at least one size, because the first one is the starting best.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			float diff = Math.abs((float) size.width / size.height - rate);
			float bestDiff = Math.abs((float) best.width / best.height - rate);
			// A size wins on a ratio nearer by more than 0.01, or on a ratio within 0.01 and a
			// width nearer the target. With rate 1.777 and width 1280, among 1920x1080, 1280x720
			// and 1600x1200, the first two tie on ratio and 1280x720 wins on width; 1600x1200 is
			// 0.44 off.
			if (diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && Math.abs(size.width - width) < Math.abs(best.width - width))) {
				best = size;
			}
		}
		return best;
	}

	/** Takes a picture; onPictureTaken crops it to rect, given on a screen of screenW x screenH. */
	public void doTakePicture(int screenW, int screenH, Rect rect) {
		this.screenW = screenW;
		this.screenH = screenH;
		this.pictureRect = rect;
		camera.takePicture(null, null, this);
	}

	/**
	 * The JPEG from the camera: turned upright for a portrait screen, cropped to the framing
	 * rectangle, saved as the current photo and shown in imageView.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Taking a picture stops the preview, so it is restarted first to keep the screen showing
		// the camera.
		camera.startPreview();
		Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (picture == null) {
			return;
		}
		// A landscape picture on a portrait screen is turned 90 degrees so its axes match the
		// screen's before scaling.
		if (picture.getWidth() > picture.getHeight() && screenH > screenW) {
			picture = ImageUtil.turnRightBitmap(picture, 90);
		}
		float scaleX = (float) picture.getWidth() / screenW, scaleY = (float) picture.getHeight() / screenH;
		// The rectangle is scaled from screen to picture pixels and clamped to the picture. A
		// 2160x3840 picture on a 1080x1920 screen scales by 2, so (100,200,980,800) becomes
		// (200,400,1960,1600), a 1760x1200 crop.
		int left = Math.max(0, (int) (pictureRect.left * scaleX)), top = Math.max(0, (int) (pictureRect.top * scaleY));
		int right = Math.min(picture.getWidth(), (int) (pictureRect.right * scaleX));
		int bottom = Math.min(picture.getHeight(), (int) (pictureRect.bottom * scaleY));
		final Bitmap cropped = Bitmap.createBitmap(picture, left, top, right - left, bottom - top);
		FileUtil.saveBitmap(cropped);
		// Posted to the main looper because views may only be touched on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (imageView != null) {
					imageView.setImageBitmap(cropped);
				}
			}
		});
	}

	/** Hands the next preview frame to the handler as message what: arg1 width, arg2 height, obj the NV21 bytes. */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// A one-shot callback delivers a single frame, so the decode loop must ask again for
			// each one. With no open camera or no preview, nothing is sent and the loop waits.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}
}
