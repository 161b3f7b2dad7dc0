package com.vallato.xxrwb;

import static com.vallato.xxrwb.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sitestub.TaskSiteStub;

/**
 * The app's start (see README): launches MainActivity in Robolectric from the launcher intent, or
 * from the deep link -Dlink=..., and prints what the app then shows. Optional, to try the jobs:
 * -Dsite=FILE brings up the stand-in site (stubs/server) and -Dcookie=NAME=VALUE signs in as the
 * site would; -Drequest=JSON (one request, or an array of them) is sent in turn by the loaded page
 * through its device channel; -Dback=1 presses back; -Dpress=A,B presses those dialog buttons or
 * list items in turn, as each dialog shows. A task view that opens is started and its page loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Deque<String> presses = new ArrayDeque<>();
    private String last = "";

    @Test
    public void start() throws Exception {
        String site = System.getProperty("site", "");
        try (TaskSiteStub server = site.isEmpty() ? null : TaskSiteStub.start(Paths.get(site))) {
            if (!System.getProperty("cookie", "").isEmpty()) {
                CookieManager.getInstance().setCookie("https://xxrwb.example", System.getProperty("cookie"));
            }
            bindUmengService();
            presses.addAll(Arrays.asList(System.getProperty("press", "").split(",")));
            presses.remove("");
            String link = System.getProperty("link", "");
            MainActivity activity = AppHost.start(link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            System.out.println("WebView loads: " + shadowOf(web(activity)).getLastLoadedUrl());
            if (!System.getProperty("back", "").isEmpty()) activity.onBackPressed();
            press();
            String requests = System.getProperty("request", "").trim();
            if (!requests.isEmpty()) {
                JSONArray list = requests.startsWith("[") ? new JSONArray(requests) : new JSONArray().put(requests);
                RoboWebMessagePort page = connect(activity);
                for (int i = 0; i < list.length(); i++) {
                    int seen = page.getReceivedMessages().size();
                    System.out.println("Page sends: " + list.get(i));
                    send(page, list.get(i).toString());
                    press();
                    try {
                        waitFor(() -> page.getReceivedMessages().size() > seen && !lastReply(page).contains("\"phase\""));
                    } catch (AssertionError unanswered) {
                        // No reply (yet): close requests get none, others may wait behind a dialog.
                    }
                    page.getReceivedMessages().stream().skip(seen)
                        .forEach(reply -> System.out.println("Page receives: " + reply));
                }
            }
            if (!presses.isEmpty() || !System.getProperty("press", "").isEmpty()) settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) System.out.println("Starts: " + next);
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                taskView(next);
            }
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The opened task view: its bar, and its page as the WebView fetches it through the view. */
    private static void taskView(Intent intent) throws Exception {
        Class<? extends Activity> type = intent.getComponent().getClassName().endsWith("DuomiActivity")
            ? DuomiActivity.class : XianwanActivity.class;
        Activity view = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        if (view.isFinishing()) {
            System.out.println("Task view closed");
            return;
        }
        System.out.println("Task view: " + TaskHostTest.title(view));
        HashMap<String, String> page = new HashMap<>();
        String nonce = TaskHostTest.loadPage(TaskHostTest.taskWeb(view), page);
        System.out.println("Task page: " + TaskHostTest.taskWeb(view).getUrl() + (nonce == null
            ? " (not served)" : " served with its host script, CSP " + page.get("Content-Security-Policy")));
        System.out.println("Task view says: " + TaskHostTest.message(view));
    }

    /** Lets the app finish what the presses started, then prints the dialog still open. */
    private void settle() throws InterruptedException {
        String seen = "";
        for (long stable = 0, start = System.currentTimeMillis();
             stable < 1500 && System.currentTimeMillis() - start < 10_000; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            AlertDialog open = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown instanceof AlertDialog) open = (AlertDialog) shown;
            }
            String now = open == null ? "" : String.valueOf(shadowOf(open).getMessage());
            stable = now.equals(seen) ? stable + 20 : 0;
            seen = now;
            if (stable >= 1500 && open != null) show(open);
        }
    }

    /** Presses the next labels while the dialog on top offers them, printing each dialog once. */
    private void press() {
        while (true) {
            idle();
            AlertDialog dialog = dialog();
            if (dialog == null || !dialog.isShowing()) return;
            show(dialog);
            String label = presses.peek();
            if (label == null) return;
            boolean pressed = false;
            if (dialog.getListView() != null) {
                CharSequence[] items = shadowOf(dialog).getItems();
                for (int i = 0; i < items.length && !pressed; i++) {
                    if (label.equals(items[i].toString())) {
                        shadowOf(dialog).clickOnItem(i);
                        pressed = true;
                    }
                }
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (!pressed && button != null && label.equals(button.getText().toString())) {
                    button.performClick();
                    pressed = true;
                }
            }
            if (!pressed) return;
            System.out.println("Pressed: " + presses.pop());
        }
    }

    private void show(AlertDialog dialog) {
        StringBuilder text = new StringBuilder("Dialog: ").append(shadowOf(dialog).getTitle());
        CharSequence message = shadowOf(dialog).getMessage();
        if (message != null && message.length() > 0) text.append('\n').append(message);
        if (dialog.getListView() != null) for (CharSequence item : shadowOf(dialog).getItems()) text.append("\n  - ").append(item);
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) text.append("\n[").append(button.getText()).append(']');
        }
        if (!text.toString().equals(last)) System.out.println(text);
        last = text.toString();
    }
}
