package com.vallato.xxrwb;

final class XuanshangLegacyDevice {

    final String deviceId;
    final String imei1;
    final String imei2;

    private XuanshangLegacyDevice(String deviceId, String imei1, String imei2) {
        this.deviceId = deviceId;
        this.imei1 = imei1;
        this.imei2 = imei2;
    }

    /**
     * Unusable slots become empty strings. deviceId falls back to imei0, then imei1, and null is
     * returned when nothing remains.
     */
    static XuanshangLegacyDevice from(String deviceId, String imei0, String imei1) {
        if (!DeviceValue.isUsableImei(imei0)) {
            imei0 = "";
        }
        if (!DeviceValue.isUsableImei(imei1)) {
            imei1 = "";
        }
        if (!DeviceValue.isUsableTaojinDeviceId(deviceId)) {
            deviceId = imei0.isEmpty() ? imei1 : imei0;
        }
        return deviceId.isEmpty() ? null : new XuanshangLegacyDevice(deviceId, imei0, imei1);
    }
}
