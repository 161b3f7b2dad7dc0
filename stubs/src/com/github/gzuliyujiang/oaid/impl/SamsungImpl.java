package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Samsung's system service (see MakerServiceImpl). */
final class SamsungImpl extends MakerServiceImpl {
    SamsungImpl(Context context) {
        super(context, "com.samsung.android.deviceidservice", BINDER_EMPTY);
    }
}
