/*
 * Android service that builds an account authenticator in onCreate and returns its binder to each
 * client that binds.
 */
package com.mimefen.GO2Android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MimeFenAuthenticationService extends Service {
    private MimeFenAccountAuthenticator mAuthenticator;
    public void onCreate() {
        super.onCreate();
        mAuthenticator=new MimeFenAccountAuthenticator(this);
    }
    public IBinder onBind(Intent intent) {
        return(mAuthenticator.getIBinder());
    }
}
