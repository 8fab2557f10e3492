/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface, each handing off to
 * MainActivity. The WebView calls these on a background thread, not the UI thread. Methods that
 * start UI work post to the activity with runOnUiThread and return nothing. getAuth, saveAuth,
 * clearAuth, canGoBack and setChatPeer call the activity directly on the calling thread. platform,
 * appVersion and isNativeApp return constants.
 */
package com.evvebex.www;

import android.webkit.JavascriptInterface;

/**
 * JS 原生桥：让网页能调用安卓能力。
 */
public final class NativeBridge {

	/**
	 * Every bridge call reaches the activity through this one reference, which the bridge holds
	 * for its whole life.
	 */
	private final MainActivity act;

	/**
	 * Package-private, so only code in this package can create the bridge and register it with a
	 * WebView.
	 */
	NativeBridge(MainActivity activity) { this.act = activity; }

	/** 'android' —— 网页用它判断“是否在 APP 里” */
	@JavascriptInterface
	public String platform() { return "android"; }

	/** APP 版本号 */
	@JavascriptInterface
	public String appVersion() { return "1.3.7"; }

	/** 读取 APP 里保存的登录信息，返回 JSON 字符串 */
	@JavascriptInterface
	public String getAuth() { return act.bridgeGetAuth(); }

	/** 保存登录信息到 APP */
	@JavascriptInterface
	public void saveAuth(String json) { act.bridgeSaveAuth(json); }

	/** 清除 APP 登录信息 */
	@JavascriptInterface
	public void clearAuth() { act.bridgeClearAuth(); }

	/** 退出登录 */
	@JavascriptInterface
	public void logout() { act.runOnUiThread(act::bridgeLogout); }

	/** 请求登录 */
	@JavascriptInterface
	public void requestLogin(String redirect) { act.runOnUiThread(() -> act.bridgeRequestLogin(redirect)); }

	/** 获取一次原生定位 */
	@JavascriptInterface
	public void getLocation() { act.runOnUiThread(act::bridgeGetLocation); }

	/** 原生 Toast 提示（切回主线程执行） */
	@JavascriptInterface
	public void toast(String msg) { act.runOnUiThread(() -> act.bridgeToast(msg)); }

	/** 打开原生设置页 */
	@JavascriptInterface
	public void openSettings() { act.runOnUiThread(() -> act.showSettingsDialog(false)); }

	/** 手动检查更新 */
	@JavascriptInterface
	public void checkUpdate() { act.runOnUiThread(act::checkUpdateManual); }

	/** JS 原生返回键能力：WebView 是否能返回上一页 */
	@JavascriptInterface
	public boolean canGoBack() { return act.bridgeCanGoBack(); }

	/** JS 原生返回键能力：执行 WebView 返回上一页 */
	@JavascriptInterface
	public void goBack() { act.runOnUiThread(act::bridgeGoBack); }

	/** 收到私信时由网页调用 */
	@JavascriptInterface
	public void notifyMessage(String msg) { act.runOnUiThread(() -> act.bridgeNotifyMessage(msg)); }

	/** 按网页推送的总未读更新桌面图标数字 */
	@JavascriptInterface
	public void setBadge(int count) { act.runOnUiThread(() -> act.bridgeSetBadge(count)); }

	/** 开始原生语音识别 */
	@JavascriptInterface
	public void startVoice() { act.runOnUiThread(act::bridgeStartVoice); }

	/** 停止原生语音识别 */
	@JavascriptInterface
	public void stopVoice() { act.runOnUiThread(act::bridgeStopVoice); }

	/** 聊天页当前会话对方的 id 同步给原生 */
	@JavascriptInterface
	public void setChatPeer(int peerId) { act.setChatPeer(peerId); }

	/** 请求摄像头/麦克风权限 */
	@JavascriptInterface
	public void requestMediaPermission(boolean withVideo) {
		// The boolean is captured in the lambda and used on the UI thread after this call has
		// already returned.
		act.runOnUiThread(() -> act.bridgeRequestMediaPermission(withVideo));
	}

	/** 通话结束 */
	@JavascriptInterface
	public void endCall() { act.runOnUiThread(act::bridgeEndCall); }

	/** 收到来电邀请：原生响铃 */
	@JavascriptInterface
	public void ringIncoming(int callId, String fromName, boolean withVideo, int kind) {
		// All four arguments are captured as they are; JavaScript gets no result and is not told
		// when ringing starts.
		act.runOnUiThread(() -> act.bridgeRingIncoming(callId, fromName, withVideo, kind));
	}

	/** 通话中切换听筒/免提 */
	@JavascriptInterface
	public void setCallAudio(boolean speaker) { act.runOnUiThread(() -> act.bridgeSetCallAudio(speaker)); }

	/** 结束来电响铃 */
	@JavascriptInterface
	public void stopRing() { act.runOnUiThread(act::bridgeStopRing); }

	/** 标记当前是原生 APP */
	@JavascriptInterface
	public boolean isNativeApp() { return true; }
}
