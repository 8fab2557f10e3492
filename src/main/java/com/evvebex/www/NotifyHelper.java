/*
 * Posts two kinds of notification on separate channels and ids: chat messages on CHANNEL_ID with
 * NOTIFY_ID, and incoming calls on CHANNEL_ID_CALL with CALL_NOTIFY_ID. Each show method makes
 * sure its channel exists and builds PendingIntents back to MainActivity that carry extras. It
 * then posts through NotificationManagerCompat and drops SecurityException when posting is
 * refused. Channels are created only when missing, so channel settings changed here do not reach
 * an existing channel on API 26 and up. Below 26 the builder's own sound, vibration and priority
 * apply.
 */
package com.evvebex.www;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 聊天新消息与来电的原生通知：声音 + 振动 + 弹出横幅。
 * 横幅/声音/振动的强度由渠道决定，渠道一次创建后由用户在系统通知设置里微调。
 */
public final class NotifyHelper {

	/**
	 * Holds only static helpers and is not meant to be instantiated.
	 */
	private NotifyHelper() {}

	/** 新消息渠道 id */
	static final String CHANNEL_ID = "chat_msg_v2";
	/**
	 * Removed by ensureChannel so that only the current message channel stays in system settings.
	 */
	private static final String OLD_CHANNEL_ID = "chat_message";
	private static final String CHANNEL_NAME = "新消息";
	/** 单通知 id：重复来消息覆盖同一条 */
	static final int NOTIFY_ID = 9001;
	/** 点击通知要打开的页 */
	private static final String OPEN_URL = "/chat";
	/** 震动节奏：短震 — 静 — 短震 */
	private static final long[] VIBRATE_PATTERN = {0, 250, 150, 250};

