/*
 * Drives account creation end to end under Robolectric. openLogin binds the authentication
 * service, calls addAccount over its binder as AccountManager would, and opens the login intent it
 * gets back; signIn fills in and submits that screen. One test checks that the added account
 * reaches the main screen's JavaScript bridge, one that an empty password adds nothing, and one
 * that the sync service hands out a single shared binder.
 */
package com.mimefen.GO2Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A one-slot array so the anonymous response stub can store what it receives; it first holds
     * the login intent, and after a successful sign-in the login screen's own result replaces it.
     */
    private final Bundle[] answer = new Bundle[1];

    /** Asks the authentication service for a new account as AccountManager does; gives the login screen. */
    private AccountLoginActivity openLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding the authenticator requires the caller to hold this permission, which normally
        // only the system has.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system's own
        IBinder binder = Robolectric.buildService(MimeFenAuthenticationService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { answer[0] = value; }
            public void onRequestContinued() {}
            public void onError(int code, String message) {}
        }, MimeFenAccountConstants.ACCOUNT_TYPE, null, null, new Bundle());
        // The reply to addAccount carries the login intent under KEY_INTENT; that intent also
        // holds the response stub, which is how the finished screen writes back into answer.
        Intent login = answer[0].getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AccountLoginActivity.class, login).setup().get();
    }

    private static void signIn(AccountLoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.username_edit)).setText(name);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void addedAccountReachesTheBridge() throws Exception {
        signIn(openLogin(), "ann", "secret");
        assertEquals("ann", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        TaskManagerActivity main = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
        // The bridge reports each account as its name and password joined by a middle dot, so the
        // one account here gives "ann", the dot, then "secret".
        assertEquals("ann\u00B7secret", main.jsi.getAccounts());
    }

    @Test
    public void emptyFieldAsksForPasswordAndAddsNothing() throws Exception {
        AccountLoginActivity login = openLogin();
        signIn(login, "ann", "");
        assertEquals(login.getString(R.string.accountLoginActivity_label_needpassword),
                ((TextView) login.findViewById(R.id.message)).getText().toString());
        // The refused attempt left AccountManager with no account of this type.
        assertEquals(0, AccountManager.get(login).getAccountsByType(MimeFenAccountConstants.ACCOUNT_TYPE).length);
    }

    @Test
    public void syncServiceHandsOutTheSharedAdapter() throws Exception {
        IBinder first = Robolectric.buildService(MimeFenAccountSyncService.class).create().get().onBind(new Intent());
        IBinder second = Robolectric.buildService(MimeFenAccountSyncService.class).create().get().onBind(new Intent());
        assertNotNull(first);
        assertEquals("android.content.ISyncAdapter", first.getInterfaceDescriptor());
        // Two separate service instances returning the very same binder shows the adapter is
        // created once and shared.
        assertSame(first, second);
    }
}
