/*
 * Tests OaidFlow, which tries OAID adapters in list order, skips unsupported ones and classes each
 * failure. It may hand over to a backup adapter, and it reports one result made of the value,
 * provider, failure, a no-source flag and a trace. A hand-driven scheduler makes the timing
 * explicit: work runs inline, zero-delay posts wait for drain(), and timers run only when a test
 * calls them. The last test checks the library factory's candidate order by manufacturer and flag.
 */
package com.vallato.xxrwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.gzuliyujiang.oaid.IOAID;
import com.github.gzuliyujiang.oaid.impl.OAIDFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The rules under the OAID reads: source order, fallback and failure classes. */
@RunWith(RobolectricTestRunner.class)
public class OaidSourcesTest {
    /** Runs work at once and zero-delay posts on drain; timers fire only when asked. */
    private static final class Steps implements OaidFlow.Scheduler {
        /**
         * Zero-delay tasks, run in order by drain().
         */
        final List<Runnable> posted = new ArrayList<>();
        /**
         * Delayed tasks such as attempt timeouts, kept so a test can fire one by index.
         */
        final List<Runnable> timers = new ArrayList<>();

        /**
         * Files the task by its delay and returns a Cancel that removes it from that same list, so
         * a cancelled timer can no longer be fired.
         */
        public OaidFlow.Cancel later(Runnable task, long delay) {
            List<Runnable> list = delay == 0 ? posted : timers;
            list.add(task);
            return () -> list.remove(task);
        }

        /**
         * Runs inline, so adapter reads happen during start() or drain() with no thread hop.
         */
        public void execute(Runnable task) { task.run(); }

        /**
         * Loops until the list is empty, so tasks posted by a running task also run before drain
         * returns.
         */
        void drain() {
            while (!posted.isEmpty()) posted.remove(0).run();
        }
    }

    private static OaidFlow.Adapter adapter(String name, boolean supported, Consumer<OaidFlow.Callback> read) {
        return new OaidFlow.Adapter() {
            public String name() { return name; }
            public boolean supported() { return supported; }
            public void read(OaidFlow.Callback callback) { read.accept(callback); }
        };
    }

    /**
     * Filled by the flow's result callback: value, provider, failure name, no-source flag as text,
     * and trace.
     */
    private final String[] result = new String[5];

    /**
     * Passes the adapters, the scheduler, a callback writing into result, and the backup adapter,
     * where null means no backup.
     */
    private OaidFlow flow(Steps steps, OaidFlow.Adapter backup, OaidFlow.Adapter... adapters) {
        return new OaidFlow(Arrays.asList(adapters), steps, (value, provider, failure, noOaidSource, trace) -> {
            result[0] = value;
            result[1] = provider;
            result[2] = failure == null ? null : failure.name();
            result[3] = String.valueOf(noOaidSource);
            result[4] = trace;
        }, backup);
    }

    @Test
    public void adaptersRunInOrderUntilOneGivesAValue() {
        Steps steps = new Steps();
        // Vivo is unsupported, so its read must never run; Oppo's error message is classed EMPTY,
        // and the flow moves on to XiaomiProvider.
        flow(steps, null,
            adapter("Vivo", false, c -> { throw new AssertionError(); }),
            adapter("Oppo", true, c -> c.error(new IllegalStateException("OAID/AAID acquire failed"))),
            adapter("XiaomiProvider", true, c -> c.value("abc-123"))).start();
        steps.drain();
        assertEquals("abc-123", result[0]);
        assertEquals("XiaomiProvider", result[1]);
        // The trace names each adapter tried with its outcome, joined by " > ".
        assertEquals("Vivo:UNSUPPORTED > Oppo:EMPTY > XiaomiProvider:OK", result[4]);
    }

    @Test
    public void noSupportedSourceIsFilteredAndLastSpecificFailureWins() {
        Steps steps = new Steps();
        flow(steps, null, adapter("Vivo", false, c -> {})).start();
        steps.drain();
        // With only an unsupported adapter, the failure is UNSUPPORTED and the no-source flag is
        // true.
        assertEquals("UNSUPPORTED", result[2]);
        assertEquals("true", result[3]);
        steps = new Steps();
        // A supported adapter failing with EMPTY outweighs a later unsupported one, and because a
        // source existed the flag is false.
        flow(steps, null,
            adapter("Samsung", true, c -> c.error(new RuntimeException("OAID/AAID acquire failed"))),
            adapter("Nubia", false, c -> {})).start();
        steps.drain();
        assertEquals("EMPTY", result[2]);
        assertEquals("false", result[3]);
    }

    @Test
    public void deniedZeroAndInvalidEndTheFlowAtOnce() {
        // Each read ends the flow on the first adapter, so Honor is never read; the assertion
        // checks only that the failure is one of DENIED, ZERO or INVALID.
        for (Consumer<OaidFlow.Callback> read : Arrays.<Consumer<OaidFlow.Callback>>asList(
                c -> c.error(new SecurityException("no")), c -> c.value("0000-0000"), c -> c.value(" "))) {
            Steps steps = new Steps();
            boolean[] second = new boolean[1];
            flow(steps, null, adapter("Huawei", true, read),
                adapter("Honor", true, c -> second[0] = true)).start();
            steps.drain();
            assertFalse(second[0]);
            assertTrue(Arrays.asList("DENIED", "ZERO", "INVALID").contains(result[2]));
        }
    }

