/*
 * Shows a 220 by 220 QR code on the first student promotion page, encoding a share link that
 * carries the signed-in user's username as oldUsername.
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
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

/**
 * 学生推广第一页
 * 
 */
public class AdvertisionFragmentStudentOne extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.advertising_student_one,container, false);
		ImageView shareQR = (ImageView) rootView.findViewById(R.id.share_QR);
		// 二维码
		Bitmap myQRCodeBitmap = null;
		String url = UriUtil.formatUri("/share/student/tosharedload.action");
		User user = loadCurrentUser();
		// Without an active user, the QR code encodes a fixed placeholder string instead of a
		// share link.
		if(user == null){
			url = "*****";
		}else{
			// For a user named user1, the result is the formatted share path followed by
			// ?oldUsername=user1.
			url += "?"+"oldUsername="+user.getUsername();
		}
		try {
			myQRCodeBitmap = QRCodeUtil.createQRCode(url, 220, 220);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		shareQR.setImageBitmap(myQRCodeBitmap);
		return rootView;
	}

	/**
	 * Builds a new user service on each call and returns whatever it reports as the active user,
	 * which may be null.
	 */
	private User loadCurrentUser() {
		UserServiceImpl mUserService = new UserServiceImpl(getActivity());
		return mUserService.loadActiveUser();
	}

}
