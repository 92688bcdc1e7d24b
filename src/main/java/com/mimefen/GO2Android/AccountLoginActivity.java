/*
 * Collects a user name and password on the login screen and, when both are filled in, adds an
 * account of MimeFenAccountConstants.ACCOUNT_TYPE to AccountManager with the password stored on
 * it. onCreate binds the three views and routes the OK button to handleLogin. handleLogin either
 * shows a message and keeps the screen open, or returns the new account's name and type to both
 * the authenticator response and the starting activity and then closes.
 */
package com.mimefen.GO2Android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Login screen that MimeFenAccountAuthenticator.addAccount opens. It adds an account of type
 * MimeFenAccountConstants.ACCOUNT_TYPE with the given user name and password.
 */
public class AccountLoginActivity extends AccountAuthenticatorActivity {
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.account_login_activity);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mMessage = (TextView) findViewById(R.id.message);
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleLogin();
            }
        });
    }

    private void handleLogin() {
        String username = mUsernameEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();
        // An empty field in either box stops here, so an account without a name or password is
        // never added.
        if (username.length() == 0 || password.length() == 0) {
            mMessage.setText(R.string.accountLoginActivity_label_needpassword);
            return;
        }
        Account account = new Account(username, MimeFenAccountConstants.ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account cannot be added, for instance when
        // one with this name and type already exists; the screen then stays open and shows the
        // failure message.
        if (!AccountManager.get(this).addAccountExplicitly(account, password, null)) {
            mMessage.setText(R.string.accountLoginActivity_feedback_loginfail);
            return;
        }
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, MimeFenAccountConstants.ACCOUNT_TYPE);
        // This must be set before finish, because AccountAuthenticatorActivity hands this bundle
        // to the waiting AccountManager response when it finishes; without it the requester sees
        // the add as cancelled.
        setAccountAuthenticatorResult(result.getExtras());
        setResult(RESULT_OK, result);
        finish();
    }
}
