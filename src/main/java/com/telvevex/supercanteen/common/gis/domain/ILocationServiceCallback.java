/*
 * Binder IPC contract for delivering one LocationResult back to a client. Proxy flattens a
 * possibly null result behind an int presence flag and sends it one-way. Stub's onTransact checks
 * the token, rebuilds the result through LocationResult.CREATOR and passes it to the
 * implementation's onLocationResult. asInterface returns the local object in the same process and
 * a Proxy otherwise.
 */
package com.telvevex.supercanteen.common.gis.domain;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILocationServiceCallback extends android.os.IInterface {

    public void onLocationResult( LocationResult data ) throws RemoteException;

    // Stub for interface.
    public abstract static class Stub extends android.os.Binder implements ILocationServiceCallback {
        /**
         * Token checked by enforceInterface; it must equal what Proxy writes.
         */
        private static final String DESCRIPTOR = "com.telvevex.supercanteen.common.gis.domain.ILocationServiceCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Lets queryLocalInterface find this object, so same-process callers skip parceling.
            this.attachInterface( this, DESCRIPTOR );
        }

        /**
         * Cast an IBinder object into an ILocationServiceCallback interface,
         * generating a proxy if needed.
         */
        public static ILocationServiceCallback asInterface( android.os.IBinder obj ) {
            // ILocationService's stub passes a null binder on to here when the registering client
            // sent no callback; the result is then a null callback.
            if( null == obj ) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            if( ( iin != null ) && ( iin instanceof ILocationServiceCallback ) ) {
                return ( (ILocationServiceCallback) iin );
            }
            // Cross-process binder: the result is parcelled through a Proxy.
            return new com.telvevex.supercanteen.common.gis.domain.ILocationServiceCallback.Stub.Proxy( obj );
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * The only transaction of this interface, using the first user code.
         */
        static final int TRANSACTION_onLocationResult = ( android.os.IBinder.FIRST_CALL_TRANSACTION + 0 );

        @Override
        public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws android.os.RemoteException {
            switch( code ) {
            case INTERFACE_TRANSACTION:
                reply.writeString( DESCRIPTOR );
                return true;

            case TRANSACTION_onLocationResult:
                data.enforceInterface( DESCRIPTOR );
                com.telvevex.supercanteen.common.gis.domain.LocationResult _arg0;
                // Presence flag written by Proxy: nonzero means a LocationResult follows, 0 means
                // the argument was null.
                if( data.readInt() != 0 ) {
                    _arg0 = com.telvevex.supercanteen.common.gis.domain.LocationResult.CREATOR.createFromParcel( data );
                } else {
                    _arg0 = null;
                }
                this.onLocationResult( _arg0 );
                // Writes the result back into reply using the same 1-or-0 flag layout as the
                // argument.
                if( _arg0 != null ) {
                    reply.writeInt( 1 );
                    _arg0.writeToParcel( reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
                } else {
                    reply.writeInt( 0 );
                }

                return true;
            }
            return super.onTransact( code, data, reply, flags );
        }

        // Proxy to the interface.
        private static class Proxy implements ILocationServiceCallback {
            private android.os.IBinder mRemote;

            Proxy( android.os.IBinder remote ) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onLocationResult( com.telvevex.supercanteen.common.gis.domain.LocationResult data ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    // Writes flag 1 followed by the result's fields, or 0 alone, so the Stub can
                    // tell a null result from a present one.
                    if( ( data != null ) ) {
                        _data.writeInt( 1 );
                        data.writeToParcel( _data, 0 );
                    } else {
                        _data.writeInt( 0 );
                    }
                    // No reply values.
                    mRemote.transact( Stub.TRANSACTION_onLocationResult, _data, null, IBinder.FLAG_ONEWAY );
                } finally {
                    // Recycling in finally returns the pooled parcel even when transact throws.
                    _data.recycle();
                }
            }

        }

    }
}
