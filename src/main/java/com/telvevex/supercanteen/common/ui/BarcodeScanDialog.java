/*
 * Runs a portrait, full-screen barcode scan and returns the decoded text to the caller as an
 * activity result. The scanner view is built in code and slotted under the viewfinder overlay from
 * the layout. A decode stops the overlay and finishes with RESULT_OK, and the cancel button
 * finishes with RESULT_CANCELED. Scanning is paused and resumed with the activity's lifecycle, and
 * every exit passes through the overridden finish() so the scanner is paused first.
 */
package com.telvevex.supercanteen.common.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.widget.qrscan.ViewfinderView;
import com.telvevex.supercanteen.widget.qrscan.ZBarScanView;

public class BarcodeScanDialog extends BaseActivity {

	static {
		// Loads the native iconv library once, when the class is first initialized, before any
		// scanner view exists.
		System.loadLibrary("iconv");
	}

	public static final String EXTRA_SCAN_RESULT = "extra_scan_result";

	public static final String EXTRA_SCAN_RESULT_BITMAP = "extra_scan_result_bitmap";
	private ZBarScanView mScanView;
	private ViewfinderView mSeaserView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode_scan_fullscreen);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mScanView = new ZBarScanView(this);

		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);

		mSeaserView = (ViewfinderView) preview
				.findViewById(R.id.viewfinder_view);
		mScanView.setDecodeCallback(new ZBarScanView.DecodeCallback() {

			@Override
			public void onDecodeResult(String result) {
				mSeaserView.stopDrawViewfinder();
				finish(RESULT_OK, result);
			}
		});
		// Index 0 puts the scanner first in the frame's drawing order, beneath the viewfinder
		// overlay.
		preview.addView(mScanView, 0);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish(RESULT_CANCELED, null);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		mScanView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScanView.resume();
	}

	private void finish(int resultCode, String result) {
		Intent intent = null;
		// Data is attached only for a non-empty result, so a cancel or an empty decode returns a
		// null Intent.
		if (!TextUtils.isEmpty(result)) {
			intent = new Intent();
			intent.putExtra(EXTRA_SCAN_RESULT, result);
		}

		setResult(resultCode, intent);
		finish();
	}

	@Override
	public void finish() {
		mScanView.pause();
		super.finish();
	}

}
