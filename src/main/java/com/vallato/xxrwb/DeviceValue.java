package com.vallato.xxrwb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Which device identifiers may be handed on, and the IMEI digest. */
final class DeviceValue {

    /**
     * Blank, longer than 256 characters (the Umeng service's cap) or all zeros once the
     * separators - _ . : are removed is not usable.
     */
    static boolean isUsableOaid(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 256
            && !value.replaceAll("[-_.:]", "").matches("0*");
    }

    /** 15 digits that are not one digit repeated. */
    static boolean isUsableImei(String value) {
        return value != null && value.matches("[0-9]{15}") && !value.matches("([0-9])\\1{14}");
    }

    /** 91淘金 takes a usable IMEI or a MEID. */
    static boolean isUsableTaojinDeviceId(String value) {
        return isUsableImei(value) || EnjoyLegacyDevice.usableMeid(value);
    }

    static boolean isUsableImeiMd5(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    /** The lowercase hex MD5 of a usable IMEI, or null. */
    static String imeiMd5(String imei) {
        if (!isUsableImei(imei)) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("MD5").digest(imei.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The legacy read runs only on API 26 to 28, with the user's selection and the phone permission. */
    static boolean legacyImeiAllowed(int sdkInt, boolean allowedBySelection, boolean phonePermission) {
        return sdkInt >= 26 && sdkInt <= 28 && allowedBySelection && phonePermission;
    }

    private DeviceValue() {}
}
