package com.telvevex.supercanteen.common.gis.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.user.domain.AccountType;

import java.lang.reflect.Type;

public class UploadMobileInfoRequest extends AbstractJsonHttpRequest<String> {
    @Expose
    @SerializedName( "MSISDN" )
    private String msisdn;

    @Expose
    @SerializedName( "PLATFORM" )
    private int platform;

    @Expose
    @SerializedName( "BRAND" )
    private String mobileBrand;

    @Expose
    @SerializedName( "USER_ID" )
    private String userId;

    @Expose
    @SerializedName( "MODEL" )
    private String mobileModel;

    @Expose
    @SerializedName( "IMEI" )
    private String imei;

    @SerializedName( "MANUFACTURER" )
    private String manufacturer;
    
    /**
     * Primitive fields start at 0 or 0.0. An unset position cannot be told apart from a real zero
     * coordinate.
     */
    @Expose
    @SerializedName( "LATITUDE" )
    private double latitude;

    @Expose
    @SerializedName( "LONGITUDE" )
    private double longtitude;
    
    @Expose
    @SerializedName("LOCALE")
    private String locale;
    
    @Expose
    @SerializedName( "LOCATION" )
    private String fullAddress;
    
    @Expose
    @SerializedName( "DEVICE_TOKEN")
    private String deviceToken;
    
    /**
     * The key is "SDK_INIT" while the field is sdkInt. The server reads the key, not the field
     * name.
     */
    @Expose
    @SerializedName( "SDK_INIT")
    private int sdkInt;
    
    @Expose
    @SerializedName( "ACCOUNT_TYPE")
    private AccountType accountType;
    
    @Expose
    @SerializedName( "USER_NAME" )
    private String username;

    /**
     * Sets the latitude of this upload information.
     * 
     * @param val The latitude.
     */
    public void setLatitude( double val ) {
        this.latitude = val;
    }

    /**
     * Sets the longitude of this upload information.
     * 
     * @param val The longitude.
     */
    public void setLongtitude( double val ) {
        this.longtitude = val;
    }

    /**
     * Sets the platform of the uploaded information.
     * 
     * @param val The platform.
     */
    public void setPlatform( int val ) {
        this.platform = val;
    }

    /**
     * Sets the userId of the uploaded information.
     * 
     * @param val The user id.
     */
    public void setUserId( String val ) {
        this.userId = val;
    }

    /**
     * Sets the mobile phone number of the user.
     * 
     * @param val The mobile phone number.
     */
    public void setMsisdn( String val ) {
        this.msisdn = val;
    }

    /**
     * Sets the model name of this mobile phone.
     * 
     * @param val The model name of this mobile phone.
     */
    public void setMobileModel( String val ) {
        this.mobileModel = val;
    }

    /**
     * Sets the brand name of this mobile phone.
     * 
     * @param val The brand name of mobile phone.
     */
    public void setMobileBrand( String val ) {
        this.mobileBrand = val;
    }

    /**
     * Sets the imei number of this uploaded information.
     * 
     * @param val The imei number
     */
    public void setImei( String val ) {
        this.imei = val;
    }

    /**
     * Sets the manufacturer of the uploaded information.
     * 
     * @param val The manufacturer.
     */
    public void setManufacturer( String val ) {
        this.manufacturer = val;
    }
    
    /**
     * Gets the locale of current mobile phone.
     * 
     * @return The locale.
     */
    public String getLocale() {
        // The "zh-CN" default applies only to this getter. The field stays null, and a field-based
        // serializer sees it as null.
        if( null != this.locale ) {
            return this.locale;
        } else {
            return "zh-CN";
        }
    }
    
    /**
     * Sets the locale of current mobile phone.
     * 
     * @param locale The locale.
     */
    public void setLocale( String locale ) {
        this.locale = locale;
    }
    
    /**
     * Sets the account type of current account info.
     * 
     * @param accountType The type of the account.
     */
    public void setAccountType( AccountType accountType ) {
        this.accountType = accountType;
    }
    
    /**
     * Sets the device token of current account info.
     * 
     * @param deviceToken The device token.
     */
    public void setDeviceToken( String deviceToken ) {
        this.deviceToken = deviceToken;
    }
    
    /**
     * Sets the full address of the location of the account info.
     * @param fullAddress The full address.
     */
    public void setFullAddress( String fullAddress ) {
        this.fullAddress = fullAddress;
    }

    /**
     * Sets the SDK version of the platform the app runs.
     * 
     * @param sdkInt The SDK int
     */
    public void setSdkInt( int sdkInt ) {
        this.sdkInt = sdkInt;
    }

    /**
     * Sets the user name of the user information.
     * 
     * @param username The user name.
     */
    public void setUsername( String username ) {
        this.username = username;
    }

    @Override
    protected Type primitiveResultType() {
        // The response body is read as a plain String.
        return String.class;
    }

    @Override
    protected String getRequestUri() {
        // A path only. The base request is expected to supply the host.
        return "/analysis/uploadUserBindingInfo.action";
    }
}
