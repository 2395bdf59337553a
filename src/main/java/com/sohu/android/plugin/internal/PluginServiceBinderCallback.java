/*
 * Binder interface with a hand-written stub and proxy for one call that reports a connected
 * service as a component name and the service's binder. The proxy writes the token, a 1/0 flag
 * followed by the component name if present, then the binder. It transacts synchronously and
 * rethrows any reported exception, and the stub reads the fields back in that order before calling
 * onServiceConnected. asInterface returns the local object in the same process and a proxy
 * otherwise.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PluginServiceBinderCallback extends IInterface {
	public void onServiceConnected(ComponentName className, IBinder service)
			throws RemoteException;

	// Static Proxy & Stub
	public static abstract class Stub extends Binder implements
			PluginServiceBinderCallback {
		private static final String DESCRIPTOR = "com.sohu.android.plugin.internal.PluginServiceBinderCallback";
		/**
		 * Both ends must use the same value.
		 */
		private static final int TRANSCATION_onServiceConnected = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PluginServiceBinderCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A local object is returned as is, so the call skips parceling.
			IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null
					&& iInterface instanceof PluginServiceBinderCallback) {
				return (PluginServiceBinderCallback) iInterface;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSCATION_onServiceConnected: {
				data.enforceInterface(DESCRIPTOR);
				ComponentName className = null;
				if (0 != data.readInt()) {
					className = ComponentName.CREATOR.createFromParcel(data);
				}
				// Read after the optional component name, matching the proxy's write order; it may
				// be null.
				IBinder service = data.readStrongBinder();
				this.onServiceConnected(className, service);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PluginServiceBinderCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (className != null) {
						data.writeInt(1);
						className.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Written even when null, in which case the stub reads back a null binder.
					data.writeStrongBinder(service);
					remote.transact(TRANSCATION_onServiceConnected, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
