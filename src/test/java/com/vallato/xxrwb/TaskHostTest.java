/*
 * Runs the whole launch path. A local task site server holds an account, a launch token and the
 * partner pages. The main page sends a partner open message with the token, and the app answers
 * opened and starts the partner's activity. The tests then load the task page through the view's
 * WebView client and talk to it through prompt messages. The helpers reach into the task
 * activity's view tree by child position, so they depend on its layout order, and each test's
 * server is closed by stop() after the test.
 */
package com.vallato.xxrwb;

import static com.vallato.xxrwb.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowToast;

import sitestub.TaskSiteStub;

/** Opening the partners' task views, with the stand-in site and partner pages up. */
@RunWith(RobolectricTestRunner.class)
public class TaskHostTest {
    /**
     * 64 hex characters; the only launch token the server knows.
     */
    static final String TOKEN = "ab".repeat(32);
    static final String GAME = "com.game.farm";
    /**
     * The current test's server, closed after each test.
     */
    private TaskSiteStub site;
    /**
     * The main page's message port, used to send open and close messages.
     */
    private RoboWebMessagePort page;

    /** The stand-in's data: account u1 behind the session cookie s1, and one token a partner. */
    static TaskSiteStub site(String partner, int accountVersion, JSONObject task) throws Exception {
        // The account version is compared with the task's version, 3 in the shared task JSON; a
        // mismatch closes the task view.
        JSONObject settings = new JSONObject().put("enabled", true).put("version", accountVersion);
        // One page serves both partners; the dev cookie's value equals the task's device ID, abc,
        // which is why it must not reach the WebView.
        JSONObject page = new JSONObject()
            .put("html", "<!doctype html><html><body><h1>任务</h1></body></html>")
            .put("headers", new JSONObject()
                .put("Set-Cookie", new org.json.JSONArray().put("sid=9f8e7d; Path=/; Max-Age=3600").put("dev=abc; Path=/"))
                .put("Content-Security-Policy", "default-src 'self'"));
        JSONObject data = new JSONObject()
            .put("accounts", new JSONObject().put("s1", new JSONObject().put("userId", "u1")
                .put("duomi", settings).put("xianwan", settings)))
            .put("launchTokens", new JSONObject().put(TOKEN, new JSONObject().put("account", "s1")
                .put("partner", partner).put("task", task)))
            .put("pages", new JSONObject()
                .put("https://h5.duomi.example/task", page)
                .put("https://h5.17xianwan.com/try/try_cpl_plus", page));
        // The server reads its data from a file, so the JSON goes to a temporary file first.
        File file = File.createTempFile("site", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        return TaskSiteStub.start(file.toPath());
    }

    @After
    public void stop() {
        if (site != null) site.close();
    }

    /** The site signed the user in, the user agreed to the partner's consent, the page asks. */
    private Intent open(String partner, int accountVersion, JSONObject task) throws Exception {
        // The token's task names another userId, yet the open succeeds for owner u1.
        site = site(partner, accountVersion, task.put("userId", "ignored"));
        // Signs in by putting the server's session cookie on the app's site.
        CookieManager.getInstance().setCookie("https://xxrwb.example", TaskSiteStub.SESSION + "=s1; Path=/");
        // Marks the partner's OAID consent as given at version 1 before the page asks.
        app().getSharedPreferences("device-privacy", Context.MODE_PRIVATE).edit()
            .putInt(partner + "-oaid-consent-version", 1).commit();
        MainActivity main = start();
        page = connect(main);
        send(page, "{\"id\":\"o1\",\"kind\":\"" + partner + "_open\",\"payload\":{\"launchToken\":\"" + TOKEN
            + "\",\"owner\":\"u1\"}}");
        waitForReply(page);
        assertEquals("{\"id\":\"o1\",\"opened\":true}", lastReply(page));
        // The open starts the partner activity from the main activity, so the tests build the view
        // from the next started intent.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The WebView fetches the page through the view's client and finishes it; gives the nonce. */
    static String loadPage(WebView web, Map<String, String> headers) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is fetched through shouldInterceptRequest, so the body, headers and cookies
        // seen here are the ones after the app's rewriting.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new Navigation(url, false));
        String body = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        headers.putAll(response.getResponseHeaders());
        headers.put("body", body);
        // Start and finish are called in that order so the view runs its page-lifecycle handling.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The nonce comes from the injected script tag; null means no such tag was added.
        Matcher nonce = Pattern.compile("<script nonce=\"([0-9a-f]{64})\">").matcher(body);
        return nonce.find() ? nonce.group(1) : null;
    }

    static String prompt(WebView web, String prefix, String nonce, String action, Object... args) throws Exception {
        // The result is read back synchronously; the confirm callback does nothing.
        JsPromptResult result = new JsPromptResult(done -> {});
        // A message is the partner's prefix followed by JSON holding the nonce, the action and the
        // args.
        String data = prefix + new JSONObject().put("nonce", nonce).put("action", action)
            .put("args", new org.json.JSONArray(args));
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), data, "", result);
        return result.getStringResult();
    }

    static void tap(WebView web) {
        long now = SystemClock.uptimeMillis();
        // A touch-up on the WebView counts as the tap that start requires.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String title(Activity activity) {
        // Child 0 of the content root is the layout; its child 0 is the bar, whose child 1 shows
        // the title.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return ((TextView) bar.getChildAt(1)).getText().toString();
    }

    static String message(Activity activity) {
        // Child 1 of the layout is the status message line.
        return ((TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1))
            .getText().toString();
    }

    static WebView taskWeb(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the layout's fourth child.
        return (WebView) root.getChildAt(3);
    }

    /** The game is installed, with a launcher activity. */
    static void installGame() {
        // Registers the package and a MAIN/LAUNCHER activity, so the installed check passes and
        // start finds a launch target.
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(app().getPackageManager()).installPackage(game);
        ComponentName launcher = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void duomiTaskOpensChecksTheAccountAndRunsThePageActions() throws Exception {
        // Task version 3 matches account version 3, so the view stays open.
        Intent intent = open("duomi", 3, SessionTest.duomiTask().put("packageName", GAME));
        assertEquals(DuomiActivity.class.getName(), intent.getComponent().getClassName());
        DuomiActivity view = Robolectric.buildActivity(DuomiActivity.class, intent).setup().get();
        assertEquals("星际农场", title(view));
        WebView web = taskWeb(view);
        Map<String, String> headers = new java.util.HashMap<>();
        String nonce = loadPage(web, headers);
        assertNotNull(nonce);
        assertTrue(headers.get("body").contains("var nonce = \"" + nonce + "\""));
        // The injected script's nonce is added to script-src next to the page's own default-src.
        assertTrue(headers.get("Content-Security-Policy").contains("default-src 'self'; script-src 'self' 'nonce-" + nonce + "'"));
        // The page's cookies reach the WebView, but not one that carries a device identifier.
        assertEquals("sid=9f8e7d", CookieManager.getInstance().getCookie(web.getUrl()));
        assertEquals("1", prompt(web, "xxrwb-duomi:", nonce, "ready"));
        // A wrong nonce gives 0 even for a valid action.
        assertEquals("0", prompt(web, "xxrwb-duomi:", "f".repeat(64), "installed", GAME));
        // The game is not installed yet, so 0; after installGame the same call gives 1.
        assertEquals("0", prompt(web, "xxrwb-duomi:", nonce, "installed", GAME));
        installGame();
        assertEquals("1", prompt(web, "xxrwb-duomi:", nonce, "installed", GAME));
        // start needs a tap on the page.
        assertEquals("0", prompt(web, "xxrwb-duomi:", nonce, "start", GAME));
        tap(web);
        assertEquals("1", prompt(web, "xxrwb-duomi:", nonce, "start", GAME));
        // start launches the game's launcher activity.
        assertEquals(GAME, shadowOf(view).getNextStartedActivity().getComponent().getPackageName());
        // The download from this machine's loopback server is refused.
        assertEquals("1", prompt(web, "xxrwb-duomi:", nonce, "download", "https://xxrwb.example/downloads/farm.apk", GAME));
        // The request is accepted with 1, but the download then fails, which the message line
        // shows.
        waitFor(() -> message(view).startsWith("下载未完成"));
    }

    @Test
    public void xianwanTaskOpensAndRunsThePageActionsAndImagePicker() throws Exception {
        Intent intent = open("xianwan", 3, SessionTest.xianwanTask().put("packageName", GAME));
        assertEquals(XianwanActivity.class.getName(), intent.getComponent().getClassName());
        XianwanActivity view = Robolectric.buildActivity(XianwanActivity.class, intent).setup().get();
        assertEquals("闲玩农场", title(view));
        WebView web = taskWeb(view);
        Map<String, String> headers = new java.util.HashMap<>();
        String nonce = loadPage(web, headers);
        assertTrue(headers.get("body").contains("var nonce = \"" + nonce + "\""));
        // Xianwan messages use their own prefix, and the injected script carries it.
        assertTrue(headers.get("body").contains("xxrwb-xianwan:"));
        assertEquals("sid=9f8e7d", CookieManager.getInstance().getCookie(web.getUrl()));
        assertEquals("1", prompt(web, "xxrwb-xianwan:", nonce, "ready"));
        installGame();
        assertEquals("1", prompt(web, "xxrwb-xianwan:", nonce, "installed", GAME));
        tap(web);
        assertEquals("1", prompt(web, "xxrwb-xianwan:", nonce, "start", GAME));
        assertEquals(GAME, shadowOf(view).getNextStartedActivity().getComponent().getPackageName());
        // The Xianwan download takes no package argument.
        assertEquals("1", prompt(web, "xxrwb-xianwan:", nonce, "download", "https://xxrwb.example/downloads/farm.apk"));
        waitFor(() -> message(view).startsWith("下载未完成"));
        // The page's image picker takes an image from a content provider.
        Uri[][] picked = new Uri[1][];
        // Opening the file chooser starts a GET_CONTENT activity for result, and the callback
        // receives the picked URIs.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);
        Intent chooser = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri image = Uri.parse("content://com.miui.idprovider/photo.png");
        miuiPhone("unused");
        shadowOf(view).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // The picked URI reaches the page's callback unchanged.
        assertEquals(image, picked[0][0]);
    }

    @Test
    public void unknownTokenIsRefused() throws Exception {
        // The same setup as open, but the page then sends a token the server doesn't know.
        site = site("duomi", 3, SessionTest.duomiTask());
        CookieManager.getInstance().setCookie("https://xxrwb.example", TaskSiteStub.SESSION + "=s1");
        app().getSharedPreferences("device-privacy", Context.MODE_PRIVATE).edit()
            .putInt("duomi-oaid-consent-version", 1).commit();
        RoboWebMessagePort page = connect(start());
        send(page, "{\"id\":\"o1\",\"kind\":\"duomi_open\",\"payload\":{\"launchToken\":\"" + "cd".repeat(32)
            + "\",\"owner\":\"u1\"}}");
        waitForReply(page);
        // The refusal comes back as an error text instead of opened.
        assertEquals("任务入口暂不可用，请返回后重新进入。", new JSONObject(lastReply(page)).getString("error"));
    }

    @Test
    public void changedAccountVersionClosesTheTaskView() throws Exception {
        // Account version 4 against task version 3: the task view finishes itself and shows a
        // toast.
        Intent intent = open("duomi", 4, SessionTest.duomiTask());
        DuomiActivity view = Robolectric.buildActivity(DuomiActivity.class, intent).setup().get();
        waitFor(view::isFinishing);
        assertEquals("账号或任务配置已变化，请返回小象重新进入。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeWithTheLaunchTokenEndsTheTaskView() throws Exception {
        Intent intent = open("xianwan", 3, SessionTest.xianwanTask());
        XianwanActivity view = Robolectric.buildActivity(XianwanActivity.class, intent).setup().get();
        send(page, "{\"id\":\"c1\",\"kind\":\"xianwan_close\",\"payload\":{\"launchToken\":\"" + "cd".repeat(32) + "\"}}");
        // A close with another token leaves the view open; only the launch token closes it.
        assertFalse(view.isFinishing());
        send(page, "{\"id\":\"c2\",\"kind\":\"xianwan_close\",\"payload\":{\"launchToken\":\"" + TOKEN + "\"}}");
        assertTrue(view.isFinishing());
    }
}
