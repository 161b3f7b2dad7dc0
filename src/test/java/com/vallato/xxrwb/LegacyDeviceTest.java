/*
 * Checks the legacy identifier reads for three partners without a device. Each read gets the SDK
 * level, a permission check and a Reader whose answers the test fixes, or raw strings in the
 * Xuanshang case. The reads take SDK 26 to 28 and refuse 25 and 29. They pick a usable value per
 * slot, fall back to the default IMEI and then the default device ID, and give null when nothing
 * usable is left.
 */
package com.vallato.xxrwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The Android 8/9 identifier reads behind the device requests, with the SDK level as a parameter. */
public class LegacyDeviceTest {
    private static final String IMEI_A = "356938035643809";
    private static final String IMEI_B = "490154203237518";

    /**
     * Fixes the answers for slot 0 and slot 1; deviceId answers only for slot 0, and phoneCount
     * sets how many slots the read walks.
     */
    private static DuomiLegacyDevice.Reader duomi(String imei0, String imei1, String deviceId0, int slots,
                                                  String defaultImei, String defaultDeviceId) {
        return new DuomiLegacyDevice.Reader() {
            public String imei(int slot) { return slot == 0 ? imei0 : imei1; }
            public String deviceId(int slot) { return slot == 0 ? deviceId0 : null; }
            public int phoneCount() { return slots; }
            public String defaultImei() { return defaultImei; }
            public String defaultDeviceId() { return defaultDeviceId; }
        };
    }

    @Test
    public void duomiReadsEachSlotWithFallbacks() {
        DuomiLegacyDevice device = DuomiLegacyDevice.read(28, () -> true, duomi(IMEI_A, IMEI_B, null, 2, null, null));
        assertEquals(IMEI_A, device.imei1);
        assertEquals(IMEI_B, device.imei2);
        // A slot without IMEI takes its device ID; a single-SIM phone leaves the second slot empty.
        device = DuomiLegacyDevice.read(26, () -> true, duomi(null, IMEI_B, IMEI_A, 1, null, null));
        assertEquals(IMEI_A, device.imei1);
        // With phoneCount 1 the second slot is never read, so IMEI_B is not taken even though the
        // reader has it; the empty string marks the unused slot.
        assertEquals("", device.imei2);
        // Nothing in the slots: the default IMEI, then the default device ID.
        device = DuomiLegacyDevice.read(27, () -> true, duomi("0", "", null, 2, "bad", IMEI_B));
        // "0", "" and "bad" all fail the IMEI check, so the default device ID, which is itself a
        // valid IMEI, fills the first slot.
        assertEquals(IMEI_B, device.imei1);
        // When the only candidate is a repeated-digit number that fails the usability check, no
        // device is returned at all.
        assertNull(DuomiLegacyDevice.read(27, () -> true, duomi(null, null, null, 2, null, "111111111111111")));
    }

    @Test
    public void duomiReadsOnlyOnAndroid8And9AndStopsWhenPermissionGoes() {
        assertNull(DuomiLegacyDevice.read(29, () -> true, duomi(IMEI_A, IMEI_B, null, 2, null, null)));
        assertNull(DuomiLegacyDevice.read(25, () -> true, duomi(IMEI_A, IMEI_B, null, 2, null, null)));
        assertNull(DuomiLegacyDevice.read(28, () -> false, duomi(IMEI_A, IMEI_B, null, 2, null, null)));
        // Counts permission checks: the lambda grants the first three and denies from the fourth,
        // so permission goes away partway through the read.
        int[] checks = new int[1];
        // Losing permission mid-read must throw rather than return the slots read so far;
        // permission missing from the start gives null instead.
        try {
            DuomiLegacyDevice.read(28, () -> ++checks[0] < 4, duomi(IMEI_A, IMEI_B, null, 2, null, null));
            fail("a partial device was returned");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void enjoyFallsBackToTheDefaultImei() {
        // The device ID is null, slot 0 is all zeros and slot 1 throws, so only the default IMEI
        // is left and it becomes the device ID.
        EnjoyLegacyDevice device = EnjoyLegacyDevice.read(28, () -> true, new EnjoyLegacyDevice.Reader() {
            public String deviceId() { return null; }
            public String imei0() { return "000000000000000"; }
            public String imei1() { throw new IllegalStateException("no slot"); }
            public String meid() { return null; }
            public String defaultImei() { return IMEI_A; }
        });
        assertEquals(IMEI_A, device.deviceId);
        // All three comma-joined upstream fields are empty, because no slot value was usable.
        assertEquals(",,", device.upstreamSlots());
        // At SDK 29 the read returns before touching the reader, so null can be passed for it.
        assertNull(EnjoyLegacyDevice.read(29, () -> true, null));
    }

    @Test
    public void xuanshangKeepsUsableSlotsAndFallsBackForTheDeviceId() {
        // The arguments are the device ID and two IMEIs; the device ID passes its own check, and
        // "bad" leaves the second slot empty.
        XuanshangLegacyDevice device = XuanshangLegacyDevice.from("A0000012345678", IMEI_A, "bad");
        assertEquals("A0000012345678", device.deviceId);
        assertEquals(IMEI_A, device.imei1);
        assertEquals("", device.imei2);
        // A missing device ID falls back to a usable IMEI, here the second one because the first
        // is empty.
        device = XuanshangLegacyDevice.from(null, "", IMEI_B);
        assertEquals(IMEI_B, device.deviceId);
        assertEquals(IMEI_B, device.imei2);
        // With nothing usable in any position the result is null.
        assertNull(XuanshangLegacyDevice.from("0", null, "222222222222222"));
    }
}
