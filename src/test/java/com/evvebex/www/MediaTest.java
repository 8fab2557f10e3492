/*
 * Robolectric tests that drive MainActivity's voice input, page media permission and photo chooser
 * through its JavaScript bridge and WebChromeClient, then check the JavaScript call the activity
 * last sent back to the page. Permission dialogs are answered by feeding the shadow's last
 * recorded request into onRequestPermissionsResult with results chosen by the test. Each test runs
 * the refused path first, then grants permissions on the application's shadow. That grant lasts
 * for the rest of the test, so repeated calls go ahead without a new dialog.
 */
package com.evvebex.www;

import static com.evvebex.www.DeviceTest.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** 语音输入、通话权限和照片上传：从 APP 启动的 MainActivity 调用。 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    static final String AUDIO = Manifest.permission.RECORD_AUDIO, CAMERA = Manifest.permission.CAMERA;
    /**
     * Permissions granted on this application's shadow let later calls skip the dialog; the voice
     * and chooser tests rely on that after their refused step.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** 模拟用户在系统权限框里的回答。 */
    static String[] answerPermissions(MainActivity main, int... results) {
        // Call this only after the code under test has asked for permissions, since it answers the
        // most recent request.
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // Results pair with the requested permissions by index; for example, GRANTED then DENIED
        // answers AUDIO with granted and CAMERA with denied.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // Returns what was asked so callers can assert exactly which permissions the activity
        // requested.
        return req.requestedPermissions;
    }

    @Test
    public void voiceAsksForMicrophoneThenSendsTextOrError() throws Exception {
        MainActivity main = AppTest.launch().get();
        AppTest.bridge(main).startVoice();
        assertArrayEquals(new String[]{AUDIO}, answerPermissions(main, PackageManager.PERMISSION_DENIED));
        assertEquals(js("onNativeVoice", "{\"error\":\"没有麦克风权限\"}"), AppTest.lastJs(main));

        // With the microphone now granted, the second startVoice needs no dialog and creates a
        // recognizer right away.
        shadowOf(app).grantPermissions(AUDIO);
        AppTest.bridge(main).startVoice();
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("zh-CN", shadowOf(r).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        // Two candidates are given, but only the first, 你好, reaches the page.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("你好", "拟好")));
        shadowOf(r).triggerOnResults(results);
        assertEquals(js("onNativeVoice", "{\"text\":\"你好\"}"), AppTest.lastJs(main));
        // ERROR_NO_MATCH has the value 7, which is why the expected message ends with 错误 7.
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(js("onNativeVoice", "{\"error\":\"语音识别失败（错误 7）\"}"), AppTest.lastJs(main));
    }

    /**
     * Hands the page's WebChromeClient a WebRTC request for audio and video capture and reports
     * whether it called grant or deny.
     */
    static String webRtcAnswer(MainActivity main) {
        // A one-slot array lets the anonymous request record its answer, since it cannot assign a
        // local variable.
        String[] out = new String[1];
        shadowOf(AppTest.web(main)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://site.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { out[0] = "grant"; }
            @Override public void deny() { out[0] = "deny"; }
        });
        // This is null if the client neither granted nor denied before returning.
        return out[0];
    }

    @Test
    public void mediaPermissionAnswersPageAndWebRtcFollowsIt() throws Exception {
        MainActivity main = AppTest.launch().get();
        AppTest.bridge(main).requestMediaPermission(true);
        // Only the microphone is granted here, and that partial grant still counts as a refusal.
        assertArrayEquals(new String[]{AUDIO, CAMERA},
                answerPermissions(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
        assertEquals(js("onNativeMediaPermission", "false"), AppTest.lastJs(main));
        // WebRTC capture follows the same system permissions, so it is denied while the camera is
        // missing.
        assertEquals("deny", webRtcAnswer(main));

        shadowOf(app).grantPermissions(AUDIO, CAMERA);
        // Once both are held, no dialog appears and the page gets true at once.
        AppTest.bridge(main).requestMediaPermission(true);
        assertEquals(js("onNativeMediaPermission", "true"), AppTest.lastJs(main));
        assertEquals("grant", webRtcAnswer(main));
    }

    /** 打开网页的文件框，在弹出的列表里点第 which 项（0 相册，1 拍照）。 */
    static void choose(MainActivity main, ValueCallback<Uri[]> cb, int which) {
        // FileChooserParams is passed as null; the client still shows its gallery/camera list.
        shadowOf(AppTest.web(main)).getWebChromeClient().onShowFileChooser(AppTest.web(main), cb, null);
        ListView list = AppTest.latestDialog().getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        // Runs the work posted by the click before the caller asserts on started activities or
        // toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoChooserPicksTakesOrGivesNull() throws Exception {
        MainActivity main = AppTest.launch().get();
        List<Uri> got = new ArrayList<>();
        // Records one entry per callback delivery, either the first Uri or null, so the order can
        // be checked at the end.
        ValueCallback<Uri[]> cb = v -> got.add(v == null ? null : v[0]);

        choose(main, cb, 0);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        choose(main, cb, 1);
        // Refusing the camera shows the perm_camera toast and delivers null, which is the second
        // entry.
        answerPermissions(main, PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.perm_camera), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(CAMERA);
        choose(main, cb, 1);
        // The permission is held, but nothing resolves ACTION_IMAGE_CAPTURE yet, so no_camera is
        // shown and a third null is delivered.
        assertEquals(main.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        // Registers a camera activity so the capture intent can resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choose(main, cb, 1);
        Intent take = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri photo = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evvebex.www.fileprovider", photo.getAuthority());
        // The result carries no data, yet the callback gets photo, the FileProvider Uri the
        // activity put in EXTRA_OUTPUT.
        shadowOf(main).receiveResult(take, Activity.RESULT_OK, null);

        shadowOf(AppTest.web(main)).getWebChromeClient().onShowFileChooser(AppTest.web(main), cb, null);
        // Cancelling the list delivers the fifth entry, null, so the page's chooser is not left
        // waiting.
        AppTest.latestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Uri.parse("content://media/1"), null, null, photo, null), got);
    }
}
