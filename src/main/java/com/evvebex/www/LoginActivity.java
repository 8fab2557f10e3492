/*
 * Native login and register screen that POSTs a form on a worker thread and treats the session
 * cookie as proof of success. submit() validates the input and sets busy. postForm() then sends
 * one request without following redirects. A 302 or 303 whose Location has err= throws an
 * ApiException with the decoded text, and any other status throws as well. Set-Cookie values go
 * into the WebView CookieManager so web pages share the session. The session pair is saved and a
 * small member JSON is returned through setResult, with every view change done on the UI thread.
 */
package com.evvebex.www;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录/注册页：原生登录，成功后存会话 Cookie，回传会员信息给主页。
 */
public class LoginActivity extends AppCompatActivity {

	private static final String TAG = "QiaoLogin";
	/**
	 * Success is judged only by this name appearing in the cookie string that postForm returns for
	 * the host.
	 */
	private static final String SESSION_COOKIE = "qiaocheng_member";

	private Prefs prefs;
	private EditText userEt, pwdEt;
	private TextView errTv, titleTv, subTv, tabLogin, tabReg, guestTv;
	private Button submitBtn;
	private boolean registerMode = false;
	/**
	 * Blocks a second submit while a request runs. It is cleared only in the runOnUiThread blocks,
	 * on success or on any error.
	 */
	private volatile boolean busy = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// Runs after the title feature request, which has to be made before the content view is
		// set.
		setContentView(R.layout.activity_login);
		prefs = ChatApp.get().prefs();

		userEt = findViewById(R.id.lg_user);
		pwdEt = findViewById(R.id.lg_pwd);
		errTv = findViewById(R.id.lg_err);
		titleTv = findViewById(R.id.lg_title);
		subTv = findViewById(R.id.lg_sub);
		tabLogin = findViewById(R.id.lg_tab_login);
		tabReg = findViewById(R.id.lg_tab_reg);
		guestTv = findViewById(R.id.lg_guest);
		submitBtn = findViewById(R.id.lg_btn);

		tabLogin.setOnClickListener(v -> switchMode(false));
		tabReg.setOnClickListener(v -> switchMode(true));
		// 游客：带 guest 标记关闭登录页
		guestTv.setOnClickListener(v -> { setResult(RESULT_OK, new Intent().putExtra("guest", true)); finish(); });
		submitBtn.setOnClickListener(v -> submit());

