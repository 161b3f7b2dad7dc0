package com.vallato.xxrwb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Android and the site's page do around the app in the tests: binding the app's own Umeng
 * service, a phone's system packages and MIUI id provider, the WebView's page loads, and the
 * page's end of the device channel.
 */
final class AppHost {
    static final String HOME = "https://xxrwb.example/android-app.html";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android binds UmengOaidService for the app, as its manifest declares. */
    static void bindUmengService() {
        Intent bind = new Intent(app(), UmengOaidService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(app(), UmengOaidService.class),
            Robolectric.buildService(UmengOaidService.class, bind).create().get().onBind(bind));
    }

    /** An enabled system app; with an authority, it also carries that exported provider. */
    static void installSystemPackage(String packageName, String authority) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.enabled = true;
        if (authority != null) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = authority;
            provider.name = MiuiIdProvider.class.getName();
            provider.packageName = packageName;
            provider.exported = true;
            provider.enabled = true;
            provider.applicationInfo = info.applicationInfo;
            info.providers = new ProviderInfo[] {provider};
        }
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A MIUI phone whose id provider holds this OAID. */
    static void miuiPhone(String oaid) {
        installSystemPackage("com.miui.idprovider", "com.miui.idprovider");
        MiuiIdProvider.oaid = oaid;
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.miui.idprovider";
        Robolectric.buildContentProvider(MiuiIdProvider.class).create(info);
    }

    public static final class MiuiIdProvider extends ContentProvider {
        static String oaid;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"oaid"});
            cursor.addRow(new Object[] {oaid});
            return cursor;
        }

        /** The same phone's pictures, for a page's image picker. */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A main-frame GET navigation of the WebView. */
    static final class Navigation implements WebResourceRequest {
        final Uri url;
        final boolean gesture;

        Navigation(String url, boolean gesture) {
            this.url = Uri.parse(url);
            this.gesture = gesture;
        }

        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return gesture; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        throw new AssertionError("no WebView");
    }

    /** The WebView loads the page it was last pointed at, start to finish. */
    static void finishLoad(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /**
     * The page's end of the device channel: native-bridge.js has run (its evaluation callback
     * fired) and holds the port the app created.
     */
    static RoboWebMessagePort connect(MainActivity activity) {
        WebView web = web(activity);
        finishLoad(web);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        idle();
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    static void send(RoboWebMessagePort page, String request) {
        page.postMessage(new WebMessage(request));
        idle();
    }

    /** Replies the page received that are not phases. */
    static String lastReply(RoboWebMessagePort page) {
        List<String> received = page.getReceivedMessages();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** Waits for the app's worker threads and timers, up to 15 s of real time. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void waitForReply(RoboWebMessagePort page) {
        waitFor(() -> lastReply(page) != null && !lastReply(page).contains("\"phase\""));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private AppHost() {}
}
