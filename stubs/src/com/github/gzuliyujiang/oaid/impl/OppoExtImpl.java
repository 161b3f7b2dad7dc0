package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of ColorOS's system service (see MakerServiceImpl). */
class OppoExtImpl extends MakerServiceImpl {
    OppoExtImpl(Context context) {
        this(context, "com.coloros.mcs");
    }

    OppoExtImpl(Context context, String packageName) {
        super(context, packageName, BINDER_EMPTY);
    }
}
