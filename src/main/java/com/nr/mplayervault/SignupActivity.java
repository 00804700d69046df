/*
 * Checks the two entries, then stores the password and sets KEY_REGISTERED through Prefs, starts
 * the player activity and finishes itself. An empty first entry, or two entries that differ in any
 * way, only shows a toast and saves nothing. The comparison is exact, so "secret" and "secreT"
 * count as a mismatch.
 */
package com.nr.mplayervault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nr.mplayervault.MusicPlayer.MusicPlayerActivity;
import com.nr.mplayervault.Utils.AppState;
import com.nr.mplayervault.Utils.Prefs;

/**
 * Registers the vault: the password is typed twice. The player closed itself on the way here, so
 * it is opened again once the password is saved.
 */
public class SignupActivity extends BaseActivity {

    EditText passwordInput, confirmInput;
    Button signupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        passwordInput = findViewById(R.id.password);
        confirmInput = findViewById(R.id.confirmPassword);
        signupButton = findViewById(R.id.signupButton);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = passwordInput.getText().toString();

                // Only the first field is tested for emptiness; a filled password with an empty
                // confirm field falls through to the mismatch branch.
                if (password.isEmpty()) {
                    AppState.showMessage(SignupActivity.this, "Enter a password");
                } else if (!password.equals(confirmInput.getText().toString())) {
                    AppState.showMessage(SignupActivity.this, "Passwords don't match");
                } else {
                    Prefs prefs = Prefs.getInstance(SignupActivity.this);
                    prefs.putString(Prefs.KEY_PASSWORD, password);
                    // Both writes go through apply(), which updates the in-memory preferences at
                    // once and saves to disk in the background, so the restarted player can
                    // already read the flag.
                    prefs.putBoolean(Prefs.KEY_REGISTERED, true);

                    startActivity(new Intent(SignupActivity.this, MusicPlayerActivity.class));
                    finish();
                }
            }
        });
    }
}
