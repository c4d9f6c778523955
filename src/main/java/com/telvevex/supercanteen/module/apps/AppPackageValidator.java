/*
 * Checks whether an APK file can be parsed and its signing certificates collected, by calling
 * Android's hidden PackageParser through reflection. The static initializer resolves the parser
 * class, its constructor and the parse, certificate and package-info methods once, and leaves any
 * it cannot find as null. checkAppPackage then builds a parser for the file, parses it, collects
 * certificates and generates a PackageInfo with signatures. Any missing reflective member or any
 * exception along that path gives false.
 */
package com.telvevex.supercanteen.module.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

public class AppPackageValidator {

	private static final String LOG_TAG = "AppPackageValidator";

	private static final String PACKAGE_PARSER_CLS = "android.content.pm.PackageParser";
	private static final String PACKAGE_PARSE_PKGINFO_CLS = PACKAGE_PARSER_CLS + "$Package";


	private static Class<?> mPackageParserCls;

	/**
	 * Each Method field stays null when initMethod cannot find it, so callers null-check before
	 * use.
	 */
	private static Method mParsePacketMethod;
	private static Method mCollectCerticateMethod;
	private static Method mGetSignaturesMethod;
	/**
	 * The same generatePackageInfo method is looked up with two argument lists, and
	 * checkAppPackage uses whichever one exists.
	 */
	private static Method mGetSignaturesMethodWithTime;

	private static Constructor<?> mPackageParserConstructor;

	static {

		// initMethod handles its own NoSuchMethodException, so the outer catch only sees the
		// constructor lookup. A ClassNotFoundException stops every lookup after it, leaving those
		// fields null.
		try {
			mPackageParserCls = Class.forName(PACKAGE_PARSER_CLS);

			mPackageParserConstructor = mPackageParserCls.getDeclaredConstructor(
					String.class);

			mParsePacketMethod = initMethod(mPackageParserCls, "parsePackage",
					new Class[] {File.class, String.class, DisplayMetrics.class, Integer.TYPE});

			mCollectCerticateMethod = initMethod(mPackageParserCls, "collectCertificates",
					new Class[] {Class.forName(PACKAGE_PARSE_PKGINFO_CLS), Integer.TYPE});

			mGetSignaturesMethod = initMethod(mPackageParserCls, "generatePackageInfo",
					new Class[] {Class.forName(PACKAGE_PARSE_PKGINFO_CLS), int[].class, Integer.TYPE});

			mGetSignaturesMethodWithTime = initMethod(mPackageParserCls, "generatePackageInfo",
					new Class[] {Class.forName(PACKAGE_PARSE_PKGINFO_CLS), int[].class, Integer.TYPE, Long.TYPE, Long.TYPE});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the declared method made accessible, or logs the signature and returns null if the
	 * class does not declare it.
	 */
	private static Method initMethod(Class<?> pkgParserCls, String methodName, Class<?>[] argTypes) {
		Method method = null;
		try {
			method = pkgParserCls.getDeclaredMethod(methodName, argTypes);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_TAG, "method " + methodName + "(" + Arrays.toString(argTypes) + ") not found.");
		}
		return method;
	}

	/**
	 * Returns false for a null or missing file, when the parser cannot be built or lacks
	 * parsePackage, or when any reflective call throws. For example, a null collectCertificates
	 * method throws here and is caught, giving false.
	 */
	public static final boolean checkAppPackage(File apkFile) {
		if (apkFile == null || !apkFile.exists()) {
			return false;
		}

		boolean valid = false;

		Object pkgParser = null;
		try {
			pkgParser = mPackageParserConstructor.newInstance(apkFile.getCanonicalPath());
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error instantiation PackageParser instance");
		}

		if (pkgParser == null || mParsePacketMethod == null) {
			return valid;
		}

		DisplayMetrics dm = new DisplayMetrics();
		// The DisplayMetrics exist only to fill parsePackage's argument list, so default metrics
		// are enough.
		dm.setToDefaults();
		Object pkgInfo = null;
		try {
			pkgInfo = mParsePacketMethod.invoke(pkgParser, apkFile, apkFile.getCanonicalPath(), dm, 0);
			if (pkgInfo != null && (Boolean) mCollectCerticateMethod.invoke(pkgParser, pkgInfo, 0)) {
				PackageInfo paclkageInfo = null;
				if (mGetSignaturesMethod != null) {
					// The method is invoked statically with a null receiver and a null gids array,
					// asking only for GET_SIGNATURES.
					paclkageInfo = (PackageInfo) mGetSignaturesMethod.invoke(null, pkgInfo, null, PackageManager.GET_SIGNATURES);
				} else if (mGetSignaturesMethodWithTime != null) {
					paclkageInfo = (PackageInfo) mGetSignaturesMethodWithTime.invoke(null, pkgInfo, null, PackageManager.GET_SIGNATURES, 0, 0);
				}
				// If both generatePackageInfo forms are null, the result is true once
				// collectCertificates returns true. Otherwise it is true only when signatures are
				// present.
				valid = (paclkageInfo != null ? paclkageInfo.signatures != null : true);
			}
		} catch (Exception e) {
			try {
				Log.e(LOG_TAG, "failed to check validity of the apk: ".concat(apkFile.getCanonicalPath()));
			} catch (IOException ignore) {
			}
		}
		return valid;
	}

}
