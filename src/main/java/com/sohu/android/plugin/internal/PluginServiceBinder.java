/*
 * Binder interface with a hand-written stub and proxy for two calls: starting a plugin service
 * with a callback, and passing an intent to handle. The proxy writes the interface token and a 1/0
 * presence marker before each intent. For startPluginService it also writes the callback's binder,
 * then transacts synchronously and rethrows any exception the other side wrote. The stub's
 * onTransact reads the same fields in the same order and dispatches to the abstract methods a
 * subclass implements.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PluginServiceBinder extends IInterface {
	public void startPluginService(Intent service,
			PluginServiceBinderCallback callback) throws RemoteException;

	public void handleIntent(Intent service) throws RemoteException;

	// Static Proxy & Stub
	public static abstract class Stub extends Binder implements
			PluginServiceBinder {
		/**
		 * Sent as the interface token and checked by enforceInterface, so it must be identical on
		 * both sides.
		 */
		private static final String DESCRIPTOR = "com.sohu.android.plugin.internal.PluginServiceBinder";

		/**
		 * Both ends must use the same codes.
		 */
		private static final int TRANSCATION_startPluginService = IBinder.FIRST_CALL_TRANSACTION;
		private static final int TRANSCATION_handleIntent = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PluginServiceBinder asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from this process yields its local object, so calls skip parceling and run
			// on the caller's thread.
			if (iInterface != null && iInterface instanceof PluginServiceBinder) {
				return (PluginServiceBinder) iInterface;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSCATION_startPluginService: {
				data.enforceInterface(DESCRIPTOR);
				Intent service = null;
				// A zero marker means the caller passed a null intent.
				if (0 != data.readInt()) {
					service = Intent.CREATOR.createFromParcel(data);
				}

				// A null binder yields a null callback.
				PluginServiceBinderCallback callback = PluginServiceBinderCallback.Stub
						.asInterface(data.readStrongBinder());

				this.startPluginService(service, callback);
				reply.writeNoException();
				return true;
			}
			case TRANSCATION_handleIntent: {
				data.enforceInterface(DESCRIPTOR);
				Intent service = null;
				if (0 != data.readInt()) {
					service = Intent.CREATOR.createFromParcel(data);
				}

				this.handleIntent(service);
				reply.writeNoException();
				return true;
			}
			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PluginServiceBinder {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void startPluginService(Intent service,
					PluginServiceBinderCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (service != null) {
						data.writeInt(1);
						service.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// callback
					IBinder callbackBinder = callback != null ? callback
							.asBinder() : null;
					data.writeStrongBinder(callbackBinder);
					remote.transact(TRANSCATION_startPluginService, data,
							reply, 0);
					// Rethrows an exception the remote side recorded in the reply.
					reply.readException();
				} finally {
					// Both parcels go back to the pool even if transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void handleIntent(Intent service) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (service != null) {
						data.writeInt(1);
						service.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSCATION_handleIntent, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
