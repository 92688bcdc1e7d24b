/*
 * Sync adapter whose sync pass does nothing; the constructor only forwards the context and the
 * autoInitialize flag to AbstractThreadedSyncAdapter, which runs onPerformSync on its own thread.
 */
package com.mimefen.GO2Android;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Sync adapter shared by every MimeFenAccountSyncService.
 */
public class MimeFenAccountSyncAdapter extends AbstractThreadedSyncAdapter {
    public MimeFenAccountSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Nothing in this app names data to sync, so a sync does nothing.
    }
}
