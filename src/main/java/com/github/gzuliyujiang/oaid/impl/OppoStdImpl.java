/*
 * An OppoExtImpl tied to the com.oplus.stdid package that reports support only when that package
 * is an enabled system app and the parent check also passes.
 */
package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

final class OppoStdImpl extends OppoExtImpl {
    private final Context context;

    OppoStdImpl(Context context) {
        super(context, "com.oplus.stdid");
        this.context = context;
    }

    @Override
    public boolean supported() {
        return SystemOaidSources.hasSystemPackage(context, "com.oplus.stdid") && super.supported();
    }

}
