/*
 * Robolectric tests that launch MainActivity through the manifest's launcher intent against a
 * local SiteStub, then drive it through the NativeBridge object the shadow WebView holds as
 * QiaoNative. Before each test a new stub reporting version 1.4.0 is started and the server pref
 * is pointed at it, while the app itself reports 1.3.7. Helpers open and submit the login screen,
 * read the last loaded URL or evaluated script, and walk the settings dialogs. await polls the
 * main looper so that results posted from worker threads with runOnUiThread get to run.
 */
package com.evvebex.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceKeystore;
import stubs.SiteStub;

/** 启动、登录、认证桥、设置、更新、提示与返回：APP 对着替身服务器运行。 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static {
        // Installed in a static block so it is in place before any test in this class runs.
        DeviceKeystore.install();
    }

    SiteStub site;
    String server;

    @Before
    public void startSite() throws Exception {
        // Port 0 is passed and the real port is read back with port(). That port is also reused
        // later to restart the stub.
        site = new SiteStub(0, "1.4.0");
        server = "http://127.0.0.1:" + site.port();
        // Set before launch, so MainActivity's first load and every API call go to the stub.
        ChatApp.get().prefs().setServer(server);
    }

    @After
    public void stopSite() {
        // Stopping after each test frees the port for the next test.
        site.stop();
    }

    /** 像启动器那样，按清单里的 LAUNCHER 意图打开 APP。 */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        // The launcher intent is resolved from the manifest, so this fails if MainActivity is not
        // the LAUNCHER entry.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evvebex.www");
        // setup takes the activity through create, start and resume, which runs
        // MainActivity.onCreate and its first loadUrl.
        return Robolectric.buildActivity((Class<MainActivity>) Class.forName(i.getComponent().getClassName()), i).setup();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.web);
    }

    static NativeBridge bridge(Activity a) {
        // Returns the same object MainActivity registered with addJavascriptInterface, so calls on
        // it act like page calls.
        return (NativeBridge) shadowOf(web(a)).getJavascriptInterface("QiaoNative");
    }

    static String lastUrl(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static String lastJs(Activity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    /** 等后台线程把结果交回主线程。 */
    static void await(BooleanSupplier done) throws InterruptedException {
        // It makes up to 300 tries with 20 ms sleeps, about 6 s in all. Each try idles the main
        // looper so that posted callbacks run, and the final assert fails the test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog latestDialog() {
        // Idling first lets a dialog that was posted but not yet shown become the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startLoadsServerWithBridgeAndSavedSession() throws Exception {
        // A session cookie saved before launch must be restored into CookieManager by onCreate.
        ChatApp.get().secure().saveSessionCookie("qiaocheng_member=abc");
        MainActivity main = launch().get();
        System.out.println("APP 的 WebView 已加载：" + lastUrl(main));
        assertEquals(server, lastUrl(main));
        assertEquals("android", bridge(main).platform());
        assertEquals("qiaocheng_member=abc", CookieManager.getInstance().getCookie(server));

        // Simulates a main-frame load failure with error -6. The panel text must end with the
        // description.
        shadowOf(web(main)).getWebViewClient().onReceivedError(web(main), -6, "net::ERR_CONNECTION_REFUSED", server);
        assertTrue(((TextView) main.findViewById(R.id.error_text)).getText().toString().endsWith("ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_box).getVisibility());
        main.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.error_box).getVisibility());
        // Retry must hide the panel and reload exactly once.
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
    }

    /** 打开 requestLogin 启动的登录页。 */
    static LoginActivity openLogin(MainActivity main, String redirect) {
        bridge(main).requestLogin(redirect);
        // peek leaves the started intent queued, so a caller can later take it with
        // getNextStartedActivityForResult for receiveResult.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** 在登录页提交，等它关闭或显示错误；返回 lg_err 的文字，成功时为 null。 */
    static String submit(LoginActivity lg, String user, String pwd) throws InterruptedException {
        ((EditText) lg.findViewById(R.id.lg_user)).setText(user);
        ((EditText) lg.findViewById(R.id.lg_pwd)).setText(pwd);
        lg.findViewById(R.id.lg_btn).performClick();
        TextView err = lg.findViewById(R.id.lg_err);
        // Success shows as the login finishing, and failure as lg_err becoming visible.
        await(() -> lg.isFinishing() || err.getVisibility() == View.VISIBLE);
        return lg.isFinishing() ? null : err.getText().toString();
    }

    @Test
    public void registerAndLoginReturnMemberToMain() throws Exception {
        MainActivity main = launch().get();
        // The first pass registers alice and the second logs in with the same account.
        for (boolean register : new boolean[]{true, false}) {
            LoginActivity lg = openLogin(main, "/chat");
            if (register) lg.findViewById(R.id.lg_tab_reg).performClick();
            assertNull(submit(lg, "alice", "secret1"));
            // Hands the login screen's result intent back to MainActivity as the system would.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    shadowOf(lg).getResultIntent());
            // The stored auth, a qiaocheng_member session cookie and the /chat redirect must all
            // follow from one login.
            assertEquals("{\"member\":{\"username\":\"alice\",\"nickname\":\"alice\"}}", bridge(main).getAuth());
            assertTrue(ChatApp.get().secure().loadSessionCookie().startsWith("qiaocheng_member="));
            assertEquals(server + "/chat", lastUrl(main));
            // Clearing the auth makes the second pass start logged out.
            ChatApp.get().secure().clearAuth();
        }
    }

    @Test
    public void loginShowsInputAndServerErrorsAndGuestChangesNothing() throws Exception {
        MainActivity main = launch().get();
        LoginActivity lg = openLogin(main, "");
        // A two-letter name is rejected with the 请输入用户名 message.
        assertEquals("请输入用户名", submit(lg, "ab", "secret1"));
        // A second login screen registers bob, so the first screen can then hit server-side
        // errors.
        LoginActivity first = openLogin(main, "");
        first.findViewById(R.id.lg_tab_reg).performClick();
        assertNull(submit(first, "bob", "secret1"));

        lg.findViewById(R.id.lg_tab_reg).performClick();
        assertEquals("用户名已被注册", submit(lg, "bob", "other12"));
        // After the failed register, the button text must be back to login_btn.
        assertEquals(main.getString(R.string.login_btn), ((TextView) lg.findViewById(R.id.lg_btn)).getText().toString());
        assertEquals("密码错误", submit(lg, "bob", "wrong12"));

        // Guest mode returns RESULT_OK without auth, so the auth stays empty, the URL stays at the
        // server and no reload happens.
        lg.findViewById(R.id.lg_guest).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(lg).getResultIntent());
        assertEquals("", bridge(main).getAuth());
        assertEquals(server, lastUrl(main));
        assertEquals(0, shadowOf(web(main)).getReloadInvocations());
    }

    @Test
    public void authBridgeAndLogout() throws Exception {
        MainActivity main = launch().get();
        NativeBridge b = bridge(main);
        b.saveAuth("{\"member\":{}}");
        assertEquals("{\"member\":{}}", b.getAuth());
        b.clearAuth();
        assertEquals("", b.getAuth());

        b.saveAuth("{}");
        // A session cookie and an extra WebView cookie are both present before logout, so the
        // asserts below show that each is removed.
        ChatApp.get().secure().saveSessionCookie("qiaocheng_member=t");
        CookieManager.getInstance().setCookie(server, "other=1");
        web(main).loadUrl(server + "/me");
        b.logout();
        assertEquals("", b.getAuth());
        assertNull(ChatApp.get().secure().loadSessionCookie());
        // No cookie of any name may remain for the server after logout.
        assertNull(CookieManager.getInstance().getCookie(server));
        assertEquals(server, lastUrl(main));
    }

    static void changeServer(MainActivity main, String typed) {
        bridge(main).openSettings();
        AlertDialog settings = latestDialog();
        // The settings dialog shows the app's own version, 1.3.7.
        assertEquals("当前版本：1.3.7", ((TextView) settings.findViewById(R.id.set_version)).getText().toString());
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog input = latestDialog();
        ((EditText) ((ViewGroup) input.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(typed);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowVersionAndChangeServer() throws Exception {
        MainActivity main = launch().get();
        changeServer(main, "ab");
        // "ab" fails validation: a toast appears and the server is unchanged.
        assertEquals(main.getString(R.string.server_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(server, ChatApp.get().prefs().server());

        changeServer(main, "127.0.0.1:9/");
        assertEquals(main.getString(R.string.server_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:9", ChatApp.get().prefs().server());
        assertEquals("http://127.0.0.1:9", lastUrl(main));
    }

    @Test
    public void updateCheckOffersNewerVersionElseSaysNewestOrFailed() throws Exception {
        MainActivity main = launch().get();
        bridge(main).openSettings();
        latestDialog().findViewById(R.id.set_check_update).performClick();
        // Waits until the newest dialog no longer contains set_version, meaning the update offer
        // has replaced the settings dialog.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.set_version) == null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The offer's download must open the URL the stub returns, server + /app.apk.
        assertEquals(server + "/app.apk", view.getDataString());

        site.stop();
        // The stub restarts on the same port reporting 1.3.7, equal to the app, so the check must
        // say the app is up to date.
        site = new SiteStub(site.port(), "1.3.7");
        bridge(main).checkUpdate();
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        site.stop();
        bridge(main).checkUpdate();
        // With the stub stopped the request fails. String.valueOf turns a missing toast into
        // "null" so startsWith cannot throw.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检查更新失败"));
    }

    @Test
    public void toastAndBack() throws Exception {
        MainActivity main = launch().get();
        bridge(main).toast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        shadowOf(web(main)).setCanGoBack(true);
        // canGoBack goes through the FutureTask path in bridgeCanGoBack and must see the shadow's
        // true.
        assertTrue(bridge(main).canGoBack());
        bridge(main).goBack();
        main.onBackPressed();
        // The bridge's goBack and the back key each go back once, which makes 2.
        assertEquals(2, shadowOf(web(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());

        shadowOf(web(main)).setCanGoBack(false);
        assertFalse(bridge(main).canGoBack());
        main.onBackPressed();
        // With no history, the back key finishes the activity.
        assertTrue(main.isFinishing());
    }
}
