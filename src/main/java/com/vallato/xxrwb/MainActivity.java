package com.vallato.xxrwb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hosts the task site in a WebView and answers device-identifier requests from its pages.
 */
public final class MainActivity extends Activity {
    /**
     * Request code for the file chooser; onActivityResult ignores results carrying any other code.
     */
    private static final int FILE_REQUEST = 40;
    /**
     * Request code for the READ_PHONE_STATE prompt; onRequestPermissionsResult returns at once for
     * other codes.
     */
    private static final int LEGACY_PHONE_REQUEST = 41;
    /**
     * Sentence appended to the generic OAID and legacy IMEI consent dialogs.
     */
    private static final String OAID_BACKUP_NOTICE = "安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。";
    /**
     * Value written as each stored consent. A consent counts only when the stored int equals this
     * number, and an absent key reads as 0, so changing it makes every earlier consent stale.
     */
    private static final int PRIVACY_VERSION = 1;

    /**
     * The single page view. Request handlers compare its current URL with the URL they captured to
     * tell whether the page changed.
     */
    private WebView web;
    private FrameLayout root;
    private ProgressBar progress;
    /**
     * Custom view currently shown full screen, or null; at most one is shown at a time.
     */
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Callback of the file chooser that is waiting, answered once in onActivityResult, when
     * replaced, or in onDestroy.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Generation counter raised in onPageStarted. Asynchronous work captures it and later compares
     * it through samePage, so a reply meant for a page that has since navigated away, or reloaded,
     * is dropped.
     */
    private long document;
    /**
     * Generation that legacyPort was created for; -1 means no channel. connectDeviceBridge keeps
     * an existing port only while this equals document.
     */
    private long channelDocument = -1;
    /**
     * Set once in configureWebView; chooses between the listener bridge and the per-document port
     * bridge.
     */
    private boolean modernMessaging;
    /**
     * App-side port of the compatibility channel. Port callbacks compare their own port with this
     * field, so messages and replies stop once it is closed or replaced.
     */
    private WebMessagePort legacyPort;
    private SharedPreferences settings;
    private OaidReader oaid;
    /**
     * Set in onDestroy before legacy work is cancelled; most callbacks check it and stop.
     */
    private boolean destroyed;
    /**
     * Single-flight guard for device requests. It is set before any consent dialog opens and
     * cleared on each outcome path, so a second request during that time gets an immediate busy
     * error.
     */
    private boolean deviceRequestPending;
    /**
     * True while the system READ_PHONE_STATE prompt is open. New legacy authorizations are refused
     * and authorizeLegacy returns early until the result arrives.
     */
    private boolean phonePermissionOutstanding;
    /**
     * The one legacy authorization in progress. completeLegacy acts only when handed this exact
     * object, which makes late timeouts and dialog callbacks harmless.
     */
    private LegacyPending legacyPending;
    /**
     * Main-looper handler for the 115-second legacy timeouts; onDestroy removes everything it
     * holds.
     */
    private final Handler deviceHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs launch requests for one channel off the UI thread, one at a time; results return
     * through runOnUiThread.
     */
    private final ExecutorService duomiWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService xianwanWorker = Executors.newSingleThreadExecutor();
    /**
     * Raised by closeXianwanHost. A launch result compares its captured value with this field to
     * learn whether it was superseded or closed.
     */
    private long xianwanGeneration;
    /**
     * Token of the launch now open; a close request acts only when its token equals this.
     */
    private String xianwanLaunchToken;
    private long duomiGeneration;
    private String duomiLaunchToken;

