package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Huawei's system service (see MakerServiceImpl). */
final class HuaweiImpl extends MakerServiceImpl {
    private final Context context;

    HuaweiImpl(Context context) {
        super(context, "com.huawei.hwid", BINDER_EMPTY);
        this.context = context;
    }

    @Override
    public boolean supported() {
        return super.supported() || SystemOaidSources.hasSystemPackage(context, "com.huawei.hwid.tv")
                || SystemOaidSources.hasSystemPackage(context, "com.huawei.hms");
    }
}
