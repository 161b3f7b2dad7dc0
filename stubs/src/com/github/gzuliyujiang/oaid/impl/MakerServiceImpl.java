package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

import com.github.gzuliyujiang.oaid.IGetter;
import com.github.gzuliyujiang.oaid.IOAID;
import com.github.gzuliyujiang.oaid.OAIDException;

/**
 * Stand-in shared by the OAID library's maker readers. Each reader talks to a phone maker's
 * system service, a device that is not rebuilt here: it is supported only where that maker's
 * system package is present, and its read reports the failure that the maker's service gives
 * when it has no identifier to hand out.
 */
abstract class MakerServiceImpl implements IOAID {
    /** The message of a binder service's empty answer. */
    static final String BINDER_EMPTY = "OAID/AAID acquire failed";
    /** The message of a content provider's empty answer. */
    static final String PROVIDER_EMPTY = "OAID query failed";

    private final Context context;
    private final String packageName;
    private final String emptyAnswer;

    MakerServiceImpl(Context context, String packageName, String emptyAnswer) {
        this.context = context;
        this.packageName = packageName;
        this.emptyAnswer = emptyAnswer;
    }

    @Override
    public boolean supported() {
        return SystemOaidSources.hasSystemPackage(context, packageName);
    }

    @Override
    public void doGet(IGetter getter) {
        getter.onOAIDGetError(new OAIDException(emptyAnswer));
    }
}
