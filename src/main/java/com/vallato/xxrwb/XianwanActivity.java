/*
 * Shows one task page inside a WebView, opened from a session handle, and ends the activity when
 * that session closes. The app fetches each main-frame document itself through XianwanPageLoader,
 * passing a fresh random nonce and the host script. The page talks back only through window.prompt
 * messages that start with PROMPT and carry that nonce, and it must send a "ready" handshake
 * before any other action is honoured. Download, start and browser actions also need a WebView
 * touch or key release within the last 15 seconds, a resumed activity and an authenticated
 * session. A single worker thread rechecks account status on every resume and every 30 seconds
 * while resumed. Downloaded APKs must match the session's package name before an install is
 * requested.
 */
package com.vallato.xxrwb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hosts Xianwan task pages in an isolated WebView. */
public final class XianwanActivity extends Activity {
    /**
     * Request code for the unknown-sources settings screen; onActivityResult does not read its
     * result, and the permission is rechecked after the next successful account check instead.
     */
    private static final int INSTALL_PERMISSION = 42;
    private static final int IMAGE_PICK = 43;
    /**
     * Every prompt message must start with this prefix; handlePrompt parses the JSON after it.
     */
    private static final String PROMPT = "xxrwb-xianwan:";
    /**
     * Runs on the main looper and is used to schedule the heartbeat account check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so status requests run one at a time; checkingAccount also stops a second
     * one from being queued.
     */
    private final ExecutorService accountWorker = Executors.newSingleThreadExecutor();
    /**
     * Goes up on each main-frame interception; a load or redirect is applied only if no newer
     * interception started meanwhile, so a slow earlier page cannot replace a newer one.
     */
    private final AtomicLong pageRequest = new AtomicLong();
    /**
     * Counts consecutive loader redirects: the sixth throws "Redirect limit", and a page that is
     * served or a refresh after a good account check resets it to 0.
     */
    private final AtomicInteger redirects = new AtomicInteger();
    private XianwanSession session;
    private XianwanDownloader downloader;
    private WebView web;
    private LinearLayout root;
    private TextView message;
    private ProgressBar progress;
    /**
     * Pending file-chooser callback, plus the nonce of the document that opened it, so a result
     * that arrives after navigation is rejected.
     */
    private ValueCallback<Uri[]> imageCallback;
    private String imageNonce;
    private boolean resumed;
    /**
     * Tells the first resume, which does not reload, apart from later resumes, which reload the
     * page after the account check.
     */
    private boolean everResumed;
    private boolean destroyed;
    /**
     * Set when a verified APK is ready but install cannot be requested yet; the next successful
     * account check consumes it.
     */
    private boolean offerInstall;
    private String userAgent;
    private String script;
    private String downloadAddress;
    /**
     * -1 means no download; 0 to 100 is the download percentage, and 100 is set only after the APK
     * passes the package check.
     */
    private int downloadProgress = -1;
    private File pendingApk;
    private boolean checkingAccount;
    private boolean awaitingInstallPermission;
    /**
     * elapsedRealtime of the last touch-up or key-up on the WebView; 0 until the user first
     * interacts.
     */
    private long lastGesture;
    /**
     * Volatile because shouldInterceptRequest writes it on the WebView's background thread, while
     * the UI thread reads it.
     */
    private volatile Document bridge;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A null session means the handle no longer resolves, so the activity ends before any view
        // is built.
        session = XianwanSession.take(getIntent().getStringExtra("handle"));
        if (session == null) {
            Toast.makeText(this, "任务入口已失效，请返回小象重新打开。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Both the host script and the downloader are required; if either fails, the activity ends
        // silently.
        try {
            script = asset("xianwan-host.js");
            downloader = new XianwanDownloader(getCacheDir(), session);
        } catch (Exception exception) {
            finish();
            return;
        }

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF6FAF8);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText("返回小象");
        back.setOnClickListener(view -> finish());
        bar.addView(back);
        TextView title = new TextView(this);
        title.setText(session.title);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(0xFF173E32);
        title.setTextSize(16);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button reload = new Button(this);
        reload.setText("刷新");
        reload.setOnClickListener(view -> verifyAccount(true));
        bar.addView(reload);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        message = new TextView(this);
        message.setPadding(dp(12), dp(6), dp(12), dp(6));
        message.setTextColor(0xFF32584B);
        message.setText("正在打开官方任务页…");
        root.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        // Together with onSaveInstanceState clearing the bundle, this keeps WebView state out of
        // saved instance state.
        web = new WebView(this);
        web.setSaveEnabled(false);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // From API 30 the window draws edge to edge; root is padded by the system bar and cutout
        // insets so the bar is not hidden, and consuming the insets stops children from padding a
        // second time.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        // Closing the session from anywhere ends this activity on the UI thread; onDestroy removes
        // the hook with onClose(null).
        session.onClose(() -> { runOnUiThread(this::finish); });
        // Must run before loadUrl so the interceptor, prompt handler and user agent are already in
        // place for the first request.
        configure();
        web.loadUrl(session.url);
    }

