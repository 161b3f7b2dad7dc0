package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;
import android.os.Build;

import com.github.gzuliyujiang.oaid.DeviceBrands;
import com.github.gzuliyujiang.oaid.IOAID;

import java.util.ArrayList;
import java.util.List;

/** Lists the OAID sources of this phone in the order they are tried. */
public final class OAIDFactory {
    /**
     * Huawei's source comes first when huaweiFirstOnHonor is set on a HONOR-family phone; then
     * every source that SystemOaidSources detects, each class once.
     */
    public static List<IOAID> ofOaidCandidates(Context context, boolean huaweiFirstOnHonor) {
        List<IOAID> sources = new ArrayList<>();
        if (huaweiFirstOnHonor
                && DeviceBrands.family(Build.MANUFACTURER, Build.BRAND) == DeviceBrands.Family.HONOR) {
            sources.add(new HuaweiImpl(context));
        }
        SystemOaidSources.appendDetected(context, sources);
        return sources;
    }

    private OAIDFactory() {}
}
