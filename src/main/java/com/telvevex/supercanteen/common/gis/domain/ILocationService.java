/*
 * Defines a Binder IPC contract through which a client registers or unregisters a location
 * callback under a package name and asks for a new location. Stub receives transactions, checks
 * the interface token, reads the arguments and dispatches to the abstract methods a service
 * implements. Proxy does the reverse: it writes the token and arguments into a Parcel and sends it
 * one-way. asInterface picks between them, returning the local object in the same process and a
 * Proxy otherwise. Both sides rely on the shared DESCRIPTOR and on the transaction codes and
 * argument order matching.
 */
package com.telvevex.supercanteen.common.gis.domain;

import android.os.RemoteException;

/**
 * Locate the user with specific provider policy.
 * 
 */
public interface ILocationService extends android.os.IInterface {

    /**
     * Register location callback.
     * 
     * @param pkgname The package of the client.
     * @param callback The location callback interface.
     * @throws RemoteException
     */
    public void registerCallback(String pkgname, ILocationServiceCallback callback) throws RemoteException;

    /**
     * Unregister location callback.
     * 
     * @param pkgname The package of the client.
     * @param callback The location callback interface.
     * @throws RemoteException
     */
    public void unregisterCallback(String pkgname, ILocationServiceCallback callback) throws RemoteException;
    
    /**
     * Require a new location.
     * 
     * @param pkgname The package of the client.
     * @throws RemoteException
     */
    public void requireLocation(String pkgname) throws RemoteException;

    // Stub for interface.
    public abstract static class Stub extends android.os.Binder implements com.telvevex.supercanteen.common.gis.domain.ILocationService {

        /**
         * Interface token written by Proxy and checked by enforceInterface in onTransact; both
         * sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.telvevex.supercanteen.common.gis.domain.ILocationService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // returns it directly when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ILocationService interface,
         * generating a proxy if needed.
         */
        public static ILocationService asInterface( android.os.IBinder obj ) {
            // A null binder yields null rather than a Proxy wrapping nothing.
            if( null == obj ) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface( DESCRIPTOR );
            // Same-process case: the Stub itself is returned, so calls run directly with no
            // parceling.
            if( ( iin != null ) && ( iin instanceof ILocationService ) ) {
                return ( (ILocationService) iin );
            }
            // Binder from another process: every call is marshalled through a Proxy.
            return new com.telvevex.supercanteen.common.gis.domain.ILocationService.Stub.Proxy( obj );
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION (register first, unregister
         * second, require third); Proxy sends and onTransact matches these same constants.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_requireLocation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch( code ) {
            // Answers descriptor queries from the Binder framework with the interface token.
            case INTERFACE_TRANSACTION:
                reply.writeString( DESCRIPTOR );
                return true;

            case TRANSACTION_registerCallback:
                // Throws a SecurityException unless the parcel starts with this interface's token.
                data.enforceInterface( DESCRIPTOR );
                // Reads in the order Proxy writes: the package name, then the callback binder,
                // which asInterface turns into a local callback, a callback Proxy, or null if no
                // binder was sent.
                String pkgname = data.readString();
                ILocationServiceCallback callback = com.telvevex.supercanteen.common.gis.domain.ILocationServiceCallback.Stub.asInterface( data
                        .readStrongBinder() );
                // Nothing is written to reply, because Proxy sends these calls one-way and passes
                // no reply parcel.
                this.registerCallback( pkgname, callback );
                return true;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface( DESCRIPTOR );
                pkgname = data.readString();
                callback = com.telvevex.supercanteen.common.gis.domain.ILocationServiceCallback.Stub.asInterface( data.readStrongBinder() );
                this.unregisterCallback( pkgname, callback );
                return true;
            case TRANSACTION_requireLocation:
                data.enforceInterface( DESCRIPTOR );
                pkgname = data.readString();
                this.requireLocation( pkgname );
                return true;
            }
            // Unknown codes fall through to Binder's default handling, which reports them as not
            // handled.
            return super.onTransact( code, data, reply, flags );
        }

        // Proxy to the interface.
        private static class Proxy implements ILocationService {
            /**
             * Binder of the remote Stub; every call becomes a transaction on it.
             */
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
            public void registerCallback( String pkgname, ILocationServiceCallback cb ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeString( pkgname );
                    // A null callback is sent as a null binder, which the Stub side turns back
                    // into a null callback.
                    _data.writeStrongBinder( ( cb != null ) ? cb.asBinder() : null );
                    // FLAG_ONEWAY returns without waiting for the service to run the call, so
                    // exceptions thrown by the implementation never reach this caller.
                    mRemote.transact( Stub.TRANSACTION_registerCallback, _data, null, android.os.IBinder.FLAG_ONEWAY );
                    // No reply.
                } finally {
                    // Recycling in finally returns the pooled parcel even when transact throws
                    // RemoteException.
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback( String pkgname, ILocationServiceCallback cb ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeString( pkgname );
                    _data.writeStrongBinder( ( cb != null ) ? cb.asBinder() : null );
                    mRemote.transact( Stub.TRANSACTION_unregisterCallback, _data, null, android.os.IBinder.FLAG_ONEWAY );
                    // No reply.
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void requireLocation( String pkgname ) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken( DESCRIPTOR );
                    _data.writeString( pkgname );
                    // Only the token and package name are sent; onTransact reads just that one
                    // string.
                    mRemote.transact( Stub.TRANSACTION_requireLocation, _data, null, android.os.IBinder.FLAG_ONEWAY );
                    // No reply.
                } finally {
                    _data.recycle();
                }
            }

        }

    }
}