    @SuppressWarnings("deprecation")
    private void configure() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page can run JavaScript, but DOM storage, databases, caching, file and content
        // access and popup windows are all off.
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Kept in a field because shouldInterceptRequest passes the same string to the page
        // loader, which fetches documents itself.
        userAgent = settings.getUserAgentString() + " XxrwbXianwan/1.0.17";
        settings.setUserAgentString(userAgent);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Both listeners return false so the WebView still handles the event; they only record the
        // release time that gesture() reads.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                lastGesture = SystemClock.elapsedRealtime();
            }
            return false;
        });
        web.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                lastGesture = SystemClock.elapsedRealtime();
            }
            return false;
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }

            // Page messages arrive through prompt(); the page receives "1" or "0" from
            // handlePrompt, and returning true means no dialog is shown.
            @Override public boolean onJsPrompt(WebView view, String url, String value,
                    String defaultValue, JsPromptResult result) {
                result.confirm(String.valueOf(handlePrompt(url, value)));
                return true;
            }

            @Override public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The chooser opens only for the ready current document after a recent gesture;
                // otherwise the callback gets null at once, so the page is not left waiting.
                Document current = bridge;
                if (!active() || !session.authenticated() || current == null || !current.ready
                        || !gesture()
                        || !XianwanHostPolicy.sameDocument(current.url, view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An earlier unanswered chooser request gets null before it is replaced, so it is
                // not left pending.
                if (imageCallback != null) {
                    imageCallback.onReceiveValue(null);
                }
                imageCallback = callback;
                imageNonce = current.nonce;
                // If no app handles ACTION_GET_CONTENT, startActivityForResult throws
                // ActivityNotFoundException, a RuntimeException, and the page gets null.
                try {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*"), IMAGE_PICK);
                } catch (RuntimeException exception) {
                    imageCallback.onReceiveValue(null);
                    imageCallback = null;
                }
                return true;
            }

            // Returning true stops the WebView's default logging of page console output.
            @Override public boolean onConsoleMessage(ConsoleMessage value) {
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Every subframe navigation is blocked.
                if (!request.isForMainFrame()) {
                    return true;
                }
                String address = request.getUrl().toString();
                // The page uses this address to close the task view and go back to the app.
                if (address.equals("xxrwb://app") || address.equals("xxrwb://app/")) {
                    finish();
                    return true;
                }
                if (!request.getMethod().equals("GET")) {
                    say("请返回小象重新进入这项任务。");
                    return true;
                }
                // Allowed task documents keep loading in the WebView and then pass through
                // shouldInterceptRequest; every other address is handled here and never loads in
                // the WebView.
                if (XianwanHostPolicy.document(address, session.taskId)) {
                    return false;
                }
                // Either the request's own gesture flag or a touch within 15 seconds is enough. A
                // public https address containing ".apk" anywhere, in any letter case (for example
                // a query such as "?f=Game.APK"), goes to the downloader; other addresses go to an
                // external browser.
                if (!request.hasGesture() && !gesture()) {
                    say("该页面暂不可打开，请返回小象选择任务。");
                } else if (XianwanHostPolicy.publicHttps(address)
                        && address.toLowerCase(Locale.ROOT).contains(".apk")) {
                    beginDownload(address);
                } else {
                    browser(address);
                }
                return true;
            }

            // A different document starting drops the bridge, so prompts carrying the old nonce
            // are refused.
            @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
                progress.setVisibility(View.VISIBLE);
                Document current = bridge;
                if (current != null && !XianwanHostPolicy.sameDocument(current.url, value)) {
                    bridge = null;
                }
            }

            // Runs off the UI thread; main-frame documents are fetched by the app, while
            // subresources go to the WebView's normal loader.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) {
                    return null;
                }
                String address = request.getUrl().toString();
                // The id is taken before the slow load, so a newer interception that starts during
                // it makes this result stale.
                long requestId = pageRequest.incrementAndGet();
                try {
                    if (!request.getMethod().equals("GET") || !session.alive()
                            || !XianwanHostPolicy.document(address, session.taskId)) {
                        return denied();
                    }
                    // Each document gets its own 64-hex-character nonce, which is passed to the
                    // loader with the host script and later compared against incoming prompts.
                    String nonce = randomNonce();
                    XianwanPageLoader.Result result = XianwanPageLoader.load(
                            session, address, userAgent, script, nonce);
                    // If the session died or a newer request started during the fetch, a
                    // placeholder is served instead of stale content.
                    if (!session.alive() || requestId != pageRequest.get()) {
                        return denied();
                    }
                    // The loader reports a redirect instead of following it; the target is loaded
                    // again on the UI thread so it goes back through the document check here, and
                    // a "loading" placeholder is shown meanwhile.
                    if (result.redirect != null) {
                        if (redirects.incrementAndGet() > 5) {
                            throw new IOException("Redirect limit");
                        }
                        runOnUiThread(() -> {
                            if (active() && requestId == pageRequest.get()) {
                                web.loadUrl(result.redirect);
                            }
                        });
                        return loading();
                    }
                    redirects.set(0);
                    // Set before the response is returned, so the Document exists with ready=false
                    // by the time the page script sends its handshake.
                    bridge = new Document(address, nonce);
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                            result.headers, new ByteArrayInputStream(result.body));
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (active() && requestId == pageRequest.get()) {
                            bridge = null;
                            say("官方任务页暂未加载成功，请点刷新重试。");
                        }
                    });
                    return denied();
                }
            }

            @Override public void onPageFinished(WebView view, String value) {
                progress.setVisibility(View.GONE);
                // History is wiped after every page, so the WebView never navigates back and the
                // back key simply ends the activity.
                web.clearHistory();
                Document current = bridge;
                if (!active() || !session.authenticated() || current == null || !current.ready
                        || !XianwanHostPolicy.sameDocument(current.url, value)) {
                    return;
                }
                // A freshly loaded page is told the current download state again: phase 8 at 100%,
                // phase 4 for a download still running.
                if (downloadProgress < 0) {
                    say("按游戏要求完成后，返回本页查看进度并领奖。");
                } else {
                    reportProgress(downloadProgress == 100 ? 8 : 4, downloadProgress);
                }
            }

            @Override public void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors always cancel the load; there is no way to proceed past them.
                handler.cancel();
                bridge = null;
                say("连接校验失败，请稍后重试。");
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    bridge = null;
                    say("网络暂不可用，请点刷新重试。");
                }
            }
        });

        // Downloads started by the WebView run only after a recent gesture and are ignored
        // silently otherwise.
        web.setDownloadListener((address, value, disposition, type, length) -> {
            if (gesture()) {
                beginDownload(address);
            }
        });
    }

    /**
     * Returns 1 or 0 to the page. A message is accepted only from the current task document, only
     * if it is at most 20,000 characters long, starts with PROMPT and carries that document's
     * nonce.
     */
    private int handlePrompt(String address, String json) {
        Document current = bridge;
        if (!active() || current == null || json == null || json.length() > 20_000
                || !json.startsWith(PROMPT)
                || !XianwanHostPolicy.document(address, session.taskId)
                || !XianwanHostPolicy.sameDocument(address, current.url)) {
            return 0;
        }
        try {
            JSONObject value = new JSONObject(json.substring(PROMPT.length()));
            if (!XianwanHostPolicy.nonceMatches(
                    current.nonce, value.optString("nonce"))) {
                return 0;
            }
            String action = value.optString("action");
            JSONArray args = value.optJSONArray("args");
            // Up to 2 args are allowed, though each action below takes 0 or 1.
            if (args == null || args.length() > 2) {
                return 0;
            }
            // The page script's handshake; until it arrives, every other action except "blocked"
            // is refused.
            if (action.equals("ready") && args.length() == 0) {
                current.ready = true;
                return 1;
            }
            // The page reports that it cannot run here; the document stops being ready until a new
            // one loads.
            if (action.equals("blocked")) {
                current.ready = false;
                say("官方页面暂不支持当前浏览环境，请返回小象。");
                return 0;
            }
            if (!current.ready || !session.authenticated()) {
                say("正在核对任务账号，请稍后重试。");
                return 0;
            }
            // An install query needs no gesture, but it must name the session's own package.
            if (action.equals("installed") && args.length() == 1
                    && session.packageName.equals(args.opt(0))) {
                return installed() ? 1 : 0;
            }
            // Download, start and browser all need a recent gesture and a resumed activity.
            if (!gesture() || !resumed) {
                return 0;
            }
            if (action.equals("download") && args.length() == 1
                    && args.opt(0) instanceof String) {
                return beginDownload(args.getString(0)) ? 1 : 0;
            }
            if (action.equals("start") && args.length() == 1
                    && session.packageName.equals(args.opt(0))) {
                return startGame() ? 1 : 0;
            }
            if (action.equals("browser") && args.length() == 1
                    && args.opt(0) instanceof String) {
                return browser(args.getString(0)) ? 1 : 0;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 15-second window: after a release at 100,000 ms, a check at 114,999 ms passes and one at
     * 115,000 ms fails; it is never true before the first interaction.
     */
    private boolean gesture() {
        return lastGesture > 0
                && SystemClock.elapsedRealtime() - lastGesture < 15_000;
    }

    private boolean active() {
        return !destroyed && session != null && session.alive();
    }

    /**
     * Counts the game as installed only if its package exists and is enabled; an unknown package
     * gives false.
     */
    private boolean installed() {
        try {
            return getPackageManager().getPackageInfo(session.packageName, 0)
                    .applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The launch intent must resolve to a component in the session's package, and setPackage pins
     * it there before starting.
     */
    private boolean startGame() {
        if (!active() || !session.authenticated()) {
            return false;
        }
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(session.packageName);
            if (launch == null || launch.getComponent() == null
                    || !session.packageName.equals(
                    launch.getComponent().getPackageName())) {
                say("游戏尚未安装完成，请先下载并安装。");
                return false;
            }
            launch.setPackage(session.packageName);
            startActivity(launch);
            return true;
        } catch (RuntimeException exception) {
            say("暂时无法打开游戏，请检查安装状态。");
            return false;
        }
    }

    /**
     * Opens only addresses that XianwanHostPolicy.external accepts, in an app that can handle
     * BROWSABLE intents.
     */
    private boolean browser(String address) {
        if (!active() || !session.authenticated() || !XianwanHostPolicy.external(address)) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (RuntimeException exception) {
            say("手机未提供可用浏览器。");
            return false;
        }
    }

    /**
     * Plain http addresses, and sessions with an empty package name, go to the browser path, which
     * still applies the external-address check.
     */
    private boolean beginDownload(String address) {
        if (address.startsWith("http://") || session.packageName.isEmpty()) {
            return browser(address);
        }
        Document current = bridge;
        if (!active() || !resumed || !session.authenticated() || current == null
                || !current.ready || !XianwanHostPolicy.publicHttps(address)
                || !XianwanHostPolicy.packageAllowed(session.packageName)) {
            say("下载入口需要重新核对，请返回小象重新进入。");
            return false;
        }
        // Tapping download again for the same address while the verified file is still on disk
        // goes straight to install, without fetching it again.
        if (pendingApk != null && pendingApk.isFile() && address.equals(downloadAddress)) {
            requestInstall();
            return true;
        }
        // Each listener callback moves to the UI thread and rechecks active() before it touches
        // any state.
        boolean started = downloader.start(address, new XianwanDownloader.Listener() {
            @Override public void progress(int value) {
                runOnUiThread(() -> {
                    if (!active()) {
                        return;
                    }
                    downloadProgress = value;
                    say(value > 0 ? "正在下载游戏：" + value + "%" : "正在下载游戏…");
                    reportProgress(4, value);
                });
            }

            // The archive's declared package must equal the session's package; on a mismatch the
            // file is deleted and progress resets to -1.
            @Override public void complete(File apk) {
                runOnUiThread(() -> {
                    if (!active()) {
                        apk.delete();
                        return;
                    }
                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageArchiveInfo(
                                apk.getAbsolutePath(), 0);
                    } catch (RuntimeException ignored) {
                    }
                    if (info == null || !session.packageName.equals(info.packageName)) {
                        apk.delete();
                        downloadProgress = -1;
                        say("安装包校验未通过，请返回小象联系客服。");
                        return;
                    }
                    pendingApk = apk;
                    downloadProgress = 100;
                    reportProgress(8, 100);
                    say("下载完成，请按系统提示确认安装。");
                    // offerInstall is set first and cleared only if install can be requested now;
                    // otherwise the next successful verifyAccount, such as on resume, requests it.
                    offerInstall = true;
                    if (resumed && session.authenticated()) {
                        offerInstall = false;
                        requestInstall();
                    }
                });
            }

            @Override public void failed() {
                runOnUiThread(() -> {
                    if (!active()) {
                        return;
                    }
                    downloadProgress = -1;
                    say("下载未完成，请检查网络后重新点击下载。");
                });
            }
        });
        // When start returns false, the previous downloadAddress and progress stay as they were.
        if (started) {
            downloadAddress = address;
            downloadProgress = 0;
            say("正在下载游戏…");
        } else {
            say("已有下载正在进行，请稍候。");
        }
        return started;
    }

    /**
     * Needs a resumed activity, an authenticated session and a pending file that still exists;
     * otherwise it does nothing.
     */
    private void requestInstall() {
        if (!active() || !resumed || !session.authenticated() || pendingApk == null
                || !pendingApk.isFile()) {
            return;
        }
        // Without permission to install packages, a dialog explains the setting.
        // awaitingInstallPermission makes the account check that follows the return to this
        // activity retry the install.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("允许安装所选游戏")
                    .setMessage("安卓需要你允许小象安装下载的游戏。开启后仍会由系统逐次询问是否安装。")
                    .setPositiveButton("去设置", (dialog, value) -> {
                        if (!active()) {
                            return;
                        }
                        try {
                            awaitingInstallPermission = true;
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())),
                                    INSTALL_PERMISSION);
                        } catch (RuntimeException exception) {
                            awaitingInstallPermission = false;
                            say("请在系统应用设置中允许小象安装应用，再重试。");
                        }
                    })
                    .setNegativeButton("暂不", (dialog, value) -> {
                        say("安装已取消，可再次点击下载继续安装。");
                    })
                    .show();
            return;
        }
        // The archive is checked again just before install, because the file may have changed
        // since the download finished.
        try {
            PackageInfo info = getPackageManager().getPackageArchiveInfo(
                    pendingApk.getAbsolutePath(), 0);
            if (info == null || !session.packageName.equals(info.packageName)) {
                // The bad file is dropped so that the next tap on download fetches it again.
                pendingApk.delete();
                pendingApk = null;
                say("安装包需要重新下载。");
                return;
            }
            // The authority must match the app's FileProvider declaration; the read permission is
            // granted through both the flag and the ClipData.
            Uri apk = FileProvider.getUriForFile(
                    this, getPackageName() + ".duomi.files", pendingApk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("game", apk));
            startActivity(install);
        } catch (RuntimeException exception) {
            say("系统暂时无法安装，请稍后重新点击下载。");
        }
    }

    /**
     * Pushes download state only to the ready current document, and only if it is still the one
     * shown. JSONObject.quote turns the package name into a JavaScript string literal, and
     * setProgress is called only if the page defines it.
     */
    private void reportProgress(int phase, int value) {
        Document current = bridge;
        if (!active() || current == null || !current.ready || downloadAddress == null
                || !XianwanHostPolicy.sameDocument(current.url, web.getUrl())) {
            return;
        }
        web.evaluateJavascript(
                "if(typeof window.setProgress==='function'){window.setProgress("
                        + JSONObject.quote(session.packageName)
                        + "," + value + ");}", null);
    }

    /**
     * Runs the status check on the worker thread and applies the result on the UI thread. Only one
     * check runs at a time, and only while the activity is resumed.
     */
    private void verifyAccount(boolean reload) {
        if (!active() || !resumed || checkingAccount) {
            return;
        }
        SharedPreferences privacy = getSharedPreferences(
                "device-privacy", MODE_PRIVATE);
        // && binds tighter than ?:, so from API 29 only the OAID consent version must be 1; below
        // that, the IMEI consent version must be 1 and READ_PHONE_STATE must be granted.
        boolean consented = Build.VERSION.SDK_INT >= 29
                ? privacy.getInt("xianwan-oaid-consent-version", 0) == 1
                : privacy.getInt("xianwan-imei-consent-version", 0) == 1
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        // Without consent the session is closed, and the onClose hook then ends the activity.
        if (!consented) {
            session.close();
            return;
        }
        checkingAccount = true;
        // The pending heartbeat is removed so only one is ever scheduled; a new one is posted when
        // this check finishes.
        handler.removeCallbacks(heartbeat);
        accountWorker.execute(() -> {
            JSONObject status = null;
            try {
                // Unauthorized closes the session; any other failure leaves status null, which
                // counts as an unfinished check.
                status = XianwanNativeClient.request("status", null);
            } catch (XianwanNativeClient.Unauthorized ignored) {
                session.close();
            } catch (Exception transientFailure) {
                // Treated below as an unfinished check.
            }
            JSONObject result = status;
            runOnUiThread(() -> {
                checkingAccount = false;
                if (!active()) {
                    return;
                }
                if (result == null) {
                    // The timestamp is reset to 0 while the result is unknown, and a later
                    // heartbeat or refresh tries again.
                    session.authenticated = 0;
                    say("账号核对暂未完成，请检查网络后点刷新。");
                } else if (!session.owner.equals(result.optString("userId"))
                        || !result.optBoolean("enabled")
                        || session.version != result.optInt("version", -1)) {
                    Toast.makeText(this, "账号或任务配置已变化，请返回小象重新进入。",
                            Toast.LENGTH_LONG).show();
                    session.close();
                    return;
                } else {
                    // Success records the check time; queued actions run only if the activity is
                    // still resumed.
                    session.authenticated = SystemClock.elapsedRealtime();
                    if (resumed) {
                        if (reload) {
                            redirects.set(0);
                            web.reload();
                        }
                        // A return from the install-permission screen takes priority over a plain
                        // deferred install.
                        if (awaitingInstallPermission) {
                            awaitingInstallPermission = false;
                            if (getPackageManager().canRequestPackageInstalls()) {
                                requestInstall();
                            } else {
                                say("尚未允许安装，可再次点击下载继续。");
                            }
                        } else if (offerInstall) {
                            offerInstall = false;
                            requestInstall();
                        }
                    }
                }
                // Reached after success or an unfinished check, so checks repeat every 30 seconds
                // while resumed.
                if (resumed) {
                    handler.postDelayed(heartbeat, 30_000);
                }
            });
        });
    }

    private final Runnable heartbeat = () -> verifyAccount(false);

    /**
     * Only the image chooser is handled here. The chosen Uri reaches the page only if the same
     * ready document is current, the scheme is content and the resolver reports an image MIME
     * type.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        if (request == IMAGE_PICK && imageCallback != null) {
            Uri value = result == RESULT_OK && intent != null ? intent.getData() : null;
            Document current = bridge;
            boolean valid = active() && current != null && current.ready
                    && current.nonce.equals(imageNonce)
                    && value != null && "content".equals(value.getScheme());
            if (valid) {
                try {
                    String type = getContentResolver().getType(value);
                    valid = type != null && type.startsWith("image/");
                } catch (RuntimeException exception) {
                    valid = false;
                }
            }
            imageCallback.onReceiveValue(valid ? new Uri[] {value} : null);
            imageCallback = null;
            imageNonce = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The first resume only verifies the account; later resumes also reload the page once the
        // account check succeeds.
        boolean reload = everResumed;
        everResumed = true;
        if (web != null) {
            web.onResume();
        }
        verifyAccount(reload);
    }

    @Override
    protected void onPause() {
        // The heartbeat stops while paused and restarts through verifyAccount in onResume.
        resumed = false;
        handler.removeCallbacks(heartbeat);
        if (web != null) {
            web.onPause();
        }
        super.onPause();
    }

    /**
     * Back always ends the activity, since the WebView keeps no history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The bundle is cleared, so nothing about the page survives in saved instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.clear();
    }

    /**
     * A pending chooser is answered before teardown. destroyed is set before the handler is
     * cleared, so callbacks already posted see active() as false, and the WebView is removed from
     * root before it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (imageCallback != null) {
            imageCallback.onReceiveValue(null);
            imageCallback = null;
        }
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a status request that is still running; its UI callback then
        // finds the activity inactive.
        accountWorker.shutdownNow();
        bridge = null;
        if (session != null) {
            session.onClose(null);
            XianwanSession.revoke(session);
        }
        if (downloader != null) {
            downloader.close();
        }
        if (web != null) {
            web.stopLoading();
            web.clearHistory();
            web.clearFormData();
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Messages are ignored once the activity is destroyed or before the message view exists.
     */
    private void say(String value) {
        if (destroyed || message == null) {
            return;
        }
        message.setText(value);
    }

    /**
     * Converts dp to pixels: at density 2.0, dp(12) is 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private String asset(String name) throws Exception {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 32 random bytes become 64 lowercase hex characters; the mask makes a negative byte such as
     * -1 print as "ff" rather than with a sign.
     */
    private static String randomNonce() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        StringBuilder builder = new StringBuilder();
        for (byte item : value) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Served while a redirect target loads.
     */
    private static WebResourceResponse loading() {
        return staticPage("正在打开任务页…");
    }

    private static WebResourceResponse denied() {
        return staticPage("页面暂不可用，请使用上方刷新或返回小象。");
    }

    /**
     * The content security policy "default-src 'none'" stops the placeholder from running scripts
     * or loading anything, and "no-store" keeps it out of the cache.
     */
    private static WebResourceResponse staticPage(String value) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Security-Policy", "default-src 'none'");
        return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(("<!doctype html><meta charset=utf-8><p>"
                        + value + "</p>").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Identifies one served document by its address and nonce; ready turns true only after that
     * page's "ready" handshake.
     */
    private static final class Document {
        final String url;
        final String nonce;
        boolean ready;

        Document(String url, String nonce) {
            this.url = url;
            this.nonce = nonce;
        }
    }
}
