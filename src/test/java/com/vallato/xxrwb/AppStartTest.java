/*
 * Drives MainActivity under Robolectric through AppHost's helpers and checks what the app records
 * in its shadows: the WebView's last loaded URL, started intents, toasts and alert dialogs. The
 * tests cover launches and deep links, links leaving the site, new-window requests, the file
 * chooser, full-screen views, the back menu, load and certificate errors, and the privacy
 * settings. Each test starts its own activity, so no state carries between them except what a test
 * writes to shared preferences itself. The nested WebViewEngineResult shadow supplies
 * FileChooserParams.parseResult, which the app needs to turn a chooser's result into URIs.
 */
package com.vallato.xxrwb;

import static com.vallato.xxrwb.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening the site, its links and windows, and the back menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.WebViewEngineResult.class)
public class AppStartTest {
    /** The WebView engine's reading of a chooser's result, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewEngineResult {
        /**
         * Returns null unless the result is RESULT_OK with an intent. A lone data URI becomes a
         * one-element array. With clip data it returns every item's URI in order without
         * filtering, so any trimming seen in the tests comes from the app.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != android.app.Activity.RESULT_OK || data == null) return null;
            if (data.getClipData() == null) return data.getData() == null ? null : new Uri[] {data.getData()};
            Uri[] uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            return uris;
        }
    }

    /**
     * A 32-character hex task id that the deep link should pass through, in contrast to the
     * path-like value rejected below.
     */
    private static final String TASK = "0123456789abcdef0123456789abcdef";

    @Test
    public void launcherAndDeepLinksOpenTheSite() {
        // The launcher intent loads the home page with no query.
        assertEquals(HOME, shadowOf(web(start())).getLastLoadedUrl());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("xxrwb://app/task?task=" + TASK));
        // The deep link's task parameter is copied onto HOME as its query.
        assertEquals(HOME + "?task=" + TASK, shadowOf(web(start(link))).getLastLoadedUrl());
        // A task value containing path characters is dropped, and the activity still opens HOME.
        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("xxrwb://app/task?task=../evil"));
        MainActivity activity = start(bad);
        assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
        // A later link reaches the running activity.
        activity.onNewIntent(link);
        // Through onNewIntent the same link loads the site root with the task query, not
        // android-app.html, so the two entry paths build different URLs.
        assertEquals("https://xxrwb.example/?task=" + TASK, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayAndOtherLinksGoOutThroughTheSchemeCheck() {
        MainActivity activity = start();
        WebView web = web(activity);
        // Returning false lets the WebView keep a navigation that stays on the site's host.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new Navigation("https://xxrwb.example/other.html", true)));
        // Returning true means the app took the navigation itself and started a BROWSABLE view
        // intent for it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new Navigation("https://evil.example/", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://evil.example/", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An intent: URL is refused: nothing is started, and the user gets a toast instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new Navigation("intent://x#Intent;end", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("此入口暂不能打开，请联系客服。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newWindowGestureOpensSiteLinksInTheMainView() {
        MainActivity activity = start();
        WebView web = web(activity);
        // Builds what the WebView engine passes to onCreateWindow: a Message on the main looper
        // whose obj is a WebViewTransport for the new window.
        Message message = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()),
            () -> {});
        message.obj = web.new WebViewTransport();
        // Without a user gesture the window is refused. With one, the app puts a child WebView
        // into the transport.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, message));
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView child = ((WebView.WebViewTransport) message.obj).getWebView();
        // The child's first navigation to a site link is loaded in the main WebView. After the
        // main looper runs, the child has been destroyed.
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, new Navigation("https://xxrwb.example/rules.html", true));
        assertEquals("https://xxrwb.example/rules.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test
    public void fileChooserKeepsAtMostTenContentUris() {
        MainActivity activity = start();
        WebView web = web(activity);
        // A one-slot holder, so the lambda callback can store the URIs it receives.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, params));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.png"));
        for (int i = 0; i < 12; i++) picked.addItem(new ClipData.Item(Uri.parse("content://media/" + i)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result);
        assertEquals(10, chosen[0].length);
        assertEquals("content://media/0", chosen[0][0].toString());
    }

    @Test
    public void backLeavesFullScreenThenShowsTheMenu() {
        MainActivity activity = start();
        WebView web = web(activity);
        boolean[] hidden = new boolean[1];
        // Showing a custom view hides the WebView. The first back press calls the hide callback
        // and makes the WebView visible again.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
        // With no custom view shown, back opens the menu. Item 2 reloads HOME, and item 3 finishes
        // the activity.
        activity.onBackPressed();
        assertEquals("小象任务宝", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        activity.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadAndCertificateErrorsShowAToast() {
        MainActivity activity = start();
        WebView web = web(activity);
        // The WebResourceError is null here, so the toast must not depend on the error's details.
        shadowOf(web).getWebViewClient().onReceivedError(web, new Navigation(HOME, true), null);
        assertEquals("页面未能加载，请检查网络后通过返回菜单刷新。", ShadowToast.getTextOfLatestToast());
        boolean[] cancelled = new boolean[1];
        // The handler records cancel(). A null SslError still leads the app to cancel the load and
        // show a toast.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new android.webkit.SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("连接安全校验失败，请检查网络或稍后重试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheNoticesAndWithdrawEveryConsent() {
        Context context = app();
        // Stores all three consent versions, so the withdrawal below has something to remove.
        context.getSharedPreferences("device-privacy", Context.MODE_PRIVATE).edit()
            .putInt("oaid-consent-version", 1).putInt("duomi-oaid-consent-version", 1)
            .putInt("xianwan-imei-consent-version", 1).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onBackPressed();
        // Menu item 1 opens the settings list. Its item 0 shows the privacy notice, item 1 the
        // third-party notice, and item 2 withdraws consent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("隐私与设置", shadowOf(settings).getTitle());
        shadowOf(settings).clickOnItem(0);
        assertNotice("安卓客户端隐私说明", "撤回设备标识使用同意");
        activity.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNotice("第三方组件声明", "Mulan PSL v2");
        activity.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Withdrawal empties the device-privacy preferences entirely, not just the consent
        // versions seeded above.
        assertTrue(context.getSharedPreferences("device-privacy", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("已撤回同意，其他功能可继续使用。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each notice is an alert dialog whose view is a WebView filled through loadDataWithBaseURL.
     * The check looks for the text in that HTML, then dismisses the dialog so it does not stay
     * open under the next menu.
     */
    private static void assertNotice(String title, String text) {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(notice).getTitle());
        WebView content = (WebView) shadowOf(notice).getView();
        assertNotNull(content);
        String html = shadowOf(content).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(text));
        notice.dismiss();
    }
}
