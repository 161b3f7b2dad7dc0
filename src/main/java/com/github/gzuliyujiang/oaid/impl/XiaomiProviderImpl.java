/*
 * Reads the OAID from the com.miui.idprovider content provider and passes it to the caller's
 * IGetter. supported only checks that some provider resolves for that authority. doGet queries the
 * oaid path, reads the first row, and reports either the value or an exception through the
 * getter's callbacks.
 */
package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.github.gzuliyujiang.oaid.IGetter;
import com.github.gzuliyujiang.oaid.IOAID;
import com.github.gzuliyujiang.oaid.OAIDException;

final class XiaomiProviderImpl implements IOAID {
    private static final String PROVIDER_AUTHORITY = "com.miui.idprovider";
    private static final Uri PROVIDER_URI = Uri.parse("content://" + PROVIDER_AUTHORITY + "/oaid");
    private final Context context;

    XiaomiProviderImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean supported() {
        return context.getPackageManager().resolveContentProvider(PROVIDER_AUTHORITY, 0) != null;
    }

    @Override
    public void doGet(IGetter getter) {
        // Try-with-resources closes the cursor on every path. The OAIDExceptions thrown inside
        // reach the catch below and are reported as onOAIDGetError.
        try (Cursor cursor = context.getContentResolver().query(PROVIDER_URI, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new OAIDException("OAID_INVALID");
            }
            // Prefer the "oaid" column, then "value", then a lone unnamed column
            int index = cursor.getColumnIndex("oaid");
            if (index < 0) {
                index = cursor.getColumnIndex("value");
            }
            // For example, a result with one column named id uses column 0, while two unrecognised
            // columns fall through to the error.
            if (index < 0 && cursor.getColumnCount() == 1) {
                index = 0;
            }
            if (index < 0) {
                throw new OAIDException("OAID response unavailable");
            }
            String oaid = cursor.getString(index);
            if (oaid == null || oaid.isEmpty()) {
                throw new OAIDException("OAID_INVALID");
            }
            getter.onOAIDGetComplete(oaid);
        } catch (Exception exception) {
            getter.onOAIDGetError(exception);
        }
    }

}
