/*
 * Hosts the website in a WebView and registers NativeBridge as window.QiaoNative, so the page can
 * use native login, location, notifications, calls, voice input and photos. The bridge* methods
 * and setChatPeer here do the native work. Replies go back asynchronously through callJs, which
 * calls page globals such as onNativeLocation, onNativeVoice, onNativeMediaPermission and
 * onNativeCallAction only if the page defines them. Flows that wait on a permission prompt,
 * another activity or a notification intent resume in onRequestPermissionsResult, onActivityResult
 * or handleIntent, keyed by request codes and intent extras. The static running field lets
 * CallActionReceiver reach the live instance.
 */
package com.evvebex.www;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页：WebView 外壳加载网站页面，通过 JS 桥 QiaoNative 提供登录、定位、通知、通话等原生能力。
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * onActivityResult uses these codes to tell a login result from a gallery pick and a camera
	 * capture.
	 */
	private static final int REQ_LOGIN = 1, REQ_PICK = 2, REQ_TAKE = 3;
	/**
	 * onRequestPermissionsResult uses these codes to resume whichever flow asked for the
	 * permission.
	 */
	private static final int PERM_LOCATION = 11, PERM_VOICE = 12, PERM_MEDIA = 13, PERM_CAMERA = 14, PERM_NOTIFY = 15;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO, CAMERA = Manifest.permission.CAMERA;

	/** 正在运行的主页；CallActionReceiver 通过它告诉网页 */
	static MainActivity running;

	private Prefs prefs;
	private SecureStore secure;
	private NativeBridge bridge;
	private Locator locator;
	private SpeechRecognizer recognizer;
	private WebView web;
	private View loading, errorBox;
	private TextView errorText;
	/**
	 * This is the pending file-chooser callback from the page. It must receive exactly one value,
	 * which is null on cancel, before the page's file input works again (see deliverPhoto).
	 */
	private ValueCallback<Uri[]> fileCallback;
	/**
	 * This is the content URI the camera writes into. onActivityResult reads it back when REQ_TAKE
	 * returns RESULT_OK.
	 */
	private Uri photoUri;
	/**
	 * bridgeRequestLogin sets this path to open after a successful login, and onActivityResult
	 * reads it. A second request before the result arrives overwrites it.
	 */
	private String loginRedirect;
	/** 聊天页当前会话对方；由 JS 线程写入 */
	private volatile int chatPeer;
	/**
	 * Holds the last unread count, clamped to 0 or more. It is the fallback count for message
	 * notifications that carry no unread field.
	 */
	private int badge;
	/**
	 * True from onResume to onPause. Together with chatPeer it suppresses notifications for the
	 * chat that is open on screen.
	 */
	private boolean inFront;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = ChatApp.get().prefs();
		secure = ChatApp.get().secure();
		bridge = new NativeBridge(this);
		locator = new Locator(this);
		web = findViewById(R.id.web);
		loading = findViewById(R.id.loading);
		errorBox = findViewById(R.id.error_box);
		errorText = findViewById(R.id.error_text);
		// Retry hides the error panel and reloads the page that failed.
		findViewById(R.id.btn_retry).setOnClickListener(v -> { errorBox.setVisibility(View.GONE); web.reload(); });

		// 先把保存的会话 Cookie 放回 WebView，页面打开即是登录状态
		String cookie = secure.loadSessionCookie();
		if (cookie != null) {
			// The cookie is set for the server URL before the first loadUrl, so the first request
			// already carries the session. flush then writes it to persistent storage.
			CookieManager.getInstance().setCookie(prefs.server(), cookie);
			CookieManager.getInstance().flush();
		}

		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		// Lets the page start audio or video playback without a user tap.
		ws.setMediaPlaybackRequiresUserGesture(false);
		web.addJavascriptInterface(bridge, "QiaoNative");
		web.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView v, String url, Bitmap favicon) { loading.setVisibility(View.VISIBLE); }
			@Override public void onPageFinished(WebView v, String url) { loading.setVisibility(View.GONE); }
			// 这个签名只在主框架加载失败时回调
			@Override public void onReceivedError(WebView v, int code, String desc, String url) {
				// The error text is the conn_fail_title string plus WebView's description on a new
				// line, for example ending in net::ERR_CONNECTION_REFUSED.
				loading.setVisibility(View.GONE);
				errorText.setText(getString(R.string.conn_fail_title) + "\n" + desc);
				errorBox.setVisibility(View.VISIBLE);
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			// 网页的 WebRTC 采集请求：APP 已有对应权限才放行
			@Override public void onPermissionRequest(PermissionRequest request) {
				// The request is granted only if every resource is audio or video capture and the
				// app holds the matching runtime permission. Any other resource type denies the
				// whole request.
				boolean ok = true;
				for (String r : request.getResources()) {
					if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) ok &= granted(AUDIO);
					else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) ok &= granted(CAMERA);
					else ok = false;
				}
				if (ok) request.grant(request.getResources()); else request.deny();
			}

			@Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// Any chooser still waiting is first given null, so its callback is not dropped
				// when the new one replaces it.
				deliverPhoto(null);
				fileCallback = callback;
				CharSequence[] items = {getString(R.string.pick_photo), getString(R.string.take_photo)};
				new AlertDialog.Builder(MainActivity.this, R.style.Theme_Qiao_Dialog)
						.setItems(items, (d, which) -> {
							// Item 0 opens the gallery. Item 1 takes a photo, asking for the
							// camera first; the PERM_CAMERA result then either continues with
							// takePhoto or delivers null.
							if (which == 0) pickPhoto();
							else if (granted(CAMERA)) takePhoto();
							else ActivityCompat.requestPermissions(MainActivity.this, new String[]{CAMERA}, PERM_CAMERA);
						})
						.setOnCancelListener(d -> deliverPhoto(null))
						.show();
				// Returning true tells WebView that the app owns the callback and will deliver a
				// value.
				return true;
			}
		});

		// Makes this instance reachable by CallActionReceiver. onDestroy clears it only while it
		// still points here.
		running = this;
		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
		// prompt.
		if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_NOTIFY);
		}
		// An openUrl in the launching intent replaces the default load of the server's home page.
		if (!handleIntent(getIntent())) web.loadUrl(prefs.server());
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the most recent notification intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/** 处理通知带来的意图：接听按钮告诉网页，openUrl 打开对应页面；打开了页面时返回 true */
	private boolean handleIntent(Intent intent) {
		// An answer tap from the call notification cancels the ringing notification and passes
		// callId to the page, with 0 if absent. For example, callId 42 gives
		// {"action":"answer","callId":42}.
		if ("answer".equals(intent.getStringExtra("callAction"))) {
			NotifyHelper.cancelCall(this);
			callJs("onNativeCallAction", "{\"action\":\"answer\",\"callId\":" + intent.getIntExtra("callId", 0) + "}");
		}
		String url = intent.getStringExtra("openUrl");
		if (url == null) return false;
		// The page opens the notification's URL after it is resolved against the server by absUrl.
		web.loadUrl(absUrl(url));
		return true;
	}

	/** 相对地址拼到服务器地址后面 */
	private String absUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) return url;
		return prefs.server() + (url.startsWith("/") ? "" : "/") + url;
	}

	@Override protected void onResume() { super.onResume(); inFront = true; }

	@Override protected void onPause() { inFront = false; super.onPause(); }

	@Override protected void onDestroy() {
		// Stops any location request and releases the recognizer, so neither calls back into a
		// destroyed activity.
		locator.stop();
		if (recognizer != null) recognizer.destroy();
		// The check stops an older instance's destroy from clearing a newer activity that has
		// already taken the field.
		if (running == this) running = null;
		super.onDestroy();
	}

	@Override public void onBackPressed() {
		if (web.canGoBack()) web.goBack(); else super.onBackPressed();
	}

	/** 调用网页的全局函数 NAME(ARG)，ARG 为 JSON；可在任意线程调用 */
	void callJs(String name, String arg) {
		// The window.NAME&& guard makes the call do nothing when the page has not defined the
		// function. arg is inserted raw, so it must already be valid JSON. The script is posted to
		// the UI thread because WebView must be driven from there.
		runOnUiThread(() -> web.evaluateJavascript("window." + name + "&&" + name + "(" + arg + ")", null));
	}

	/**
	 * JSONObject.quote escapes the message. For example, a"b becomes {"error":"a\"b"}.
	 */
	private static String jsError(String msg) { return "{\"error\":" + JSONObject.quote(msg) + "}"; }

	/**
	 * Returns false as soon as one permission is missing, and true when every one is held or when
	 * none are given.
	 */
	private boolean granted(String... perms) {
		for (String p : perms) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	// ================= 登录 =================

	String bridgeGetAuth() {
		String auth = secure.loadAuth();
		// The page always receives a string, "" when not logged in, never null.
		return auth == null ? "" : auth;
	}

	void bridgeSaveAuth(String json) { secure.saveAuth(json); }

	void bridgeClearAuth() { secure.clearAuth(); }

	/** 退出：清登录信息、会话 Cookie 和 WebView 的 Cookie，回到首页 */
	void bridgeLogout() {
		secure.clearAuth();
		CookieManager cm = CookieManager.getInstance();
		// The null callback means removal finishes in the background. flush then writes the
		// emptied store before the home page loads.
		cm.removeAllCookies(null);
		cm.flush();
		web.loadUrl(prefs.server());
	}

	void bridgeRequestLogin(String redirect) {
		loginRedirect = redirect;
		startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean ok = resultCode == RESULT_OK;
		if (requestCode == REQ_LOGIN) {
			// 游客或返回键：什么都不变
			String auth = ok && data != null ? data.getStringExtra("auth") : null;
			// Only a non-null auth extra on RESULT_OK counts as a login. Guest mode or the back
			// key leaves the auth and the page untouched.
			if (auth == null) return;
			secure.saveAuth(auth);
			// A non-empty redirect navigates there, for example /chat becomes server + /chat.
			// Otherwise the current page reloads so it picks up the login.
			if (loginRedirect != null && loginRedirect.length() > 0) web.loadUrl(absUrl(loginRedirect));
			else web.reload();
		} else if (requestCode == REQ_PICK) {
			// A cancelled pick or one without data delivers null, which frees the page's chooser.
			deliverPhoto(ok && data != null ? data.getData() : null);
		} else if (requestCode == REQ_TAKE) {
			deliverPhoto(ok ? photoUri : null);
		}
	}

	// ================= 设置与更新 =================

	/** 设置对话框：版本、检查更新、更换服务器；force 为 true 时不能取消 */
	void showSettingsDialog(boolean force) {
		// The view is inflated without a parent because the AlertDialog hosts it.
		View v = getLayoutInflater().inflate(R.layout.dialog_settings, null);
		((TextView) v.findViewById(R.id.set_version)).setText(getString(R.string.settings_version) + "：" + bridge.appVersion());
		v.findViewById(R.id.set_check_update).setOnClickListener(b -> checkUpdateManual());
		new AlertDialog.Builder(this, R.style.Theme_Qiao_Dialog)
				.setTitle(R.string.settings)
				.setView(v)
				.setCancelable(!force)
				.setNeutralButton(R.string.change_server, (d, w) -> showServerDialog())
				.setPositiveButton(R.string.close, null)
				.show();
	}

	private void showServerDialog() {
		EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setHint(R.string.server_hint);
		// The field is prefilled with the current server. The positive button closes the dialog
		// whether or not the input is accepted.
		input.setText(prefs.server());
		new AlertDialog.Builder(this, R.style.Theme_Qiao_Dialog)
				.setTitle(R.string.server_title)
				.setMessage(R.string.server_desc)
				.setView(input)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, (d, w) -> {
					String url = input.getText().toString();
					// Invalid input only shows a toast, and nothing is saved.
					if (!Prefs.isValid(url)) { bridgeToast(getString(R.string.server_invalid)); return; }
					prefs.setServer(url);
					bridgeToast(getString(R.string.server_saved));
					web.loadUrl(prefs.server());
				})
				.show();
	}

	/** 检查更新：服务器版本比本机新则提示下载 */
	void checkUpdateManual() {
		// The server is read on the UI thread before the worker starts. A server change during the
		// check does not affect it.
		final String server = prefs.server();
		new Thread(() -> {
			try {
				// A non-200 response, a bad body or a network error all fall through to the catch
				// and show the failure toast.
				JSONObject o = Http.getJson(server + "/api/app/version");
				// optString yields "" for a missing field. "" parses as version 0, so a missing
				// version never counts as newer.
				String latest = o.optString("version"), url = o.optString("url");
				runOnUiThread(() -> {
					// Only a strictly newer server version offers a download. An equal version
					// reports that the app is up to date.
					if (compareVersions(latest, bridge.appVersion()) <= 0) { bridgeToast("已是最新版本"); return; }
					new AlertDialog.Builder(this, R.style.Theme_Qiao_Dialog)
							.setTitle("发现新版本 " + latest)
							.setMessage("当前版本 " + bridge.appVersion() + "，是否下载新版本？")
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton("下载", (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
							.show();
				});
			} catch (Exception e) {
				runOnUiThread(() -> bridgeToast("检查更新失败：" + e.getMessage()));
			}
		}, "qiao-update").start();
	}

	/** 比较点分版本号，如 1.4.0 比 1.3.7 新；缺的或非数字的段按 0 算 */
	static int compareVersions(String a, String b) {
		// split takes a regex, so the dot is escaped. For 1.4.0 against 1.3.7, the first parts are
		// equal and then 4 > 3 gives a positive result. 1.4 against 1.4.0 gives 0 because the
		// missing part counts as 0.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (d != 0) return d;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		// Parts are trimmed before parsing. A part such as 7beta fails to parse and counts as 0.
		try { return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0; } catch (NumberFormatException e) { return 0; }
	}

	// ================= 提示与返回 =================

	void bridgeToast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

	/** JS 线程调用：到主线程问 WebView */
	boolean bridgeCanGoBack() {
		// canGoBack must be read on the UI thread, so the JS thread posts a FutureTask and waits.
		FutureTask<Boolean> task = new FutureTask<>(web::canGoBack);
		runOnUiThread(task);
		// It waits at most 2 s and answers false on timeout, interruption or error. When already
		// on the UI thread, runOnUiThread runs the task at once, so get returns without blocking.
		try { return task.get(2, TimeUnit.SECONDS); } catch (Exception e) { return false; }
	}

	void bridgeGoBack() { if (web.canGoBack()) web.goBack(); }

	// ================= 定位 =================

	void bridgeGetLocation() {
		// There are three paths. With permission it locates. If the user was already asked once,
		// it shows a toast and sends an error without prompting. The first time, it records the
		// ask and prompts.
		if (Locator.hasPermission(this)) { locate(); return; }
		if (prefs.askedLocationPermission()) {
			bridgeToast(getString(R.string.loc_need_open));
			callJs("onNativeLocation", jsError(getString(R.string.loc_need_open)));
			return;
		}
		// The ask is marked before the prompt, so a dismissed prompt still counts as asked.
		prefs.markAskedLocationPermission();
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, PERM_LOCATION);
	}

	private void locate() {
		locator.locate(new Locator.Callback() {
			@Override public void onResult(double lat, double lng, float acc, boolean fromCache) {
				// The JSON is built by concatenation. For example, lat 31.25, lng 121.5, acc 10
				// and a fresh fix give {"lat":31.25,"lng":121.5,"acc":10.0,"fromCache":false}.
				callJs("onNativeLocation", "{\"lat\":" + lat + ",\"lng\":" + lng + ",\"acc\":" + acc + ",\"fromCache\":" + fromCache + "}");
			}
			@Override public void onFail(String reason) { callJs("onNativeLocation", jsError(reason)); }
		});
	}

	// ================= 消息通知 =================

	void setChatPeer(int peerId) { chatPeer = peerId; }

	/** {title,body,url,unread,from}；APP 在前台且正和发信人聊天时不弹通知 */
	void bridgeNotifyMessage(String json) {
		try {
			JSONObject o = new JSONObject(json);
			// The notification is skipped only in the foreground with from equal to chatPeer. For
			// example, with peer 7 and from 7 nothing is shown, but after onPause it is. A message
			// without from always notifies.
			if (inFront && o.has("from") && o.optInt("from") == chatPeer) return;
			// A missing unread falls back to the last badge. For example, after setBadge(5), such
			// a message shows 5.
			NotifyHelper.showMessage(this, o.optString("title"), o.optString("body"), o.optString("url"), o.optInt("unread", badge));
		} catch (JSONException ignored) {}
	}

	void bridgeSetBadge(int count) {
		// Negative counts are stored as 0. Any count of 0 or below also removes the message
		// notification.
		badge = Math.max(count, 0);
		if (count <= 0) NotifyHelper.cancel(this);
	}

	// ================= 通话 =================

	void bridgeRingIncoming(int callId, String fromName, boolean withVideo, int kind) {
		// NotifyHelper posts the ringing notification. Its answer tap comes back through
		// handleIntent, and its decline tap through CallActionReceiver.
		NotifyHelper.showIncomingCall(this, callId, fromName, withVideo);
	}

	void bridgeStopRing() { NotifyHelper.cancelCall(this); }

	void bridgeSetCallAudio(boolean speaker) {
		AudioManager am = getSystemService(AudioManager.class);
		// Communication mode routes audio as a call. speaker chooses the loudspeaker over the
		// earpiece.
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		am.setSpeakerphoneOn(speaker);
	}

	void bridgeEndCall() {
		AudioManager am = getSystemService(AudioManager.class);
		// Restores normal mode with the speaker off, and removes any ringing notification that is
		// still shown.
		am.setMode(AudioManager.MODE_NORMAL);
		am.setSpeakerphoneOn(false);
		NotifyHelper.cancelCall(this);
	}

	// ================= 语音输入 =================

	void bridgeStartVoice() {
		// Without microphone permission it prompts and returns. A grant re-enters this method
		// through the PERM_VOICE result.
		if (!granted(AUDIO)) { ActivityCompat.requestPermissions(this, new String[]{AUDIO}, PERM_VOICE); return; }
		// The recognizer is created once and reused for later sessions, then destroyed in
		// onDestroy.
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(this);
			recognizer.setRecognitionListener(new RecognitionListener() {
				@Override public void onResults(Bundle results) {
					ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					// An empty result list is reported as ERROR_NO_MATCH, so the page gets one
					// error shape.
					if (texts == null || texts.isEmpty()) { onError(SpeechRecognizer.ERROR_NO_MATCH); return; }
					// Only the top candidate is sent, quoted as {"text":"..."}.
					callJs("onNativeVoice", "{\"text\":" + JSONObject.quote(texts.get(0)) + "}");
				}
				@Override public void onError(int error) { callJs("onNativeVoice", jsError("语音识别失败（错误 " + error + "）")); }
				@Override public void onReadyForSpeech(Bundle params) {}
				@Override public void onBeginningOfSpeech() {}
				@Override public void onRmsChanged(float rmsdB) {}
				@Override public void onBufferReceived(byte[] buffer) {}
				@Override public void onEndOfSpeech() {}
				@Override public void onPartialResults(Bundle partialResults) {}
				@Override public void onEvent(int eventType, Bundle params) {}
			});
		}
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		recognizer.startListening(i);
	}

	void bridgeStopVoice() { if (recognizer != null) recognizer.stopListening(); }

	// ================= 通话权限与照片 =================

	void bridgeRequestMediaPermission(boolean withVideo) {
		String[] perms = withVideo ? new String[]{AUDIO, CAMERA} : new String[]{AUDIO};
		// If everything is already held, the answer is true at once. Otherwise the PERM_MEDIA
		// result sends true only if every requested permission was granted.
		if (granted(perms)) callJs("onNativeMediaPermission", "true");
		else ActivityCompat.requestPermissions(this, perms, PERM_MEDIA);
	}

	private void pickPhoto() {
		// Any image type that can be opened as a stream may be chosen from any app offering
		// content.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(i, getString(R.string.pick_photo)), REQ_PICK);
	}

	/** 相机拍照，照片写到缓存目录，经 FileProvider 交给相机 */
	private void takePhoto() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no camera app, it shows a toast and delivers null so the page's chooser is freed.
		if (i.resolveActivity(getPackageManager()) == null) { bridgeToast(getString(R.string.no_camera)); deliverPhoto(null); return; }
		try {
			File dir = new File(getCacheDir(), "photos");
			dir.mkdirs();
			// A timestamped name gives each capture its own file. The authority must match a
			// FileProvider declared as the package name plus .fileprovider.
			photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
					new File(dir, "photo_" + System.currentTimeMillis() + ".jpg"));
			i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// These flags let the camera app write the image into the private cache file through
			// the URI.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(i, REQ_TAKE);
		} catch (Exception e) {
			bridgeToast(getString(R.string.photo_fail));
			deliverPhoto(null);
		}
	}

	/** 把选中的照片交给网页；null 表示取消，网页的文件框才能再次使用 */
	private void deliverPhoto(Uri uri) {
		// With no pending chooser, repeated calls do nothing.
		if (fileCallback == null) return;
		fileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
		// The callback is cleared after one delivery, because WebView takes one value per chooser.
		fileCallback = null;
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// ok needs at least one result, all of them granted. An empty results array, as from an
		// interrupted request, counts as denied.
		boolean ok = results.length > 0;
		for (int r : results) ok &= r == PackageManager.PERMISSION_GRANTED;
		if (requestCode == PERM_LOCATION) {
			// Location decides with Locator.hasPermission rather than with the all-granted flag.
			if (Locator.hasPermission(this)) locate();
			else callJs("onNativeLocation", jsError(getString(R.string.perm_location)));
		} else if (requestCode == PERM_VOICE) {
			if (ok) bridgeStartVoice(); else callJs("onNativeVoice", jsError("没有麦克风权限"));
		} else if (requestCode == PERM_MEDIA) {
			// Sends the bare literal true or false to the page.
			callJs("onNativeMediaPermission", String.valueOf(ok));
		} else if (requestCode == PERM_CAMERA) {
			// When the camera is refused, it shows a toast and delivers null so the chooser is
			// freed.
			if (ok) takePhoto(); else { bridgeToast(getString(R.string.perm_camera)); deliverPhoto(null); }
		}
	}
}
