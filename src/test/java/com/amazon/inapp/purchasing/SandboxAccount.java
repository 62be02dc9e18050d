package com.amazon.inapp.purchasing;

/** Test code alone makes the sandbox paid, and forgets what was bought between tests. */
public class SandboxAccount
{
	public static void reset(boolean paid)
	{
		PurchasingManager.paid = paid;
		synchronized (PurchasingManager.bought)
		{
			PurchasingManager.bought.clear();
		}
	}
}
