package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Lenovo's system service (see MakerServiceImpl). */
final class LenovoImpl extends MakerServiceImpl {
    LenovoImpl(Context context) {
        super(context, "com.zui.deviceidservice", BINDER_EMPTY);
    }
}
