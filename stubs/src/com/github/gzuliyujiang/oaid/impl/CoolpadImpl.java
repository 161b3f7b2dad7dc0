package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Coolpad's system service (see MakerServiceImpl). */
final class CoolpadImpl extends MakerServiceImpl {
    CoolpadImpl(Context context) {
        super(context, "com.coolpad.deviceidsupport", BINDER_EMPTY);
    }
}
