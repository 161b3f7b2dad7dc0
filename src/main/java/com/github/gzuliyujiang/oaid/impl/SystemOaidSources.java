/*
 * Detects which vendor OAID services the device ships as system components and appends a matching
 * source object to a caller's list. appendDetected probes each known package name or
 * content-provider authority in a fixed order. Every probe ends in systemApp, which requires the
 * owning app to be enabled and flagged as a system or updated system app. Because add skips a
 * class already present, repeated calls or a pre-seeded list gain no second instance of any class,
 * and new entries follow probe order after existing ones.
 */
package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.github.gzuliyujiang.oaid.IOAID;

import java.util.List;

final class SystemOaidSources {
    /**
     * Either flag counts, so a system app updated through the store still qualifies even if
     * FLAG_SYSTEM were not set on its current install.
     */
    private static boolean systemApp(ApplicationInfo applicationInfo) {
        return applicationInfo != null && applicationInfo.enabled &&
                (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * A null context or an uninstalled package gives false instead of an exception, and an
     * installed but disabled or non-system package also gives false.
     */
    static boolean hasSystemPackage(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            return systemApp(context.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /**
     * The provider must also be exported so another app can query it; resolveContentProvider
     * yields null when no provider holds the authority.
     */
    private static boolean hasSystemProvider(Context context, String authority) {
        ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(authority, 0);
        return providerInfo != null && providerInfo.enabled && providerInfo.exported && systemApp(providerInfo.applicationInfo);
    }

    // Adds the source unless one of the same class is already present
    private static void add(List<IOAID> sources, IOAID source) {
        for (IOAID existing : sources) {
            // This is an exact class match, so OppoStdImpl and OppoExtImpl are treated as
            // different sources even though one extends the other, and both can be added.
            if (existing.getClass() == source.getClass()) {
                return;
            }
        }
        sources.add(source);
    }

    /**
     * Huawei matches on any of three packages, yet at most one HuaweiImpl is added because each
     * check goes through add.
     */
    static void appendDetected(Context context, List<IOAID> sources) {
        if (hasSystemPackage(context, "com.huawei.hwid") || hasSystemPackage(context, "com.huawei.hwid.tv")
                || hasSystemPackage(context, "com.huawei.hms")) {
            add(sources, new HuaweiImpl(context));
        }
        if (hasSystemPackage(context, "com.hihonor.id")) {
            add(sources, new HonorImpl(context));
        }
        if (hasSystemProvider(context, "com.miui.idprovider")) {
            add(sources, new XiaomiProviderImpl(context));
        }
        if (hasSystemPackage(context, "com.heytap.openid")) {
            add(sources, new OppoImpl(context));
        }
        if (hasSystemPackage(context, "com.coloros.mcs")) {
            add(sources, new OppoExtImpl(context));
        }
        if (hasSystemPackage(context, "com.oplus.stdid")) {
            add(sources, new OppoStdImpl(context));
        }
        if (hasSystemProvider(context, "com.vivo.vms.IdProvider")) {
            add(sources, new VivoImpl(context));
        }
        if (hasSystemProvider(context, "com.meizu.flyme.openidsdk")) {
            add(sources, new MeizuImpl(context));
        }
        if (hasSystemProvider(context, "cn.nubia.identity")) {
            add(sources, new NubiaImpl(context));
        }
        if (hasSystemPackage(context, "com.samsung.android.deviceidservice")) {
            add(sources, new SamsungImpl(context));
        }
        if (hasSystemPackage(context, "com.zui.deviceidservice")) {
            add(sources, new LenovoImpl(context));
        }
        if (hasSystemPackage(context, "com.asus.msa.SupplementaryDID")) {
            add(sources, new AsusImpl(context));
        }
        if (hasSystemPackage(context, "com.coolpad.deviceidsupport")) {
            add(sources, new CoolpadImpl(context));
        }
        if (hasSystemPackage(context, "com.qiku.id")) {
            add(sources, new QikuImpl(context));
        }
        if (hasSystemPackage(context, "com.android.creator")) {
            add(sources, new FreemeImpl(context));
        }
    }

    private SystemOaidSources() {
    }
}
