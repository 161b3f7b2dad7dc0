package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Freeme's system service (see MakerServiceImpl). */
final class FreemeImpl extends MakerServiceImpl {
    FreemeImpl(Context context) {
        super(context, "com.android.creator", BINDER_EMPTY);
    }
}
