/*
 * Browses the app's CSV data files and shows one at a time. onCreate wires the views and then
 * calls loadFileList, which fills a spinner with file names. Each selection calls loadFile, which
 * parses the rows after the header into the shared records list, refreshes the adapter and
 * recomputes the summary labels. ReportAdapter holds that same list, so loadFile changes it in
 * place instead of replacing it. The share button hands the currently loaded file to another app
 * through a FileProvider URI.
 */
package com.nornenor.endpointlite.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenor.endpointlite.R;
import com.nornenor.endpointlite.common.CsvHelper;
import com.nornenor.endpointlite.common.FileHelper;
import com.nornenor.endpointlite.model.ScanRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class ReportActivity extends AppCompatActivity {

    /**
     * Kept in step with the spinner entries, so a spinner position indexes straight into this
     * list.
     */
    private final List<File> allFiles = new ArrayList<>();
    /**
     * The file most recently passed to loadFile, which the share button acts on; it is null until
     * a file is selected.
     */
    private File                currentFile;
    private Spinner             spinnerFiles;
    private TextView            tvSummary, tvTopBarcode, tvDateRange, tvEmpty;
    private RecyclerView        rvRecords;
    private Button              btnShare, btnBack;
    private ReportAdapter       adapter;

    /**
     * The adapter holds this exact list instance, so it must only be cleared and refilled, never
     * reassigned.
     */
    private final List<ScanRecord> records = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        spinnerFiles  = findViewById(R.id.spinnerFiles);
        tvSummary     = findViewById(R.id.tvSummary);
        tvTopBarcode  = findViewById(R.id.tvTopBarcode);
        tvDateRange   = findViewById(R.id.tvDateRange);
        rvRecords     = findViewById(R.id.rvRecords);
        btnShare      = findViewById(R.id.btnShare);
        btnBack       = findViewById(R.id.btnBack);
        tvEmpty       = findViewById(R.id.tvEmpty);

        // The adapter must exist before loadFileList runs, because selecting a file notifies it.
        adapter = new ReportAdapter(records);
        rvRecords.setLayoutManager(new LinearLayoutManager(this));
        rvRecords.setAdapter(adapter);

        btnBack.setOnClickListener(v -> finish());
        btnShare.setOnClickListener(v -> shareCurrentFile());

        loadFileList();
    }

    // ── File list ─────────────────────────────────────────────────────────────

    private void loadFileList() {
        // Clearing first means a repeated call cannot leave stale entries that would shift the
        // spinner positions.
        allFiles.clear();
        allFiles.addAll(FileHelper.listDataFiles(this));

        // With no files, the spinner is hidden and sharing disabled; no file is ever loaded and
        // currentFile stays null.
        if (allFiles.isEmpty()) {
            spinnerFiles.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            btnShare.setEnabled(false);
            return;
        }

        tvEmpty.setVisibility(View.GONE);

        List<String> names = new ArrayList<>();
        for (File f : allFiles) names.add(f.getName());

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, names);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerFiles.setAdapter(spinnerAdapter);

        spinnerFiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                loadFile(allFiles.get(pos));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        spinnerFiles.setSelection(0); // loads the first file
    }

    // ── Load file ─────────────────────────────────────────────────────────────

    private void loadFile(File file) {
        // The target is recorded before parsing, so a file that fails to parse can still be
        // shared.
        currentFile = file;
        records.clear();

        try {
            boolean headerSkipped = false;
            for (String raw : readLines(file)) {
                String trimmed = raw.trim();
                // Only rows after the CSV header row (starts with "Barcode" quoted) are read
                if (trimmed.startsWith("\"Barcode\"")) {
                    headerSkipped = true;
                    continue;
                }
                if (!headerSkipped) continue;
                if (raw.trim().isEmpty()) continue;
                // Rows with fewer than three fields are dropped. Missing columns from index 3 to 7
                // become empty strings, and a non-numeric field 1 or 2 becomes 1; for example
                // "abc" gives 1 while "3" gives 3.
                List<String> f = CsvHelper.INSTANCE.parseCsvLine(raw);
                if (f.size() >= 3) {
                    records.add(new ScanRecord(
                            f.get(0),
                            parseIntOrNull(f.get(1)) != null ? parseIntOrNull(f.get(1)) : 1,
                            parseIntOrNull(f.get(2)) != null ? parseIntOrNull(f.get(2)) : 1,
                            f.size() > 3 ? f.get(3) : "",
                            f.size() > 4 ? f.get(4) : "",
                            f.size() > 5 ? f.get(5) : "",
                            f.size() > 6 ? f.get(6) : "",
                            f.size() > 7 ? f.get(7) : ""
                    ));
                }
            }
        } catch (Exception ignored) {}

        // Any exception during reading or parsing ends the loop silently, keeping the rows added
        // so far, and the screen is still refreshed.
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    /** Reads all lines of a UTF-8 text file. */
    private static List<String> readLines(File file) throws IOException {
        // The whole file is held in memory. The try-with-resources closes the reader even if a
        // read fails, and the IOException passes to loadFile's catch.
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        }
        return lines;
    }

    /** Parses a decimal integer, or returns null if the text is not one. */
    private static Integer parseIntOrNull(String text) {
        try {
            // Surrounding spaces are not allowed, so " 5" returns null, and null input also throws
            // NumberFormatException and returns null.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Summary stats ─────────────────────────────────────────────────────────

    private void updateSummary() {
        int totalLines = records.size();
        int totalUnits = 0;
        for (ScanRecord r : records) totalUnits += r.getTotalCount();

        // The strict comparison keeps the earliest record among those tied for the largest total
        // count.
        ScanRecord top = null;
        for (ScanRecord r : records) {
            if (top == null || r.getTotalCount() > top.getTotalCount()) top = r;
        }

        // Collect unique non-blank dates from all records in this file
        List<String> dates = new ArrayList<>();
        for (ScanRecord r : records) {
            String date = r.getDateStamp();
            if (!date.trim().isEmpty()) dates.add(date);
        }
        // The LinkedHashSet drops repeated dates and keeps them in first-seen order, which matters
        // only for the single-date case.
        List<String> uniqueDates = new ArrayList<>(new LinkedHashSet<>(dates));

        tvSummary.setText("Lines: " + totalLines + "   \u00b7   Total Units: " + totalUnits);
        tvTopBarcode.setText(top != null
                ? "Top item: " + top.getBarcode() + "  (" + top.getTotalCount() + " units)"
                : "No data");

        // Date range / single date label
        String dateLabel;
        // No label is shown when every record's date is blank, while one distinct date is shown on
        // its own.
        if (uniqueDates.isEmpty()) {
            dateLabel = "";
        } else if (uniqueDates.size() == 1) {
            dateLabel = "Date: " + uniqueDates.get(0);
        } else {
            // Dates are dd/MM/yyyy as StockTakeActivity writes them: compare year, month, day.
            Comparator<String> byDate =
                    Comparator.comparing(d -> d.replaceAll("(\\d+)/(\\d+)/(\\d+)", "$3$2$1"));
            String min = Collections.min(uniqueDates, byDate);
            String max = Collections.max(uniqueDates, byDate);
            dateLabel = "Dates: " + min + " \u2192 " + max;
        }
        tvDateRange.setText(dateLabel);

        // Sharing needs at least one parsed record, not just a selected file.
        btnShare.setEnabled(!records.isEmpty());
    }

    // ── Share ─────────────────────────────────────────────────────────────────

    private void shareCurrentFile() {
        // The file may have been deleted since the list was built, so it is checked again before
        // sharing.
        if (currentFile == null) return;
        if (!currentFile.exists()) {
            Toast.makeText(this, getString(R.string.status_file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws; that error and any other is reported by the catch below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", currentFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/csv");
            // The read grant lets the receiving app open the content URI without access to this
            // app's storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no installed app handles text/csv, the toast shows the file's absolute path
            // instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.msg_file_location, currentFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.status_share_error, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }
}
