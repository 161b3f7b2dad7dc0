package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Huawei's ad-identifier SDK, which asks HMS Core, a phone maker's device service
 * that is not rebuilt here: it gives no identifier, as on a phone without that service.
 */
public final class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core OAID service unavailable");
    }

    public static final class Info {
        private String id;
        private boolean limitAdTracking;

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    private AdvertisingIdClient() {}
}
