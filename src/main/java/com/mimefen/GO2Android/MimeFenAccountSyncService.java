/*
 * Android service that exposes the account sync adapter's binder to the sync framework.
 */
package com.mimefen.GO2Android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MimeFenAccountSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static MimeFenAccountSyncAdapter sSyncAdapter = null;
    @Override
    public void onCreate() {
        // The static lock and null check make all instances of the service share one adapter,
        // built by the first onCreate.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new MimeFenAccountSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
