/*
 * Holds one merchant as Gson reads it: id, name, canteen, level, images, comment count, windows
 * and business-time settings. Java serialization is supported through a fixed serialVersionUID.
 * Two merchants are equal when both id and name match, and hashCode uses the same pair so hashed
 * collections stay consistent. Natural ordering follows the update-time string, not the id.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;

import java.io.Serializable;
import java.util.List;

public class Merchant implements Serializable, Comparable<Merchant> {

    /**
     * Fixing the id stops the JVM from deriving it from the class shape, so a changed class can
     * still read streams written under this value.
     */
    private static final long serialVersionUID = -7767128089786142261L;

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public Canteen getCanteen() {
        return canteen;
    }

    public void setCanteen(Canteen canteen) {
        this.canteen = canteen;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public List<MerchantWindow> getWindows() {
        return windows;
    }

    public void setWindows(List<MerchantWindow> windows) {
        this.windows = windows;
    }

    /**
     * No setter exists, so the list can only be filled by deserialization.
     */
    public List<BussinessTimeSetting> getBussinessTimeSetting() {
    	return	mBussinessTimeSetting;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Merchant) {
            Merchant that = (Merchant) o;
            // Requires a non-null merchantName on this object; the other merchant's name may be
            // null and then simply fails the match.
            return this.merchantId == that.merchantId && this.merchantName.equals(that.merchantName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = merchantName.hashCode();
        // Mixes the name hash with the id as 37 * h + id, e.g. h = 10 and id 5 give 375; large
        // values wrap around int without error. Needs a non-null merchantName.
        hashCode = 37 * hashCode + merchantId;
        return hashCode;
    }

    @Override
    public int compareTo(Merchant another) {
        // Compares the update-time strings character by character, so order matches time order
        // only when every value has the same fixed-width layout. Both values must be non-null.
        return this.getUpdateTime().compareTo(another.getUpdateTime());
    }

    @Expose
    @SerializedName("MERCHANT_ID")
    private int merchantId;
    @SerializedName("MERCHANT_NAME")
    private String merchantName;
    @SerializedName("CANTEEN")
    private Canteen canteen;
    @SerializedName("LEVEL")
    private int level;
    @SerializedName("ENABLED")
    private boolean enabled;
    @SerializedName("THUMBNAIL")
    private String thumbnail;
    @SerializedName("LOGO")
    private String logo;
    @SerializedName("COMMENT_COUNT")
    private int commentCount;
    @SerializedName("UPDATE_TIME")
    private String updateTime;
    @SerializedName("WINDOWS")
    private List<MerchantWindow> windows;
    private double balance;
    @SerializedName("BUSSINESSTIMESETTING")
    private List<BussinessTimeSetting> mBussinessTimeSetting;
}
