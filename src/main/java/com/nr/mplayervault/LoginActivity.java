/*
 * Compares the typed text with the string saved under Prefs.KEY_PASSWORD and, on a match, sets
 * both AppState flags and finishes, which uncovers whatever activity sits beneath it. An empty
 * entry or a mismatch only shows a toast and leaves the screen open.
 */
package com.nr.mplayervault;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nr.mplayervault.Utils.AppState;
import com.nr.mplayervault.Utils.Prefs;

/**
 * Opens the vault with the password given at signup, then returns to the player behind it.
 */
public class LoginActivity extends BaseActivity {

    EditText passwordInput;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = passwordInput.getText().toString();

                if (password.isEmpty()) {
                    AppState.showMessage(LoginActivity.this, "Enter the password");
                } else if (!password.equals(Prefs.getInstance(LoginActivity.this).getString(Prefs.KEY_PASSWORD, null))) {
                    AppState.showMessage(LoginActivity.this, "Wrong password");
                } else {
                    AppState.loggedIn = true;
                    AppState.unlocked = true;
                    finish();
                }
            }
        });
    }
}
