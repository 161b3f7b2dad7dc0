package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

/** Stand-in for the OAID library's reader of Vivo's system service (see MakerServiceImpl). */
final class VivoImpl extends MakerServiceImpl {
    VivoImpl(Context context) {
        super(context, "com.vivo.vms", PROVIDER_EMPTY);
    }
}
