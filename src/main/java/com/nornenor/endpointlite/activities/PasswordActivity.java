/*
 * Gates another screen behind a password. The Ok button compares the typed text with the standard
 * and admin passwords from the shared GlobalState config. On a match it opens SettingsActivity
 * when the "target" extra asks for settings, then closes itself. A wrong entry shows a toast and
 * clears the field for another attempt, while Cancel just closes.
 */
package com.nornenor.endpointlite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornenor.endpointlite.R;
import com.nornenor.endpointlite.common.GlobalState;
import com.nornenor.endpointlite.model.AppSettings;

/**
 * Minimal password screen.
 *
 * Accepted passwords:
 *   - config.getPassword()        — standard
 *   - config.getAdminPassword()  — admin
 */
public final class PasswordActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // Screen to open after a correct password; defaults to settings
        String target = getIntent().getStringExtra("target");
        if (target == null) target = "settings";
        // The click lambda can only capture an effectively final variable, so the defaulted value
        // is copied here.
        final String finalTarget = target;

        EditText etPassword = findViewById(R.id.etPassword);
        Button   btnOk       = findViewById(R.id.btnOk);
        Button   btnCancel   = findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(v -> finish());

        btnOk.setOnClickListener(v -> {
            String entered = etPassword.getText().toString();
            // The config is fetched on each click rather than once in onCreate, so every attempt
            // checks against whatever GlobalState holds at that moment.
            AppSettings config = GlobalState.INSTANCE.getConfig();

            // Either password grants the same access, since both branches lead to the same code
            // below.
            boolean ok = entered.equals(config.getPassword())
                    || entered.equals(config.getAdminPassword());

            if (ok) {
                // With any target other than settings, a correct password only finishes this
                // screen, returning to the caller with nothing new opened.
                if ("settings".equals(finalTarget)) {
                    startActivity(new Intent(this, SettingsActivity.class));
                }
                finish();
            } else {
                Toast.makeText(this, "Incorrect password", Toast.LENGTH_SHORT).show();
                etPassword.getText().clear();
                etPassword.requestFocus();
            }
        });
    }
}
