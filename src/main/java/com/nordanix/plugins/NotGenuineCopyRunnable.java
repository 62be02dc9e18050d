/*
 * Shows a short "Not a genuine copy" toast on the current activity. VerifySignature posts it to
 * the UI thread when no signature matches.
 */
package com.nordanix.plugins;

import android.content.Context;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

final class NotGenuineCopyRunnable implements Runnable {
	public void run() {
		Context context = UnityPlayer.currentActivity;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, "Not a genuine copy", duration);
		toast.show();
	}
}
