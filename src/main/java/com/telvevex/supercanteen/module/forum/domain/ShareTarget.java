/*
 * Lists the share destinations. Each pairs a numeric code with its own processShareRequest, which
 * forwards the title, link, text, image and comment to the matching ShareSDKUtil method along with
 * the callback listener. Adding a constant means supplying its own body for the abstract method.
 */
package com.telvevex.supercanteen.module.forum.domain;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;

import com.telvevex.supercanteen.common.utils.ShareSDKUtil;

public enum ShareTarget {
    QZONE(1, "QQ空间") {
        @Override
        public void processShareRequest(ShareSDKUtil shareUtil, Context context, String titie, String titleUrl, String content, String imageUri, String comment, PlatformActionListener paListener) {
            shareUtil.shareToQZone(titie, titleUrl, content, imageUri, comment, paListener);
        }
    },

    WECHAT(2, "微信朋友圈") {
        @Override
        public void processShareRequest(ShareSDKUtil shareUtil, Context context, String titie, String titleUrl, String content, String imageUri, String comment, PlatformActionListener paListener) {
            shareUtil.shareToWX(titie, titleUrl, content, imageUri, comment, paListener);
        }
    };

    private int mType;

    private String mDesc;

    ShareTarget(int type, String desc) {
        this.mType = type;
        this.mDesc = desc;
    }

    public int getType() {
        return this.mType;
    }

    /**
     * Neither constant's body uses context.
     */
    public abstract void processShareRequest(ShareSDKUtil shareUtil, Context context, String titie, String titleUrl, String content, String imageUri, String comment, PlatformActionListener paListener);
}
