/*
 * Shows a full-screen dialog that previews the captured photo, lets the user rotate it in
 * 90-degree steps and, on save, writes the rotated image back before routing on by the stored
 * "camera" config value. The "qrCode" and "hand" values broadcast an action and close; "piaoju"
 * opens the bill detail screen with the file path; "ocr" asks whether to run OCR or enter by hand.
 * State sits in static fields, so each call overwrites the last dialog's views and resets the
 * rotation. The preview ImageView is also put on CameraManager's imageView field.
 */
package dh.invoice.camera.cView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dh.config.Config;
import dh.invoice.Util.FileUtil;
import dh.invoice.Util.ImageUtil;
import dh.invoice.activity.Expend_bill_add_detail;
import dh.invoice.activity.Invoice_detail_hand;
import dh.invoice.dialogs.MyDialogYes;
import dh.invoice.dialogs.MyDialogYesNo;
import dh.invoice.project.R;
import dh.invoice.widgets.NetUtils;
import dh.mining.app.zxing.camera.CameraManager;

public class Show_Photo {

    private static ImageView imgReturn;
    private static TextView txtRotation;
    private static TextView txtSave;
    private static ImageView imgPhoto;
    /**
     * Reread from FileUtil.path() whenever it is needed, including after the rotated image is
     * saved.
     */
    private static String filePath;

    private static View MyDialogView = null;

    /**
     * Total rotation in degrees, growing by 90 per tap; it is taken mod 360 whenever it is
     * applied.
     */
    private static int mDegree = 0;

    public static void ShowPhotodialog(final Activity activity) {

        // Reset so every dialog starts unrotated.
        mDegree = 0;
        final Dialog dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        MyDialogView = activity.getLayoutInflater().inflate(
                R.layout.show_photo, null);

        imgReturn = (ImageView) MyDialogView.findViewById(R.id.imgReturn);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        txtRotation = (TextView) MyDialogView.findViewById(R.id.txtRotation);
        txtRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePath = FileUtil.path();
                // Example: three taps give 270 degrees; a fourth gives 360, applied as 0.
                mDegree += 90;
                // View.setRotation does not exist before API 11, so there the shown bitmap itself
                // is turned 90 degrees per tap; later versions only rotate the view and leave the
                // file as it is until save.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    Bitmap bm = ImageUtil.turnRightBitmap(((BitmapDrawable) imgPhoto.getDrawable()).getBitmap(), 90);
                    imgPhoto.setImageBitmap(bm);
                } else {
                    imgPhoto.setRotation(mDegree % 360);
                }
            }
        });

        txtSave = (TextView) MyDialogView.findViewById(R.id.txtSave);
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A total that is a multiple of 360 saves nothing; for example, 450 degrees
                // rotates the file by 90.
                if (mDegree % 360 != 0) {
                    filePath = FileUtil.path();
                    // The file is decoded from disk, not taken from the view, so the rotation is
                    // applied exactly once on save; both bitmaps are recycled after saving.
                    Bitmap bmp = BitmapFactory.decodeFile(filePath);
                    Bitmap bm = ImageUtil.turnRightBitmap(bmp, mDegree % 360);
                    FileUtil.saveBitmap(bm);
                    bm.recycle();
                    bmp.recycle();
                    filePath = FileUtil.path();
                    Log.i("TAG", filePath);
                }
                Intent intent = new Intent();
                // Any value not matched below, including the "" default, falls to default, does
                // nothing and leaves the dialog open.
                String action = new Config(activity).getConfig("camera", "");
                switch (action) {
                    // The photo is handed over by broadcast, and the dialog and this activity close.
                    case "qrCode": // 扫二维码 发广播
                        intent.setAction("save_invoice_qrcode_image");
                        activity.sendBroadcast(intent);
                        dialog.dismiss();
                        activity.finish();
                        break;

                    case "hand": // 手动输发票
                        intent.setAction("SAVE_INVOICE_HAND_IMAGE");
                        activity.sendBroadcast(intent);
                        dialog.dismiss();
                        activity.finish();
                        break;

                    case "piaoju":// 票据填写界面
                        intent.setClass(activity, Expend_bill_add_detail.class);
                        // The bill detail screen gets the saved file's path as the "filePath"
                        // extra.
                        intent.putExtra("filePath", FileUtil.path());
                        activity.startActivity(intent);
                        dialog.dismiss();
                        activity.finish();
                        break;
                    case "ocr":
                        // OCR识别
                        boolean status = NetUtils.isNetworkConnected(activity);
                        if (status) {

                            final MyDialogYesNo dialog = new MyDialogYesNo(activity);
                            dialog.setTitle("提示");
                            dialog.setMessage("OCR识别时间约20秒，是否使用OCR");
                            dialog.setPositiveButton("使用OCR", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The OCR screen gets no file path extra, unlike the hand
                                    // entry choice.
                                    intent.setClass(activity, Activity_OCR_V3.class);
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                            dialog.setNegativeButton("手动输入", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    intent.setClass(activity, Invoice_detail_hand.class);
                                    intent.putExtra("filePath", FileUtil.path());
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                        } else {
                            final MyDialogYes dialog = new MyDialogYes(activity);
                            dialog.setTitle("提示");
                            dialog.setMessage("网络不通,无法提交识别");
                            dialog.setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        imgPhoto = (ImageView) MyDialogView.findViewById(R.id.imgPhoto);
        // Puts the preview view on CameraManager's public field so camera code can reach it.
        CameraManager.get().imageView = imgPhoto;


        dialog.setContentView(MyDialogView);
        dialog.show();
    }
}