		// Sets the first labels and colours through the same path the tabs use, and hides any
		// error.
		switchMode(false);
		userEt.requestFocus();
	}

	/**
	 * All tab styling is derived from reg alone, so calling it twice with the same value is
	 * harmless.
	 */
	private void switchMode(boolean reg) {
		registerMode = reg;
		titleTv.setText(reg ? R.string.login_register : R.string.login_title);
		subTv.setText(reg ? "注册后即可在桥市生活网聊天、交朋友" : getString(R.string.login_sub));
		tabLogin.setTextColor(getColor(reg ? R.color.text_3 : R.color.brand));
		tabReg.setTextColor(getColor(reg ? R.color.brand : R.color.text_3));
		tabLogin.setTypeface(null, reg ? Typeface.NORMAL : Typeface.BOLD);
		tabReg.setTypeface(null, reg ? Typeface.BOLD : Typeface.NORMAL);
		submitBtn.setText(reg ? "注 册" : getString(R.string.login_btn));
		hideErr();
	}

	private void submit() {
		if (busy) return;
		final String user = userEt.getText().toString().trim();
		final String pwd = pwdEt.getText().toString();
		final String server = prefs.server();
		// The username is trimmed before the 3-character check, but the password is taken
		// untrimmed, so spaces count toward its 6 characters.
		if (user.length() < 3) { showErr("请输入用户名"); return; }
		if (pwd.length() < 6) { showErr("密码至少 6 位"); return; }
		setBusy(true);
		hideErr();
		final String path = registerMode ? "/register" : "/login";
		new Thread(() -> {
			try {
				// 登录和注册提交同一份表单
				String form = "username=" + URLEncoder.encode(user, "UTF-8")
						+ "&password=" + URLEncoder.encode(pwd, "UTF-8")
						+ "&password2=" + URLEncoder.encode(pwd, "UTF-8")
						+ "&nickname=" + URLEncoder.encode(user, "UTF-8");
				// Both endpoints get the same four fields: password2 repeats the password and
				// nickname repeats the username. postForm returns the host's cookie string or
				// throws.
				String cookie = postForm(server + path, form);
				if (cookie == null || !cookie.contains(SESSION_COOKIE)) {
					throw new Http.ApiException(401, registerMode ? "注册失败，用户名可能已存在" : "用户名或密码不正确");
				}
				String sessionCookie = null;
				// For example "a=1; qiaocheng_member=xyz; b=2" is split on ';' and trimmed, and
				// the whole pair "qiaocheng_member=xyz" is kept.
				for (String c : cookie.split(";")) {
					c = c.trim();
					if (c.startsWith(SESSION_COOKIE + "=")) { sessionCookie = c; break; }
				}
				ChatApp.get().secure().saveSessionCookie(sessionCookie);
				// The returned JSON is built from the typed username, not from the server:
				// {"member":{"username":u,"nickname":u}}.
				JSONObject member = new JSONObject();
				member.put("username", user);
				member.put("nickname", user);
				JSONObject result = new JSONObject();
				result.put("member", member);
				runOnUiThread(() -> {
					setBusy(false);
					setResult(RESULT_OK, new Intent().putExtra("auth", result.toString()));
					finish();
				});
			} catch (Http.ApiException e) {
				// These messages come from err= in the redirect or from the fixed fallback texts.
				String m = e.getMessage() == null ? "操作失败" : e.getMessage();
				runOnUiThread(() -> {
					setBusy(false);
					// In register mode, an error whose text contains 已 switches the screen back to
					// login, before the error is shown so that the switch does not hide it.
					if (registerMode && m.contains("已")) switchMode(false);
					showErr(m);
				});
			} catch (Exception e) {
				// Any other failure, such as a timeout or I/O error, is shown with a connection
				// prefix.
				String m = e.getMessage() == null ? "网络异常" : e.getMessage();
				runOnUiThread(() -> { setBusy(false); showErr("连接不上服务器：" + m); });
			}
		}, "qiao-login").start();
	}

	/** 单次 POST（不自动跳转），返回会话 cookie；跳转地址带 err= 则抛错 */
	private String postForm(String urlStr, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(12000);
			// Redirects are not followed, so the 302/303 status, its Location and its Set-Cookie
			// headers are read from this response itself.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = form.getBytes(StandardCharsets.UTF_8);
			// Uses the UTF-8 byte count, not the character count; a 3-character Chinese username
			// adds 9 bytes before encoding.
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = conn.getOutputStream()) { os.write(body); }
			int code = conn.getResponseCode();
			// Headers are read right after the status and before the finally block disconnects.
			List<String> setCookies = readSetCookies(conn);
			if (code == 303 || code == 302) {
				String loc = conn.getHeaderField("Location");
				if (loc != null && loc.indexOf("err=") >= 0) {
					String err = registerMode ? "注册失败，用户名可能已存在" : "用户名或密码不正确";
					try {
						// For example a Location of "/login?err=bad%20pass&x=1" gives
						// "bad%20pass", which decodes to "bad pass"; if decoding throws, the
						// mode's default message is kept.
						String e = loc.substring(loc.indexOf("err=") + 4);
						int amp = e.indexOf('&');
						if (amp >= 0) e = e.substring(0, amp);
						err = URLDecoder.decode(e, "UTF-8");
					} catch (Exception ignored) {}
					throw new Http.ApiException(400, err);
				}
				// Cookies are stored under the full URL but read back by host name.
				String host = new URL(urlStr).getHost();
				if (!setCookies.isEmpty()) {
					CookieManager cm = CookieManager.getInstance();
					for (String sc : setCookies) cm.setCookie(urlStr, sc);
					// Flushes so the stored cookies are persisted.
					cm.flush();
					return cm.getCookie(host);
				}
				// With no Set-Cookie headers, whatever cookies the CookieManager already holds for
				// the host are returned.
				return CookieManager.getInstance().getCookie(host);
			}
			// Any status other than 302 or 303, including 200, becomes an ApiException carrying
			// that code.
			throw new Http.ApiException(code, "服务器返回 " + code);
		} finally { conn.disconnect(); }
	}

	/**
	 * Header names are matched case-insensitively. The null key, which HttpURLConnection uses for
	 * the status line, is skipped, and blank values are dropped.
	 */
	private List<String> readSetCookies(HttpURLConnection conn) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		List<String> out = new ArrayList<>();
		if (headers == null) return out;
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String name = entry.getKey();
			if (name == null || !name.equalsIgnoreCase("Set-Cookie")) continue;
			for (String value : entry.getValue()) {
				if (value != null && value.trim().length() > 0) out.add(value.trim());
			}
		}
		return out;
	}

	private void showErr(String msg) { errTv.setText(msg); errTv.setVisibility(View.VISIBLE); }
	private void hideErr() { errTv.setVisibility(View.GONE); }
	/**
	 * The idle label depends on the current mode, so it is recomputed each time.
	 */
	private void setBusy(boolean b) {
		busy = b;
		submitBtn.setEnabled(!b);
		submitBtn.setText(b ? "请稍候…" : (registerMode ? "注 册" : getString(R.string.login_btn)));
	}
}
