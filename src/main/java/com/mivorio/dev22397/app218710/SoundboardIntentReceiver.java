/*
 * A broadcast receiver whose onReceive returns without looking at the context or the intent.
 */
package com.mivorio.dev22397.app218710;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
