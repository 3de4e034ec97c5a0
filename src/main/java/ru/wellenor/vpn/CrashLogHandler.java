/*
 * Uncaught exception handler that appends each crash to crash.log in the app's files directory and
 * then hands the crash on. Before appending, a file larger than 100 KB is cut down to its last 200
 * lines. UUID-shaped text in the stack trace is masked. Any failure while logging is swallowed, so
 * the forwarding step still runs. IOExceptions from threads not named main stop here; everything
 * else reaches the handler given to the constructor.
 */
package ru.wellenor.vpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    public final Context context;

    /**
     * May be null, in which case nothing further happens after logging.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashLogHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        try {
            File file = new File(context.getFilesDir(), "crash.log");
            // Trim the log once it grows past 100 KB
            if (file.exists() && file.length() > 102400) {
                Charset charset = kotlin.text.Charsets.UTF_8;
                Intrinsics.checkNotNullParameter(charset, "charset");
                ArrayList arrayList = new ArrayList();
                FilesKt.forEachLine(file, charset, line -> { arrayList.add(line); return kotlin.Unit.INSTANCE; });
                if (arrayList.size() > 200) {
                    FilesKt.writeText(file, kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.takeLast(arrayList, 200), "\n", "", "", -1, "...", null) + "\n", Charsets.UTF_8);
                }
            }
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String string = stringWriter.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            // Masks every run of five hex groups of 8, 4, 4, 4 and 12 characters joined by
            // hyphens.
            String redacted = new kotlin.text.Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").replace(string, "[UUID_REDACTED]");
            // Each entry has a bracketed timestamp, the thread name, then the masked trace.
            FilesKt.appendText(file, "[" + new Date() + "] Uncaught in " + thread.getName() + ":\n" + redacted + "\n", Charsets.UTF_8);
            Log.e("NovaConnect", "Crash in " + thread.getName(), throwable);
        } catch (Exception ignored) {
        }
        // IOExceptions off the main thread are not passed on, so they do not crash the app
        if (!Intrinsics.areEqual(thread.getName(), "main") && (throwable instanceof IOException)) {
            return;
        }
        // Every crash not filtered out above goes to the earlier handler.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.previousHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }
}
