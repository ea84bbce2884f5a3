/*
 * Shows the full editable configuration: operator identity, counting options, passwords, licence
 * details and the share destination with its per-method connection fields. onCreate reads
 * GlobalState's config once into cfg and copies every value into its widget. It also wires the
 * share-method spinner to refreshSharePanels so only the panel for the chosen method is visible.
 * The Save handler mutates that same cfg from the widgets, filling fixed defaults for some blank
 * fields, then persists it through AppPreferences, stores it back into GlobalState and finishes.
 * Cancel finishes without touching cfg.
 */
package com.nornenor.endpointlite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornenor.endpointlite.R;
import com.nornenor.endpointlite.common.AppPreferences;
import com.nornenor.endpointlite.common.GlobalState;
import com.nornenor.endpointlite.license.LicenseActivity;
import com.nornenor.endpointlite.model.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // cfg is captured by the Save handler below, which edits this same object rather than
        // fetching it again.
        AppSettings cfg = GlobalState.INSTANCE.getConfig();

        EditText etUserName = findViewById(R.id.etUserName);
        EditText etUserId = findViewById(R.id.etUserId);
        EditText etTerminalNo = findViewById(R.id.etTerminalNo);
        etUserName.setText(cfg.getUserName());
        etUserId.setText(cfg.getUserId());
        etTerminalNo.setText(cfg.getTerminalNumber());

        EditText etFunctionName = findViewById(R.id.etFunctionName);
        EditText etSessionTitle = findViewById(R.id.etSessionTitle);
        // Unlike ScanModeActivity, a blank function name is shown as-is here; the default is only
        // supplied on save.
        etFunctionName.setText(cfg.getCountFunctionName());
        etSessionTitle.setText(cfg.getSessionTitle());

        Spinner spinnerScanMode = findViewById(R.id.spinnerScanMode);
        // Keys are what the config stores and must stay in the same order as their labels, because
        // the save handler maps the spinner position straight back through modeKeys; the keys
        // match those offered by ScanModeActivity.
        List<Pair<String, String>> scanModes = CollectionsKt.listOf(new Pair<>("BARCODE_ONLY", "Barcode → +1 auto (fastest)"), new Pair<>("BARCODE_CONFIRM", "Barcode → +1 + Confirm (Add)"), new Pair<>("BARCODE_QTY", "Barcode → Qty entry"), new Pair<>("BARCODE_QTY_LOCATION", "Barcode → Qty → Location"), new Pair<>("LOCATION_BARCODE_QTY", "Location → Barcode → Qty"));
        List<String> modeKeys = new ArrayList<>(scanModes.size());
        for (Pair<String, String> mode : scanModes) {
            modeKeys.add(mode.getFirst());
        }
        List<String> modeLabels = new ArrayList<>(scanModes.size());
        for (Pair<String, String> mode : scanModes) {
            modeLabels.add(mode.getSecond());
        }
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, modeLabels);
        modeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerScanMode.setAdapter(modeAdapter);
        // An unrecognised stored mode gives indexOf -1, clamped to 0, so the first mode is
        // selected and will be saved if the user presses Save.
        spinnerScanMode.setSelection(Math.max(modeKeys.indexOf(cfg.getScanOrderMode()), 0));

        Switch swRecordLocation = findViewById(R.id.swRecordLocation);
        swRecordLocation.setChecked(cfg.getRecordLocation());
        // Toggling needs no immediate action; the state is read on save.
        swRecordLocation.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        EditText etPassword = findViewById(R.id.etPassword);
        EditText etAdminPassword = findViewById(R.id.etAdminPassword);
        // Passwords are loaded and later saved without trimming, so leading or trailing spaces are
        // kept as part of the value.
        etPassword.setText(cfg.getPassword());
        etAdminPassword.setText(cfg.getAdminPassword());

        EditText etLicenseKey = findViewById(R.id.etLicenseKey);
        EditText etLicenceApiUrl = findViewById(R.id.etLicenceApiUrl);
        etLicenseKey.setText(cfg.getLicenseKey());
        etLicenceApiUrl.setText(cfg.getLicenseApiUrl());

        Button btnOpenLicence = findViewById(R.id.btnOpenLicence);
        // When the layout has no such view, nothing is wired and the licence screen cannot be
        // opened from here.
        if (btnOpenLicence != null) {
            btnOpenLicence.setOnClickListener(v -> {
                Intent intent = new Intent(this, LicenseActivity.class);
                // The boolean extra marks that LicenseActivity was opened from this screen; how it
                // is used is up to that activity.
                intent.putExtra("from_settings", true);
                startActivity(intent);
            });
        }

        Spinner spinnerShareMethod = findViewById(R.id.spinnerShareMethod);
        View panelSmb = findViewById(R.id.panelSmb);
        View panelEmail = findViewById(R.id.panelEmail);
        View panelFtp = findViewById(R.id.panelFtp);
        View panelApi = findViewById(R.id.panelApi);
        View panelBluetooth = findViewById(R.id.panelBluetooth);

        EditText etShareEmail = findViewById(R.id.etShareEmail);
        EditText etSmbPath = findViewById(R.id.etSmbPath);
        EditText etSmbUsername = findViewById(R.id.etSmbUsername);
        EditText etSmbPassword = findViewById(R.id.etSmbPassword);
        EditText etFtpHost = findViewById(R.id.etFtpHost);
        EditText etFtpPort = findViewById(R.id.etFtpPort);
        EditText etFtpUser = findViewById(R.id.etFtpUser);
        EditText etFtpPassword = findViewById(R.id.etFtpPassword);
        EditText etFtpPath = findViewById(R.id.etFtpPath);
        EditText etApiUrl = findViewById(R.id.etApiUrl);
        EditText etApiKey = findViewById(R.id.etApiKey);
        EditText etBluetoothDevice = findViewById(R.id.etBluetoothDevice);

        // shareMethods and shareLabels are parallel lists indexed by spinner position. LOCAL has
        // no panel, so choosing it hides all five.
        List<String> shareMethods = CollectionsKt.listOf("LOCAL", "SMB", "EMAIL", "FTP", "API", "BLUETOOTH");
        List<String> shareLabels = CollectionsKt.listOf("Local File (Share via Android)", "Network Share (Windows / NAS)", "Email", "FTP", "REST API", "Bluetooth");
        ArrayAdapter<String> shareAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, shareLabels);
        shareAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerShareMethod.setAdapter(shareAdapter);
        spinnerShareMethod.setSelection(Math.max(shareMethods.indexOf(cfg.getShareMethod()), 0));
        // This is called directly with the stored value so the panels are correct before any
        // selection event. An unknown value selects LOCAL in the spinner and likewise hides every
        // panel.
        refreshSharePanels(panelSmb, panelEmail, panelFtp, panelApi, panelBluetooth, cfg.getShareMethod());
        spinnerShareMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection re-evaluates all five panels from the key at that position.
                refreshSharePanels(panelSmb, panelEmail, panelFtp, panelApi, panelBluetooth, shareMethods.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etShareEmail.setText(cfg.getShareEmail());
        etSmbPath.setText(cfg.getSmbPath());
        etSmbUsername.setText(cfg.getSmbUsername());
        etSmbPassword.setText(cfg.getSmbPassword());
        etFtpHost.setText(cfg.getFtpHost());
        // The FTP port is kept as text throughout; it is neither parsed nor range-checked here.
        etFtpPort.setText(cfg.getFtpPort());
        etFtpUser.setText(cfg.getFtpUser());
        etFtpPassword.setText(cfg.getFtpPassword());
        etFtpPath.setText(cfg.getFtpPath());
        etApiUrl.setText(cfg.getApiBaseUrl());
        etApiKey.setText(cfg.getApiKey());
        etBluetoothDevice.setText(cfg.getBluetoothDevice());

        Button btnSave = findViewById(R.id.btnSave);
        Button btnCancel = findViewById(R.id.btnCancel);

        Switch swSplashScreen = findViewById(R.id.swSplashScreen);
        swSplashScreen.setChecked(cfg.getShowSplashScreen());

        btnCancel.setOnClickListener(v -> finish());
        // Most text is trimmed. A blank terminal number, function name, password, licence URL or
        // FTP port falls back to a fixed default, and other blank fields are stored as empty
        // strings.
        btnSave.setOnClickListener(v -> {
            cfg.setUserName(StringsKt.trim(etUserName.getText().toString()).toString());
            cfg.setUserId(StringsKt.trim(etUserId.getText().toString()).toString());
            String terminalNumber = StringsKt.trim(etTerminalNo.getText().toString()).toString();
            // For example, an input of "  " trims to empty and is stored as T001.
            cfg.setTerminalNumber(StringsKt.isBlank(terminalNumber) ? "T001" : terminalNumber);

            String functionName = StringsKt.trim(etFunctionName.getText().toString()).toString();
            cfg.setCountFunctionName(StringsKt.isBlank(functionName) ? "Stock Take" : functionName);
            cfg.setSessionTitle(StringsKt.trim(etSessionTitle.getText().toString()).toString());

            cfg.setScanOrderMode(modeKeys.get(spinnerScanMode.getSelectedItemPosition()));
            cfg.setRecordLocation(swRecordLocation.isChecked());

            String password = etPassword.getText().toString();
            // The blank test runs on the untrimmed text, so a password of only spaces is replaced
            // by the default, while " ab " is stored with its spaces.
            cfg.setPassword(StringsKt.isBlank(password) ? "1234" : password);
            String adminPassword = etAdminPassword.getText().toString();
            cfg.setAdminPassword(StringsKt.isBlank(adminPassword) ? "9999" : adminPassword);

            cfg.setLicenseKey(StringsKt.trim(etLicenseKey.getText().toString()).toString());
            String licenseApiUrl = StringsKt.trim(etLicenceApiUrl.getText().toString()).toString();
            // A blank licence API URL falls back to a built-in endpoint.
            cfg.setLicenseApiUrl(StringsKt.isBlank(licenseApiUrl) ? "https://licensing.example/api/license" : licenseApiUrl);

            // The position indexes shareMethods, so the stored value is one of the six keys even
            // if the loaded value was unknown.
            cfg.setShareMethod(shareMethods.get(spinnerShareMethod.getSelectedItemPosition()));
            cfg.setShareEmail(StringsKt.trim(etShareEmail.getText().toString()).toString());
            cfg.setSmbPath(StringsKt.trim(etSmbPath.getText().toString()).toString());
            cfg.setSmbUsername(StringsKt.trim(etSmbUsername.getText().toString()).toString());
            // Share passwords are stored untrimmed, unlike the other share fields.
            cfg.setSmbPassword(etSmbPassword.getText().toString());
            cfg.setFtpHost(StringsKt.trim(etFtpHost.getText().toString()).toString());
            String ftpPort = StringsKt.trim(etFtpPort.getText().toString()).toString();
            cfg.setFtpPort(StringsKt.isBlank(ftpPort) ? "21" : ftpPort);
            cfg.setFtpUser(StringsKt.trim(etFtpUser.getText().toString()).toString());
            cfg.setFtpPassword(etFtpPassword.getText().toString());
            cfg.setFtpPath(StringsKt.trim(etFtpPath.getText().toString()).toString());
            cfg.setApiBaseUrl(StringsKt.trim(etApiUrl.getText().toString()).toString());
            cfg.setApiKey(StringsKt.trim(etApiKey.getText().toString()).toString());
            cfg.setBluetoothDevice(StringsKt.trim(etBluetoothDevice.getText().toString()).toString());

            cfg.setShowSplashScreen(swSplashScreen.isChecked());

            // Persist first, then hand the same object to GlobalState so later reads through it
            // see the saved values.
            AppPreferences.INSTANCE.save(SettingsActivity.this, cfg);
            GlobalState.INSTANCE.setConfig(cfg);
            Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Each panel's key is compared with Objects.equals, so a null value is handled and simply
     * hides every panel. At most one panel is visible at a time because the five keys differ.
     */
    static void refreshSharePanels(View panelSmb, View panelEmail, View panelFtp, View panelApi, View panelBluetooth, String value) {
        // Hidden panels are GONE, so they take no layout space.
        panelSmb.setVisibility(Objects.equals(value, "SMB") ? View.VISIBLE : View.GONE);
        panelEmail.setVisibility(Objects.equals(value, "EMAIL") ? View.VISIBLE : View.GONE);
        panelFtp.setVisibility(Objects.equals(value, "FTP") ? View.VISIBLE : View.GONE);
        panelApi.setVisibility(Objects.equals(value, "API") ? View.VISIBLE : View.GONE);
        panelBluetooth.setVisibility(Objects.equals(value, "BLUETOOTH") ? View.VISIBLE : View.GONE);
    }
}
