/*
 * Runs a full-screen camera screen with two swipeable pages, one for taking photos and one for QR
 * scanning, over one shared preview SurfaceView. The camera driver opens on the surface's first
 * surfaceChanged, or directly in onResume if the surface still exists. Opening it also creates a
 * CaptureActivityHandler, which calls back into getHandler, getViewfinderView, drawViewfinder and
 * handleDecode; most of these reach the scan page only while it is the current page. Every button
 * goes through one click listener that dispatches on view id, often forwarding to the current
 * page. onPause stops the handler, closes the driver and resets the light state, so the next
 * resume starts fresh.
 */
package dh.invoice.camera.cView;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import dh.invoice.Util.CameraTools;
import dh.invoice.Util.DebugSetting;
import dh.invoice.camera.cUtil.MyOrientationDetector;
import dh.invoice.project.R;
import dh.mining.app.zxing.camera.CameraManager;
import dh.mining.app.zxing.decoding.CaptureActivityHandler;
import dh.mining.app.zxing.decoding.InactivityTimer;
import dh.mining.app.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class Fragment_Camera extends FragmentActivity {

    /**
     * onActivityResult only acts on this request code.
     */
    private static final int GET_IMAGE_FROM_PHOTO = 0;

    private ImageView img_camera_photo = null;
    private ImageView img_camera_close = null;

    private ImageView img_light = null;
    private ImageView img_takecamera = null;

    private ImageView img_input_icon = null;
    private ImageView img_help_icon = null;

    private RelativeLayout state_layout1;
    private RelativeLayout state_layout2;
    private SurfaceView surfaceView = null;//预览区域
    /**
     * True from the first surfaceChanged until surfaceDestroyed; gates both opening the camera and
     * switching the control layouts.
     */
    private boolean hasSurface;

    /**
     * Static, so it is shared by every instance; true means the light is off and the next press
     * turns it on.
     */
    public static boolean statusFlag = true;

    private ViewPager TabCamera;
    /**
     * Page order: index 0 is the Tab_Camera page, index 1 the Tab_QRCode page; the pager's current
     * item indexes this list.
     */
    private ArrayList<Fragment> fragmentList;

    private InactivityTimer inactivityTimer;
    private MyOrientationDetector myOrientationDetector;
    private Tab_Camera fragment_camera;
    private Tab_QRCode fragmentCodeScan;
    /**
     * Null while the camera is closed or after onPause; initCamera creates it after a successful
     * open.
     */
    private CaptureActivityHandler handler;
    /**
     * Never assigned anything but null in this class, so the handler is built with null formats
     * and character set.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);/*启动相机*/
        // Must run before any CameraManager.get() call, which the surface callback and onResume
        // make.
        CameraManager.init(getApplication());
        setContentView(R.layout.fragment_camera);
        // Missing external storage only shows a warning; the screen still opens.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Toast.makeText(getApplicationContext(), "SD卡不可用，请先插入SD卡",
                    Toast.LENGTH_LONG).show();
        }
        initUI();
        // The detector exists only on API 11 and later, so onResume and onPause null-check it; it
        // gets every icon except the shutter button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myOrientationDetector = new MyOrientationDetector(getApplicationContext(),
                    img_light, img_camera_close,
                    img_input_icon, img_camera_photo, img_help_icon
            );
        }
        hasSurface = false;
        // Notified on each decode in handleDecode and shut down in onDestroy.
        inactivityTimer = new InactivityTimer(this);
    }

    /**
     * Zero until the first layout pass measures the bars.
     */
    private int layoutTopHeight = 0;
    private int layoutBottomHeight = 0;
    private LinearLayout layoutBottom;
    private RelativeLayout layoutTop;

    private void initUI() {
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(callback);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // Push-buffer type is needed for camera preview before API 11 and is ignored on later
        // versions.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        /*根据板式添加按钮*/
        img_light = (ImageView) findViewById(R.id.img_light);
        img_takecamera = (ImageView) findViewById(R.id.img_takecamera);
        img_help_icon = (ImageView) findViewById(R.id.img_help_icon);
        img_camera_close = (ImageView) findViewById(R.id.img_close_icon);
        img_camera_photo = (ImageView) findViewById(R.id.img_camera_photo);
        img_input_icon = (ImageView) findViewById(R.id.img_input_icon);

        /*两种操作模式根据ViewPager变换操作模式初始化*/
        state_layout1 = (RelativeLayout) findViewById(R.id.state_layout1);
        state_layout2 = (RelativeLayout) findViewById(R.id.state_layout2);

        // All six buttons share one listener, which tells them apart by view id.
        img_camera_photo.setOnClickListener(listener);
        img_camera_close.setOnClickListener(listener);
        img_help_icon.setOnClickListener(listener);
        img_light.setOnClickListener(listener);
        img_takecamera.setOnClickListener(listener);
        img_input_icon.setOnClickListener(listener);
        TabCamera = (ViewPager) findViewById(R.id.viewpager);

        fragment_camera = new Tab_Camera();
        fragmentCodeScan = new Tab_QRCode();
        fragmentList = new ArrayList<>();
        fragmentList.add(fragment_camera);
        fragmentList.add(fragmentCodeScan);
        // Starts in photo mode to match page 0: the first control layout is shown and the second
        // hidden.
        state_layout1.setVisibility(RelativeLayout.VISIBLE);
        state_layout2.setVisibility(RelativeLayout.GONE);

        TabCamera.setOnPageChangeListener(new CameraOnPageChangeListener());
        TabCamera.setAdapter(new Adater_Camera(fragmentList,
                getSupportFragmentManager()));

        layoutTop = (RelativeLayout) findViewById(R.id.layout_top);
        layoutBottom = (LinearLayout ) findViewById(R.id.layout_bottom);
        //获得layout_top的高度
        ViewTreeObserver vtoTop = layoutTop.getViewTreeObserver();
        // getHeight is 0 before layout, so the height is read in the first global layout callback,
        // which then removes itself so it runs only once.
        vtoTop.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                layoutTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutTopHeight = layoutTop.getHeight();
                fragment_camera.setDistToScreenTop(layoutTopHeight);
            }
        });
        //获得layout_bot的高度
        ViewTreeObserver vtoBottom = layoutBottom.getViewTreeObserver();
        vtoBottom.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutBottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutBottomHeight = layoutBottom.getHeight();
                fragment_camera.setDistToScreenBottom(layoutBottomHeight);
            }
        });
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // surfaceChanged can fire several times per surface; the flag opens the camera only on
            // the first call after creation.
            if (!hasSurface) {
                hasSurface = true;
                initCamera(holder);
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int index = TabCamera.getCurrentItem();
            Fragment fragmentNow = fragmentList.get(index);

            switch (v.getId()) {
                case R.id.img_help_icon:
                    ((View.OnClickListener) fragmentNow).onClick(v);
                    break;
                case R.id.img_input_icon:
                    Toast.makeText(getApplicationContext(), "手动输入", Toast.LENGTH_LONG).show();
                    break;
                case R.id.img_takecamera:
                    // From the scan page, the shutter first moves to the next page, (1 + 1) % 2 =
                    // 0, which is the photo page, then still calls the scan page's onClick.
                    if (fragmentNow instanceof Tab_QRCode) {
                        TabCamera.setCurrentItem((index + 1) % fragmentList.size());
                        fragmentCodeScan.onClick(v);
                    } else if (fragmentNow instanceof Tab_Camera) {
                        fragment_camera.onClick(v);
                    }
                    break;

                case R.id.img_camera_photo://相册：
                    ((View.OnClickListener) fragmentNow).onClick(v);
                    break;

                case R.id.img_close_icon://关闭
                    Fragment_Camera.this.finish();
                    break;
                case R.id.img_light:
                    // Toggles the light and swaps the icon to match the new state.
                    if (statusFlag) {
                        img_light.setImageResource(R.mipmap.on_light);
                        CameraManager.get().openF();
                        statusFlag = false;
                    } else {
                        img_light.setImageResource(R.mipmap.off_light);
                        CameraManager.get().stopF();
                        statusFlag = true;
                    }
                    break;
                default:
            }
        }
    };

    /**
     * An open failure is told in a toast; handler stays null and no decoding starts.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // An IOException and a RuntimeException from opening are both treated as an open failure.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException | RuntimeException ioe) {
            Toast.makeText(getApplicationContext(), "打开相机失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // An existing handler is kept, so a repeated open does not start a second one.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (myOrientationDetector != null) {
            myOrientationDetector.enable();
        }
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // After a pause the surface may still exist, so the camera is reopened here; otherwise
        // opening waits for surfaceChanged.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(callback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myOrientationDetector != null) {
            myOrientationDetector.disable();
        }
        // The handler is quit and dropped before the driver closes, so the next initCamera builds
        // a new one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
        // Closing the camera puts the light out; the next press turns it on again.
        statusFlag = true;
        img_light.setImageResource(R.mipmap.off_light);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GET_IMAGE_FROM_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The picked image's content URI is resolved to a file path, which is only
                    // shown in a toast.
                    Uri uri_photoResult = data.getData();
                    if (uri_photoResult != null) {
                        String filePath = CameraTools.uri2filePath(uri_photoResult,
                                this);
                        Toast.makeText(getApplicationContext(), filePath, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(), "从相册获取图片失败", Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Other request codes and cancelled results are ignored.
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inactivityTimer.shutdown();
    }

    public static int from = -1;


    /**
     * Returns null while the camera is closed.
     */
    public Handler getHandler() {
        return handler;
    }

    public class CameraOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // 切换相机模式
            switchCameraControl(index);
            Log.i("TAG", "3");
        }
    }

    private void switchCameraControl(int index) {
        // Before the preview surface exists, page changes leave the control layouts as they are.
        if (!hasSurface) {
            return;
        }
        Fragment fragmentNow = fragmentList.get(index);
        DebugSetting.toLog("切换相机控制权" + index);
        // Photo page shows the first control layout; any other page shows the second.
        if (fragmentNow instanceof Tab_Camera) {
            state_layout1.setVisibility(RelativeLayout.VISIBLE);
            state_layout2.setVisibility(RelativeLayout.GONE);
        } else {
            state_layout1.setVisibility(RelativeLayout.GONE);
            state_layout2.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    //   CaptureActivityHandler回调所需方法
    public ViewfinderView getViewfinderView() {
        // Unlike drawViewfinder and handleDecode, this returns the scan page's view whichever page
        // is current.
        return fragmentCodeScan.getViewfinderView();
    }

    public void drawViewfinder() {
        if (isFragmentCodeScanShowed()) {
            fragmentCodeScan.drawViewfinder();
        }
    }

    public void handleDecode(Result obj) {
        // The inactivity timer is touched on every decode, but the result reaches the scan page
        // only while it is showing.
        inactivityTimer.onActivity();
        if (isFragmentCodeScanShowed()) {
            fragmentCodeScan.handleDecode(obj);
        }
    }

    private boolean isFragmentCodeScanShowed() {
        // fragmentList is null until initUI runs, which makes this false.
        return fragmentList != null && fragmentList.get(TabCamera.getCurrentItem())
                instanceof Tab_QRCode;
    }
    //  -- End-- CaptureActivityHandler回调所需方法
}
