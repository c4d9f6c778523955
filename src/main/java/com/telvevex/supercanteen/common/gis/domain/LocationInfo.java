/*
 * Plain data holder for one location fix, written to an Android Parcel and read back by hand. A
 * Parcel carries no field names, so writeToParcel and fromParcel must list the fields in the same
 * order and with the same types, and adding a field means changing both. Only the coordinates and
 * the full address have getters; the other parts are set here and leave only through the parcel.
 */
package com.telvevex.supercanteen.common.gis.domain;

/**
 * A resolved location: coordinates (bd09ll), address parts and the location type of the fix.
 */
public class LocationInfo {

    private double mLatitude;

    private double mLongitude;

    private String mStreet;

    private String mTime;

    private String mRadius;

    private String mFullAddress;

    private String mAddress;

    private String mCity;

    private String mDistrict;

    private String mProvince;

    private String mStreetNumber;

    /**
     * Location type of the fix, stored as given and only passed on through the parcel.
     */
    private int mLocationType;

    public double getLatitude() {
        return this.mLatitude;
    }

    public void setLatitude( double latitude ) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return this.mLongitude;
    }

    public void setLongitude( double longitude ) {
        this.mLongitude = longitude;
    }

    public void setStreet( String street ) {
        this.mStreet = street;
    }

    public void setTime( String time ) {
        this.mTime = time;
    }

    public void setRadius( String radius ) {
        this.mRadius = radius;
    }

    public String getFullAddress() {
        return this.mFullAddress;
    }

    public void setFullAddress( String fullAddress ) {
        this.mFullAddress = fullAddress;
    }

    public void setAddress( String address ) {
        this.mAddress = address;
    }

    public void setCity( String city ) {
        this.mCity = city;
    }

    public void setDistrict( String district ) {
        this.mDistrict = district;
    }

    public void setProvince( String province ) {
        this.mProvince = province;
    }

    public void setStreetNumber( String streetNumber ) {
        this.mStreetNumber = streetNumber;
    }

    public void setLocationType( int locationType ) {
        this.mLocationType = locationType;
    }

    /**
     * This order is the layout fromParcel reads back. flags is not used.
     */
    public void writeToParcel( android.os.Parcel parcel, int flags ) {
        parcel.writeDouble( this.mLatitude );
        parcel.writeDouble( this.mLongitude );
        parcel.writeString( this.mStreet );
        parcel.writeString( this.mTime );
        parcel.writeString( this.mRadius );
        parcel.writeString( this.mFullAddress );
        parcel.writeString( this.mAddress );
        parcel.writeString( this.mCity );
        parcel.writeString( this.mDistrict );
        parcel.writeString( this.mProvince );
        parcel.writeString( this.mStreetNumber );
        parcel.writeInt( this.mLocationType );
    }

    /**
     * Reads what writeToParcel wrote, in the same order. Returns null when the parcel holds no
     * more data, as when a failed LocationResult wrote no location.
     */
    public static LocationInfo fromParcel( android.os.Parcel in ) {
        // dataAvail counts the bytes from the current read position to the end, so this check only
        // works when the position is at the location's first byte.
        if( in.dataAvail() <= 0 ) {
            return null;
        }
        LocationInfo info = new LocationInfo();
        // Reads must match the writes one for one: two doubles, nine strings, then one int.
        // Reading one value with the wrong type would shift every value read after it.
        info.mLatitude = in.readDouble();
        info.mLongitude = in.readDouble();
        info.mStreet = in.readString();
        info.mTime = in.readString();
        info.mRadius = in.readString();
        info.mFullAddress = in.readString();
        info.mAddress = in.readString();
        info.mCity = in.readString();
        info.mDistrict = in.readString();
        info.mProvince = in.readString();
        info.mStreetNumber = in.readString();
        info.mLocationType = in.readInt();
        return info;
    }
}
