package com.hihonor.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Honor's ad-identifier SDK, which asks Honor's device service, not rebuilt here:
 * it gives no identifier, as on a phone without that service.
 */
public final class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Honor OAID service unavailable");
    }

    public static final class Info {
        public String id;
        public boolean isLimit;
    }

    private AdvertisingIdClient() {}
}
