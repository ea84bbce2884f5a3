/*
 * Lays out the app's storage under the app-specific external files directory, with one folder for
 * session CSV files and one for logs. Each folder is created whenever its path is requested.
 * listDataFiles filters the data folder through CsvFileFilter and sorts newest first. File names
 * are stamped with the current time, formatted in the US locale.
 */
package com.nornenor.endpointlite.common;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class FileHelper {

    public static final FileHelper INSTANCE = new FileHelper();

    private static final String ROOT_DIR = "WMSEndpointLite";
    private static final String DATA_DIR = "StockTake";
    private static final String LOG_DIR = "Logs";

    private FileHelper() {
    }

    public static void createFolders(Context ctx) {
        dataFolder(ctx);
        logFolder(ctx);
    }

    public static File dataFolder(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), ROOT_DIR + "/" + DATA_DIR);
        // mkdirs returns false when the folder already exists; the result is ignored, so repeating
        // the call on every access is harmless.
        dir.mkdirs();
        return dir;
    }

    public static List<File> listDataFiles(Context ctx) {
        File[] files = dataFolder(ctx).listFiles(new CsvFileFilter());
        // listFiles returns null when the folder cannot be read, and callers get an empty list
        // instead.
        if (files == null) return Collections.emptyList();
        // asList gives a fixed-size list backed by the array, which sort can reorder in place.
        List<File> list = Arrays.asList(files);
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified()); // newest first
            }
        });
        return list;
    }

    public static String logFileName() {
        // Only year and month are used, so each calendar month gets its own log file name.
        String yyyyMM = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
        return "audit_log_" + yyyyMM + ".csv";
    }

    public static File logFolder(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), ROOT_DIR + "/" + LOG_DIR);
        dir.mkdirs();
        return dir;
    }

    public static String newSessionFileName(String terminalNumber, String sessionTitle) {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String safeTitle = "";
        if (!StringsKt.isBlank(sessionTitle)) {
            // Every character other than a letter, digit, underscore or hyphen becomes an
            // underscore, and then the title is cut to 20 characters. For example, terminal T001
            // with title "Aisle 3/B" gives T001_<timestamp>_Aisle_3_B.csv. A blank title adds
            // nothing.
            Pattern pattern = Pattern.compile("[^A-Za-z0-9_-]");
            String padded = pattern.matcher(sessionTitle).replaceAll("_");
            safeTitle = "_" + StringsKt.take(padded, 20);
        }
        return terminalNumber + "_" + ts + safeTitle + ".csv";
    }

    public static boolean isCsvFile(File file) {
        // The comparison is case-sensitive, so DATA.CSV is rejected. A name with no dot yields the
        // empty fallback and is also rejected.
        return StringsKt.substringAfterLast(file.getName(), '.', "").equals("csv");
    }
}
