/*
 * Parcelable outcome of a location request: a SUCCESS or FAILURE code plus an optional
 * LocationInfo. writeToParcel writes the int code and then the location's fields. CREATOR rebuilds
 * the object through the package-private parcel constructor, which reads in the same order; the
 * callback stub receives results this way.
 */
package com.telvevex.supercanteen.common.gis.domain;

/**
 * Location result.
 * 
 */
public class LocationResult implements android.os.Parcelable {
    
    // The result type.
    public static enum ResultType {
        // Success result.
        SUCCESS( 0 ),
        // Failure result.
        FAILURE( 1 );
        /**
         * Integer written to parcels in place of the enum itself.
         */
        private int mCode;

        private ResultType( int code ) {
            this.mCode = code;
        }

        /**
         * Linear scan over values(); a code matching neither constant, such as 2, returns null,
         * and isSuccess then reports false.
         */
        public static ResultType fromCode( int code ) {
            ResultType retType = null;
            for( ResultType type : ResultType.values() ) {
                if( type.mCode == code ) {
                    retType = type;
                    break;
                }
            }
            return retType;
        }
    }

    private final ResultType mType;

    private LocationInfo mLocation;

    /**
     * Reads the code first and the location second, matching the order writeToParcel uses.
     */
    LocationResult( android.os.Parcel in ) {
        int resultType = in.readInt();
        this.mType = ResultType.fromCode( resultType );
        this.mLocation = LocationInfo.fromParcel( in );
    }

    /**
     * The location stays null until setLocationInfo is called.
     */
    public LocationResult( ResultType type ) {
        this.mType = type;
    }

    public final void setLocationInfo( LocationInfo location ) {
        this.mLocation = location;
    }

    public final LocationInfo getLocation() {
        return this.mLocation;
    }

    public final boolean isSuccess() {
        return ResultType.SUCCESS == this.mType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( android.os.Parcel parcel, int flags ) {
        parcel.writeInt( this.mType.mCode );
        // A null location adds nothing to the parcel after the code.
        if( null != this.mLocation ) {
            this.mLocation.writeToParcel( parcel, flags );
        }
    }

    /**
     * Android looks up this static field to unparcel; ILocationServiceCallback.Stub calls
     * createFromParcel on it directly.
     */
    public static final android.os.Parcelable.Creator<LocationResult> CREATOR = new android.os.Parcelable.Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel( android.os.Parcel in ) {
            return new LocationResult( in );
        }

        @Override
        public LocationResult[] newArray( int size ) {
            return new LocationResult[size];
        }
    };
}
