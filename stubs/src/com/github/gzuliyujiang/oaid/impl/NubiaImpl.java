package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Nubia's system service (see MakerServiceImpl). */
final class NubiaImpl extends MakerServiceImpl {
    NubiaImpl(Context context) {
        super(context, "cn.nubia.identity", PROVIDER_EMPTY);
    }
}
