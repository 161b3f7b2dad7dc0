/*
 * Drives the device diagnostics dialog end to end on a MIUI phone with a known OAID. The app is
 * opened on the device deep link, and the dialog's check runs once the OAID consent is answered.
 * The test then checks the message and its clipboard copy. The message must report the adapter,
 * the OAID's validity and length, and the per-adapter trace, yet never the OAID itself.
 */
package com.vallato.xxrwb;

import static com.vallato.xxrwb.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device diagnostics dialog. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * 32 characters, so the dialog's length report must read 32 for it.
     */
    private static final String OAID = "a1b2c3d4e5f60718293a4b5c6d7e8f90";

    @Test
    public void checkShowsAdapterStatusAndTraceButNeverTheIdAndCopies() {
        miuiPhone(OAID);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("xxrwb://app/device")));
        AlertDialog diagnostics = dialog();
        assertEquals("设备检测", shadowOf(diagnostics).getTitle());
        // The positive button starts the check; idle() lets the consent dialog come up before it
        // is answered.
        diagnostics.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The OAID consent comes first; the diagnostics dialog stays open behind it.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(diagnostics).getMessage().toString().contains("诊断："));
        String text = shadowOf(diagnostics).getMessage().toString();
        assertTrue(text, text.contains("适配接口：XiaomiProvider"));
        assertTrue(text, text.contains("OAID：有效（32位）"));
        assertTrue(text, text.contains("诊断：XiaomiProvider:OK"));
        // The raw value must appear nowhere in the message, only its validity and length.
        assertFalse(text.contains(OAID));
        // The neutral button copies the message, so the clipboard text must equal it character for
        // character.
        diagnostics.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
