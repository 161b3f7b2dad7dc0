package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Meizu's system service (see MakerServiceImpl). */
final class MeizuImpl extends MakerServiceImpl {
    MeizuImpl(Context context) {
        super(context, "com.meizu.flyme.openidsdk", PROVIDER_EMPTY);
    }
}
