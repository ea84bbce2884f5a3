/*
 * Lets the user edit the counting-related part of the shared configuration: function name, session
 * title, scan order mode and whether location is recorded. onCreate fills the widgets from
 * GlobalState's config. The Save handler writes the edited values onto the config object returned
 * by GlobalState, persists it through AppPreferences and closes the screen. Back closes without
 * writing anything.
 */
package com.nornenor.endpointlite.activities;

import android.os.Bundle;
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
import com.nornenor.endpointlite.model.AppSettings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ScanModeActivity extends AppCompatActivity {

    /**
     * Each pair is a stored mode key and its display label. The spinner shows only labels, so a
     * spinner position is turned back into a key by index. This works because keys and labels are
     * copied out below in the same order.
     */
    private final List<Pair<String, String>> scanModes = CollectionsKt.listOf(new Pair<>("BARCODE_ONLY", "Barcode → +1 auto"), new Pair<>("BARCODE_CONFIRM", "Barcode → +1 + Confirm (Add)"), new Pair<>("BARCODE_QTY", "Barcode → Qty entry"), new Pair<>("BARCODE_QTY_LOCATION", "Barcode → Qty → Location"), new Pair<>("LOCATION_BARCODE_QTY", "Location → Barcode → Qty"));

    private EditText etFunctionName;
    private EditText etSessionTitle;
    private Spinner spinnerScanMode;
    private Switch swRecordLocation;
    private Button btnSave;
    private Button btnBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_mode);

        etFunctionName = findViewById(R.id.etFunctionName);
        etSessionTitle = findViewById(R.id.etSessionTitle);
        spinnerScanMode = findViewById(R.id.spinnerScanMode);
        swRecordLocation = findViewById(R.id.swRecordLocation);
        btnSave = findViewById(R.id.btnSave);
        btnBack = findViewById(R.id.btnBack);

        List<String> modeKeys = new ArrayList<>(scanModes.size());
        for (Pair<String, String> mode : scanModes) {
            modeKeys.add(mode.getFirst());
        }
        List<String> modeLabels = new ArrayList<>(scanModes.size());
        for (Pair<String, String> mode : scanModes) {
            modeLabels.add(mode.getSecond());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, modeLabels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerScanMode.setAdapter(adapter);

        AppSettings cfg = GlobalState.INSTANCE.getConfig();
        // A blank stored name is shown as the default, matching the fallback applied on save.
        etFunctionName.setText(StringsKt.isBlank(cfg.getCountFunctionName()) ? "Stock Take" : cfg.getCountFunctionName());
        etSessionTitle.setText(cfg.getSessionTitle());
        // A stored mode that is not in the key list gives indexOf -1, so max selects position 0,
        // the BARCODE_ONLY entry; pressing Save then replaces the unknown value with that key.
        spinnerScanMode.setSelection(Math.max(modeKeys.indexOf(cfg.getScanOrderMode()), 0));
        swRecordLocation.setChecked(cfg.getRecordLocation());

        btnSave.setOnClickListener(v -> {
            AppSettings config = GlobalState.INSTANCE.getConfig();
            // Input is trimmed before the blank check, so a name of only spaces also becomes the
            // default.
            String functionName = StringsKt.trim(etFunctionName.getText().toString()).toString();
            config.setCountFunctionName(StringsKt.isBlank(functionName) ? "Stock Take" : functionName);
            config.setSessionTitle(StringsKt.trim(etSessionTitle.getText().toString()).toString());
            config.setScanOrderMode(modeKeys.get(spinnerScanMode.getSelectedItemPosition()));
            config.setRecordLocation(swRecordLocation.isChecked());

            AppPreferences.INSTANCE.save(ScanModeActivity.this, config);
            Toast.makeText(ScanModeActivity.this, getString(R.string.toast_scan_mode_saved), Toast.LENGTH_SHORT).show();
            finish();
        });
        btnBack.setOnClickListener(v -> finish());
    }
}
