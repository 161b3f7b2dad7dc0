/*
 * Hosts one task web page for a session handed over by intent id, loading each main-frame HTML
 * document through DuomiPageLoader so it carries a fresh nonce. The page talks back through
 * JavaScript prompts, which can check installation, start a download, launch the game or open a
 * browser. Each navigation and bridge call has to pass DuomiHostPolicy checks, a recent-gesture
 * window and an account check that repeats every 30 seconds on a single worker thread. Downloaded
 * APKs must match the session's package name before an install intent goes out through
 * FileProvider, and download progress is pushed back to the page's onProgress. The current
 * Document and the page request counter are also used from WebView background threads, so they are
 * volatile or atomic.
 */
package com.vallato.xxrwb;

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
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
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
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DuomiActivity extends Activity {

    /**
     * Request code passed with the unknown-sources settings screen opened from requestInstall.
     */
    private static final int INSTALL_PERMISSION = 42;
    /**
     * Prefix every bridge prompt must start with; the JSON envelope follows it.
     */
    private static final String JS_PREFIX = "xxrwb-duomi:";

    /**
     * Binds one loaded page address to the nonce injected into it, so prompts are accepted only
     * from that document while it is current in bridge.
     */
    private static final class Document {
        final String url;
        final String nonce;
        /**
         * Set by the page's "ready" prompt and cleared by "blocked"; download, progress reports
         * and most bridge actions need it true.
         */
        boolean ready;

        Document(String url, String nonce) {
            this.url = url;
            this.nonce = nonce;
        }

    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService accountWorker = Executors.newSingleThreadExecutor();
    /**
     * Incremented for each intercepted main-frame request, so a slower earlier load can see that a
     * newer one started and discard its result.
     */
    private final AtomicLong pageRequest = new AtomicLong();
    /**
     * Counts consecutive redirects answered by DuomiPageLoader; the sixth in a row fails the load,
     * and a delivered page or a reload resets it.
     */
    private final AtomicInteger redirects = new AtomicInteger();
    private LinearLayout root;
    private WebView web;
    private ProgressBar progress;
    private TextView message;
    private DuomiSession session;
    private DuomiDownloader downloader;
    private String script;
    private String userAgent;
    private File pendingApk;
    private String downloadAddress;
    /**
     * Volatile because shouldInterceptRequest sets it off the UI thread while prompts and
     * callbacks read it.
     */
    private volatile Document bridge;
    /**
     * Elapsed-realtime time of the last touch-up or key-up in the WebView; zero means no gesture
     * yet.
     */
    private long lastGesture;
    /**
     * -1 when no download is known, 0 to 99 while running, 100 once a verified APK is waiting.
     */
    private int downloadProgress = -1;
    private boolean resumed;
    private boolean everResumed;
    /**
     * Set when a download finishes while the screen cannot show the installer; verifyAccount
     * consumes it on the next successful check.
     */
    private boolean offerInstall;
    /**
     * True while the user is in the unknown-sources settings; the next successful account check
     * rechecks the permission and then installs or reports.
     */
    private boolean awaitingInstallPermission;
    /**
     * Blocks overlapping account checks; cleared on the UI thread once the worker's result is
     * handled.
     */
    private boolean checkingAccount;
    private boolean destroyed;

    /**
     * Scheduled 30 seconds after each account check that ends while resumed, so checks repeat
     * until onPause removes it.
     */
    private final Runnable heartbeat = () -> verifyAccount(false);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // DuomiSession.take resolves the intent's handle; a null result means the entry is no
        // longer valid, and the activity closes before building any views.
        session = DuomiSession.take(getIntent().getStringExtra("handle"));
        if (session == null) {
            Toast.makeText(this, "任务入口已失效，请返回小象重新打开。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The injected script and the downloader are required; if either fails to load, the
        // activity finishes with no message.
        try {
            script = asset("duomi-host.js");
            downloader = new DuomiDownloader(getCacheDir(), session);
        } catch (Exception error) {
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
        Button refresh = new Button(this);
        refresh.setText("刷新");
        refresh.setOnClickListener(view -> verifyAccount(true));
        bar.addView(refresh);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        message = new TextView(this);
        message.setPadding(dp(12), dp(6), dp(12), dp(6));
        message.setTextColor(0xFF32584B);
        message.setText("正在打开官方任务页…");
        root.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        web = new WebView(this);
        web.setSaveEnabled(false);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // From API 30 the layout draws edge to edge, and the root pads itself by the system bar
        // and cutout insets so the bar and page stay visible.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets spacing = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        // When the session closes from elsewhere, the activity finishes on the UI thread.
        session.onClose(() -> runOnUiThread(this::finish));

        configure();
        web.loadUrl(session.url);
    }

    private void configure() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The same extended user agent is later passed to DuomiPageLoader, so page loads made
        // outside the WebView identify the same way.
        userAgent = settings.getUserAgentString() + " XxrwbDuomi/1.0.14";
        settings.setUserAgentString(userAgent);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Touch and key listeners only record the time and return false, so the WebView still
        // handles the event.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                lastGesture = SystemClock.elapsedRealtime();
            }
            return false;
        });
        web.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                lastGesture = SystemClock.elapsedRealtime();
            }
            return false;
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView ignore, int value) {
                progress.setProgress(value);
            }

            @Override
            public boolean onJsPrompt(WebView ignore, String origin, String data, String ignored, JsPromptResult result) {
                // Every prompt is answered at once with "1" or "0" from handlePrompt, and
                // returning true stops WebView from showing a dialog.
                result.confirm(String.valueOf(handlePrompt(origin, data)));
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage ignore) {
                // Returning true marks console messages handled, so page logs are not passed on.
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView ignore, WebResourceRequest request) {
                // Navigation in subframes is always cancelled.
                if (!request.isForMainFrame()) {
                    return true;
                }
                String target = request.getUrl().toString();
                // Requests are checked in order: the close address, non-GET requests, allowed task
                // documents (the only case the WebView loads itself), a gesture requirement, the
                // session download URL, and finally an external browser, which browser() checks
                // again.
                if (target.equals("xxrwb://app") || target.equals("xxrwb://app/")) {
                    finish();
                } else if (!request.getMethod().equals("GET")) {
                    say("请返回小象重新进入这项任务。");
                } else if (DuomiHostPolicy.document(target, session.taskId)) {
                    return false;
                } else if (!request.hasGesture() && !gesture()) {
                    say("该页面暂不可打开，请返回小象选择任务。");
                } else if (DuomiHostPolicy.download(session.downloadUrl, target)) {
                    beginDownload(target);
                } else {
                    browser(target);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView ignore, String address, Bitmap icon) {
                progress.setVisibility(ProgressBar.VISIBLE);
                Document current = bridge;
                // A start on a different document drops the bridge, so the old nonce stops working
                // before the new page can prompt.
                if (current != null && !DuomiHostPolicy.sameDocument(current.url, address)) {
                    bridge = null;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView ignore, WebResourceRequest request) {
                // Only main-frame documents are fetched here; every other resource goes to the
                // WebView's own network stack.
                if (!request.isForMainFrame()) {
                    return null;
                }
                String address = request.getUrl().toString();
                // Runs on a WebView worker thread; the id taken here is compared after the
                // blocking load to catch a newer navigation.
                long requestId = pageRequest.incrementAndGet();
                try {
                    if (!request.getMethod().equals("GET") || !session.alive() || !DuomiHostPolicy.document(address, session.taskId)) {
                        return denied();
                    }
                    // A fresh 64-hex-character nonce is made per page and given to DuomiPageLoader
                    // along with the host script.
                    String nonce = randomNonce();
                    DuomiPageLoader.Result result =
                            DuomiPageLoader.load(session, address, userAgent, script, nonce);
                    // If the session closed or another main-frame request started during the load,
                    // the result is thrown away and a placeholder page is shown.
                    if (!session.alive() || requestId != pageRequest.get()) {
                        return denied();
                    }
                    if (result.redirect != null) {
                        // For example, five redirects in a row each load their target, and the
                        // sixth throws, which shows the retry message below.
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
                    // A page was actually delivered, so the redirect count starts over and this
                    // document becomes the bridge with its nonce.
                    redirects.set(0);
                    bridge = new Document(address, nonce);
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK", result.headers,
                            new ByteArrayInputStream(result.body));
                } catch (Exception error) {
                    // The failure message is shown only if no newer request has started since, so
                    // a stale error does not hide a newer page.
                    runOnUiThread(() -> {
                        if (active() && requestId == pageRequest.get()) {
                            bridge = null;
                            say("官方任务页暂未加载成功，请点刷新重试。");
                        }
                    });
                    return denied();
                }
            }

            @Override
            public void onPageFinished(WebView ignore, String address) {
                progress.setVisibility(ProgressBar.GONE);
                // History is cleared after every load, so there is never a back stack; Back closes
                // the activity instead.
                web.clearHistory();
                Document current = bridge;
                // Status text is updated only for the current ready document of an authenticated,
                // active session; otherwise the last message stays.
                if (!active() || !session.authenticated() || current == null || !current.ready
                        || !DuomiHostPolicy.sameDocument(current.url, address)) {
                    return;
                }
                // With no download known, usage guidance is shown; otherwise the page is told the
                // saved progress again, with status 8 at 100% and 4 below.
                if (downloadProgress < 0) {
                    say("按游戏要求完成后，返回本页查看进度并领奖。");
                } else {
                    reportProgress(downloadProgress == 100 ? 8 : 4, downloadProgress);
                }
            }

            @Override
            public void onReceivedSslError(WebView ignore, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled, never overridden, and the bridge is
                // dropped.
                handler.cancel();
                bridge = null;
                say("连接校验失败，请稍后重试。");
            }

            @Override
            public void onReceivedError(WebView ignore, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    bridge = null;
                    say("网络暂不可用，请点刷新重试。");
                }
            }
        });
        web.setDownloadListener((address, ignored1, ignored2, ignored3, ignored4) -> {
            if (gesture()) {
                beginDownload(address);
            }
        });
    }

    private int handlePrompt(String source, String data) {
        Document current = bridge;
        // Prompts are refused before parsing unless the data is at most 20,000 characters, has the
        // prefix, and comes from an allowed document that is the same as the bridge's.
        if (!active() || current == null || data == null || data.length() > 20_000
                || !data.startsWith(JS_PREFIX)
                || !DuomiHostPolicy.document(source, session.taskId)
                || !DuomiHostPolicy.sameDocument(source, current.url)) {
            return 0;
        }
        try {
            JSONObject envelope = new JSONObject(data.substring(JS_PREFIX.length()));
            // The nonce must match the one injected into this document, so scripts from a previous
            // load cannot call the bridge.
            if (!DuomiHostPolicy.nonceMatches(current.nonce, envelope.optString("nonce"))) {
                return 0;
            }
            String action = envelope.optString("action");
            JSONArray args = envelope.optJSONArray("args");
            // Every action takes an args array of at most two items; a missing array is refused.
            if (args == null || args.length() > 2) {
                return 0;
            }
            // "ready" with no args is the only action answered before the session is
            // authenticated.
            if (action.equals("ready") && args.length() == 0) {
                current.ready = true;
                return 1;
            }
            if (action.equals("blocked")) {
                current.ready = false;
                say("官方页面暂不支持当前浏览环境，请返回小象。");
                return 0;
            }
            // Any other action needs a ready document and an authenticated session; "blocked" is
            // handled above, so it works even then.
            if (!current.ready || !session.authenticated()) {
                say("正在核对任务账号，请稍后重试。");
                return 0;
            }
            // The installed check needs no gesture, but its argument must be the session's own
            // package name.
            if (action.equals("installed") && args.length() == 1 && session.packageName.equals(args.opt(0))) {
                return installed() ? 1 : 0;
            }
            // Actions that start something need a gesture within 15 seconds and a resumed
            // activity; a failed parse or a wrong argument shape falls through to 0.
            if (!gesture() || !resumed) {
                return 0;
            }
            if (action.equals("download") && args.length() == 2
                    && args.opt(0) instanceof String && session.packageName.equals(args.opt(1))) {
                return beginDownload(args.getString(0)) ? 1 : 0;
            }
            if (action.equals("start") && args.length() == 1 && session.packageName.equals(args.opt(0))) {
                return startGame() ? 1 : 0;
            }
            if (action.equals("browser") && args.length() == 1 && args.opt(0) instanceof String) {
                return browser(args.getString(0)) ? 1 : 0;
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

    private boolean gesture() {
        // For example, with a touch-up at 100000 ms, a check at 112000 passes (12000 < 15000) and
        // one at 116000 fails.
        return lastGesture > 0 && SystemClock.elapsedRealtime() - lastGesture < 15_000;
    }

    private boolean active() {
        // Active means not destroyed and the session is still alive; callbacks that arrive late
        // return early when this is false.
        return !destroyed && session != null && session.alive();
    }

    private boolean installed() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(session.packageName, 0);
            // A package that is present but disabled counts as not installed.
            return info.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignore) {
            return false;
        }
    }

    private boolean startGame() {
        if (!active() || !session.authenticated()) {
            return false;
        }
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(session.packageName);
            // The launch intent must resolve to a component inside the session package; otherwise
            // the game is treated as not installed.
            if (intent == null || intent.getComponent() == null
                    || !session.packageName.equals(intent.getComponent().getPackageName())) {
                say("游戏尚未安装完成，请先下载并安装。");
                return false;
            }
            intent.setPackage(session.packageName);
            startActivity(intent);
            return true;
        } catch (RuntimeException ignore) {
            say("暂时无法打开游戏，请检查安装状态。");
            return false;
        }
    }

    private boolean browser(String address) {
        // Only addresses that DuomiHostPolicy.publicHttps accepts with the fragment removed are
        // opened, as a browsable VIEW intent.
        if (!active() || !session.authenticated() || !DuomiHostPolicy.publicHttps(DuomiHostPolicy.withoutFragment(address))) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (RuntimeException ignore) {
            say("手机未提供可用浏览器。");
            return false;
        }
    }

    private boolean beginDownload(String address) {
        Document current = bridge;
        if (!active() || !resumed || !session.authenticated() || current == null || !current.ready
                || !DuomiHostPolicy.download(session.downloadUrl, address)) {
            say("下载入口需要重新核对，请返回小象重新进入。");
            return false;
        }
        // A verified APK already downloaded from the same address skips the new download and goes
        // straight to installation.
        if (pendingApk != null && pendingApk.isFile() && address.equals(downloadAddress)) {
            requestInstall();
            return true;
        }
        // All listener callbacks move to the UI thread and do nothing once the activity is
        // inactive, except complete, which then deletes the file.
        boolean started = downloader.start(address, new DuomiDownloader.Listener() {
            @Override
            public void progress(int percent) {
                runOnUiThread(() -> {
                    if (!active()) {
                        return;
                    }
                    downloadProgress = percent;
                    say(percent > 0 ? "正在下载游戏：" + percent + "%" : "正在下载游戏…");
                    reportProgress(4, percent);
                });
            }

            @Override
            public void complete(File apk) {
                runOnUiThread(() -> {
                    if (!active()) {
                        apk.delete();
                        return;
                    }
                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                    } catch (RuntimeException ignore) {
                    }
                    // The archive's package name must equal the session package; a mismatch
                    // deletes the file and resets progress to -1.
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
                    offerInstall = true;
                    // Installation starts now only when resumed and authenticated; otherwise
                    // offerInstall leaves it to the next successful account check.
                    if (resumed && session.authenticated()) {
                        offerInstall = false;
                        requestInstall();
                    }
                });
            }

            @Override
            public void failed() {
                runOnUiThread(() -> {
                    if (!active()) {
                        return;
                    }
                    downloadProgress = -1;
                    say("下载未完成，请检查网络后重新点击下载。");
                });
            }
        });
        // The address is recorded only when a download really started; reportProgress sends
        // nothing until one has.
        if (started) {
            downloadAddress = address;
            downloadProgress = 0;
        }
        say(started ? "正在下载游戏…" : "已有下载正在进行，请稍候。");
        return started;
    }

    private void requestInstall() {
        // Returns with no message when the screen is not resumed, the session is not
        // authenticated, or no APK file is pending.
        if (!active() || !resumed || !session.authenticated() || pendingApk == null || !pendingApk.isFile()) {
            return;
        }
        // Without the install permission, a dialog offers the settings screen, and installation
        // continues after the next account check on resume.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("允许安装所选游戏")
                    .setMessage("安卓需要你允许小象安装下载的游戏。开启后仍会由系统逐次询问是否安装。")
                    .setPositiveButton("去设置", (dialog, choice) -> {
                        if (!active()) {
                            return;
                        }
                        try {
                            // The flag is set before launching settings and cleared if no activity
                            // can handle the intent.
                            awaitingInstallPermission = true;
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())), INSTALL_PERMISSION);
                        } catch (RuntimeException ignore) {
                            awaitingInstallPermission = false;
                            say("请在系统应用设置中允许小象安装应用，再重试。");
                        }
                    })
                    .setNegativeButton("暂不", (dialog, choice) -> say("安装已取消，可再次点击下载继续安装。"))
                    .show();
            return;
        }
        try {
            PackageInfo info = getPackageManager().getPackageArchiveInfo(pendingApk.getAbsolutePath(), 0);
            // The package name is checked again just before installing, so a file that changed
            // after download is not handed to the installer.
            if (info == null || !session.packageName.equals(info.packageName)) {
                // The bad file is dropped so that the next tap on download fetches it again.
                pendingApk.delete();
                pendingApk = null;
                say("安装包需要重新下载。");
                return;
            }
            // The authority must match a FileProvider declared by the app under this suffix, or
            // getUriForFile throws and the catch below reports it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".duomi.files", pendingApk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also attached as ClipData so the read grant flag applies to it.
            install.setClipData(ClipData.newRawUri("game", uri));
            startActivity(install);
        } catch (RuntimeException ignore) {
            say("系统暂时无法安装，请稍后重新点击下载。");
        }
    }

    private void reportProgress(int status, int value) {
        Document current = bridge;
        // Progress goes only to the ready bridge document that the WebView still shows, and only
        // after a download has started.
        if (!active() || current == null || !current.ready || downloadAddress == null
                || !DuomiHostPolicy.sameDocument(current.url, web.getUrl())) {
            return;
        }
        // The address is quoted with JSONObject.quote so it lands in the script as a JavaScript
        // string literal; the call is skipped if the page defines no onProgress function.
        web.evaluateJavascript("if(typeof window.onProgress==='function')" +
                "{window.onProgress(" + JSONObject.quote(downloadAddress) + "," + status + "," + value + ");}", null);
    }

    private void verifyAccount(boolean reload) {
        if (!active() || !resumed || checkingAccount) {
            return;
        }
        SharedPreferences stored = getSharedPreferences("device-privacy", MODE_PRIVATE);
        // On API 29 and later only the OAID consent must be version 1; below that the IMEI consent
        // must be version 1 and READ_PHONE_STATE granted. Without consent the session is closed.
        boolean consent = Build.VERSION.SDK_INT >= 29
                ? stored.getInt("duomi-oaid-consent-version", 0) == 1
                : stored.getInt("duomi-imei-consent-version", 0) == 1
                && checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!consent) {
            session.close();
            return;
        }
        checkingAccount = true;
        // The pending heartbeat is removed while a check runs, and the result handler schedules
        // the next one.
        handler.removeCallbacks(heartbeat);
        accountWorker.execute(() -> {
            JSONObject status = null;
            try {
                status = DuomiNativeClient.request("status", null);
            } catch (DuomiNativeClient.Unauthorized ignore) {
                session.close();
            } catch (Exception ignore) {
            }
            JSONObject account = status;
            runOnUiThread(() -> {
                checkingAccount = false;
                if (!active()) {
                    return;
                }
                // A null status zeroes session.authenticated; a change in user id, the enabled
                // flag or the config version closes the session; otherwise the check time is
                // stored.
                if (account == null) {
                    session.authenticated = 0;
                    say("账号核对暂未完成，请检查网络后点刷新。");
                } else if (!session.owner.equals(account.optString("userId"))
                        || !account.optBoolean("enabled")
                        || session.version != account.optInt("version", -1)) {
                    Toast.makeText(this, "账号或任务配置已变化，请返回小象重新进入。", Toast.LENGTH_LONG).show();
                    session.close();
                    return;
                } else {
                    session.authenticated = SystemClock.elapsedRealtime();
                    if (resumed) {
                        // After a successful check, a requested reload, a return from settings or
                        // a deferred install runs only if the activity is still resumed.
                        if (reload) {
                            redirects.set(0);
                            web.reload();
                        }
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
                // The next heartbeat is scheduled only while resumed, and the session-closed
                // branch returns before reaching it.
                if (resumed) {
                    handler.postDelayed(heartbeat, 30000L);
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The first resume only checks the account, since onCreate already loads the page; later
        // resumes reload it once the check passes.
        boolean restoring = everResumed;
        everResumed = true;
        if (web != null) {
            web.onResume();
        }
        verifyAccount(restoring);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Pausing stops the heartbeat; onResume starts it again through verifyAccount.
        handler.removeCallbacks(heartbeat);
        if (web != null) {
            web.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The saved bundle is emptied, so a recreated activity restores no page or view state.
        out.clear();
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so callbacks still queued see active() as false.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        accountWorker.shutdownNow();
        bridge = null;
        if (session != null) {
            // The close callback from onCreate is detached before the session is revoked.
            session.onClose(null);
            DuomiSession.revoke(session);
        }
        if (downloader != null) {
            downloader.close();
        }
        if (web != null) {
            web.stopLoading();
            web.clearHistory();
            web.clearFormData();
            // The WebView is removed from the layout before destroy() is called.
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    private void say(String text) {
        if (!destroyed && message != null) {
            message.setText(text);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 12 dp at density 2.75 gives Math.round(33.0) = 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String asset(String name) throws Exception {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            // Reads until read returns -1 and decodes the whole asset as UTF-8.
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String randomNonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) {
            // Each of the 32 random bytes becomes two lowercase hex digits after masking to 0 to
            // 255, so byte -1 gives "ff", byte 5 gives "05", and the nonce is 64 characters long.
            value.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return value.toString();
    }

    private static WebResourceResponse loading() {
        return staticPage("正在打开任务页…");
    }

    private static WebResourceResponse denied() {
        return staticPage("页面暂不可用，请使用上方刷新或返回小象。");
    }

    /**
     * The Content-Security-Policy default-src 'none' stops the placeholder page from loading
     * anything, and no-store keeps it out of the cache.
     */
    private static WebResourceResponse staticPage(String text) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Security-Policy", "default-src 'none'");
        return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(("<!doctype html><meta charset=utf-8><p>" + text + "</p>")
                        .getBytes(StandardCharsets.UTF_8)));
    }

}