    /**
     * Builds the layout: the WebView fills a FrameLayout with a 3dp horizontal progress bar on
     * top. It then configures the view and loads the app entry page, with the task id from a valid
     * deep link added as a query.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Private preferences that hold the consent-version ints read by the has*Consent methods
        // and removed in showSettings.
        settings = getSharedPreferences("device-privacy", MODE_PRIVATE);
        oaid = new OaidReader(this);
        root = new FrameLayout(this);
        web = new WebView(this);
        // The WebView is added before the progress bar, so the bar draws above the page.
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(3)));
        setContentView(root);
        // Inset handling is installed on root, so root must already exist and be the content view.
        applyInsets();
        // Configuration runs before loadUrl, so the message listener and the document-start script
        // are in place for the first page.
        configureWebView();
        // taskPage returns null unless the intent is a deep link with a 32-character lowercase hex
        // task id; it then returns a site URL whose task query holds that id.
        String taskPage = taskPage(getIntent());
        String suffix = "";
        if (taskPage != null) {
            // The id is read back from the URL that taskPage built. Being 32 hex characters, it
            // needs no encoding, so the suffix is "?task=" followed by those 32 characters.
            suffix = "?task=" + Uri.parse(taskPage).getQueryParameter("task");
        }
        web.loadUrl("https://xxrwb.example/android-app.html" + suffix);
        // A device-check deep link opens the diagnostics dialog, posted so it runs after onCreate
        // has returned.
        if (isDiagnosticsIntent(getIntent())) {
            web.post(this::showDiagnostics);
        }
    }

    /**
     * Applies WebView settings, registers the message bridge and the bridge script, and installs
     * the page, chrome and download handlers. It must run before the first load.
     */
    private void configureWebView() {
        // Remote debugging of web contents is turned off for all WebViews in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows are enabled so that onCreateWindow below is consulted, but script
        // cannot open windows on its own.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        // Appends " XxrwbAndroid/" and the app's version name to the default user agent, for
        // example "... XxrwbAndroid/2.1" when the version name is 2.1.
        settings.setUserAgentString(settings.getUserAgentString()
            + " XxrwbAndroid/" + appVersion());
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are kept, but third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // This feature check alone decides which bridge path is used for the life of the activity.
        modernMessaging = WebViewFeature.isFeatureSupported(
            WebViewFeature.WEB_MESSAGE_LISTENER);
        if (modernMessaging) {
            // The listener is exposed to script as XxrwbNative only on the site origin. Each
            // message is handled on the UI thread and answered through the reply proxy.
            WebViewCompat.addWebMessageListener(web, "XxrwbNative",
                Collections.singleton("https://xxrwb.example"),
                (view, message, sourceOrigin, mainFrame, reply) -> {
                    // Messages are dropped without a reply unless they come from the main frame,
                    // both the sender origin and the view's current URL pass
                    // OriginPolicy.isTrusted, and the activity is alive.
                    if (!mainFrame || !OriginPolicy.isTrusted(sourceOrigin.toString())
                        || !OriginPolicy.isTrusted(view.getUrl()) || destroyed) return;
                    try {
                        String text = message.getData();
                        // Null data and texts over 1024 characters are refused before JSON
                        // parsing.
                        if (text == null || text.length() > 1024) return;
                        JSONObject request = new JSONObject(text);
                        // optString yields an empty string for a missing id;
                        // OriginPolicy.isRequestId decides whether the id is acceptable.
                        String id = request.optString("id");
                        // Launch handlers go first. Each returns true for its own open and close
                        // kinds, even when it rejects the request silently, and false otherwise,
                        // so dispatch falls through to the OAID kinds.
                        if (OriginPolicy.isRequestId(id)
                            && handleXianwanHost(request, reply::postMessage)) return;
                        if (OriginPolicy.isRequestId(id)
                            && handleDuomiHost(request, reply::postMessage)) return;
                        // Seven OAID kinds are accepted. The chain below sends each channel kind
                        // to its own method, and plain "oaid" falls through to requestDevice.
                        if (OriginPolicy.isRequestId(id)
                            && ("xianwan_oaid".equals(request.optString("kind"))
                                || "oaid".equals(request.optString("kind"))
                                || "xiangwan_oaid".equals(request.optString("kind"))
                                || "taojin_oaid".equals(request.optString("kind"))
                                || "xuanshang_oaid".equals(request.optString("kind"))
                                || "jinshang_oaid".equals(request.optString("kind"))
                                || "duomi_oaid".equals(request.optString("kind")))) {
                            if ("xianwan_oaid".equals(request.optString("kind"))) {
                                requestXianwanDevice(id, reply::postMessage);
                            } else if ("jinshang_oaid".equals(request.optString("kind"))) {
                                requestJinshangDevice(id, reply::postMessage);
                            } else if ("duomi_oaid".equals(request.optString("kind"))) {
                                requestDuomiDevice(id, reply::postMessage);
                            } else if ("xuanshang_oaid".equals(request.optString("kind"))) {
                                requestXuanshangDevice(id, reply::postMessage);
                            } else if ("taojin_oaid".equals(request.optString("kind"))) {
                                requestTaojinDevice(id, reply::postMessage);
                            } else if ("xiangwan_oaid".equals(request.optString("kind"))) {
                                requestEnjoyDevice(id, reply::postMessage);
                            } else {
                                requestDevice(id, reply::postMessage);
                            }
                        }
                    } catch (Exception ignored) {}
                });
        }
        // The bridge script is read from assets. On the listener path it is also registered to run
        // at document start on the site origin, and onPageFinished injects it again.
        try {
            String bridge = asset("native-bridge.js");
            if (modernMessaging && WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(web, bridge,
                    Collections.singleton("https://xxrwb.example"));
            }
        } catch (IOException e) {
            // Without the asset, the page gets no bridge from this method; the user is told to
            // reinstall.
            Toast.makeText(this, "客户端设备接口加载失败，请重新安装。",
                Toast.LENGTH_LONG).show();
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                String url = request.getUrl().toString();
                if (OriginPolicy.isTrusted(url)) return false;
                openExternal(url);
                return true; // navigations outside the site are handed to openExternal.
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // The generation is raised first, so every callback captured for the old page now
                // fails samePage. Launch hosts are closed, a pending legacy authorization is ended
                // with a page-changed reason, and the old port is closed before the new page can
                // use it.
                document++;
                closeDuomiHost();
                closeXianwanHost();
                cancelLegacy("页面已变化，请重新领取。");
                closeLegacyChannel();
                // The bar is hidden again in onPageFinished or after a main-frame error.
                progress.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(ProgressBar.GONE);
                // The bridge is connected only for trusted pages; the cookie flush runs for every
                // finished page.
                if (OriginPolicy.isTrusted(url)) {
                    connectDeviceBridge(view, url);
                }
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler,
                                           SslError error) {
                // Every SSL error cancels the load; there is no path that proceeds.
                handler.cancel();
                Toast.makeText(MainActivity.this, "连接安全校验失败，请检查网络或稍后重试。",
                    Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources are ignored; only a main-frame failure hides the bar
                // and shows a toast.
                if (!request.isForMainFrame()) return;
                progress.setVisibility(ProgressBar.GONE);
                Toast.makeText(MainActivity.this,
                    "页面未能加载，请检查网络后通过返回菜单刷新。",
                    Toast.LENGTH_LONG).show();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                // WebView progress is 0 to 100, matching the ProgressBar's default maximum.
                progress.setProgress(value);
            }

            @Override
            public boolean onShowFileChooser(WebView view,
                                             ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An untrusted page gets an empty result. Returning true tells the WebView this
                // callback has been answered here.
                if (!OriginPolicy.isTrusted(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // A chooser still waiting is answered with null first, so the earlier callback is
                // not left without an answer when it is replaced.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // The intent is built from the page's accept parameters; the picked URIs come
                    // back in onActivityResult.
                    startActivityForResult(params.createIntent(), FILE_REQUEST);
                } catch (ActivityNotFoundException e) {
                    // When no activity can pick files, the callback is answered with null and
                    // cleared at once.
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "手机未提供文件选择器。",
                        Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Popups are allowed only for a user gesture on a trusted page. Returning false
                // tells the WebView that no window was created.
                if (!isUserGesture || !OriginPolicy.isTrusted(view.getUrl())) return false;
                // The child WebView is never added to the layout. With script and content access
                // off, it only captures the popup's first navigation.
                WebView child = new WebView(MainActivity.this);
                child.getSettings().setJavaScriptEnabled(false);
                child.getSettings().setAllowFileAccess(false);
                child.getSettings().setAllowContentAccess(false);
                child.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView discarded,
                                                            WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        // A trusted target loads in the main view; any other target goes to
                        // openExternal.
                        if (OriginPolicy.isTrusted(url)) web.loadUrl(url);
                        else openExternal(url);
                        // The child is destroyed later by a post on the attached main view
                        // rather than inside its own callback.
                        web.post(discarded::destroy);
                        return true;
                    }
                });
                // Handing the child through the transport and sending the message completes window
                // creation, so the popup's first navigation reaches the child's handler.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(child);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view is kept; a second request is hidden again at once.
                if (fullScreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreen = view;
                fullScreenCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
                // The page is hidden while the custom view covers root; hideVideo restores it.
                web.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                hideVideo();
            }
        });
        // Downloads are handed to openExternal rather than fetched inside the app.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
            openExternal(url));
    }

    /**
     * Resets the channel generation to -1 and closes the app-side port, ignoring close errors.
     * Clearing the field makes port callbacks, which compare their own port with legacyPort, drop
     * later messages.
     */
    private void closeLegacyChannel() {
        channelDocument = -1;
        if (legacyPort != null) {
            try { legacyPort.close(); } catch (Exception ignored) {}
            legacyPort = null;
        }
    }

    /**
     * Called from onPageFinished. It returns unless the finished URL is still the view's current
     * URL. On the listener path it only evaluates the bridge script again. Otherwise it injects
     * the script with a fresh nonce and, once evaluation completes, creates a message channel and
     * posts the page-side port to the site origin together with that nonce.
     */
    private void connectDeviceBridge(WebView view, String url) {
        if (destroyed || !OriginPolicy.isTrusted(url) || !url.equals(view.getUrl())) return;
        try {
            if (modernMessaging) {
                view.evaluateJavascript(asset("native-bridge.js"), null);
                return;
            }
            // onPageFinished can fire more than once for a document, so a port already bound to
            // this generation is kept rather than replaced.
            if (legacyPort != null && channelDocument == document) return;
            closeLegacyChannel();
            // Captured so that the evaluation callback and all port messages can be tied to this
            // document.
            long generation = document;
            // A random UUID replaces the placeholder, including its quotes. JSONObject.quote
            // produces a quoted script string, so the placeholder becomes "\"<uuid>\"" in the
            // script. If the asset has no placeholder, replace leaves the script unchanged.
            String nonce = UUID.randomUUID().toString();
            view.evaluateJavascript(asset("native-bridge.js").replace(
                "\"__XXRWB_CHANNEL_NONCE__\"", JSONObject.quote(nonce)), value -> {
                // This callback runs after the script is evaluated. By then the page may have
                // navigated, so the captured generation and URL are checked again before any
                // channel is made. A channel already made for this document by an earlier callback
                // is kept, so the page gets one handover.
                if (!samePage(generation, url)
                    || (legacyPort != null && channelDocument == generation)) return;
                try {
                    // Index 0 stays with the app and index 1 is transferred to the page.
                    WebMessagePort[] ports = view.createWebMessageChannel();
                    WebMessagePort application = ports[0];
                    WebMessagePort page = ports[1];
                    legacyPort = application;
                    channelDocument = generation;
                    application.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override
                        public void onMessage(WebMessagePort port, WebMessage message) {
                            // Each incoming message is checked against the current port, liveness,
                            // the captured generation and a trusted current URL before it is
                            // parsed.
                            if (port != legacyPort || destroyed || generation != document
                                || !OriginPolicy.isTrusted(web.getUrl())) return;
                            try {
                                String text = message.getData();
                                // Same limits as the listener path: null data or more than 1024
                                // characters are dropped.
                                if (text == null || text.length() > 1024) return;
                                JSONObject request = new JSONObject(text);
                                String id = request.optString("id");
                                if (OriginPolicy.isRequestId(id)
                                    && handleXianwanHost(request, reply -> {
                                    if (port == legacyPort && !destroyed
                                        && generation == document) port.postMessage(new WebMessage(reply));
                                })) return;
                                if (OriginPolicy.isRequestId(id)
                                    && handleDuomiHost(request, reply -> {
                                    if (port == legacyPort && !destroyed
                                        && generation == document) port.postMessage(new WebMessage(reply));
                                })) return;
                                if (OriginPolicy.isRequestId(id)
                                    && ("xianwan_oaid".equals(request.optString("kind"))
                                        || "oaid".equals(request.optString("kind"))
                                        || "xiangwan_oaid".equals(request.optString("kind"))
                                        || "taojin_oaid".equals(request.optString("kind"))
                                        || "xuanshang_oaid".equals(request.optString("kind"))
                                        || "jinshang_oaid".equals(request.optString("kind"))
                                        || "duomi_oaid".equals(request.optString("kind")))) {
                                    // These reply wrappers check only the port and liveness; each
                                    // request method checks samePage itself before it sends its
                                    // final result.
                                    if ("xianwan_oaid".equals(request.optString("kind"))) {
                                        requestXianwanDevice(id, reply -> {
                                            if (port == legacyPort && !destroyed) port.postMessage(new WebMessage(reply));
                                        });
                                    } else if ("jinshang_oaid".equals(request.optString("kind"))) {
                                        requestJinshangDevice(id, reply -> {
                                            if (port == legacyPort && !destroyed) port.postMessage(new WebMessage(reply));
                                        });
                                    } else if ("duomi_oaid".equals(request.optString("kind"))) {
                                        requestDuomiDevice(id, reply -> {
                                            if (port == legacyPort && !destroyed) port.postMessage(new WebMessage(reply));
                                        });
                                    } else if ("xuanshang_oaid".equals(request.optString("kind"))) {
                                        requestXuanshangDevice(id, reply -> {
                                            if (port == legacyPort && !destroyed) port.postMessage(new WebMessage(reply));
                                        });
                                    } else if ("taojin_oaid".equals(request.optString("kind"))) {
                                        requestTaojinDevice(id, reply -> {
                                            if (port == legacyPort && !destroyed) port.postMessage(new WebMessage(reply));
                                        });
                                    } else if ("xiangwan_oaid".equals(request.optString("kind"))) {
                                        requestEnjoyDevice(id, reply -> {
                                            if (port == legacyPort && !destroyed) port.postMessage(new WebMessage(reply));
                                        });
                                    } else {
                                        // The generic request's reply also rechecks the generation
                                        // and that the current URL is trusted.
                                        requestDevice(id, reply -> {
                                            if (application == legacyPort && !destroyed && generation == document
                                                && OriginPolicy.isTrusted(web.getUrl())) {
                                                application.postMessage(new WebMessage(reply));
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    });
                    try {
                        // The handover message has kind "xxrwb-oaid-port-v1" and carries the
                        // nonce. It is posted to the main frame with the site origin as target,
                        // and the page port is transferred with it. If posting fails, the channel
                        // is closed.
                        view.postWebMessage(new WebMessage(new JSONObject()
                            .put("kind", "xxrwb-oaid-port-v1").put("nonce", nonce).toString(),
                            new WebMessagePort[]{page}), Uri.parse("https://xxrwb.example"));
                    } catch (Exception ignored) {
                        closeLegacyChannel();
                    }
                } catch (RuntimeException e) {
                    closeLegacyChannel();
                    Toast.makeText(this, "设备接口暂未连接，请关闭后重新打开App。",
                        Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException ignored) {}
    }

    /**
     * Handles the plain "oaid" kind. It rejects concurrent use, asks for generic consent through
     * ensureConsent, sends a reading phase, and reads through OaidReader. When the reader reports
     * that the legacy identifier is needed, on API 28 or below with consent still held, it moves
     * on to requestLegacyImei, and the page receives an IMEI MD5 through sendLegacyReply instead
     * of an OAID.
     */
    private void requestDevice(String id, DeviceReply reply) {
        // The generation and URL captured here are what samePage compares in every later callback.
        long generation = document;
        String page = web.getUrl();
        // There is no queue: a second request while one runs gets an immediate busy error.
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        ensureConsent(() -> {
            // Consent may be given after the user has navigated away; the guard is then released
            // without a reply, because the page is gone.
            if (!samePage(generation, page)) {
                deviceRequestPending = false;
                return;
            }
            // The reading phase is posted before the asynchronous read so the page knows work has
            // started.
            sendReading(reply, id);
            // The first argument combines samePage and current consent into a condition handed to
            // the reader; the second receives the value, its source, an error and the legacy flag.
            oaid.read(() -> samePage(generation, page) && hasConsent(),
                (value, source, error, legacyImei) -> {
                if (!samePage(generation, page)) {
                    deviceRequestPending = false;
                    return;
                }
                // The guard stays set through the legacy flow and is released only in its result
                // callback. The page first gets an "authorizing" phase, then "reading" again once
                // the legacy read actually starts.
                if (legacyImei && Build.VERSION.SDK_INT <= 28 && hasConsent()) {
                    sendPhase(reply, id, "authorizing");
                    requestLegacyImei(true, () -> sendReading(reply, id), (legacy, reason) -> {
                        deviceRequestPending = false;
                        if (samePage(generation, page)) sendLegacyReply(reply, id, legacy, reason);
                    });
                } else {
                    deviceRequestPending = false;
                    if (samePage(generation, page)) {
                        // If consent was revoked during the read, the reader's error is replaced
                        // with a revocation message. sendReply turns a null error with an unusable
                        // value into its default error.
                        String message = hasConsent()
                            ? error
                            : "设备标识使用同意已撤回，请重新领取。";
                        sendReply(reply, id, value, message);
                    }
                }
            });
        }, () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "你未同意使用广告标识，暂时无法领取此注册任务。");
        });
    }

    /**
     * Consent for this channel's OAID path: true only when the stored int equals PRIVACY_VERSION.
     */
    private boolean hasEnjoyConsent() {
        return settings.getInt("xiangwan-oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Separate consent for this channel's legacy identifier path on API 28 and below.
     */
    private boolean hasEnjoyLegacyConsent() {
        return settings.getInt("xiangwan-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Legacy path of the xiangwan_oaid kind. It refuses while any device request, legacy
     * authorization or permission prompt is active. It then builds a LegacyPending bound to this
     * document and page, arms a 115-second timeout, and either authorizes at once with stored
     * consent or asks through a dialog. completeLegacy delivers the outcome to enjoyResult.
     */
    private void requestEnjoyLegacy(String id, DeviceReply reply) {
        if (deviceRequestPending || legacyPending != null || phonePermissionOutstanding) {
            sendReply(reply, id, null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        deviceRequestPending = true;
        // The enjoy flag routes this pending item to readEnjoyLegacy in authorizeLegacy and to
        // enjoyResult in completeLegacy.
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = true;
        pending.enjoy = true;
        pending.reading = () -> sendReading(reply, id);
        // Runs from completeLegacy. It releases the guard, stays silent if the page changed, and
        // checks consent and the phone permission again at reply time before posting deviceId,
        // imei0, imei1 and meid with an empty oaid.
        pending.enjoyResult = (device, reason) -> {
            deviceRequestPending = false;
            if (!samePage(pending.document, pending.page)) return;
            boolean permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
            // A null reason with a null device or missing consent or permission becomes a generic
            // revoked-or-invalid error; otherwise the given reason is sent.
            if (!hasEnjoyLegacyConsent() || !permission || reason != null || device == null) {
                sendReply(reply, id, null, reason == null
                    ? "享玩设备识别授权已撤回或标识无效，请重新确认。" : reason);
                return;
            }
            try {
                JSONObject value = new JSONObject()
                    .put("os", 0).put("sdk", Build.VERSION.SDK_INT).put("oaid", "")
                    .put("deviceId", device.deviceId).put("imei0", device.imei0)
                    .put("imei1", device.imei1).put("meid", device.meid);
                reply.postMessage(new JSONObject().put("id", id).put("device", value).toString());
            } catch (Exception ignored) {}
        };
        // If nothing completes first, the timeout ends the request with a timeout reason;
        // completeLegacy removes this callback on any earlier completion.
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新确认。");
        legacyPending = pending;
        // 115000 ms is 115 seconds.
        deviceHandler.postDelayed(pending.timeout, 115000);
        // With stored legacy consent no dialog appears, and authorization starts at once.
        if (hasEnjoyLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许享玩使用旧安卓设备识别码？")
            .setMessage("本机为安卓8/9。为核对享玩游戏任务和奖励，小象需要在你允许系统电话权限后，读取真实设备识别码及分别可用的两个卡槽IMEI、MEID，通过本站安全连接提供给享玩。缺失的标识留空；不读取电话号码、通讯录或通话记录，不把原始值写入手机文件或日志。你可以拒绝，继续使用其他功能，并可在隐私与设置中撤回同意。")
            .setPositiveButton("同意并授权", (d, w) -> {
                // The dialog may outlive a navigation, so the request is checked again; consent is
                // saved only when the request is still current.
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else {
                    settings.edit().putInt("xiangwan-imei-consent-version", PRIVACY_VERSION).apply();
                    authorizeLegacy(pending);
                }
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意享玩设备识别，可继续使用其他功能。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新确认。");
                showPrivacy();
            })
            .create();
        // Back or an outside tap also ends the request, so the guard is released without a button
        // press.
        pending.dialog.setOnCancelListener(d ->
            completeLegacy(pending, null, "你已取消享玩设备识别。"));
        pending.dialog.show();
    }

    /**
     * Handler of the xiangwan_oaid kind. Below API 29 it defers entirely to requestEnjoyLegacy.
     * Otherwise it takes the single-flight guard, ensures this channel's OAID consent (through a
     * dialog if needed), reads the OAID, and replies with os 0, the oaid and the SDK level.
     */
    private void requestEnjoyDevice(String id, DeviceReply reply) {
        long generation = document;
        String page = web.getUrl();
        if (Build.VERSION.SDK_INT < 29) {
            requestEnjoyLegacy(id, reply);
            return;
        }
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        // Shared by the negative button, the privacy button and cancel; it replies only if the
        // page is unchanged.
        Runnable decline = () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "未同意享玩任务的广告标识使用，可继续使用其他功能。");
        };
        // May run from a dialog click after a navigation or a revoke, so page and consent are
        // checked again before reading.
        Runnable consented = () -> {
            if (!samePage(generation, page) || !hasEnjoyConsent()) {
                deviceRequestPending = false;
                return;
            }
            sendReading(reply, id);
            oaid.read(() -> samePage(generation, page) && hasEnjoyConsent(),
                (value, source, error, fallback) -> {
                    deviceRequestPending = false;
                    if (!samePage(generation, page)) return;
                    // A value is sent only when consent still holds, the reader gave no error, and
                    // DeviceValue.isUsableOaid accepts it; otherwise the reader's error or a
                    // generic message is sent.
                    if (!hasEnjoyConsent() || error != null || !DeviceValue.isUsableOaid(value)) {
                        sendReply(reply, id, null,
                            error == null ? "未取得有效OAID或授权已撤回，请稍后重试。" : error);
                        return;
                    }
                    try {
                        JSONObject device = new JSONObject()
                            .put("os", 0).put("oaid", value).put("sdk", Build.VERSION.SDK_INT);
                        reply.postMessage(new JSONObject().put("id", id).put("device", device).toString());
                    } catch (Exception ignored) {}
                });
        };
        if (hasEnjoyConsent()) {
            consented.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许游戏任务使用广告标识？")
            .setMessage("为核对本次游戏试玩及分档奖励，小象任务宝需要按需读取手机厂商提供的OAID，并发送给本站及享玩游戏渠道。不会读取通讯录、手机号或原始IMEI，不在手机磁盘保存OAID。不同意仍可使用其他功能；可在App隐私与设置中撤回。安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。")
            .setPositiveButton("同意并查看游戏", (d, w) -> {
                // Consent is stored before the read starts, so the recheck inside consented
                // passes.
                settings.edit().putInt("xiangwan-oaid-consent-version", PRIVACY_VERSION).apply();
                consented.run();
            })
            .setNegativeButton("暂不", (d, w) -> decline.run())
            .setNeutralButton("隐私说明", (d, w) -> { decline.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> decline.run());
        dialog.show();
    }

    private boolean hasXianwanConsent() {
        return settings.getInt("xianwan-oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    private boolean hasXianwanLegacyConsent() {
        return settings.getInt("xianwan-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Legacy path of the xianwan_oaid kind, built like requestEnjoyLegacy but with the xianwan
     * flag and this channel's own legacy consent key. authorizeLegacy reads through
     * readEnjoyLegacy for this flag.
     */
    private void requestXianwanLegacy(String id, DeviceReply reply) {
        if (deviceRequestPending || legacyPending != null || phonePermissionOutstanding) {
            sendReply(reply, id, null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        deviceRequestPending = true;
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = true;
        pending.xianwan = true;
        pending.reading = () -> sendReading(reply, id);
        // Releases the guard, drops the reply if the page changed, and checks consent and the
        // phone permission again before sending.
        pending.xianwanResult = (device, reason) -> {
            deviceRequestPending = false;
            if (!samePage(pending.document, pending.page)) return;
            boolean permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
            if (!hasXianwanLegacyConsent() || !permission || reason != null || device == null) {
                sendReply(reply, id, null, reason == null
                    ? "闲玩设备识别授权已撤回或标识无效，请重新确认。" : reason);
                return;
            }
            try {
                // Same payload shape as the enjoy legacy reply: deviceId, imei0, imei1 and meid,
                // with an empty oaid.
                JSONObject value = new JSONObject()
                    .put("os", 0).put("sdk", Build.VERSION.SDK_INT).put("oaid", "")
                    .put("deviceId", device.deviceId).put("imei0", device.imei0)
                    .put("imei1", device.imei1).put("meid", device.meid);
                reply.postMessage(new JSONObject().put("id", id).put("device", value).toString());
            } catch (Exception ignored) {}
        };
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新确认。");
        legacyPending = pending;
        deviceHandler.postDelayed(pending.timeout, 115000);
        if (hasXianwanLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许闲玩使用旧安卓设备识别码？")
            .setMessage("本机为安卓8/9。为核对闲玩游戏任务和奖励，小象需要在你允许系统电话权限后，读取真实设备识别码及分别可用的两个卡槽IMEI、MEID，通过本站安全连接提供给闲玩。缺失的标识留空；不读取电话号码、通讯录或通话记录，不把原始值写入手机文件或日志。你可以拒绝，继续使用其他功能，并可在隐私与设置中撤回同意。")
            .setPositiveButton("同意并授权", (d, w) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else {
                    settings.edit().putInt("xianwan-imei-consent-version", PRIVACY_VERSION).apply();
                    authorizeLegacy(pending);
                }
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意闲玩设备识别，可继续使用其他功能。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新确认。");
                showPrivacy();
            })
            .create();
        pending.dialog.setOnCancelListener(d ->
            completeLegacy(pending, null, "你已取消闲玩设备识别。"));
        pending.dialog.show();
    }

    /**
     * Handler of the xianwan_oaid kind; below API 29 it goes to the legacy path, otherwise it
     * follows the same guard, consent, read and reply steps as requestEnjoyDevice, using the
     * xianwan consent key.
     */
    private void requestXianwanDevice(String id, DeviceReply reply) {
        long generation = document;
        String page = web.getUrl();
        if (Build.VERSION.SDK_INT < 29) {
            requestXianwanLegacy(id, reply);
            return;
        }
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        Runnable decline = () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "未同意闲玩任务的广告标识使用，可继续使用其他功能。");
        };
        Runnable consented = () -> {
            if (!samePage(generation, page) || !hasXianwanConsent()) {
                deviceRequestPending = false;
                return;
            }
            sendReading(reply, id);
            oaid.read(() -> samePage(generation, page) && hasXianwanConsent(),
                (value, source, error, fallback) -> {
                    deviceRequestPending = false;
                    if (!samePage(generation, page)) return;
                    // Reply only with current consent, no error and a usable OAID.
                    if (!hasXianwanConsent() || error != null || !DeviceValue.isUsableOaid(value)) {
                        sendReply(reply, id, null,
                            error == null ? "未取得有效OAID或授权已撤回，请稍后重试。" : error);
                        return;
                    }
                    try {
                        JSONObject device = new JSONObject()
                            .put("os", 0).put("oaid", value).put("sdk", Build.VERSION.SDK_INT);
                        reply.postMessage(new JSONObject().put("id", id).put("device", device).toString());
                    } catch (Exception ignored) {}
                });
        };
        if (hasXianwanConsent()) {
            consented.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许游戏任务使用广告标识？")
            .setMessage("为核对本次游戏试玩及分档奖励，小象任务宝需要按需读取手机厂商提供的OAID，并发送给本站及闲玩游戏渠道。不会读取通讯录、手机号或原始IMEI，不在手机磁盘保存OAID。不同意仍可使用其他功能；可在App隐私与设置中撤回。安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。")
            .setPositiveButton("同意并查看游戏", (d, w) -> {
                settings.edit().putInt("xianwan-oaid-consent-version", PRIVACY_VERSION).apply();
                consented.run();
            })
            .setNegativeButton("暂不", (d, w) -> decline.run())
            .setNeutralButton("隐私说明", (d, w) -> { decline.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> decline.run());
        dialog.show();
    }

    private boolean hasTaojinConsent() {
        return settings.getInt("taojin-oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    private boolean hasTaojinLegacyConsent() {
        return settings.getInt("taojin-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Legacy path of the taojin_oaid kind. Its result carries two strings instead of a device
     * object: a device id, which must pass DeviceValue.isUsableTaojinDeviceId, and an IMEI that
     * may be null.
     */
    private void requestTaojinLegacy(String id, DeviceReply reply) {
        if (deviceRequestPending || legacyPending != null || phonePermissionOutstanding) {
            sendReply(reply, id, null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        deviceRequestPending = true;
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = true;
        pending.taojin = true;
        pending.reading = () -> sendReading(reply, id);
        // Runs from completeLegacy through its four-argument form, which passes the device id and
        // IMEI only when the reason is null.
        pending.taojinResult = (deviceId, imei, reason) -> {
            deviceRequestPending = false;
            if (!samePage(pending.document, pending.page)) return;
            if (!hasTaojinLegacyConsent() || reason != null || !DeviceValue.isUsableTaojinDeviceId(deviceId)) {
                sendReply(reply, id, null, reason == null
                    ? "设备识别授权已撤回或标识无效，请重新确认。" : reason);
                return;
            }
            try {
                // The payload sends the device id as "imei" and the second value as "getImei"
                // (empty when null), together with the model, release name and screen size.
                JSONObject value = new JSONObject()
                    .put("os", 0).put("sdk", Build.VERSION.SDK_INT).put("imei", deviceId)
                    .put("getImei", imei == null ? "" : imei).put("oaid", "")
                    .put("model", Build.MODEL).put("sysVer", Build.VERSION.RELEASE)
                    .put("resolution", getResources().getDisplayMetrics().widthPixels
                        + "x" + getResources().getDisplayMetrics().heightPixels);
                reply.postMessage(new JSONObject().put("id", id).put("device", value).toString());
            } catch (Exception ignored) {}
        };
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新确认。");
        legacyPending = pending;
        deviceHandler.postDelayed(pending.timeout, 115000);
        if (hasTaojinLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许91试玩使用旧安卓设备识别码？")
            .setMessage("本机为安卓8/9。为核对91淘金游戏试玩及奖励，小象需要在你允许系统电话权限后读取原始设备识别码（IMEI或MEID），连同型号、系统版本和分辨率，通过本站安全连接提供给91淘金。此渠道需要原始识别码；不读取电话号码、通讯录或通话记录，不写入手机文件或日志。你可以拒绝，继续使用其他功能，并可在隐私与设置中撤回同意。")
            .setPositiveButton("同意并授权", (d, w) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else {
                    settings.edit().putInt("taojin-imei-consent-version", PRIVACY_VERSION).apply();
                    authorizeLegacy(pending);
                }
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意91试玩设备识别，可继续使用其他功能。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新确认。");
                showPrivacy();
            })
            .create();
        pending.dialog.setOnCancelListener(d ->
            completeLegacy(pending, null, "你已取消91试玩设备识别。"));
        pending.dialog.show();
    }

    /**
     * Handler of the taojin_oaid kind. It reads through readForTaojin instead of read, and the
     * device payload also carries the model, release name and screen resolution.
     */
    private void requestTaojinDevice(String id, DeviceReply reply) {
        long generation = document;
        String page = web.getUrl();
        if (Build.VERSION.SDK_INT < 29) {
            requestTaojinLegacy(id, reply);
            return;
        }
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        Runnable decline = () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "未同意91淘金任务的广告标识使用，可继续使用其他功能。");
        };
        Runnable consented = () -> {
            if (!samePage(generation, page) || !hasTaojinConsent()) {
                deviceRequestPending = false;
                return;
            }
            sendReading(reply, id);
            // Same keep-going condition as the other channels, built on this channel's consent
            // key.
            oaid.readForTaojin(() -> samePage(generation, page) && hasTaojinConsent(),
                (value,
                 source,
                 error,
                 fallback) -> {
                    deviceRequestPending = false;
                    if (!samePage(generation, page)) return;
                    if (!hasTaojinConsent() || error != null || !DeviceValue.isUsableOaid(value)) {
                        sendReply(reply, id, null,
                            error == null ? "未取得有效OAID或授权已撤回，请稍后重试。" : error);
                        return;
                    }
                    try {
                        JSONObject device = new JSONObject()
                            .put("os", 0).put("oaid", value).put("sdk", Build.VERSION.SDK_INT)
                            .put("model", Build.MODEL).put("sysVer", Build.VERSION.RELEASE)
                            .put("resolution", getResources().getDisplayMetrics().widthPixels
                                + "x" + getResources().getDisplayMetrics().heightPixels);
                        reply.postMessage(new JSONObject().put("id", id).put("device", device).toString());
                    } catch (Exception ignored) {}
                });
        };
        if (hasTaojinConsent()) {
            consented.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许游戏任务使用广告标识？")
            .setMessage("为核对本次游戏试玩及分档奖励，小象任务宝需要按需读取手机厂商提供的OAID，连同手机型号、系统版本和屏幕分辨率发送给本站及91淘金游戏渠道。不会读取通讯录、手机号或原始IMEI，不在手机磁盘保存OAID。不同意仍可使用其他功能；可在App隐私与设置中撤回。安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。")
            .setPositiveButton("同意并查看游戏", (d, w) -> {
                settings.edit().putInt("taojin-oaid-consent-version", PRIVACY_VERSION).apply();
                consented.run();
            })
            .setNegativeButton("暂不", (d, w) -> decline.run())
            .setNeutralButton("隐私说明", (d, w) -> { decline.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> decline.run());
        dialog.show();
    }

    private boolean hasXuanshangConsent() {
        return settings.getInt("xuanshang-oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    private boolean hasXuanshangLegacyConsent() {
        return settings.getInt("xuanshang-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Legacy path of the xuanshang_oaid kind. The result carries a device object whose deviceId,
     * imei1 and imei2 are sent together with the model and release name.
     */
    private void requestXuanshangLegacy(String id, DeviceReply reply) {
        if (deviceRequestPending || legacyPending != null || phonePermissionOutstanding) {
            sendReply(reply, id, null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        deviceRequestPending = true;
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = true;
        pending.xuanshang = true;
        pending.reading = () -> sendReading(reply, id);
        // Releases the guard, drops the reply on a page change, and requires current legacy
        // consent, no reason and a non-null device.
        pending.xuanshangResult = (device, reason) -> {
            deviceRequestPending = false;
            if (!samePage(pending.document, pending.page)) return;
            if (!hasXuanshangLegacyConsent() || reason != null || device == null) {
                sendReply(reply, id, null, reason == null
                    ? "设备识别授权已撤回或标识无效，请重新确认。" : reason);
                return;
            }
            try {
                JSONObject value = new JSONObject()
                    .put("os", 0).put("sdk", Build.VERSION.SDK_INT).put("oaid", "")
                    .put("deviceId", device.deviceId).put("imei1", device.imei1)
                    .put("imei2", device.imei2).put("model", Build.MODEL)
                    .put("sysVer", Build.VERSION.RELEASE);
                reply.postMessage(new JSONObject().put("id", id).put("device", value).toString());
            } catch (Exception ignored) {}
        };
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新确认。");
        legacyPending = pending;
        deviceHandler.postDelayed(pending.timeout, 115000);
        if (hasXuanshangLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许趣悬赏使用旧安卓设备识别码？")
            .setMessage("本机为安卓8/9。为核对趣悬赏任务及审核奖励，小象需要在你允许系统电话权限后，分别读取手机设备识别码及可用的两个卡槽IMEI，连同型号和系统版本，通过本站安全连接提供给趣悬赏。此渠道需要原始设备识别码；不读取电话号码、通讯录或通话记录，不写入手机文件或日志。你可以拒绝，继续使用其他功能，并可在隐私与设置中撤回同意。")
            .setPositiveButton("同意并授权", (d, w) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else {
                    settings.edit().putInt("xuanshang-imei-consent-version", PRIVACY_VERSION).apply();
                    authorizeLegacy(pending);
                }
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意趣悬赏设备识别，可继续使用其他功能。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新确认。");
                showPrivacy();
            })
            .create();
        pending.dialog.setOnCancelListener(d ->
            completeLegacy(pending, null, "你已取消趣悬赏设备识别。"));
        pending.dialog.show();
    }

    /**
     * Handler of the xuanshang_oaid kind; the modern reply adds the model and release name to the
     * OAID payload.
     */
    private void requestXuanshangDevice(String id, DeviceReply reply) {
        long generation = document;
        String page = web.getUrl();
        if (Build.VERSION.SDK_INT < 29) {
            requestXuanshangLegacy(id, reply);
            return;
        }
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        Runnable decline = () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "未同意趣悬赏任务的广告标识使用，可继续使用其他功能。");
        };
        Runnable consented = () -> {
            if (!samePage(generation, page) || !hasXuanshangConsent()) {
                deviceRequestPending = false;
                return;
            }
            sendReading(reply, id);
            oaid.read(() -> samePage(generation, page) && hasXuanshangConsent(),
                (value, source, error, fallback) -> {
                    deviceRequestPending = false;
                    if (!samePage(generation, page)) return;
                    if (!hasXuanshangConsent() || error != null || !DeviceValue.isUsableOaid(value)) {
                        sendReply(reply, id, null,
                            error == null ? "未取得有效OAID或授权已撤回，请稍后重试。" : error);
                        return;
                    }
                    try {
                        JSONObject device = new JSONObject()
                            .put("os", 0).put("oaid", value).put("sdk", Build.VERSION.SDK_INT)
                            .put("model", Build.MODEL).put("sysVer", Build.VERSION.RELEASE);
                        reply.postMessage(new JSONObject().put("id", id).put("device", device).toString());
                    } catch (Exception ignored) {}
                });
        };
        if (hasXuanshangConsent()) {
            consented.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许趣悬赏使用广告标识？")
            .setMessage("为核对本次悬赏任务及审核奖励，小象任务宝需要按需读取手机厂商提供的OAID，连同手机型号、系统版本发送给本站及趣悬赏渠道。不会读取通讯录、手机号或原始IMEI，不在手机磁盘保存OAID。不同意仍可使用其他功能；可在App隐私与设置中撤回。安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。")
            .setPositiveButton("同意并查看任务", (d, w) -> {
                settings.edit().putInt("xuanshang-oaid-consent-version", PRIVACY_VERSION).apply();
                consented.run();
            })
            .setNegativeButton("暂不", (d, w) -> decline.run())
            .setNeutralButton("隐私说明", (d, w) -> { decline.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> decline.run());
        dialog.show();
    }

    private boolean hasJinshangConsent() {
        return settings.getInt("jinshang-oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    private boolean hasJinshangLegacyConsent() {
        return settings.getInt("jinshang-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Legacy path of the jinshang_oaid kind. authorizeLegacy reads through readDuomiLegacy for
     * this flag, and the reply carries a single imei.
     */
    private void requestJinshangLegacy(String id, DeviceReply reply) {
        if (deviceRequestPending || legacyPending != null || phonePermissionOutstanding) {
            sendReply(reply, id, null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        deviceRequestPending = true;
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = true;
        pending.jinshang = true;
        pending.reading = () -> sendReading(reply, id);
        pending.jinshangResult = (device, reason) -> {
            deviceRequestPending = false;
            if (!samePage(pending.document, pending.page)) return;
            if (!hasJinshangLegacyConsent() || reason != null || device == null) {
                sendReply(reply, id, null, reason == null
                    ? "设备识别授权已撤回或标识无效，请重新确认。" : reason);
                return;
            }
            try {
                // The imei field takes imei1 and falls back to imei2 when imei1 is empty; for
                // example, an empty imei1 with imei2 "86…" sends imei2.
                JSONObject value = new JSONObject()
                    .put("os", 0).put("sdk", Build.VERSION.SDK_INT).put("oaid", "")
                    .put("imei", device.imei1.isEmpty() ? device.imei2 : device.imei1);
                reply.postMessage(new JSONObject().put("id", id).put("device", value).toString());
            } catch (Exception ignored) {}
        };
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新确认。");
        legacyPending = pending;
        deviceHandler.postDelayed(pending.timeout, 115000);
        if (hasJinshangLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许金赏赏使用旧安卓设备识别码？")
            .setMessage("本机为安卓8/9。为核对金赏赏任务及审核奖励，小象需要在你允许系统电话权限后，读取有效的卡槽IMEI，通过本站安全连接提供给金赏赏。此渠道需要原始设备识别码；不读取电话号码、通讯录或通话记录，不写入手机文件或日志。你可以拒绝，继续使用其他功能，并可在隐私与设置中撤回同意。")
            .setPositiveButton("同意并授权", (d, w) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else {
                    settings.edit().putInt("jinshang-imei-consent-version", PRIVACY_VERSION).apply();
                    authorizeLegacy(pending);
                }
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意金赏赏设备识别，可继续使用其他功能。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新确认。");
                showPrivacy();
            })
            .create();
        pending.dialog.setOnCancelListener(d ->
            completeLegacy(pending, null, "你已取消金赏赏设备识别。"));
        pending.dialog.show();
    }

    /**
     * Handler of the jinshang_oaid kind. Before any other step it requires the current page path
     * to be /jinshang.html, with a null URL treated as an empty string and refused. It then splits
     * by API level like the other channels.
     */
    private void requestJinshangDevice(String id, DeviceReply reply) {
        long generation = document;
        String page = web.getUrl();
        // This path check runs before the API split, so it applies to the legacy path as well.
        if (!"/jinshang.html".equals(Uri.parse(page == null ? "" : page).getPath())) {
            sendReply(reply, id, null, "请从小象悬赏任务页面确认授权。");
            return;
        }
        if (Build.VERSION.SDK_INT < 29) {
            requestJinshangLegacy(id, reply);
            return;
        }
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        Runnable decline = () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "未同意金赏赏任务的广告标识使用，可继续使用其他功能。");
        };
        Runnable consented = () -> {
            if (!samePage(generation, page) || !hasJinshangConsent()) {
                deviceRequestPending = false;
                return;
            }
            sendReading(reply, id);
            oaid.read(() -> samePage(generation, page) && hasJinshangConsent(),
                (value, source, error, fallback) -> {
                    deviceRequestPending = false;
                    if (!samePage(generation, page)) return;
                    if (!hasJinshangConsent() || error != null || !DeviceValue.isUsableOaid(value)) {
                        sendReply(reply, id, null,
                            error == null ? "未取得有效OAID或授权已撤回，请稍后重试。" : error);
                        return;
                    }
                    try {
                        JSONObject device = new JSONObject()
                            .put("os", 0).put("oaid", value).put("sdk", Build.VERSION.SDK_INT);
                        reply.postMessage(new JSONObject().put("id", id).put("device", device).toString());
                    } catch (Exception ignored) {}
                });
        };
        if (hasJinshangConsent()) {
            consented.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许金赏赏使用广告标识？")
            .setMessage("为核对本次悬赏任务及审核奖励，小象任务宝需要按需读取手机厂商提供的OAID发送给本站及金赏赏渠道。不会读取通讯录、手机号或原始IMEI，不在手机磁盘保存OAID。不同意仍可使用其他功能；可在App隐私与设置中撤回。安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。")
            .setPositiveButton("同意并查看任务", (d, w) -> {
                settings.edit().putInt("jinshang-oaid-consent-version", PRIVACY_VERSION).apply();
                consented.run();
            })
            .setNegativeButton("暂不", (d, w) -> decline.run())
            .setNeutralButton("隐私说明", (d, w) -> { decline.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> decline.run());
        dialog.show();
    }

    private boolean hasDuomiConsent() {
        return settings.getInt("duomi-oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    private boolean hasDuomiLegacyConsent() {
        return settings.getInt("duomi-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Legacy path of the duomi_oaid kind; the reply carries imei1 and imei2 with an empty oaid.
     */
    private void requestDuomiLegacy(String id, DeviceReply reply) {
        if (deviceRequestPending || legacyPending != null || phonePermissionOutstanding) {
            sendReply(reply, id, null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        deviceRequestPending = true;
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = true;
        pending.duomi = true;
        pending.reading = () -> sendReading(reply, id);
        pending.duomiResult = (device, reason) -> {
            deviceRequestPending = false;
            if (!samePage(pending.document, pending.page)) return;
            if (!hasDuomiLegacyConsent() || reason != null || device == null) {
                sendReply(reply, id, null, reason == null
                    ? "设备识别授权已撤回或标识无效，请重新确认。" : reason);
                return;
            }
            try {
                JSONObject value = new JSONObject()
                    .put("os", 0).put("sdk", Build.VERSION.SDK_INT).put("oaid", "")
                    .put("imei1", device.imei1).put("imei2", device.imei2);
                reply.postMessage(new JSONObject().put("id", id).put("device", value).toString());
            } catch (Exception ignored) {}
        };
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新确认。");
        legacyPending = pending;
        deviceHandler.postDelayed(pending.timeout, 115000);
        if (hasDuomiLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许多米使用旧安卓设备识别码？")
            .setMessage("本机为安卓8/9。为核对多米任务及审核奖励，小象需要在你允许系统电话权限后，分别读取可用的两个卡槽IMEI，通过本站安全连接提供给多米。此渠道需要原始设备识别码；不读取电话号码、通讯录或通话记录，不写入手机文件或日志。你可以拒绝，继续使用其他功能，并可在隐私与设置中撤回同意。")
            .setPositiveButton("同意并授权", (d, w) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else {
                    settings.edit().putInt("duomi-imei-consent-version", PRIVACY_VERSION).apply();
                    authorizeLegacy(pending);
                }
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意多米设备识别，可继续使用其他功能。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新确认。");
                showPrivacy();
            })
            .create();
        pending.dialog.setOnCancelListener(d ->
            completeLegacy(pending, null, "你已取消多米设备识别。"));
        pending.dialog.show();
    }

    /**
     * Handler of the duomi_oaid kind; below API 29 it uses the legacy path, otherwise an OAID read
     * with this channel's consent key.
     */
    private void requestDuomiDevice(String id, DeviceReply reply) {
        long generation = document;
        String page = web.getUrl();
        if (Build.VERSION.SDK_INT < 29) {
            requestDuomiLegacy(id, reply);
            return;
        }
        if (deviceRequestPending) {
            sendReply(reply, id, null, "设备接口正在使用，请稍后再试。");
            return;
        }
        deviceRequestPending = true;
        Runnable decline = () -> {
            deviceRequestPending = false;
            if (samePage(generation, page)) sendReply(reply, id, null,
                "未同意多米任务的广告标识使用，可继续使用其他功能。");
        };
        Runnable consented = () -> {
            if (!samePage(generation, page) || !hasDuomiConsent()) {
                deviceRequestPending = false;
                return;
            }
            sendReading(reply, id);
            oaid.read(() -> samePage(generation, page) && hasDuomiConsent(),
                (value, source, error, fallback) -> {
                    deviceRequestPending = false;
                    if (!samePage(generation, page)) return;
                    if (!hasDuomiConsent() || error != null || !DeviceValue.isUsableOaid(value)) {
                        sendReply(reply, id, null,
                            error == null ? "未取得有效OAID或授权已撤回，请稍后重试。" : error);
                        return;
                    }
                    try {
                        JSONObject device = new JSONObject()
                            .put("os", 0).put("oaid", value).put("sdk", Build.VERSION.SDK_INT);
                        reply.postMessage(new JSONObject().put("id", id).put("device", device).toString());
                    } catch (Exception ignored) {}
                });
        };
        if (hasDuomiConsent()) {
            consented.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许多米使用广告标识？")
            .setMessage("为核对本次游戏任务及领奖，小象任务宝需要按需读取手机厂商提供的OAID发送给本站及多米渠道。不会读取通讯录、手机号或原始IMEI，不在手机磁盘保存OAID。不同意仍可使用其他功能；可在App隐私与设置中撤回。安卓10及以上原接口不可用时，会使用友盟组件自动尝试读取同一OAID。")
            .setPositiveButton("同意并查看任务", (d, w) -> {
                settings.edit().putInt("duomi-oaid-consent-version", PRIVACY_VERSION).apply();
                consented.run();
            })
            .setNegativeButton("暂不", (d, w) -> decline.run())
            .setNeutralButton("隐私说明", (d, w) -> { decline.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> decline.run());
        dialog.show();
    }

    /**
     * Raising the generation makes any launch callback still in flight drop its result; the token
     * is cleared, so later close requests no longer match, and the static session is revoked.
     */
    private void closeDuomiHost() {
        duomiGeneration++;
        duomiLaunchToken = null;
        DuomiSession.revoke();
    }

    /**
     * Consent that matches the path this device would use: OAID consent on API 29 and above,
     * otherwise legacy consent plus a granted phone permission.
     */
    private boolean duomiConsentCurrent() {
        if (Build.VERSION.SDK_INT >= 29) {
            return hasDuomiConsent();
        }
        return hasDuomiLegacyConsent()
            && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles duomi_open and duomi_close. It returns false for other kinds so the caller keeps
     * dispatching, and true otherwise, including when a request is rejected without a reply.
     */
    private boolean handleDuomiHost(JSONObject request, DeviceReply reply) {
        String kind = request.optString("kind");
        if (!"duomi_open".equals(kind) && !"duomi_close".equals(kind)) {
            return false;
        }
        JSONObject payload = request.optJSONObject("payload");
        String token = payload == null ? "" : payload.optString("launchToken");
        // The launch token must be exactly 64 lowercase hex characters; anything else is swallowed
        // silently.
        if (!token.matches("[a-f0-9]{64}")) return true;
        if ("duomi_close".equals(kind)) {
            // A close acts only for the token now open, so a late close from an earlier launch has
            // no effect.
            if (token.equals(duomiLaunchToken)) {
                closeDuomiHost();
            }
            return true;
        }
        String id = request.optString("id");
        String owner = payload.optString("owner");
        String page = web.getUrl();
        long generation = document;
        // owner must be 1 to 40 letters, digits, hyphens or underscores, and consent must be
        // current, or the page is told to confirm authorization first.
        if (!owner.matches("[-A-Za-z0-9_]{1,40}") || !duomiConsentCurrent()) {
            sendReply(reply, id, null, "请先在小象确认多米设备授权。");
            return true;
        }
        // Any earlier launch is closed first, so its pending callback sees a changed generation;
        // the new token is then recorded.
        closeDuomiHost();
        duomiLaunchToken = token;
        long hostGeneration = duomiGeneration;
        // The launch request runs on the worker thread. Any exception leaves the challenge null,
        // which the UI step treats as failure.
        duomiWorker.execute(() -> {
            JSONObject challenge = null;
            try {
                challenge = DuomiNativeClient.request("launch",
                    new JSONObject().put("launchToken", token));
            } catch (Exception ignored) {}
            final JSONObject ready = challenge;
            runOnUiThread(() -> {
                // Dropped silently when another open, a close or a navigation happened meanwhile.
                if (hostGeneration != duomiGeneration || !samePage(generation, page)) return;
                if (!duomiConsentCurrent() || ready == null) {
                    closeDuomiHost();
                    sendReply(reply, id, null, "任务入口暂不可用，请返回后重新进入。");
                    return;
                }
                try {
                    // Only the session handle travels in the intent, not the challenge itself.
                    DuomiSession session = DuomiSession.create(ready, owner);
                    startActivity(new Intent(this, DuomiActivity.class)
                        .putExtra("handle", session.handle));
                    // Success reply: the request id with "opened": true. A failure to create the
                    // session closes the host and sends an error instead.
                    reply.postMessage(new JSONObject().put("id", id).put("opened", true).toString());
                } catch (Exception e) {
                    closeDuomiHost();
                    sendReply(reply, id, null, "任务入口校验未通过，请重新进入。");
                }
            });
        });
        return true;
    }

    /**
     * Same teardown as closeDuomiHost for the xianwan launch host: raise the generation, clear the
     * token, revoke the session.
     */
    private void closeXianwanHost() {
        xianwanGeneration++;
        xianwanLaunchToken = null;
        XianwanSession.revoke();
    }

    /**
     * Consent for the xianwan launch, chosen by API level as in duomiConsentCurrent.
     */
    private boolean xianwanConsentCurrent() {
        if (Build.VERSION.SDK_INT >= 29) return hasXianwanConsent();
        return hasXianwanLegacyConsent()
            && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles xianwan_open and xianwan_close with the same token, owner, consent and generation
     * rules as handleDuomiHost, on its own worker and state.
     */
    private boolean handleXianwanHost(JSONObject request, DeviceReply reply) {
        String kind = request.optString("kind");
        if (!"xianwan_open".equals(kind) && !"xianwan_close".equals(kind)) return false;
        JSONObject payload = request.optJSONObject("payload");
        String token = payload == null ? "" : payload.optString("launchToken");
        // Tokens other than 64 lowercase hex characters are consumed without a reply.
        if (!token.matches("[a-f0-9]{64}")) return true;
        if ("xianwan_close".equals(kind)) {
            if (token.equals(xianwanLaunchToken)) closeXianwanHost();
            return true;
        }
        String id = request.optString("id");
        String owner = payload.optString("owner");
        String page = web.getUrl();
        long generation = document;
        if (!owner.matches("[-A-Za-z0-9_]{1,40}") || !xianwanConsentCurrent()) {
            sendReply(reply, id, null, "请先在小象确认闲玩设备授权。");
            return true;
        }
        closeXianwanHost();
        xianwanLaunchToken = token;
        long hostGeneration = xianwanGeneration;
        // Worker result is brought back to the UI thread, where it is checked against the
        // generation and the page.
        xianwanWorker.execute(() -> {
            JSONObject challenge = null;
            try {
                challenge = XianwanNativeClient.request("launch",
                    new JSONObject().put("launchToken", token));
            } catch (Exception ignored) {}
            final JSONObject ready = challenge;
            runOnUiThread(() -> {
                if (hostGeneration != xianwanGeneration || !samePage(generation, page)) return;
                if (!xianwanConsentCurrent() || ready == null) {
                    closeXianwanHost();
                    sendReply(reply, id, null, "任务入口暂不可用，请返回后重新进入。");
                    return;
                }
                try {
                    XianwanSession session = XianwanSession.create(ready, owner);
                    startActivity(new Intent(this, XianwanActivity.class)
                        .putExtra("handle", session.handle));
                    reply.postMessage(new JSONObject().put("id", id).put("opened", true).toString());
                } catch (Exception ignored) {
                    closeXianwanHost();
                    sendReply(reply, id, null, "任务入口校验未通过，请重新进入。");
                }
            });
        });
        return true;
    }

    /**
     * One-method reply sink, adapted from the listener's reply proxy or from a guarded port
     * wrapper.
     */
    private interface DeviceReply { void postMessage(String value); }

    /**
     * True only when the activity is alive, the captured generation equals document, and the
     * captured URL is non-null, equal to the current URL and trusted. After a reload, generation 5
     * against document 6 is false even though the URL is the same.
     */
    private boolean samePage(long generation, String page) {
        return !destroyed && generation == document && page != null && page.equals(web.getUrl())
            && OriginPolicy.isTrusted(page);
    }

    private void sendReading(DeviceReply reply, String id) {
        sendPhase(reply, id, "reading");
    }

    /**
     * Posts {"id":…, "phase":…}. JSON and posting errors are swallowed, so a phase message can be
     * lost without notice.
     */
    private void sendPhase(DeviceReply reply, String id, String phase) {
        try {
            reply.postMessage(new JSONObject().put("id", id).put("phase", phase).toString());
        } catch (Exception ignored) {}
    }

    /**
     * Builds the reply for the generic legacy fallback. It sends {"device":{"os":0,"imeiMd5":…}}
     * only when there is no reason, both generic and legacy consent are held, and
     * DeviceValue.isUsableImeiMd5 accepts the value; otherwise it sends an error.
     */
    private void sendLegacyReply(DeviceReply reply, String id, String md5, String reason) {
        try {
            JSONObject output = new JSONObject().put("id", id);
            if (reason != null || !hasConsent() || !hasLegacyConsent()
                || !DeviceValue.isUsableImeiMd5(md5)) {
                output.put("error", reason == null
                    ? "设备识别授权已撤回或标识无效，请重新领取。" : reason);
            } else {
                output.put("device", new JSONObject()
                    .put("os", 0).put("imeiMd5", md5));
            }
            reply.postMessage(output.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Legacy consent used by the generic fallback and the diagnostics check.
     */
    private boolean hasLegacyConsent() {
        return settings.getInt("legacy-imei-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Callback for the generic legacy read: a value, or null with a reason.
     */
    private interface LegacyResult { void complete(String value, String reason); }

    /**
     * Starts a generic legacy authorization, used by requestDevice with needPage true and by
     * diagnostics with needPage false. Unlike the channel paths it does not touch
     * deviceRequestPending. It arms the same 115-second timeout, then authorizes at once with
     * stored consent or shows a consent dialog.
     */
    private void requestLegacyImei(boolean needPage,
                                   Runnable reading,
                                   LegacyResult result) {
        // Above API 28 the result is an immediate error, with no dialog.
        if (Build.VERSION.SDK_INT > 28) {
            result.complete(null, "此系统不支持该备用识别方式，请使用支持OAID的安卓手机。");
            return;
        }
        // Another legacy authorization or an open permission prompt makes this call fail at once
        // rather than wait.
        if (legacyPending != null || phonePermissionOutstanding) {
            result.complete(null, "设备授权仍在处理中，请稍后重试。");
            return;
        }
        LegacyPending pending = new LegacyPending();
        pending.document = document;
        pending.page = web.getUrl();
        pending.requirePage = needPage;
        pending.result = result;
        pending.reading = reading;
        pending.timeout = () -> completeLegacy(pending, null, "设备授权等待超时，请重新领取。");
        legacyPending = pending;
        deviceHandler.postDelayed(pending.timeout, 115000);
        if (hasLegacyConsent()) {
            authorizeLegacy(pending);
            return;
        }
        pending.dialog = new AlertDialog.Builder(this)
            .setTitle("允许旧版安卓备用识别？")
            .setMessage("当前系统未提供可用的OAID。安卓8/9可在你单独同意后读取设备识别码（IMEI），并只把其MD5摘要用于本站及芒果渠道核对本次注册。系统接下来可能询问电话权限；本功能不读取电话号码、联系人或通话记录。拒绝仍可使用其他功能。" + OAID_BACKUP_NOTICE)
            .setPositiveButton("同意并授权", (d, w) -> {
                // A click after the request was completed (by timeout or navigation) does nothing;
                // otherwise consent is stored and authorization starts.
                if (legacyPending != pending) return;
                settings.edit().putInt("legacy-imei-consent-version", PRIVACY_VERSION).apply();
                authorizeLegacy(pending);
            })
            .setNegativeButton("暂不", (d, w) -> completeLegacy(pending, null, "你未同意备用设备识别，暂时无法领取此注册任务。"))
            .setNeutralButton("隐私说明", (d, w) -> {
                completeLegacy(pending, null, "请阅读隐私说明后重新领取。");
                showPrivacy();
            })
            .create();
        pending.dialog.setOnCancelListener(d -> completeLegacy(pending, null, "你已取消备用设备识别。"));
        pending.dialog.show();
    }

    /**
     * True while this exact item is still the active one and the activity is alive; when
     * requirePage is set, the original page must also still be showing.
     */
    private boolean legacyCurrent(LegacyPending pending) {
        return !destroyed && legacyPending == pending
            && (!pending.requirePage || samePage(pending.document, pending.page));
    }

    /**
     * Consent check matched to the item's channel flag, tested in a fixed order. With no flag set,
     * as for the generic fallback, both generic OAID consent and legacy consent are required.
     */
    private boolean legacyConsentValid(LegacyPending pending) {
        if (pending.jinshang) return hasJinshangLegacyConsent();
        if (pending.xianwan) return hasXianwanLegacyConsent();
        if (pending.enjoy) return hasEnjoyLegacyConsent();
        if (pending.duomi) return hasDuomiLegacyConsent();
        if (pending.xuanshang) return hasXuanshangLegacyConsent();
        if (pending.taojin) return hasTaojinLegacyConsent();
        return hasConsent() && hasLegacyConsent();
    }

    /**
     * Entered from stored consent, from a dialog's positive button, and again after the permission
     * result. It returns at once while a prompt is open or the read has begun, so repeated calls
     * start only one read. It rechecks the page, consent and API level, asks for READ_PHONE_STATE
     * if needed, then starts the read that matches the item's channel flag.
     */
    private void authorizeLegacy(LegacyPending pending) {
        if (phonePermissionOutstanding || pending.readingStarted) return;
        if (!legacyCurrent(pending)) {
            completeLegacy(pending, null, "页面已变化，请重新领取。");
            return;
        }
        // The API level is checked again because this can run after an asynchronous permission
        // prompt.
        if (!legacyConsentValid(pending) || Build.VERSION.SDK_INT > 28) {
            completeLegacy(pending, null, "设备识别授权已撤回或当前系统不支持，请重新领取。");
            return;
        }
        int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request; onRequestPermissionsResult clears it and calls
            // this method again.
            phonePermissionOutstanding = true;
            try {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    LEGACY_PHONE_REQUEST);
            } catch (RuntimeException e) {
                // If the request throws, the flag is cleared so later authorizations are not
                // blocked forever, and the item ends with an error.
                phonePermissionOutstanding = false;
                completeLegacy(pending, null, "系统未能打开设备识别授权，请稍后重试。");
            }
            return;
        }
        // Marked before the read so that a repeat call returns early.
        pending.readingStarted = true;
        pending.reading.run();
        if (pending.enjoy) {
            // completeLegacy clears active, so this condition turns false as soon as the item ends
            // or consent is withdrawn.
            oaid.readEnjoyLegacy(() -> pending.active && hasEnjoyLegacyConsent(),
                (value, reason) -> {
                    if (!legacyCurrent(pending)) {
                        completeLegacy(pending, null, "页面已变化，请重新确认。");
                    } else if (!hasEnjoyLegacyConsent()) {
                        completeLegacy(pending, null, "享玩设备识别授权已撤回，请重新确认。");
                    } else {
                        // The device is kept on the item; completeLegacy hands it to the result
                        // only when the reason is null.
                        pending.enjoyDevice = value;
                        completeLegacy(pending, null, reason);
                    }
                });
            return;
        }
        if (pending.jinshang) {
            // This flag reads through readDuomiLegacy, and the device is kept as jinshangDevice.
            oaid.readDuomiLegacy(() -> pending.active && hasJinshangLegacyConsent(),
                (value, reason) -> {
                    if (!legacyCurrent(pending)) {
                        completeLegacy(pending, null, "页面已变化，请重新确认。");
                    } else if (!hasJinshangLegacyConsent()) {
                        completeLegacy(pending, null, "金赏赏设备识别授权已撤回，请重新确认。");
                    } else {
                        pending.jinshangDevice = value;
                        completeLegacy(pending, null, reason);
                    }
                });
            return;
        }
        if (pending.xianwan) {
            // This flag reads through readEnjoyLegacy, the same reader as the enjoy flag, with its
            // own consent key.
            oaid.readEnjoyLegacy(() -> pending.active && hasXianwanLegacyConsent(),
                (value, reason) -> {
                    if (!legacyCurrent(pending)) {
                        completeLegacy(pending, null, "页面已变化，请重新确认。");
                    } else if (!hasXianwanLegacyConsent()) {
                        completeLegacy(pending, null, "闲玩设备识别授权已撤回，请重新确认。");
                    } else {
                        pending.xianwanDevice = value;
                        completeLegacy(pending, null, reason);
                    }
                });
            return;
        }
        if (pending.duomi) {
            oaid.readDuomiLegacy(() -> pending.active && hasDuomiLegacyConsent(),
                (value, reason) -> {
                    if (!legacyCurrent(pending)) {
                        completeLegacy(pending, null, "页面已变化，请重新确认。");
                    } else if (!hasDuomiLegacyConsent()) {
                        completeLegacy(pending, null, "多米设备识别授权已撤回，请重新确认。");
                    } else {
                        pending.duomiDevice = value;
                        completeLegacy(pending, null, reason);
                    }
                });
            return;
        }
        if (pending.xuanshang) {
            // The xuanshang and taojin readers receive a consent snapshot taken now, not a
            // condition; consent is checked again in the callback.
            oaid.readXuanshangLegacy(hasXuanshangLegacyConsent(), (value, reason) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else if (!hasXuanshangLegacyConsent()) {
                    completeLegacy(pending, null, "趣悬赏设备识别授权已撤回，请重新确认。");
                } else {
                    pending.xuanshangDevice = value;
                    completeLegacy(pending, null, reason);
                }
            });
            return;
        }
        if (pending.taojin) {
            oaid.readTaojinLegacy(hasTaojinLegacyConsent(), (deviceId, imei, reason) -> {
                if (!legacyCurrent(pending)) {
                    completeLegacy(pending, null, "页面已变化，请重新确认。");
                } else if (!hasTaojinLegacyConsent()) {
                    completeLegacy(pending, null, "91试玩设备识别授权已撤回，请重新确认。");
                } else {
                    // The four-argument form carries both the device id and the IMEI to
                    // taojinResult.
                    completeLegacy(pending, deviceId, imei, reason);
                }
            });
            return;
        }
        // Generic fallback: the MD5 is withheld and a revoked reason is sent if either consent
        // vanished during the read.
        oaid.readLegacyImei(hasConsent() && hasLegacyConsent(), (md5, reason) -> {
            if (!legacyCurrent(pending)) {
                completeLegacy(pending, null, "页面已变化，请重新领取。");
            } else {
                completeLegacy(pending,
                    !hasConsent() || !hasLegacyConsent() ? null : md5,
                    !hasConsent() || !hasLegacyConsent()
                        ? "设备识别授权已撤回，请重新领取。" : reason);
            }
        });
    }

    /**
     * Handles only the phone prompt. The outstanding flag is cleared first, so the next
     * authorization is not blocked. With no pending item the result is ignored. Anything other
     * than exactly one granted READ_PHONE_STATE result, including empty arrays from an interrupted
     * prompt, ends the item as denied; a grant resumes authorizeLegacy.
     */
    @Override
    public void onRequestPermissionsResult(int code,
                                           String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != LEGACY_PHONE_REQUEST) return;
        phonePermissionOutstanding = false;
        LegacyPending pending = legacyPending;
        if (pending == null) return;
        if (permissions.length != 1
            || !Manifest.permission.READ_PHONE_STATE.equals(permissions[0])
            || results.length != 1
            || results[0] != PackageManager.PERMISSION_GRANTED) {
            completeLegacy(pending, null,
                "电话权限未获允许，无法核对这台旧手机的注册。可在系统应用权限中允许后重试。");
            return;
        }
        authorizeLegacy(pending);
    }

    /**
     * Shorthand for the four-argument form with no second value.
     */
    private void completeLegacy(LegacyPending pending, String value, String reason) {
        completeLegacy(pending, value, null, reason);
    }

    /**
     * Ends a legacy item at most once: only the current item proceeds, and later calls return
     * early. It clears the item, removes its timeout, dismisses its dialog, then calls the one
     * result callback that matches its flag. A device or value is passed only when the reason is
     * null.
     */
    private void completeLegacy(LegacyPending pending,
                                String value,
                                String secondary,
                                String reason) {
        if (legacyPending != pending) return;
        // Clearing active turns false the keep-going conditions given to the readers.
        pending.active = false;
        legacyPending = null;
        deviceHandler.removeCallbacks(pending.timeout);
        // dismiss does not fire the cancel listener, and legacyPending is already null here, so
        // closing the dialog cannot complete the item twice.
        if (pending.dialog != null && pending.dialog.isShowing()) pending.dialog.dismiss();
        if (pending.xianwan) {
            pending.xianwanResult.complete(reason == null ? pending.xianwanDevice : null, reason);
        } else if (pending.enjoy) {
            pending.enjoyResult.complete(reason == null ? pending.enjoyDevice : null, reason);
        } else if (pending.jinshang) {
            pending.jinshangResult.complete(reason == null ? pending.jinshangDevice : null, reason);
        } else if (pending.duomi) {
            pending.duomiResult.complete(reason == null ? pending.duomiDevice : null, reason);
        } else if (pending.xuanshang) {
            pending.xuanshangResult.complete(reason == null ? pending.xuanshangDevice : null, reason);
        } else if (pending.taojin) {
            pending.taojinResult.complete(
                reason == null ? value : null, reason == null ? secondary : null, reason);
        } else {
            pending.result.complete(reason == null ? value : null, reason);
        }
    }

    /**
     * Ends whichever legacy item is active with the given reason; used on page start, on revoke
     * and on destroy.
     */
    private void cancelLegacy(String reason) {
        LegacyPending pending = legacyPending;
        if (pending != null) completeLegacy(pending, null, reason);
    }

    /**
     * Sends {"id", "error"} when an error is given or DeviceValue.isUsableOaid rejects the value,
     * with a default message when the error is null; otherwise {"id", "device":{"os":0,"oaid":…}}.
     */
    private void sendReply(DeviceReply reply, String id, String value, String error) {
        try {
            JSONObject output = new JSONObject().put("id", id);
            if (error != null || !DeviceValue.isUsableOaid(value)) {
                output.put("error", error == null ? "未取得有效的广告标识。" : error);
            } else {
                output.put("device", new JSONObject().put("os", 0).put("oaid", value));
            }
            reply.postMessage(output.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Generic OAID consent, used by requestDevice, the diagnostics check and the generic legacy
     * fallback.
     */
    private boolean hasConsent() {
        return settings.getInt("oaid-consent-version", 0) == PRIVACY_VERSION;
    }

    /**
     * Runs allowed at once when generic consent is stored; otherwise a dialog stores consent and
     * runs allowed, while the negative button, the privacy button and cancel all run denied.
     */
    private void ensureConsent(Runnable allowed, Runnable denied) {
        if (hasConsent()) {
            allowed.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("允许使用广告标识？")
            .setMessage("为核对安卓注册任务，需要读取手机厂商提供的OAID。领取时会按任务需要发送给本站和芒果渠道；设备检测只在本机显示结果。不同意仍可使用其他功能。" + OAID_BACKUP_NOTICE)
            .setPositiveButton("同意并继续", (d, w) -> {
                settings.edit().putInt("oaid-consent-version", PRIVACY_VERSION).apply();
                allowed.run();
            })
            .setNegativeButton("暂不", (d, w) -> denied.run())
            .setNeutralButton("查看隐私说明", (d, w) -> { denied.run(); showPrivacy(); })
            .create();
        dialog.setOnCancelListener(d -> denied.run());
        dialog.show();
    }

    /**
     * Version name from the package manager, with a fixed fallback text when the package lookup
     * fails.
     */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }

    /**
     * Shows a device-check dialog built from build info, the WebView package version and the
     * bridge path in use, plus the reader's trace. Its buttons get their listeners in
     * onShowListener, so clicking them leaves the dialog open. lastDetails is a one-element array
     * so the lambdas can replace the text and the copy button copies the latest version.
     */
    private void showDiagnostics() {
        if (destroyed) return;
        PackageInfo webView = WebViewCompat.getCurrentWebViewPackage(this);
        String base = "应用：小象任务宝 " + appVersion()
            + "\n手机：" + Build.MANUFACTURER + " / " + Build.MODEL
            + "\n品牌：" + Build.BRAND
            + "\n系统：Android " + Build.VERSION.RELEASE
            + "（API " + Build.VERSION.SDK_INT + "）"
            + "\n网页组件：" + (webView == null ? "未知" : webView.versionName)
            + "\n设备接口：" + (modernMessaging ? "标准通道" : "兼容通道");
        // The initial text adds the reader's diagnostic trace from this run of the app.
        final String[] lastDetails = new String[]{base + "\n本次App运行最近的读取："
            + oaid.diagnosticTrace() + "\n\n检测不会领取任务或发送渠道点击；复制内容不含设备标识或账号。"};
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("设备检测")
            .setMessage(lastDetails[0])
            .setPositiveButton("检测OAID", null)
            .setNeutralButton("复制结果", null)
            .setNegativeButton("关闭", null)
            .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                copyDeviceDiagnostics(lastDetails[0]));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The check asks for generic consent first. When consent is refused, the denied
                // action is empty, so the dialog simply stays as it was.
                ensureConsent(() -> {
                    // The button is disabled while the read runs and enabled again in its
                    // callback.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    lastDetails[0] = base + "\n\n正在检测广告标识……";
                    dialog.setMessage(lastDetails[0]);
                    // The read continues only while the dialog is showing and consent is held;
                    // results that arrive after the dialog closes are ignored.
                    oaid.read(() -> !destroyed && dialog.isShowing() && hasConsent(),
                        (value, source, error, legacyImei) -> {
                        if (destroyed || !dialog.isShowing()) return;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        // Only the OAID length is shown, never the value; a 36-character value
                        // shows as valid with 36 characters. Revoked consent or the reader's error
                        // is shown instead.
                        String status = error == null && hasConsent()
                            ? "OAID：有效（" + value.length() + "位）"
                            : error == null ? "OAID：同意已撤回" : error;
                        // "Impl" is removed from the source name, so a source named "XImpl" shows
                        // as "X".
                        lastDetails[0] = base + "\n\n适配接口：" + source.replace("Impl", "")
                            + "\n" + status + "\n诊断：" + oaid.diagnosticTrace()
                            + "\n\n检测结果不显示原始标识。";
                        dialog.setMessage(lastDetails[0]);
                        // When the reader reports the legacy case on API 28 or below, the button
                        // is relabelled and rewired to run requestLegacyImei with needPage false.
                        // Only a valid-or-reason line is shown; the MD5 is not displayed.
                        if (legacyImei && Build.VERSION.SDK_INT <= 28) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("检测备用标识");
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button ->
                            {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                requestLegacyImei(false, () -> {
                                    lastDetails[0] = base + "\n\n正在检测备用设备标识……";
                                    dialog.setMessage(lastDetails[0]);
                                }, (md5, reason) -> {
                                    if (destroyed || !dialog.isShowing()) return;
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    lastDetails[0] = base + "\n\n"
                                        + (reason == null
                                            ? "备用设备标识：有效（IMEI MD5）" : reason)
                                        + "\n\n检测不领取任务、不发送渠道点击，不显示或保存原始标识。";
                                    dialog.setMessage(lastDetails[0]);
                                });
                            });
                        }
                    });
                }, () -> {});
            });
        });
        dialog.show();
    }

    /**
     * Copies the given diagnostics text. A missing clipboard service is turned into an exception,
     * so it shows the same failure toast as any runtime error from the copy.
     */
    private void copyDeviceDiagnostics(String details) {
        try {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (manager == null) throw new IllegalStateException("Clipboard unavailable");
            manager.setPrimaryClip(ClipData.newPlainText("小象设备检测", details));
            Toast.makeText(this, "已复制检测结果，不含设备标识或账号", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, "当前系统无法复制，可直接查看检测结果", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Settings menu with three items: the privacy notice, the third-party notice, and revoking
     * consent. Revoking removes all fourteen consent keys, revokes the reader, closes both launch
     * hosts and ends any pending legacy item. Requests already in flight see the missing consent
     * in their own checks.
     */
    private void showSettings() {
        new AlertDialog.Builder(this)
            .setTitle("隐私与设置")
            .setItems(new String[]{"查看安卓客户端隐私说明", "第三方组件声明", "撤回设备标识使用同意"}, (d, index) -> {
                if (index == 0) showPrivacy();
                else if (index == 1) showAsset("third-party.html", "第三方组件声明");
                else {
                    settings.edit().remove("oaid-consent-version")
                        .remove("legacy-imei-consent-version")
                        .remove("xiangwan-oaid-consent-version").remove("xiangwan-imei-consent-version")
                        .remove("taojin-oaid-consent-version").remove("taojin-imei-consent-version")
                        .remove("xuanshang-oaid-consent-version").remove("xuanshang-imei-consent-version")
                        .remove("jinshang-oaid-consent-version").remove("jinshang-imei-consent-version")
                        .remove("duomi-oaid-consent-version").remove("duomi-imei-consent-version")
                        .remove("xianwan-oaid-consent-version").remove("xianwan-imei-consent-version").apply();
                    oaid.revoke();
                    closeDuomiHost();
                    closeXianwanHost();
                    cancelLegacy("设备识别授权已撤回，请重新领取。");
                    Toast.makeText(this, "已撤回同意，其他功能可继续使用。",
                        Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton("关闭", null)
            .show();
    }

    private void showPrivacy() {
        showAsset("privacy.html", "安卓客户端隐私说明");
    }

    /**
     * Shows a bundled HTML asset in a dialog. The viewer has script, file and content access off,
     * and every link tap goes to openExternal. If the asset cannot be read, the WebView is
     * destroyed and nothing is shown; otherwise it is destroyed when the dialog is dismissed.
     */
    private void showAsset(String fileName, String title) {
        WebView content = new WebView(this);
        content.getSettings().setJavaScriptEnabled(false);
        content.getSettings().setAllowFileAccess(false);
        content.getSettings().setAllowContentAccess(false);
        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                openExternal(request.getUrl().toString());
                return true;
            }
        });
        try {
            content.loadDataWithBaseURL("https://app.invalid/", asset(fileName), "text/html",
                "UTF-8", null);
        } catch (IOException e) {
            content.destroy();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(content)
            .setPositiveButton("关闭", null)
            .create();
        dialog.setOnDismissListener(d -> content.destroy());
        dialog.show();
    }

    /**
     * URLs refused by OriginPolicy.canOpenExternal only raise a toast. Allowed ones open as a VIEW
     * intent with the BROWSABLE category, so only activities that declare that category can
     * receive them.
     */
    private void openExternal(String url) {
        if (!OriginPolicy.canOpenExternal(url)) {
            Toast.makeText(this, "此入口暂不能打开，请联系客服。",
                Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "手机未安装可打开此入口的应用。",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers the file chooser once and clears the field first. Only content-scheme URIs are kept,
     * at most ten; for example, twelve content URIs and one file URI give the first ten content
     * URIs. An empty selection becomes null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_REQUEST || fileCallback == null) return;
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        ArrayList<Uri> safeUris = new ArrayList<>();
        Uri[] selected = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        if (selected != null) {
            for (Uri uri : selected) {
                if (uri == null || !"content".equals(uri.getScheme())) continue;
                if (safeUris.size() < 10) safeUris.add(uri);
            }
        }
        callback.onReceiveValue(safeUris.isEmpty() ? null : safeUris.toArray(new Uri[0]));
    }

    /**
     * Back leaves full screen first, then steps back in page history. At the first page it opens a
     * menu for the device check, settings, refresh or exit. Refresh reloads the current URL when
     * it is trusted and otherwise loads the site root.
     */
    @Override
    public void onBackPressed() {
        if (fullScreen != null) {
            hideVideo();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            new AlertDialog.Builder(this)
                .setTitle("小象任务宝")
                .setItems(new String[]{"设备检测", "隐私与设置", "刷新页面", "退出App"}, (d, index) -> {
                    if (index == 0) showDiagnostics();
                    else if (index == 1) showSettings();
                    else if (index == 2) web.loadUrl(OriginPolicy.isTrusted(web.getUrl())
                        ? web.getUrl() : "https://xxrwb.example/");
                    else finish();
                })
                .setNegativeButton("继续使用", null)
                .show();
        }
    }

    /**
     * Returns at once when nothing is full screen, so onDestroy can call it unconditionally. The
     * view is removed and the page shown before the WebView is told the custom view is hidden.
     */
    private void hideVideo() {
        if (fullScreen == null) return;
        root.removeView(fullScreen);
        fullScreen = null;
        web.setVisibility(View.VISIBLE);
        if (fullScreenCallback != null) fullScreenCallback.onCustomViewHidden();
        fullScreenCallback = null;
    }

    /**
     * setIntent makes getIntent return the new intent. A device-check link opens the diagnostics
     * dialog. A task link loads the site task URL from taskPage directly, unless it is already the
     * current URL.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isDiagnosticsIntent(intent)) {
            showDiagnostics();
            return;
        }
        String task = taskPage(intent);
        if (task != null && !task.equals(web.getUrl())) web.loadUrl(task);
    }

    /**
     * Accepts only a link with scheme xxrwb, host app, no user info, no explicit port and path
     * /task, whose task parameter is 32 lowercase hex characters. It returns the site root URL
     * with that task query, and null for anything else.
     */
    private String taskPage(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null || !"xxrwb".equals(link.getScheme())
            || !"app".equals(link.getHost()) || link.getUserInfo() != null
            || link.getPort() != -1 || !"/task".equals(link.getPath())) {
            return null;
        }
        String id = link.getQueryParameter("task");
        return id != null && id.matches("[a-f0-9]{32}") ? "https://xxrwb.example/?task=" + id : null;
    }

    /**
     * Matches scheme xxrwb, host app and path /device; unlike taskPage it does not check user
     * info, port or query.
     */
    private boolean isDiagnosticsIntent(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        return link != null && "xxrwb".equals(link.getScheme())
            && "app".equals(link.getHost())
            && "/device".equals(link.getPath());
    }

    /**
     * From API 30 the window draws behind the system bars, and root is padded by the bar and
     * cutout insets. The bottom padding takes the larger of the bars and the keyboard: a 48 px
     * navigation bar with an 800 px keyboard gives 800. The insets are consumed so children do not
     * pad again, and the status bar is set to the light appearance.
     */
    private void applyInsets() {
        if (Build.VERSION.SDK_INT < 30) return;
        getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
            Insets keyboard = windowInsets.getInsets(WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right,
                Math.max(bars.bottom, keyboard.bottom));
            return WindowInsets.CONSUMED;
        });
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    /**
     * Converts dp to whole pixels: 3 dp at density 2.75 is 8.25, which rounds to 8 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads a whole asset in 4 KB chunks and decodes it as UTF-8. Both streams are closed by
     * try-with-resources. Nothing is cached, so each call reads the asset again.
     */
    private String asset(String fileName) throws IOException {
        try (InputStream input = getAssets().open(fileName);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Teardown order matters. The launch hosts close and their workers are interrupted. destroyed
     * is set before cancelLegacy, so result callbacks fail samePage and send nothing. Handler
     * callbacks, the port and the reader are then released, and a waiting file callback is
     * answered with null. Full screen is left before the WebView is stopped, detached and
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        closeDuomiHost();
        duomiWorker.shutdownNow();
        closeXianwanHost();
        xianwanWorker.shutdownNow();
        destroyed = true;
        cancelLegacy("App已关闭。");
        deviceHandler.removeCallbacksAndMessages(null);
        closeLegacyChannel();
        oaid.close();
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        hideVideo();
        web.stopLoading();
        root.removeView(web);
        web.destroy();
        super.onDestroy();
    }

    /**
     * State of one legacy authorization. At most one channel flag is set; with none, the generic
     * result field is used. Each channel has its own result callback and device slot, filled by
     * authorizeLegacy and read by completeLegacy. active is volatile and cleared when the item
     * ends.
     */
    private static final class LegacyPending {
        AlertDialog dialog;
        EnjoyLegacyDevice enjoyDevice;
        OaidReader.EnjoyLegacyResult enjoyResult;
        DuomiLegacyDevice duomiDevice;
        OaidReader.DuomiLegacyResult duomiResult;
        DuomiLegacyDevice jinshangDevice;
        OaidReader.DuomiLegacyResult jinshangResult;
        String page;
        Runnable reading;
        LegacyResult result;
        OaidReader.TaojinLegacyResult taojinResult;
        Runnable timeout;
        EnjoyLegacyDevice xianwanDevice;
        OaidReader.EnjoyLegacyResult xianwanResult;
        XuanshangLegacyDevice xuanshangDevice;
        OaidReader.XuanshangLegacyResult xuanshangResult;
        long document;
        boolean enjoy;
        boolean duomi;
        boolean jinshang;
        boolean taojin;
        boolean xuanshang;
        boolean requirePage;
        boolean readingStarted;
        boolean xianwan;
        volatile boolean active = true;
    }
}
