/*
 * Shows a 220 by 220 pixel QR code for a fixed merchant app download address on the first merchant
 * promotion page.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.QRCodeUtil;

/**
 * 商家推广第一页
 * 
 */
public class AdvertisionFragmentMerchantOne extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because onCreateView returns the view for the fragment
		// manager to attach.
		View rootView = inflater.inflate(
				R.layout.advertising_merchant_one, container, false);
		ImageView shareQR = (ImageView) rootView.findViewById(R.id.share_QR);
		// 二维码
		Bitmap myQRCodeBitmap = null;
		String url = "http://www.canteen-app.example/supercanteen/update/android/merchant/downloadLastVer.action";
		// If encoding fails the bitmap stays null, and setImageBitmap(null) leaves the image view
		// empty.
		try {
			myQRCodeBitmap = QRCodeUtil.createQRCode(url, 220, 220);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		shareQR.setImageBitmap(myQRCodeBitmap);
		return rootView;
	}

}
