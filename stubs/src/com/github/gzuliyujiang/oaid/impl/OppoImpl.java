package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of OPPO's system service (see MakerServiceImpl). */
final class OppoImpl extends MakerServiceImpl {
    OppoImpl(Context context) {
        super(context, "com.heytap.openid", BINDER_EMPTY);
    }
}
