/*
 * Camera tab fragment: it inflates its layout once in onCreate, draws a framing rectangle over the
 * preview and handles the help, light, shutter and album clicks. The framing rectangle is built
 * once by createCenterScreenRect and cached in pictureRect, so the mask drawn by startPreview and
 * the crop passed to the shutter use the same bounds. The preview starts only after the host has
 * reported both the top and the bottom distance through the two setters. A broadcast receiver for
 * the two upload actions is registered in onCreate through initUI and unregistered in onDestroy.
 */
package dh.invoice.camera.cView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import dh.invoice.ImageView.MaskView;
import dh.invoice.Util.CameraTools;
import dh.invoice.Util.DebugSetting;
import dh.invoice.Util.DisplayUtil;
import dh.invoice.project.R;
import dh.mining.app.zxing.camera.CameraManager;

import java.io.File;

public class Tab_Camera extends Fragment implements View.OnClickListener {
    private View mContentView;
    private MaskView maskView = null;
    private Rect pictureRect;
    /**
     * Screen ratio from DisplayUtil.getScreenRate; it stays -1 until startPreview runs, and the
     * shutter passes whatever value it holds.
     */
    private float previewRate = -1f;
    /**
     * Time of the last accepted shutter click, 0 until the first one, so the first click always
     * passes the 500 ms check.
     */
    private long lastClickTime;
    // 包围盒的宽 --dp 单位
    private int DST_CENTER_RECT_WIDTH = 320;
    // 包围盒的高--dp 单位
    private int DST_CENTER_RECT_HEIGHT = 480;
    public static String from = "";
    /**
     * Static, so it is shared by every instance: true means the light is off and the next press
     * turns it on.
     */
    public static boolean statusFlag = true;
    private final int GET_IMAGE_FROM_PHOTO = 200;
    /**
     * Pixel distances of the framing box from the screen top and bottom, set by the host; while
     * either is 0 the box is centred instead.
     */
    private int distToScreenTop = 0;
    private int distToScreenBottom = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated only once here; the view pager only supplies layout params and the view is not
        // attached, so onCreateView can return the same view every time.
        mContentView = inflater.inflate(
                R.layout.tab_camera,
                (ViewGroup) getActivity().findViewById(R.id.viewpager), false);

