package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Qiku's system service (see MakerServiceImpl). */
final class QikuImpl extends MakerServiceImpl {
    QikuImpl(Context context) {
        super(context, "com.qiku.id", BINDER_EMPTY);
    }
}
