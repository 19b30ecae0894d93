/*
 * Snaps raw device-orientation readings to the nearest of 0, 90, 180 or 270 degrees. When the
 * snapped value changes, it turns five ImageViews about their centres with a 700 ms
 * RotateAnimation. onOrientationChanged runs only while the listener is enabled through
 * OrientationEventListener.enable(). The last snapped angle is kept in orientationOld between
 * callbacks, so each new animation starts from the angle the previous one ended at.
 */
package dh.invoice.camera.cUtil;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class MyOrientationDetector extends	OrientationEventListener{
	private int orientation;//手机方向
	/**方向*/
	private final int[] ORIENTATION_LIST = new int[]{0,90,180,270};//一个数组，存放了4个关键方向0,90,180,270。
	/**
	 * A reading must lie strictly within 30 degrees of a key angle to snap to it, so readings in
	 * the gaps, such as 45 or exactly 30, leave the views as they are.
	 */
	private final int ANGLE_START_ROTATE = 30;

	private int orientationOld = 0;//上一次的方向值
	/**需要旋转的控件*/
	private ImageView img_light,	img_camera_close,	img_input_icon,	img_camera_photo,	img_help_icon;
	private Context mContext;

	public MyOrientationDetector(Context c, ImageView img_light,
			ImageView img_camera_close, ImageView img_input_icon,
			ImageView img_camera_photo, ImageView img_help_icon) {
		super(c);
		mContext	=	c;
		this.img_light	=	img_light;
		this.img_camera_close	=	img_camera_close;
		this.img_input_icon	=	img_input_icon;
		this.img_camera_photo	=	img_camera_photo;
		this.img_help_icon	=	img_help_icon;
	}

	@Override
	public void onOrientationChanged(int orientationTemp) {	
		final ImageView[] rotateViews = new ImageView[]{
				img_light,	img_camera_close,	img_input_icon,	img_camera_photo,	img_help_icon
		};
		final Animation[] animations = new Animation[rotateViews.length];
		orientation = orientationTemp;
		if(orientation == -1)//手机平放时，检测不到有效的角度，会返回-1
		    return;
		for(int i = 0;i<ORIENTATION_LIST.length;i++){
			final int rotate = ORIENTATION_LIST[i];
			// For rotate 0 this gives start 330 and end 30, a window that wraps past 360; the
			// second half of the test below handles that case, so readings of 340 and 10 both snap
			// to 0. For 90 the window is the plain 60 to 120.
			int startDegree = (rotate - ANGLE_START_ROTATE+360)%360;
			int endDegree = (rotate+ANGLE_START_ROTATE)%360;
			//如果方向角在指定的范围内
			if((orientation > startDegree && orientation < endDegree)//正常角度区域检测
			    || ((startDegree > endDegree) && (orientation > startDegree || orientation < endDegree))){//头尾相接区域检测
			    orientation = rotate;//将当前的方向角设置为已经定义的关键角度
			    if(orientationOld != orientation){
			        //执行动画
			        for(int j = 0;j<rotateViews.length;j++){
			            final ImageView view = rotateViews[j];
			            if(animations[j]!=null&&!animations[j].hasEnded()){
			                //上一个动画仍在播放时不做处理
			            }
			            // Views turn by the negative of the device angle: old 0 and new 270 give
			            // startD 0 and endD 90.
			            float startD = (360 - orientationOld)%360;//起始角度
			            float endD = (360 - orientation)%360;//结束角度
			            //选择动画的旋转方向('+'表示顺时针，'-'表示逆时针)
			            if(Math.abs(startD-endD)>180){
			                // When the two angles are more than 180 apart, one end is shifted
			                // below zero so the turn takes the short way. Old 90 to new 0 gives
			                // 270 to 0, so startD becomes -90 and the views turn 90 degrees
			                // instead of 270.
			                if(endD!=0)
			                    endD = -(360f-endD)%360;
			                else
			                    startD = -(360f-startD)%360;
			            }
			            //实例化动画ImageView数组的图片，每一个都是旋转动画对象
			            animations[j] = new RotateAnimation(startD, endD, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			            animations[j].setDuration(700);//动画时间700毫秒
			            animations[j].setFillAfter(true);//保持最后图片在最后
			            animations[j].setStartOffset(100);
			            animations[j].setAnimationListener(new MyAnimation());
			            //启动动画
			            view.startAnimation(animations[j]);
			        }
			        // Set only after all five views have their animation, so every view in this
			        // pass starts from the same old angle.
			        orientationOld = orientation;
			    }
			    break;
			}
		}
	}
	
	class MyAnimation implements Animation.AnimationListener{

		@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override 
		public void onAnimationEnd(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}}
}
