package org.dmfs.android.davpush;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


/**
 * Hands push messages and account changes to the {@link PushService}. A changed account list becomes the action org.dmfs.push.VERIFY_ACCOUNTS; any other
 * broadcast (a GCM message) is passed on as it is.
 */
public class PushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction()) ? new Intent("org.dmfs.push.VERIFY_ACCOUNTS")
			: new Intent(intent);
		context.startService(serviceIntent.setClass(context, PushService.class));
	}
}
