package com.vallato.xxrwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The Umeng backup service serves one read by Messenger, then ends its process. */
@RunWith(RobolectricTestRunner.class)
public class UmengServiceTest {
    @Test
    public void servesOneReadThenRetires() throws Exception {
        // The service starts in a new process of its own, where no read has been served yet.
        ReflectionHelpers.<AtomicBoolean>getStaticField(UmengOaidService.class, "USED").set(false);
        Intent intent = new Intent(AppHost.app(), UmengOaidService.class);
        Messenger service = new Messenger(Robolectric.buildService(UmengOaidService.class, intent)
            .create().get().onBind(intent));
        List<Message> replies = new ArrayList<>();
        Messenger reply = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(Message.obtain(message))));
        Message read = Message.obtain(null, UmengOaidService.READ, 7, 0);
        read.replyTo = reply;
        service.send(read);
        AppHost.waitFor(() -> !replies.isEmpty());
        assertEquals(UmengOaidService.RESULT, replies.get(0).what);
        assertEquals(7, replies.get(0).arg1);
        // The first read is the SDK's own answer, not a failure.
        assertNull(replies.get(0).getData().getString("failure"));
        assertTrue(replies.get(0).getData().containsKey("value"));
        // A second read in the same process is answered UNAVAILABLE at once.
        Message again = Message.obtain(null, UmengOaidService.READ, 8, 0);
        again.replyTo = reply;
        service.send(again);
        AppHost.waitFor(() -> replies.size() == 2);
        assertEquals("UNAVAILABLE", replies.get(1).getData().getString("failure"));
        service.send(Message.obtain(null, UmengOaidService.CLOSE, 7, 0));
        AppHost.idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
