/*
 * Appends timestamped one-line entries to a debug log file and reads recent lines back, either as
 * text or inside a JSON diagnostics object. Before each write, log rotates a file over 350000
 * bytes into a single ".1" backup, so at most the current file and one backup exist. log, clear
 * and json swallow every error, and tail returns an error message instead of throwing, so logging
 * does not break the caller.
 */
package com.evtanex.uberprofit;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class PerformanceTraceLogger {
    private static final String DIR_NAME = "smartdrive_debug";
    private static final String FILE_NAME = "smartdrive-debug.log";
    private static final long MAX_BYTES = 350_000L;

    private PerformanceTraceLogger() {}

    public static void log(Context context, String tag, String message) {
        if (context == null) return;
        FileWriter writer = null;
        try {
            File file = logFile(context);
            // The size is checked before appending, so the file can exceed the limit by one entry.
            if (file.exists() && file.length() > MAX_BYTES) rotate(file);
            writer = new FileWriter(file, true);
            // Entries read "timestamp | tag | message"; safe removes line breaks so each entry
            // stays on one line.
            writer.write(now() + " | " + safe(tag) + " | " + safe(message) + "\n");
            writer.flush();
        } catch (Throwable ignored) {
        } finally {
            try { if (writer != null) writer.close(); } catch (Throwable ignored) {}
        }
    }

    public static String tail(Context context, int maxLines) {
        if (context == null) return "";
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            File file = logFile(context);
            if (!file.exists()) return "Nu există încă loguri.";
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                // Keeps a sliding window of the last maxLines lines; a maxLines of zero or less
                // leaves it empty, so the result is "".
                if (lines.size() > maxLines) lines.remove(0);
            }
        } catch (Throwable error) {
            return "Log indisponibil: " + error.getClass().getSimpleName();
        } finally {
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
        }
        StringBuilder builder = new StringBuilder();
        for (String line : lines) builder.append(line).append('\n');
        // The trim drops the final newline.
        return builder.toString().trim();
    }

    public static void clear(Context context) {
        try {
            File file = logFile(context);
            if (file.exists()) file.delete();
        } catch (Throwable ignored) {}
    }

    public static JSONObject json(Context context) {
        JSONObject object = new JSONObject();
        try {
            File file = logFile(context);
            object.put("debug_log_exists", file.exists());
            object.put("debug_log_bytes", file.exists() ? file.length() : 0L);
            object.put("debug_log_tail", tail(context, 80));
        } catch (Throwable ignored) {}
        return object;
    }

    public static File logFile(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, so the internal
        // files dir is used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File dir = new File(base, DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, FILE_NAME);
    }

    private static void rotate(File file) {
        try {
            File old = new File(file.getParentFile(), FILE_NAME + ".1");
            // Any previous backup is deleted first, so only one generation is kept.
            if (old.exists()) old.delete();
            file.renameTo(old);
        } catch (Throwable ignored) {}
    }

    private static String now() {
        // A new SimpleDateFormat is built per call because that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    private static String safe(String value) {
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }
}
