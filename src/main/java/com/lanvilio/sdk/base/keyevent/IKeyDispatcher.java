/*
 * Defines a binder interface with one call that passes a key code, an action and a timestamp
 * across processes and returns whether the receiver handled the key. Stub is the receiving side: a
 * service extends it, and onTransact unpacks incoming parcels and calls that service's
 * dispatchKeyEvent. Proxy is the sending side, used when asInterface gets a binder from another
 * process. It packs the same three values in the same order and waits for the boolean reply.
 */
package com.lanvilio.sdk.base.keyevent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeyDispatcher extends IInterface {

    public boolean dispatchKeyEvent(int code, int action, long timestamp) throws RemoteException;

    public static abstract class Stub extends Binder implements IKeyDispatcher {
        private static final String DESCRIPTOR = "com.lanvilio.sdk.base.keyevent.IKeyDispatcher";

        static final int TRANSACTION_dispatchKeyEvent = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub itself when the binder lives in this process, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IKeyDispatcher asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IKeyDispatcher)) {
                return (IKeyDispatcher) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_dispatchKeyEvent: {
                    // Rejects parcels not written with this descriptor's token. The reads that
                    // follow must match the Proxy's write order of int, int, long.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    long _arg2 = data.readLong();
                    boolean _result = this.dispatchKeyEvent(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }

            // Unknown transaction codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IKeyDispatcher {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean dispatchKeyEvent(int code, int action, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result = false;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeInt(action);
                    data.writeLong(timestamp);
                    // Flags 0 makes this a blocking two-way call. The result is read only after
                    // readException, which rethrows any exception the receiver wrote into the
                    // reply.
                    mRemote.transact(TRANSACTION_dispatchKeyEvent, data, reply, 0);
                    reply.readException();
                    _result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }
        }
    }
}