    @Test
    public void backupTakesOverOnFailureButNeverOnDenial() {
        Steps steps = new Steps();
        // Oppo's plain "busy" error is UNAVAILABLE, which lets the backup run, and the backup's
        // value wins.
        flow(steps, adapter("Umeng", true, c -> c.value("umeng-id")),
            adapter("Oppo", true, c -> c.error(new IllegalStateException("busy")))).start();
        steps.drain();
        assertEquals("umeng-id", result[0]);
        assertEquals("Oppo:UNAVAILABLE > Umeng:OK", result[4]);
        steps = new Steps();
        boolean[] backup = new boolean[1];
        // A message about denied permission counts as DENIED even without a SecurityException, and
        // denial stops the flow before the backup.
        flow(steps, adapter("Umeng", true, c -> backup[0] = true),
            adapter("Oppo", true, c -> c.error(new RuntimeException("permission denied")))).start();
        steps.drain();
        assertEquals("DENIED", result[2]);
        assertFalse(backup[0]);
    }

    @Test
    public void attemptTimeoutMovesOnAndLateValueIsIgnored() {
        Steps steps = new Steps();
        OaidFlow.Callback[] late = new OaidFlow.Callback[1];
        flow(steps, null, adapter("Meizu", true, c -> late[0] = c),
            adapter("XiaomiProvider", true, c -> c.value("second"))).start();
        steps.timers.get(1).run(); // the Meizu attempt's own timer
        // The value arrives after the timeout has fired, so it is dropped and the result comes
        // from the next adapter.
        late[0].value("first");
        steps.drain();
        assertEquals("second", result[0]);
        assertEquals("Meizu:TIMEOUT > XiaomiProvider:OK", result[4]);
    }

    @Test
    public void classifyAndValueRules() {
        // classify looks through the cause chain: a SecurityException wrapped in another exception
        // is still DENIED.
        assertEquals(OaidFlow.Failure.DENIED, OaidFlow.classify(new Exception(new SecurityException()), "Oppo"));
        assertEquals(OaidFlow.Failure.EMPTY, OaidFlow.classify(new Exception("OAID query failed"), "Vivo"));
        // The same message maps to a different failure by adapter name: EMPTY for Vivo, INVALID
        // for Nubia.
        assertEquals(OaidFlow.Failure.INVALID, OaidFlow.classify(new Exception("OAID query failed"), "Nubia"));
        assertEquals(OaidFlow.Failure.EMPTY, OaidFlow.classify(new Exception("OAID_INVALID"), "XiaomiProvider"));
        // UNAVAILABLE is the class that, in the backup test, still lets a backup run.
        assertEquals(OaidFlow.Failure.UNAVAILABLE, OaidFlow.classify(new Exception("HMS Core OAID service unavailable"), "Huawei"));
        // valueFailure gives null for a usable value, ZERO for zeros with separators, and EMPTY or
        // INVALID for an empty value depending on the adapter.
        assertNull(OaidFlow.valueFailure("1234abcd", "Oppo"));
        assertEquals(OaidFlow.Failure.ZERO, OaidFlow.valueFailure("00000000-0000", "Oppo"));
        assertEquals(OaidFlow.Failure.EMPTY, OaidFlow.valueFailure("", "Umeng"));
        assertEquals(OaidFlow.Failure.INVALID, OaidFlow.valueFailure("", "Huawei"));
    }

    /**
     * Simple class names let the order be compared without referring to the library's
     * implementation types.
     */
    private static List<String> names(List<IOAID> sources) {
        List<String> names = new ArrayList<>();
        for (IOAID source : sources) names.add(source.getClass().getSimpleName());
        return names;
    }

    @Test
    public void factoryPutsHuaweiFirstOnHonorOnlyWhenAsked() {
        // Sets up the system packages under which the Honor, Xiaomi provider and Oppo candidates
        // appear.
        AppHost.installSystemPackage("com.hihonor.id", null);
        AppHost.miuiPhone("x");
        AppHost.installSystemPackage("com.heytap.openid", null);
        ShadowBuild.setManufacturer("HONOR");
        // On an HONOR device with the flag true, Huawei goes ahead of Honor; with false it is left
        // out.
        assertEquals(Arrays.asList("HuaweiImpl", "HonorImpl", "XiaomiProviderImpl", "OppoImpl"),
            names(OAIDFactory.ofOaidCandidates(AppHost.app(), true)));
        assertEquals(Arrays.asList("HonorImpl", "XiaomiProviderImpl", "OppoImpl"),
            names(OAIDFactory.ofOaidCandidates(AppHost.app(), false)));
        ShadowBuild.setManufacturer("Xiaomi");
        // On a Xiaomi device the flag adds nothing, so the list matches the false case on HONOR.
        assertEquals(Arrays.asList("HonorImpl", "XiaomiProviderImpl", "OppoImpl"),
            names(OAIDFactory.ofOaidCandidates(AppHost.app(), true)));
    }
}
