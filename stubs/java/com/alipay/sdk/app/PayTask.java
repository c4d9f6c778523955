/*
 * Stand-in for the Alipay SDK's PayTask, which no registry serves. Alipay is a billing service
 * that is not rebuilt: pay() always answers unpaid, with the result string Alipay gives when the
 * user cancels (resultStatus 6001), unless a test has set the next answer with setNextResult,
 * which is used once and then cleared.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Alipay's answer when the user cancels the payment. */
    static final String RESULT_CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

    private static String sNextResult;

    private static String sLastPayInfo;

    private final Activity mActivity;

    /**
     * The activity is kept but never used, because no Alipay page opens here; Alipay's PayTask
     * starts its payment pages from this activity.
     */
    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * For tests only: the answer of the next pay() call, in Alipay's result form, for example
     * "resultStatus={9000};memo={};result={...}". It is used once and then cleared.
     */
    public static synchronized void setNextResult(String result) {
        sNextResult = result;
    }

    /** For tests only: the order string of the last pay() call, as Alipay would have shown it. */
    public static synchronized String lastPayInfo() {
        return sLastPayInfo;
    }

    private static synchronized String takeNextResult() {
        String result = sNextResult;
        sNextResult = null;
        return result;
    }

    /**
     * Answers at once (the real call blocks until the Alipay flow ends) with the result string
     * of the payment.
     */
    public String pay(String payInfo) {
        synchronized (PayTask.class) {
            sLastPayInfo = payInfo;
        }
        String result = takeNextResult();
        return result != null ? result : RESULT_CANCELLED;
    }

    /** No Alipay account is known on this device. */
    public boolean checkAccountIfExist() {
        return false;
    }
}
