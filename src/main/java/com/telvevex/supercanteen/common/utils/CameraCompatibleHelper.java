/*
 * Opens a back-facing camera and sets its preview rotation, reaching Camera's multi-camera API and
 * CameraInfo through reflection so the class still works where those are absent. A static
 * initializer loads CameraInfo and, only if it exists, looks up the methods and fields used later;
 * each lookup yields null when not found. getBackfacingCamera returns a CameraHolder pairing the
 * opened camera with its id, and that id is what setDisplayOrientation expects. Both methods fall
 * back to Camera.open() or a fixed 90 degrees when CameraInfo is absent or a reflective call
 * throws.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CameraCompatibleHelper {
	private static final String LOG_TAG = "CameraCompatibleHelper";
	private static final String CAMERA_INFO_CLASS = "android.hardware.Camera$CameraInfo";

	/**
	 * Null when CameraInfo cannot be loaded; both public methods check this before touching the
	 * reflected members below.
	 */
	private static Class<?> mCameraInfoCls;

	private static Method mGetCameraNumberMethod;
	private static Method mOpenCameraWithId;
	private static Method mGetCameraInfoMethod;

	private static Field mFacingField;
	private static Field mOrientationField;

	static {
		try {
			mCameraInfoCls = Class.forName(CAMERA_INFO_CLASS);
		} catch (ClassNotFoundException e) {
			Log.d(LOG_TAG, "the class ".concat(CAMERA_INFO_CLASS)
					.concat(" not found."));
		}

		if (mCameraInfoCls != null) {
			mGetCameraNumberMethod = getReflectiveMethod(Camera.class,
					"getNumberOfCameras");
			mOpenCameraWithId = getReflectiveMethod(Camera.class, "open",
					int.class);
			mGetCameraInfoMethod = getReflectiveMethod(Camera.class,
					"getCameraInfo", int.class, mCameraInfoCls);

			mFacingField = getReflectiveField(mCameraInfoCls, "facing");
			mOrientationField = getReflectiveField(mCameraInfoCls, "orientation");
		}
	}

	/**
	 * Opens the first back-facing camera.
	 * 
	 * @return The opened camera together with its id, or null if no camera
	 *         could be opened.
	 */
	public static CameraHolder getBackfacingCamera() {
		Camera camera = null;
		int cameraId = 0;
		if (mCameraInfoCls != null) {
			try {
				// One CameraInfo instance is reused, refilled by getCameraInfo for each id in
				// turn.
				Object cameraInfo = mCameraInfoCls.newInstance();
				int cameraCount = (Integer) mGetCameraNumberMethod.invoke(null);
				for (int i = 0; i < cameraCount; i++) {
					mGetCameraInfoMethod.invoke(null, i, cameraInfo);
					// The first id whose facing is back wins; if no camera is back-facing, camera
					// stays null and the method returns null.
					if (isBackfacing(cameraInfo)) {
						camera = (Camera) mOpenCameraWithId.invoke(null, i);
						cameraId = i;
						break;
					}
				}
			} catch (Exception e) {
				// Any exception while reflecting falls back to the default camera, with cameraId
				// left at 0.
				camera = Camera.open();
				e.printStackTrace();
			}
		} else {
			camera = Camera.open();
		}

		CameraHolder cleaner = null;
		if (camera == null) {
			Log.e(LOG_TAG, "NO back camera found.");
		} else {
			cleaner = new CameraHolder(camera, cameraId);
		}

		return cleaner;
	}

	/**
	 * Calculate proper rotation of current camera view based on the device's
	 * orientation.
	 * 
	 * @param context
	 *            The application context.
	 * @param cameraId
	 *            The id of current camera opened.
	 * @param camera
	 *            The camera opened.
	 */
	@SuppressWarnings("deprecation")
	public static void setDisplayOrientation(Context context, int cameraId,
			Camera camera) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		int degrees = 0;
		// Maps the display's rotation constant to degrees; an unlisted value leaves 0.
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		if (mCameraInfoCls == null) {
			// CameraInfo is not available
			camera.setDisplayOrientation(90);

			return;
		}
		// Kept when the camera reports neither front nor back facing.
		int result = 90;// compatible value
		try {
			Object cameraInfo = mCameraInfoCls.newInstance();
			mGetCameraInfoMethod.invoke(null, cameraId, cameraInfo);
			if (isFrontfacing(cameraInfo)) {
				// Example: front sensor orientation 270 with display rotation 0 gives 270, then
				// (360-270)%360 = 90; with rotation 90 it gives 0, then 0.
				result = (getOrientationInt(cameraInfo) + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else if (isBackfacing(cameraInfo)) {
				// Example: back sensor orientation 90 with display rotation 90 gives
				// (90-90+360)%360 = 0; adding 360 keeps the result non-negative when degrees
				// exceeds the orientation.
				result = (getOrientationInt(cameraInfo) - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);
		} catch (Exception e) {
			// default to 90 degree for exceptions
			camera.setDisplayOrientation(90);
			e.printStackTrace();
		}
	}

	/************ Reflect ************/
	private static int getOrientationInt(Object cameraInfo) {
		// Falls back to 90 when the orientation field was not found or cannot be read.
		int rel = 90;
		try {
			if (mOrientationField != null) {
				rel = mOrientationField.getInt(cameraInfo);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return rel;
	}

	private static boolean isBackfacing(Object cameraInfo) {
		boolean rel = false;
		try {
			if (mFacingField != null) {
				// Facing value 0 is treated as back; without the field, no camera counts as back
				// or front.
				rel = mFacingField.getInt(cameraInfo) == 0;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return rel;
	}

	private static boolean isFrontfacing(Object cameraInfo) {
		boolean rel = false;
		try {
			if (mFacingField != null) {
				// Facing value 1 is treated as front.
				rel = mFacingField.getInt(cameraInfo) == 1;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return rel;
	}

	/** Reflect Utilities **/
	private static Method getReflectiveMethod(Class<?> cls, String methodName,
			Class<?>... argTypes) {
		Method rel = null;
		try {
			rel = cls.getDeclaredMethod(methodName, argTypes);
			// Allows non-public members to be invoked; a SecurityException from the lookup or from
			// this call resets the result to null.
			rel.setAccessible(true);
		} catch (SecurityException e) {
			rel = null;
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			Log.d(LOG_TAG,
					"the method ".concat(methodName)
							.concat(" not found in class ")
							.concat(cls.getCanonicalName()));
		}
		return rel;
	}

	private static Field getReflectiveField(Class<?> cls, String fieldName) {
		Field rel = null;
		try {
			rel = cls.getDeclaredField(fieldName);
			rel.setAccessible(true);
		} catch (NoSuchFieldException e) {
			Log.d(LOG_TAG,
					"the field ".concat(fieldName)
							.concat(" not defined in class ")
							.concat(cls.getCanonicalName()));
		}
		return rel;
	}

	/**
	 * Pairs the camera with the id it was opened under so callers can pass both to
	 * setDisplayOrientation; only the enclosing class can create one.
	 */
	public static final class CameraHolder {
		private Camera mCamera;
		private int mCameraId;

		private CameraHolder(Camera camera, int cameraId) {
			mCamera = camera;
			mCameraId = cameraId;
		}

		public final Camera getCamera() {
			return mCamera;
		}

		public final int getCameraId() {
			return mCameraId;
		}

	}
}