	/** 创建「新消息」通知渠道（已存在则不动）：声音 + 横幅 + 震动 */
	static void ensureChannel(Context c) {
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationManager mgr = c.getSystemService(NotificationManager.class);
		if (mgr == null) return;
		// 删掉旧渠道
		try { if (mgr.getNotificationChannel(OLD_CHANNEL_ID) != null) mgr.deleteNotificationChannel(OLD_CHANNEL_ID); }
		catch (Exception ignored) {}
		if (mgr.getNotificationChannel(CHANNEL_ID) != null) return; // 新渠道已存在，用户调过的设置不必覆盖
		// High importance is what lets the message show as a heads-up banner.
		NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
		ch.setDescription("桥市生活网的新消息提醒");
		ch.enableVibration(true);
		// Read as 0 ms delay, 250 ms on, 150 ms off, then 250 ms on.
		ch.setVibrationPattern(VIBRATE_PATTERN);
		ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
				new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build());
		mgr.createNotificationChannel(ch);
	}

	/** 发新消息通知；无通知权限时不展示。 */
	static void showMessage(Context c, String title, String body, String url, int unread) {
		// Cheap to repeat on each message, because ensureChannel returns early once the channel
		// exists.
		ensureChannel(c);
		Intent intent = new Intent(c, MainActivity.class);
		// A null or empty url opens the chat page.
		intent.putExtra("openUrl", (url == null || url.length() == 0) ? OPEN_URL : url);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The fixed request code together with FLAG_UPDATE_CURRENT means each new message rewrites
		// the extras of the same PendingIntent, so a tap opens the latest url.
		PendingIntent pi = PendingIntent.getActivity(c, NOTIFY_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The builder's defaults and priority only take effect below API 26; from 26 the channel
		// decides.
		NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentTitle((title == null || title.length() == 0) ? "新消息" : title)
				.setContentText(body == null ? "" : body)
				.setNumber(unread)            // 累计未读数（部分桌面会显示在图标上）
				.setAutoCancel(true)
				.setContentIntent(pi)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		try {
			// Posting under the same id replaces the previous message notification instead of
			// stacking.
			NotificationManagerCompat.from(c).notify(NOTIFY_ID, b.build());
		} catch (SecurityException ignored) {
			// 无通知权限：不展示
		}
	}

	/** 清除新消息通知 */
	static void cancel(Context c) {
		// Removes only the message notification; a call notification on its own id is left alone.
		try { NotificationManagerCompat.from(c).cancel(NOTIFY_ID); } catch (SecurityException ignored) {}
	}

	// ================= 音视频来电通知 =================
	// 来电：全屏横幅、铃声+长震动，且常驻不自动消失。
	/** 来电渠道 id */
	static final String CHANNEL_ID_CALL = "call_incoming_v2";
	/** 来电通知 id（和消息通知分开，互不影响） */
	static final int CALL_NOTIFY_ID = 9102;
	/** 来电通知按钮的请求码（接听/挂断各一个，保证 PendingIntent 不互相复用） */
	private static final int REQ_ANSWER = 9201;
	/**
	 * PendingIntents with the same target and request code are merged. fullPi uses CALL_NOTIFY_ID
	 * and answerPi uses REQ_ANSWER, so the answer action extra does not overwrite the plain one.
	 */
	private static final int REQ_DECLINE = 9202;
	/** 来电震动节奏：等待 → 持续长震 */
	private static final long[] CALL_VIBRATE = {0, 1000, 500, 1000, 500};

	/** 创建「来电」通知渠道（已存在则不动）：高重要性 + 来电铃声 + 振动；锁屏也显示 */
	static void ensureCallChannel(Context c) {
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationManager mgr = c.getSystemService(NotificationManager.class);
		if (mgr == null) return;
		// An existing channel is left untouched, including any changes the user made.
		if (mgr.getNotificationChannel(CHANNEL_ID_CALL) != null) return;
		NotificationChannel ch = new NotificationChannel(CHANNEL_ID_CALL, "来电", NotificationManager.IMPORTANCE_HIGH);
		ch.setDescription("语音/视频来电提醒");
		ch.enableVibration(true);
		ch.setVibrationPattern(CALL_VIBRATE);
		// 用「铃声」用途的音轨
		ch.setSound(Settings.System.DEFAULT_RINGTONE_URI,
				new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build());
		ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  // 锁屏也显示来电
		mgr.createNotificationChannel(ch);
	}

	/** 发来电全屏通知：响铃+震动，带接听/挂断按钮 */
	static void showIncomingCall(Context c, int callId, String fromName, boolean withVideo) {
		ensureCallChannel(c);
		// A null or empty caller name falls back to a generic label, and the title depends only on
		// withVideo.
		String name = (fromName == null || fromName.length() == 0) ? "对方" : fromName;
		String title = withVideo ? "视频通话" : "语音通话";
		// 点通知主体 → 进 APP 走来电流程
		Intent intent = new Intent(c, MainActivity.class);
		// The body intent leaves out callAction, so the activity can tell a plain tap from the
		// answer button.
		intent.putExtra("incomingCall", true);
		intent.putExtra("callId", callId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent fullPi = PendingIntent.getActivity(c, CALL_NOTIFY_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// 「接听」按钮 → 拉起 APP 并带上 answer 动作
		Intent answerIntent = new Intent(c, MainActivity.class);
		answerIntent.putExtra("incomingCall", true);
		answerIntent.putExtra("callAction", "answer");
		answerIntent.putExtra("callId", callId);
		answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent answerPi = PendingIntent.getActivity(c, REQ_ANSWER, answerIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// 「挂断」按钮 → 广播给接收器（不拉起 APP）
		Intent declineIntent = new Intent(c, CallActionReceiver.class);
		declineIntent.setAction("com.evvebex.www.CALL_DECLINE");
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and up.
		PendingIntent declinePi = PendingIntent.getBroadcast(c, REQ_DECLINE, declineIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Ongoing with auto-cancel off, the notification stays until cancelCall removes it. The
		// full-screen intent reuses fullPi, so opening it follows the same flow as tapping the
		// body.
		NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID_CALL)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentTitle(title)
				.setContentText(name + " 呼叫中 · 点「接听」开始通话")
				.setCategory(NotificationCompat.CATEGORY_CALL)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(true)            // 常驻，未接听/未挂断前不被划走
				.setAutoCancel(false)
				.setShowWhen(true)
				.setContentIntent(fullPi)
				.setVibrate(CALL_VIBRATE)
				.setSound(Settings.System.DEFAULT_RINGTONE_URI, AudioManager.STREAM_RING)   // API 26 以下没有渠道，铃声与震动在此设置
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				.addAction(0, "接听", answerPi)
				.addAction(0, "挂断", declinePi)
				.setFullScreenIntent(fullPi, true);
		try {
			// An existing call notification under this id is replaced rather than duplicated.
			NotificationManagerCompat.from(c).notify(CALL_NOTIFY_ID, b.build());
		} catch (SecurityException ignored) {
			// 无通知权限：不展示
		}
	}

	/** 取消来电通知 */
	static void cancelCall(Context c) {
		// Cancels by id only, leaving the message notification as it is.
		try { NotificationManagerCompat.from(c).cancel(CALL_NOTIFY_ID); } catch (SecurityException ignored) {}
	}
}
