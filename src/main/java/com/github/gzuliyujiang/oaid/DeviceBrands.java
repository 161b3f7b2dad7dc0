package com.github.gzuliyujiang.oaid;

import java.util.Locale;

/** Sorts a phone into the maker family whose identifier service it carries. */
public final class DeviceBrands {
    public enum Family { HONOR, OTHER }

    /**
     * HONOR when the manufacturer or the brand names Honor, whatever the case; a null part counts
     * as no name.
     */
    public static Family family(String manufacturer, String brand) {
        return "honor".equals(lower(manufacturer)) || "honor".equals(lower(brand))
                ? Family.HONOR : Family.OTHER;
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private DeviceBrands() {}
}
