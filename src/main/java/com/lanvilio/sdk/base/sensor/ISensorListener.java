/*
 * Carries sensor-listener callbacks across Android Binder IPC. A service holding an
 * ISensorListener calls onValuesChanged or onStateChanged; if the listener is in another process,
 * asInterface hands out a Proxy that writes the arguments into a Parcel and sends them with a
 * transaction code. On the receiving side, Stub.onTransact reads them back in the same order and
 * calls the abstract methods, which a subclass implements. The descriptor string and the two
 * transaction codes must match on both sides for dispatch to work.
 */
package com.lanvilio.sdk.base.sensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISensorListener extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ISensorListener {
        /**
         * Used three ways: the Proxy writes it as the interface token, enforceInterface checks
         * that token, and queryLocalInterface uses it as the lookup key.
         */
        private static final String DESCRIPTOR = "com.lanvilio.sdk.base.sensor.ISensorListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISensorListener interface,
         * generating a proxy if needed.
         */
        public static ISensorListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls are
            // plain Java calls; otherwise a Proxy marshals every call through transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISensorListener))) {
                return ((ISensorListener) iin);
            }
            return new ISensorListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the standard interface query with the descriptor so the remote side can
                // learn which interface this binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onValuesChanged: {
                    // Arguments are read in the exact order the Proxy writes them (string, int,
                    // float array); reordering either side corrupts every call.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    // Yields null when the caller sent a null array, so implementations must
                    // accept a null values argument.
                    float[] _arg2 = data.createFloatArray();
                    this.onValuesChanged(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.onStateChanged(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any unrecognised code falls back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION, shared by Stub and Proxy, so their
         * order is part of the wire protocol.
         */
        static final int TRANSACTION_onValuesChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements ISensorListener {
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
            public void onValuesChanged(String sensorName, int capabilities, float[] values) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sensorName);
                    _data.writeInt(capabilities);
                    _data.writeFloatArray(values);
                    // Flags 0 makes the call synchronous: it blocks until the remote onTransact
                    // returns, and readException then rethrows any exception the remote side
                    // reported.
                    mRemote.transact(Stub.TRANSACTION_onValuesChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStateChanged(String sensorName, int capabilities, int state) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sensorName);
                    _data.writeInt(capabilities);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onValuesChanged(String sensorName, int capabilities, float[] values) throws RemoteException;

    void onStateChanged(String sensorName, int capabilities, int state) throws RemoteException;
}
