/*
 * Holds the viewfinder and result text inflated for the QR tab. Both stay null until onCreateView
 * has run, and getViewfinderView returns null before then.
 */
package dh.invoice.camera.cView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import dh.invoice.project.R;
import dh.mining.app.zxing.view.ViewfinderView;

/**
 * QR tab: the viewfinder over the shared preview, and the text of the last code decoded.
 */
public class Tab_QRCode extends Fragment implements View.OnClickListener {
	private ViewfinderView viewfinderView;
	private TextView txtQrResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_qrcode, container, false);
		viewfinderView = (ViewfinderView) view.findViewById(R.id.viewfinder_view);
		txtQrResult = (TextView) view.findViewById(R.id.txtQrResult);
		return view;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		// The guard covers calls made before the fragment's view exists.
		if (viewfinderView != null) {
			viewfinderView.drawViewfinder();
		}
	}

	/** Shows the decoded text. */
	public void handleDecode(Result result) {
		// There is no guard here, so the view must exist before a result arrives.
		txtQrResult.setText(result.getText());
	}

	@Override
	public void onClick(View v) {
		// Only the help icon reacts, showing the scanning hint as a long toast.
		if (v.getId() == R.id.img_help_icon) {
			Toast.makeText(getActivity(), "将二维码放入框内，即可自动扫描", Toast.LENGTH_LONG).show();
		}
	}
}
