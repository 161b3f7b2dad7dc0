package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of HONOR's system service (see MakerServiceImpl). */
final class HonorImpl extends MakerServiceImpl {
    HonorImpl(Context context) {
        super(context, "com.hihonor.id", BINDER_EMPTY);
    }
}
