package com.vallato.xxrwb;

import java.util.function.BooleanSupplier;

final class DuomiLegacyDevice {

    /** The usable IMEI of each SIM slot, empty where there is none. */
    final String imei1;
    final String imei2;

    private DuomiLegacyDevice(String imei1, String imei2) {
        this.imei1 = imei1;
        this.imei2 = imei2;
    }

    static DuomiLegacyDevice read(int sdkInt, BooleanSupplier allowed, Reader reader) {
        // Reads only on API 26 to 28, and only with permission and a reader. Every read rechecks
        // permission, so revoking it mid-read throws instead of returning a partial device.
        if (sdkInt < 26 || sdkInt > 28 || !allowed.getAsBoolean() || reader == null) {
            return null;
        }
        String count = EnjoyLegacyDevice.readField(allowed, () -> String.valueOf(reader.phoneCount()));
        int slots = "1".equals(count) ? 1 : 2;
        // Each slot takes its IMEI, or else that slot's device ID when it is a usable IMEI.
        String[] imeis = {"", ""};
        for (int slot = 0; slot < slots; slot++) {
            int index = slot;
            String imei = EnjoyLegacyDevice.readField(allowed, () -> reader.imei(index));
            if (!DeviceValue.isUsableImei(imei)) {
                imei = EnjoyLegacyDevice.readField(allowed, () -> reader.deviceId(index));
            }
            imeis[slot] = DeviceValue.isUsableImei(imei) ? imei : "";
        }
        if (imeis[0].isEmpty() && imeis[1].isEmpty()) {
            // The default IMEI, then the default device ID, are tried only when no slot yields one.
            String imei = EnjoyLegacyDevice.readField(allowed, reader::defaultImei);
            if (!DeviceValue.isUsableImei(imei)) {
                imei = EnjoyLegacyDevice.readField(allowed, reader::defaultDeviceId);
            }
            imeis[0] = DeviceValue.isUsableImei(imei) ? imei : "";
        }
        if (!allowed.getAsBoolean()) {
            throw new SecurityException("Device authorization changed");
        }
        return imeis[0].isEmpty() && imeis[1].isEmpty() ? null : new DuomiLegacyDevice(imeis[0], imeis[1]);
    }

    interface Reader {
        String imei(int slot);

        String deviceId(int slot);

        int phoneCount();

        String defaultImei();

        String defaultDeviceId();
    }
}
