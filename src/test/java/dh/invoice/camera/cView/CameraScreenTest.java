/*
 * Runs the Fragment_Camera activity under Robolectric with a shadow accelerometer and a fake
 * preview surface. The camera held by CameraManager is reached by reflection on its private camera
 * field. open must run first: it adds the sensor before setup, delivers surfaceChanged at 320x470
 * to every surface callback, and idles the main looper so the preview starts. The tests cover the
 * torch toggle, a shutter photo cropped between the top and bottom bars, an album pick, QR
 * decoding from a synthetic frame, icon rotation on a tilt, the five-minute idle close, and
 * openCamera's camera check.
 */
package dh.invoice.camera.cView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import dh.TestServer;
import dh.invoice.Util.FileUtil;
import dh.invoice.activity.Expend_bill_add_detail;
import dh.invoice.activity.Invoice_detail_hand;
import dh.invoice.camera.cUtil.UtilMethod;
import dh.invoice.project.R;
import dh.mining.app.zxing.camera.CameraManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	private ActivityController<Fragment_Camera> controller;
	private Fragment_Camera activity;

	private void open() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before setup so the accelerometer is already present while the screen starts.
		// aTurnOfTheDevice later sends events to whatever listeners it has.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(Fragment_Camera.class).setup();
		activity = controller.get();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			// surfaceChanged is delivered by hand to each registered callback with a 320x470
			// surface, which is what lets the screen open the preview.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs the screen's teardown lifecycle in order before the next test. It is skipped
			// when open never ran.
			controller.pause().stop().destroy();
		}
	}

	private Camera camera() throws Exception {
		// CameraManager keeps the camera private. Reflection reads it so the test can drive the
		// shadow camera and read its parameters.
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(CameraManager.get());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private int iconOf(int id) {
		// getCreatedFromResId tells which mipmap the icon's drawable was loaded from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void cameraOpensOnTheSurfaceAndTheLightIconSwitchesTheTorch() throws Exception {
		open();
		assertTrue(shadowOf(camera()).isPreviewing());
		click(R.id.img_light);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(R.mipmap.on_light, iconOf(R.id.img_light));
		click(R.id.img_light);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertEquals(R.mipmap.off_light, iconOf(R.id.img_light));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shutterTakesAPhotoCroppedToTheFrameAndShowsIt() throws Exception {
		open();
		click(R.id.img_takecamera);
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Calls CameraManager's picture callback directly with a blue 640x480 JPEG, then idles so
		// the result reaches the screen.
		CameraManager.get().onPictureTaken(jpeg.toByteArray(), camera());
		shadowOf(Looper.getMainLooper()).idle();

		// the picture is turned upright (480 x 640) and cropped to the frame between the bars
		int top = activity.findViewById(R.id.layout_top).getHeight();
		int bottom = activity.findViewById(R.id.layout_bottom).getHeight();
		int side = (int) activity.getResources().getDimension(R.dimen.camera_dist_to_screen_left);
		int screenW = activity.getResources().getDisplayMetrics().widthPixels;
		int screenH = activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap saved = BitmapFactory.decodeFile(FileUtil.path());
		// The upright 480-pixel width is cut at side and at screenW - side, each scaled by
		// 480/screenW and truncated separately. With screenW 320 and side 20: (int)(300*1.5) = 450
		// minus (int)(20*1.5) = 30 gives 420.
		assertEquals((int) ((screenW - side) * 480f / screenW) - (int) (side * 480f / screenW), saved.getWidth());
		// The height is cut the same way on the 640-pixel side, between top and screenH - bottom.
		// With screenH 470, top 50 and bottom 100: (int)(370*640/470) = 503 minus
		// (int)(50*640/470) = 68 gives 435.
		assertEquals((int) ((screenH - bottom) * 640f / screenH) - (int) (top * 640f / screenH), saved.getHeight());
		assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgPhoto)).getDrawable());

		// A second shutter click 200 ms later must show the expected toast, so the screen's click
		// guard spans more than 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(R.id.img_takecamera);
		assertEquals("点击过于频繁", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void albumPickShowsThePicturePath() {
		open();
		click(R.id.img_camera_photo);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is delivered as a file Uri, and the screen is expected to show its path
		// in a toast.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/a.jpg"))));
		assertEquals("/sdcard/a.jpg", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qrTabDecodesACodeInThePreview() throws Exception {
		open();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.state_layout1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.state_layout2).getVisibility());

		// The frame follows the camera's current preview size, so the NV21 array matches whatever
		// size the screen chose.
		Camera.Size size = camera().getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("INV-2026-001", BarcodeFormat.QR_CODE, 300, 300);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Filling with 128 gives neutral chroma. The luma loop then overwrites the first
		// width*height bytes with black or white.
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The 300x300 code sits at the frame's top-left corner, and everything outside it
				// is white.
				boolean dark = x < 300 && y < 300 && code.get(x, y);
				nv21[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		shadowOf(camera()).invokePreviewCallback(nv21);
		TextView result = (TextView) activity.findViewById(R.id.txtQrResult);
		// Decoding may finish off the main thread, so await keeps idling the looper until the
		// result text shows the encoded string.
		TestServer.await(() -> "INV-2026-001".equals(result.getText().toString()));
	}

	@Test
	public void aTurnOfTheDeviceTurnsTheIcons() {
		open();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity along x alone means the device is held on its side. All five icons are then
		// expected to carry a RotateAnimation.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(accelerometer, new float[]{SensorManager.GRAVITY_EARTH, 0, 0}).build());
		for (int id : new int[]{R.id.img_light, R.id.img_close_icon, R.id.img_input_icon, R.id.img_camera_photo, R.id.img_help_icon}) {
			assertTrue(activity.findViewById(id).getAnimation() instanceof RotateAnimation);
		}
	}

	@Test
	public void theScreenClosesAfterFiveMinutesWithoutActivity() {
		open();
		// Four idle minutes leave the screen open, and one more reaches the five-minute limit and
		// finishes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openCameraNeedsACamera() {
		Activity caller = Robolectric.setupActivity(Activity.class);
		// With FEATURE_CAMERA present, openCamera must start the camera screen. Without it, a
		// toast must be shown instead.
		shadowOf(caller.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		UtilMethod.openCamera(caller);
		assertEquals(Fragment_Camera.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
		shadowOf(caller.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		UtilMethod.openCamera(caller);
		assertEquals("相机不存在", ShadowToast.getTextOfLatestToast());
	}
}
