/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: the result of a registration,
 * as handed to XGPushBaseReceiver.onRegisterResult.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    private final String mAccount;
    private final String mToken;

    public XGPushRegisterResult(String account, String token) {
        mAccount = account;
        mToken = token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [account=" + mAccount + ", token=" + mToken + "]";
    }
}
