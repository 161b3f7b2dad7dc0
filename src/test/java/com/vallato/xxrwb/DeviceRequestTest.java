/*
 * Checks the device channel between MainActivity and its page. Finishing a load on the site
 * evaluates a bridge script carrying a fresh nonce, and once that evaluation's callback fires, the
 * app creates a message port. Over that port the page posts JSON requests with an id and a kind.
 * The app may show a consent dialog, then sends phase messages and a final reply holding either a
 * device object or an error. The @Before binds UmengOaidService so the OAID fallback path has a
 * service; miuiPhone adds a provider that supplies a known OAID.
 */
package com.vallato.xxrwb;

import static com.vallato.xxrwb.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

/** The device bridge and the page's device requests. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRequestTest {
    /**
     * The OAID the fake MIUI provider returns; replies must carry it unchanged.
     */
    private static final String OAID = "7c1a7f2e-56b1-4c3e-9a8f-2b8d5e6f1a90";

    @Before
    public void host() {
        bindUmengService();
    }

    @Test
    public void trustedPageGetsBridgeWithNonceAndPort() {
        MainActivity activity = start();
        WebView web = web(activity);
        finishLoad(web);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("xxrwb-oaid-port-v1"));
        assertFalse(script.contains("__XXRWB_CHANNEL_NONCE__"));
        // The nonce placeholder is replaced by a 36-character hex-and-dash value.
        assertTrue(script.matches("(?s).*var nonce = \"[0-9a-f-]{36}\";.*"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        idle();
        // Exactly one port pair exists once the script's callback has fired.
        assertEquals(1, shadowOf(web).getCreatedPorts().size());
    }

    @Test
    public void untrustedPageGetsNoBridge() {
        WebView web = web(start());
        // A page from another host gets no script evaluated at all.
        web.loadUrl("https://evil.example/android-app.html");
        finishLoad(web);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void oaidRequestAnswersMiuiProviderOaidAfterConsent() throws Exception {
        miuiPhone(OAID);
        RoboWebMessagePort page = connect(start());
        send(page, "{\"id\":\"r1\",\"kind\":\"oaid\"}");
        // The consent dialog comes before any reading. After approval, the page sees a "reading"
        // phase and then the device reply with os 0.
        assertEquals("允许使用广告标识？", shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        waitForReply(page);
        assertTrue(page.getReceivedMessages().contains("{\"id\":\"r1\",\"phase\":\"reading\"}"));
        JSONObject reply = new JSONObject(lastReply(page));
        assertEquals(OAID, reply.getJSONObject("device").getString("oaid"));
        assertEquals(0, reply.getJSONObject("device").getInt("os"));
    }

    @Test
    public void phoneWithoutSourceFallsToUmengAndAnswersError() throws Exception {
        // With no MIUI provider, only the Umeng path remains. It may end as unavailable, timed out
        // or empty, each reported with an empty detail.
        RoboWebMessagePort page = connect(start());
        send(page, "{\"id\":\"r1\",\"kind\":\"oaid\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        waitForReply(page);
        String error = new JSONObject(lastReply(page)).getString("error");
        assertTrue(error, error.equals(OaidMessages.error(OaidFlow.Failure.UNAVAILABLE, ""))
            || error.equals(OaidMessages.error(OaidFlow.Failure.TIMEOUT, ""))
            || error.equals(OaidMessages.error(OaidFlow.Failure.EMPTY, "")));
    }

    @Test
    public void declinedConsentAnswersErrorAndBusyRequestIsRefused() throws Exception {
        RoboWebMessagePort page = connect(start());
        send(page, "{\"id\":\"r1\",\"kind\":\"oaid\"}");
        // While r1 waits on its consent dialog, r2 is refused at once. Declining then answers r1
        // with the consent error.
        send(page, "{\"id\":\"r2\",\"kind\":\"oaid\"}");
        assertEquals("设备接口正在使用，请稍后再试。", new JSONObject(lastReply(page)).getString("error"));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("{\"id\":\"r1\",\"error\":\"你未同意使用广告标识，暂时无法领取此注册任务。\"}", lastReply(page));
    }

    @Test
    public void partnerKindsUseTheirOwnConsentAndFields() throws Exception {
        miuiPhone(OAID);
        RoboWebMessagePort page = connect(start());
        send(page, "{\"id\":\"x1\",\"kind\":\"xianwan_oaid\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        waitForReply(page);
        JSONObject device = new JSONObject(lastReply(page)).getJSONObject("device");
        assertEquals(OAID, device.getString("oaid"));
        assertEquals(35, device.getInt("sdk"));
        // The 91淘金 consent is its own: a dialog again, and the reply adds the phone's facts.
        send(page, "{\"id\":\"t1\",\"kind\":\"taojin_oaid\"}");
        assertTrue(dialog().isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        // The wait matches the t1 id because earlier xianwan replies are still in the received
        // list.
        waitFor(() -> lastReply(page).contains("\"t1\"") && !lastReply(page).contains("phase"));
        device = new JSONObject(lastReply(page)).getJSONObject("device");
        assertEquals(OAID, device.getString("oaid"));
        assertTrue(device.has("model") && device.has("sysVer") && device.getString("resolution").matches("\\d+x\\d+"));
        // A repeated xianwan request needs no second consent.
        send(page, "{\"id\":\"x2\",\"kind\":\"xianwan_oaid\"}");
        // No click here: the earlier xianwan consent still holds, so the reply arrives without a
        // dialog.
        waitFor(() -> lastReply(page).contains("\"x2\"") && !lastReply(page).contains("phase"));
        assertEquals(OAID, new JSONObject(lastReply(page)).getJSONObject("device").getString("oaid"));
    }

    @Test
    public void jinshangOnlyFromItsPage() throws Exception {
        RoboWebMessagePort page = connect(start());
        send(page, "{\"id\":\"j1\",\"kind\":\"jinshang_oaid\"}");
        // A jinshang_oaid request from the main page is refused immediately, with no dialog.
        assertEquals("请从小象悬赏任务页面确认授权。", new JSONObject(lastReply(page)).getString("error"));
    }
}
