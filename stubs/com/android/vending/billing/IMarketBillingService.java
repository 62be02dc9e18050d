package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Android Market billing service's interface, written as Java. Only a binder in
 * this process is understood: the store's stand-in, MarketBillingService, runs beside the app.
 */
public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** The binder's interface, or null for a binder of another process. */
		public static IMarketBillingService asInterface(IBinder binder)
		{
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
