/*
 * Reads legacy telephony identifiers through a caller-supplied Reader, only on API levels 26 to 28
 * and only while the permission check returns true. from blanks any IMEI or MEID that fails
 * validation. When the device id is unusable, it falls back to the first IMEI, then the second
 * IMEI, then the MEID, and it yields null if all are empty. read rechecks authorization before
 * every field and once more at the end, and throws SecurityException if it was lost.
 */
package com.vallato.xxrwb;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class EnjoyLegacyDevice {

    final String deviceId;
    final String imei0;
    final String imei1;
    final String meid;

    private EnjoyLegacyDevice(String deviceId, String imei0, String imei1, String meid) {
        this.deviceId = deviceId;
        this.imei0 = imei0;
        this.imei1 = imei1;
        this.meid = meid;
    }

    /**
     * If the device id is unusable, imei0 is empty and imei1 is valid, then imei1 becomes the
     * device id. If all three slots are blank, the result is null.
     */
    static EnjoyLegacyDevice from(String deviceId, String imei0, String imei1, String meid) {
        if (!DeviceValue.isUsableImei(imei0)) {
            imei0 = "";
        }
        if (!DeviceValue.isUsableImei(imei1)) {
            imei1 = "";
        }
        if (!usableMeid(meid)) {
            meid = "";
        }
        if (!DeviceValue.isUsableTaojinDeviceId(deviceId)) {
            if (!imei0.isEmpty()) {
                deviceId = imei0;
            } else if (!imei1.isEmpty()) {
                deviceId = imei1;
            } else {
                deviceId = meid;
            }
        }
        return deviceId.isEmpty() ? null : new EnjoyLegacyDevice(deviceId, imei0, imei1, meid);
    }

    static EnjoyLegacyDevice read(int sdkInt, BooleanSupplier allowed, Reader reader) {
        // API levels 26, 27 and 28 pass, so 29 returns null without touching the reader.
        if (sdkInt < 26 || sdkInt > 28 || !allowed.getAsBoolean() || reader == null) {
            return null;
        }
        String deviceId = readField(allowed, reader::deviceId);
        String imei0 = readField(allowed, reader::imei0);
        String imei1 = readField(allowed, reader::imei1);
        String meid = readField(allowed, reader::meid);
        EnjoyLegacyDevice device = from(deviceId, imei0, imei1, meid);
        if (device == null) {
            // Retries with the reader's default IMEI as the device id, keeping the slot values
            // already read.
            deviceId = readField(allowed, reader::defaultImei);
            if (DeviceValue.isUsableImei(deviceId)) {
                device = from(deviceId, imei0, imei1, meid);
            }
        }
        // This final check discards all the reads if authorization was withdrawn while they ran.
        if (!allowed.getAsBoolean()) {
            throw new SecurityException("Device authorization changed");
        }
        return device;
    }

    static String readField(BooleanSupplier allowed, Supplier<String> source) {
        if (!allowed.getAsBoolean()) {
            throw new SecurityException("Device authorization changed");
        }
        // A SecurityException propagates to the caller, while any other runtime failure becomes
        // null and is later treated as unusable.
        try {
            return source.get();
        } catch (SecurityException e) {
            throw e;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean usableMeid(String value) {
        // The value must be 14 hex digits and not one repeated digit, so "00000000000000" fails
        // and "A0000012345678" passes.
        return value != null && value.matches("[a-fA-F0-9]{14}") &&
            !value.toLowerCase(Locale.ROOT).matches("([a-f0-9])\\1{13}");
    }

    String upstreamSlots() {
        // Empty slots stay empty, so a device known only by its device id yields ",,".
        return imei0 + "," + imei1 + "," + meid;
    }

    interface Reader {
        String deviceId();

        String imei0();

        String imei1();

        String meid();

        default String defaultImei() {
            return null;
        }
    }
}
