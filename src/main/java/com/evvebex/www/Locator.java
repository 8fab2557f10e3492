/*
 * Gets one device location from the platform LocationManager and reports it through a Callback.
 * locate() may first return a recent last-known fix marked fromCache. It then subscribes one
 * listener to every enabled provider and arms a timeout. The first fix with accuracy above 0 and
 * at most 60 m, or the timeout, ends the request through finish(). The fields done, listener and
 * timeoutTask are shared by these paths: finish() sets done before stop(), so later listener or
 * timeout calls do nothing, and a new locate() first stops the previous request.
 */
package com.evvebex.www;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * 原生定位：Android 自带 LocationManager。
 * 精度在 60 米以内的新定位点才作为结果；约 5 分钟内的系统最后位置会先返回一次，避免迟迟不出结果。
 */
public final class Locator {

	/**
	 * Counted from when the subscriptions are made; when it runs out, the timeout task falls back
	 * to the newest last-known fix, or fails.
	 */
	private static final long TIMEOUT_MS = 12000;        // 总超时
	/**
	 * The age check is strict, so a fix exactly 300000 ms old is not reported early, while one 4
	 * minutes old is.
	 */
	private static final long CACHE_MAX_AGE_MS = 300000; // 5 分钟内系统最后位置直接先返回

	/** 定位结果回调 */
	public interface Callback {
		/**
		 * May fire twice for one locate(): once early with a recent cached fix, then again when
		 * finish() runs.
		 */
		void onResult(double lat, double lng, float acc, boolean fromCache);
		void onFail(String reason);
	}

	private final Context ctx;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager lm;
	private LocationListener listener;
	private Runnable timeoutTask;
	private Callback cb;
	/**
	 * Only finish() and the timeout's failure branch set this; the early cached result leaves it
	 * false, so a later precise fix is still delivered.
	 */
	private boolean done;

	/**
	 * Keeps the application context so a long-lived Locator does not hold on to an Activity.
	 */
	public Locator(Context c) { ctx = c.getApplicationContext(); }

	/**
	 * Either fine or coarse permission is enough to try.
	 */
	public static boolean hasPermission(Context c) {
		return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/** 开始定位（有足够新的缓存点会先立刻返回一次，再等精确定位） */
	@SuppressLint("MissingPermission")
	public void locate(Callback callback) {
		stop(); // 上一次未结束的定位：注销其监听并取消其超时
		cb = callback;
		done = false;
		// Returns before a LocationManager is fetched, so no listener or timeout is left behind.
		if (!hasPermission(ctx)) { cb.onFail("没有定位权限"); return; }

		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// 1) 最后已知位置：不超过 5 分钟直接先当作结果交给前端（之后精定位再微调）
		Location last = bestLastKnown();
		if (last != null && System.currentTimeMillis() - last.getTime() < CACHE_MAX_AGE_MS) {
			cb.onResult(last.getLatitude(), last.getLongitude(), last.getAccuracy(), true);
		}

		// 2) 每 1.2 秒订阅一次 GPS/网络/被动定位，拿到第一个足够精确的点即结束
		listener = new LocationListener() {
			@Override public void onLocationChanged(Location loc) {
				// Fixes that arrive after the request has ended are dropped.
				if (loc == null || done) return;
				// 过滤掉异常精度的原始 fix（accuracy 为 0 或 >60m 视作抖动）
				if (loc.getAccuracy() > 0 && loc.getAccuracy() <= 60) {
					finish(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), false);
				}
			}
			@Override public void onStatusChanged(String p, int s, Bundle b) {}
			@Override public void onProviderEnabled(String p) {}
			@Override public void onProviderDisabled(String p) {}
		};
		boolean sub = false;
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
		for (String p : providers) {
			try {
				if (lm.isProviderEnabled(p)) {
					// A 1200 ms interval with 0 m minimum distance gives updates even when the
					// device is still. Each provider has its own try, so one that throws does not
					// stop the others.
					lm.requestLocationUpdates(p, 1200, 0, listener, Looper.getMainLooper());
					sub = true;
				}
			} catch (Exception ignored) {}
		}

		// Fails at once only when nothing was subscribed and there is no last-known fix; with an
		// old last-known fix it waits, and the timeout then reports that fix.
		if (!sub && last == null) { cb.onFail("定位服务未开启"); return; }

		// 3) 超时结束；有最后已知位置就当作结果，否则才走 onFail
		timeoutTask = () -> {
			if (done) return;
			Location loc = bestLastKnown();
			if (loc != null) {
				// At timeout the newest last-known fix is accepted whatever its age or accuracy,
				// still flagged as cached.
				finish(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), true);
			} else {
				// done is set before stop() and onFail, matching finish(), so nothing else reports
				// afterwards.
				done = true; stop();
				cb.onFail("定位超时，请到开阔处重试");
			}
		};
		handler.postDelayed(timeoutTask, TIMEOUT_MS);
	}

	@SuppressLint("MissingPermission")
	private Location bestLastKnown() {
		Location best = null;
		for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			try {
				Location l = lm.getLastKnownLocation(p);
				// Keeps the newest fix by timestamp, whatever its accuracy. A provider that throws
				// (GPS with only coarse permission) is skipped and the others are still read.
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			} catch (Exception ignored) {}
		}
		return best;
	}

	/**
	 * Marks done, then unsubscribes and cancels the timeout, then reports, so a callback that
	 * starts a new locate() begins from a stopped state.
	 */
	private void finish(double lat, double lng, float acc, boolean fromCache) {
		if (done) return;
		done = true;
		stop();
		cb.onResult(lat, lng, acc, fromCache);
	}

	/** 停止监听、取消超时 */
	public void stop() {
		// Nulling each field after release lets stop() be called any number of times; it does not
		// set done.
		if (timeoutTask != null) { handler.removeCallbacks(timeoutTask); timeoutTask = null; }
		if (lm != null && listener != null) {
			try { lm.removeUpdates(listener); } catch (Exception ignored) {}
			listener = null;
		}
	}
}