        String status = Environment.getExternalStorageState();
        // Only warns; setup goes on even when external storage is not mounted.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), "SD卡不可用，请先插入SD卡", Toast.LENGTH_LONG).show();
        }

        initUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugSetting.toLog(getClass().getName() + "-->onCreateView()");
        // The cached view may still be attached to an earlier container, and adding a view that
        // already has a parent throws; note that this removes every child of that parent, not just
        // this view.
        ViewGroup p = (ViewGroup) mContentView.getParent();
        if (p != null) {
            p.removeAllViewsInLayout();
            DebugSetting.toLog(getClass().getName() + "fragment1-->移除已存在的View");
        }
        return mContentView;
    }

    private void initUI() {
        maskView = (MaskView) mContentView.findViewById(R.id.view_mask);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("uploadPhotoToOCR");
        mIntentFilter.addAction("uploadPhotoNotToOCR");
        // Registered on the activity, so onDestroy must unregister it through the activity too.
        getActivity().registerReceiver(mReceiver, mIntentFilter);
    }

    // 两次点击间隔小于500毫秒时返回false
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: with the last accepted click at 1000 ms, a click at 1300 gives 300 and is
        // rejected without moving lastClickTime; one at 1600 gives 600, is accepted and stores
        // 1600. A difference of 0 or less is accepted.
        if (0 < timeD && timeD < 500) {
            return false;
        }
        lastClickTime = time;
        return true;
    }

    // 重写onClick方法
    public void onClick(View v) {
        switch (v.getId()) {
            // 帮助
            case R.id.img_help_icon:
                Toast.makeText(Tab_Camera.this.getActivity(), "帮助",
                        Toast.LENGTH_LONG).show();
                break;

            // 开/关灯
            case R.id.btn_light:
                ImageView btn_Light = (ImageView) v;
                // The icon, the light and the flag switch together; because the flag is static, a
                // new fragment starts from whatever state the last one left.
                if (statusFlag) {
                    btn_Light.setImageResource(R.mipmap.on_light);
                    CameraManager.get().openF();
                    statusFlag = false;
                } else {
                    btn_Light.setImageResource(R.mipmap.off_light);
                    CameraManager.get().stopF();
                    statusFlag = true;
                }
                break;

            // 拍照
            case R.id.img_takecamera:
                // 点击不过于频繁时才拍照
                if (isFastDoubleClick()) {
                    // Once pictureRect is set, createCenterScreenRect returns it unchanged, so
                    // these sizes only count on the first call.
                    pictureRect = createCenterScreenRect(
                            DisplayUtil.dip2px(getActivity(),
                                    DST_CENTER_RECT_WIDTH),
                            DisplayUtil.dip2px(getActivity(),
                                    DST_CENTER_RECT_HEIGHT));
                    // Any exception from the camera calls or the dialog ends in the catch below
                    // and shows a failure toast instead of crashing.
                    try {
                        Point point = DisplayUtil.getScreenMetrics(getActivity());
                        CameraManager.get().initCameraPicSize(
                                previewRate,
                                DisplayUtil.getScreenMetrics(getActivity()).x);
                        CameraManager.get().doTakePicture(point.x, point.y,
                                pictureRect);
                        Show_Photo.ShowPhotodialog(getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "抱歉，拍照失败，请退出重试",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "点击过于频繁", Toast.LENGTH_LONG)
                            .show();
                }
                break;

            // 相册
            case R.id.img_camera_photo:
                openAlbum();
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 用来判断饭回的活动是哪一个
            // 当上一个界面返回这个数值给我们，我们就用这个数值处理我们得这个Activity
            case GET_IMAGE_FROM_PHOTO:
                // A null intent is ignored silently; only a non-null uri leads to a toast.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        //1:选择图片成功
                        File file = new File(CameraTools.uri2filePath(uri, getActivity()));
                        Toast.makeText(getActivity(), file.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        //1:选择图片失败
                        Toast.makeText(getActivity(), "从相册获取图片失败", Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // 接收器在onCreate中注册，因此在onDestroy中注销
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * The result comes back to onActivityResult under GET_IMAGE_FROM_PHOTO.
     */
    public void openAlbum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GET_IMAGE_FROM_PHOTO);
    }

    /**
     * 画面预览
     */
    private void startPreview() {
        // Sets previewRate, which the shutter reuses later, and sizes the camera picture for the
        // screen width before the mask is drawn.
        previewRate = DisplayUtil.getScreenRate(getActivity());
        CameraManager.get().initCameraPicSize(previewRate,
                DisplayUtil.getScreenMetrics(getActivity()).x);
        // maskView comes from initUI and is null if the layout has no view_mask.
        if (maskView != null) {
            Rect screenCenterRect = createCenterScreenRect(
                    DisplayUtil.dip2px(getActivity(), DST_CENTER_RECT_WIDTH),
                    DisplayUtil.dip2px(getActivity(), DST_CENTER_RECT_HEIGHT));
            maskView.setCenterRect(screenCenterRect);
        }
    }

    public void setDistToScreenTop(int distToScreenTop) {
        this.distToScreenTop = distToScreenTop;
        // The preview starts once both distances are positive, whichever setter comes last; every
        // later call made while both are positive runs startPreview again.
        if (this.distToScreenTop > 0 && this.distToScreenBottom > 0) {
            startPreview();
        }
    }

    public void setDistToScreenBottom(int distToScreenBottom) {
        this.distToScreenBottom = distToScreenBottom;
        if (this.distToScreenTop > 0 && this.distToScreenBottom > 0) {
            startPreview();
        }
    }

    /**
     * 获取一个矩形区域
     */
    private Rect createCenterScreenRect(int width, int height) {
        // Cached: whichever call runs first fixes the rectangle, and later arguments are ignored.
        // If the shutter is pressed before both distances are known, the centred box is kept even
        // after they arrive.
        if (this.pictureRect != null) {
            return this.pictureRect;
        } else {
            int left = (int) getResources().getDimension(R.dimen.camera_dist_to_screen_left);
            int right = (int) getResources().getDimension(R.dimen.camera_dist_to_screen_right);
            int x = 0;
            int y = 0;
            int cx = 0;
            int cy = 0;

            if (distToScreenTop == 0 || distToScreenBottom == 0) {
                // Example: a 1080x1920 screen and a 960x1440 box give x=540-480=60, y=960-720=240,
                // cx=1020, cy=1680.
                x = DisplayUtil.getScreenMetrics(getActivity()).x / 2
                        - width / 2;
                y = DisplayUtil.getScreenMetrics(getActivity()).y / 2
                        - height / 2;
                cx = x + width;
                cy = y + height;
            } else {
                // With both distances known, the box spans the screen width minus the left and
                // right margin dimens, and the height between the two distances; the width and
                // height arguments are not used here.
                x = left;
                cx = DisplayUtil.getScreenMetrics(getActivity()).x - right;
                y = distToScreenTop;
                cy = DisplayUtil.getScreenMetrics(getActivity()).y
                        - distToScreenBottom;
            }

            this.pictureRect = new Rect(x, y, cx, cy);
            DebugSetting.toLog("pictureRect x---" + this.pictureRect.width()
                    + "pictureRect y---" + this.pictureRect.height());
            return this.pictureRect;
        }
    }

    /**
     * Listens for the two actions registered in initUI; onReceive runs on the main thread.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "uploadPhotoToOCR":
                    break;
                case "uploadPhotoNotToOCR":
                    break;
            }

        }
    };

}
