/*
 * Handles the decline button's broadcast from the incoming-call notification. It removes the
 * ringing notification and, when a MainActivity is live, sends the page a decline call action.
 */
package com.evvebex.www;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 来电通知上「挂断」按钮的广播：取消来电通知，并告知正在运行的网页。
 */
public class CallActionReceiver extends BroadcastReceiver {

	static final String ACTION_DECLINE = "com.evvebex.www.CALL_DECLINE";

	@Override public void onReceive(Context context, Intent intent) {
		if (!ACTION_DECLINE.equals(intent.getAction())) return;
		NotifyHelper.cancelCall(context);
		MainActivity act = MainActivity.running;
		if (act != null) act.callJs("onNativeCallAction", "{\"action\":\"decline\"}");
	}
}
