package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Asus's system service (see MakerServiceImpl). */
final class AsusImpl extends MakerServiceImpl {
    AsusImpl(Context context) {
        super(context, "com.asus.msa.SupplementaryDID", BINDER_EMPTY);
    }
}
