/*
 * Static leveled logger over android.util.Log. Every call ends in logMessage, which first forwards
 * the message to CrashlyticsHelper when reporting is on, then, once init has run, prints it only
 * if its level is at or below logLevel. Before init each message is buffered in pendingLogs, and
 * init replays that buffer through flushPending under the real tag and level. Each printed tag
 * joins the init tag, the caller's tag2 and the source file and line found by callerLocation.
 */
package com.zenrirex.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public abstract class RBLog {

    /**
     * Levels rise with verbosity: a message prints when its level is at most logLevel, so WARN
     * lets ERROR and WARN through and NONE prints nothing.
     */
    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int VERBOSE = 5;
    /**
     * False until init; decides whether logMessage prints or buffers.
     */
    private static boolean initialized;
    private static int logLevel;
    /**
     * Set to "[PENDING_LOG]" by any message logged before init, which bakes it into the buffered
     * tags; init replaces it with the prefix of every printed line.
     */
    @NonNull
    private static String tag;
    /**
     * When true, every message reaches CrashlyticsHelper.log whatever its level, and the e
     * overloads with shouldReport may report exceptions.
     */
    private static boolean reportToCrashlytics;
    /**
     * Unbounded buffer of messages logged before init; null until the first one and again after a
     * flush.
     */
    private static ArrayList<PendingLog> pendingLogs;

    private static void logMessage(@NonNull final String tag2, @NonNull final String message, final int level) {
        String type = "NONE";
        switch (level) {
            case ERROR:
                type = "E";
                break;

            case WARN:
                type = "W";
                break;

            case DEBUG:
                type = "D";
                break;

            case INFO:
                type = "I";
                break;

            case VERBOSE:
                type = "V";
                break;

            case NONE:
            default:
                type = "NONE";
                break;

        }

        // The breadcrumb is sent before the level check, so messages filtered out locally are
        // still recorded, as "RBLog-W : tag2 : message" for a warning.
        if (reportToCrashlytics)
            CrashlyticsHelper.log("RBLog-" + type + " : " + tag2 + " : " + message);

        // Filtering applies only after init; before it every level is buffered and flushPending
        // filters later.
        if (initialized && logLevel < level)
            return;

        if (!initialized)
            tag = "[PENDING_LOG]";

        final String caller = callerLocation();
        // A null or empty message prints as "[NULL]".
        final String messageToPrint = (TextUtils.isEmpty(message) ? "[NULL]" : message);
        final String tag2WithCaller = tag2 + caller;
        final String tag2ToPrint = (TextUtils.isEmpty(tag2WithCaller) ? "[NULL]" : tag2WithCaller);
        final String tagToPrint = tag + ": " + tag2ToPrint;

        if (!initialized) {
            if (pendingLogs == null)
                pendingLogs = new ArrayList<>();

            // The stored tag already carries "[PENDING_LOG]: " and the caller location, so after
            // the flush it prints as "App: [PENDING_LOG]: Net[Api.java: 42]".
            pendingLogs.add(new PendingLog(level, tagToPrint, messageToPrint));
            return;
        }

        // NONE and values outside 1 to 5 match no case, so they print nothing even when they pass
        // the level check.
        switch (level) {
            case RBLog.ERROR:
                Log.e(tagToPrint, messageToPrint);
                break;

            case RBLog.WARN:
                Log.w(tagToPrint, messageToPrint);
                break;

            case RBLog.DEBUG:
                Log.d(tagToPrint, messageToPrint);
                break;

            case RBLog.INFO:
                Log.i(tagToPrint, messageToPrint);
                break;

            case RBLog.VERBOSE:
                Log.v(tagToPrint, messageToPrint);
                break;
        }
    }

    /**
     * Entries above the logLevel given to init are skipped for good, because init discards the
     * list afterwards.
     */
    private static void flushPending(final ArrayList<PendingLog> pending) {
        if (pending != null) {
            for (PendingLog pendingLog : pending) {
                if (logLevel < pendingLog.level)
                    continue;

                switch (pendingLog.level) {
                    case RBLog.ERROR:
                        Log.e(tag + ": " + pendingLog.tag, pendingLog.message);
                        break;

                    case RBLog.WARN:
                        Log.w(tag + ": " + pendingLog.tag, pendingLog.message);
                        break;

                    case RBLog.DEBUG:
                        Log.d(tag + ": " + pendingLog.tag, pendingLog.message);
                        break;

                    case RBLog.INFO:
                        Log.i(tag + ": " + pendingLog.tag, pendingLog.message);
                        break;

                    case RBLog.VERBOSE:
                        Log.v(tag + ": " + pendingLog.tag, pendingLog.message);
                        break;
                }
            }
        }
    }

    /**
     * Yields "[File.java: 42]" for the frame at index 5, moved past further RBLog frames while
     * another frame follows, or for the last frame when the stack is shorter; failures turn into
     * fixed error markers instead of exceptions.
     */
    private static String callerLocation() {
        try {
            // The frame index assumes one public method between the caller and logMessage. Further
            // frames of this class, such as a deprecated e overload calling another e, are skipped.
            final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            StackTraceElement caller = null;

            // Index 5 skips the frames of the logging methods themselves
            int index = 5;
            while (Util.count(stackTraceElements) > index + 1 && RBLog.class.getName().equals(stackTraceElements[index].getClassName()))
                index++;
            if (Util.count(stackTraceElements) > index)
                caller = stackTraceElements[index];
            else if (Util.count(stackTraceElements) > 0)
                caller = stackTraceElements[Util.count(stackTraceElements) - 1];

            return (caller == null ? "[error evaluating stack length]" : "[" + caller.getFileName() + ": " + caller.getLineNumber() + "]");
        } catch (final Exception ignore) {
            return "[error evaluating stack]";
        }
    }

    public static void d(final String message) {
        logMessage("", message, DEBUG);
    }

    public static void d(@NonNull final String tag2, @NonNull final String message) {
        logMessage(tag2, message, DEBUG);
    }

    public static void d(final boolean shouldLog, @NonNull final String tag2, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage(tag2, message, DEBUG);
    }

    public static void d(final boolean shouldLog, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage("", message, DEBUG);
    }

    public static void e(final String message) {
        logMessage("", message, ERROR);
    }

    public static void e(@NonNull final String tag2, @NonNull final String message) {
        logMessage(tag2, message, ERROR);
    }

    /**
     * The new E is created here, so a report carries the stack trace of this call with the logged
     * message.
     */
    @Deprecated
    public static void e(final String message, final boolean shouldReport) {
        e(message, new E(), shouldReport);
    }

    @Deprecated
    public static void e(@NonNull final String tag2, @NonNull final String message, final boolean shouldReport) {
        e(tag2, message, new E(), shouldReport);
    }

    /**
     * The stack trace prints only when logLevel is at least ERROR, so before init, while logLevel
     * is still 0, it is not printed.
     */
    public static void e(final String message, final Throwable throwable) {
        logMessage("", message, ERROR);
        if (logLevel >= ERROR && throwable != null)
            throwable.printStackTrace();
    }

    public static void e(@NonNull final String tag2, @NonNull final String message, final Throwable throwable) {
        logMessage(tag2, message, ERROR);
        if (logLevel >= ERROR && throwable != null)
            throwable.printStackTrace();
    }

    /**
     * Bypasses logMessage, so the throwable is neither buffered before init nor sent as a
     * Crashlytics breadcrumb.
     */
    public static void e(final Throwable throwable) {
        if (logLevel >= ERROR && throwable != null)
            throwable.printStackTrace();
    }

    public static void e(final Throwable throwable, final boolean shouldReport) {
        if (reportToCrashlytics && shouldReport)
            CrashlyticsHelper.report(null, throwable);

        if (logLevel >= ERROR && throwable != null)
            throwable.printStackTrace();
    }

    /**
     * The message is set on exception only when reporting, just before the report so the reported
     * exception carries it; otherwise exception is left as it was.
     */
    public static void e(final String message, final E exception, final boolean shouldReport) {
        if (reportToCrashlytics && shouldReport) {
            exception.setMessage(message);
            CrashlyticsHelper.report(null, exception);
        }

        logMessage("", message, ERROR);
    }

    public static void e(final String message, final Throwable throwable, final boolean shouldReport) {
        logMessage("", message, ERROR);

        if (reportToCrashlytics && shouldReport)
            CrashlyticsHelper.report(null, throwable);

        if (logLevel >= ERROR && throwable != null)
            throwable.printStackTrace();
    }

    public static void e(@NonNull final String tag2, @NonNull final String message, @NonNull final E exception, final boolean shouldReport) {
        if (reportToCrashlytics && shouldReport) {
            exception.setMessage(message);
            CrashlyticsHelper.report(null, exception);
        }

        logMessage(tag2, message, ERROR);
    }

    public static void e(@NonNull final String tag2, @NonNull final String message, final Throwable throwable, final boolean shouldReport) {
        logMessage(tag2, message, ERROR);

        if (reportToCrashlytics && shouldReport)
            CrashlyticsHelper.report(null, throwable);

        if (logLevel >= ERROR && throwable != null)
            throwable.printStackTrace();
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void i(final String message) {
        logMessage("", message, INFO);
    }

    public static void i(@NonNull final String tag2, @NonNull final String message) {
        logMessage(tag2, message, INFO);
    }

    public static void i(final boolean shouldLog, @NonNull final String tag2, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage(tag2, message, INFO);
    }

    public static void i(final boolean shouldLog, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage("", message, INFO);
    }

    /**
     * tag and logLevel must be set before the flush, which reads both. With logLevel 0 the buffer
     * is not flushed; once flushed, it is emptied.
     */
    public static void init(@NonNull final Context context, @NonNull final String tag, final int logLevel, final boolean reportToCrashlytics) {
        RBLog.reportToCrashlytics = reportToCrashlytics;

        if (reportToCrashlytics)
            CrashlyticsHelper.init(context);

        RBLog.tag = tag;
        RBLog.logLevel = logLevel;
        RBLog.initialized = true;

        // With logLevel NONE the buffer is kept but no longer grows, since initialized is now
        // true; a later init with a higher level still flushes it.
        if (logLevel > NONE) {
            flushPending(pendingLogs);
            pendingLogs = null;
        }
    }

    /**
     * level is passed on unchecked; values outside the defined levels print nothing.
     */
    public static void log(final String message, final int level) {
        logMessage("", message, level);
    }

    public static void v(final String message) {
        logMessage("", message, VERBOSE);
    }

    public static void v(@NonNull final String tag2, @NonNull final String message) {
        logMessage(tag2, message, VERBOSE);
    }

    public static void v(final boolean shouldLog, @NonNull final String tag2, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage(tag2, message, VERBOSE);
    }

    public static void v(final boolean shouldLog, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage("", message, VERBOSE);
    }

    public static void w(final String message) {
        logMessage("", message, WARN);
    }

    public static void w(@NonNull final String tag2, @NonNull final String message) {
        logMessage(tag2, message, WARN);
    }

    public static void w(final boolean shouldLog, @NonNull final String tag2, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage(tag2, message, WARN);
    }

    public static void w(final boolean shouldLog, @NonNull final String message) {
        if (!shouldLog)
            return;

        logMessage("", message, WARN);
    }

    /**
     * Exception whose message is null until setMessage; the e overloads that take an E set it so
     * the report carries the logged message.
     */
    public static class E extends Exception {
        private static final long serialVersionUID = -802820169449736180L;
        private String message;

        void setMessage(final String message) {
            this.message = message;
        }

        @Override
        public String getLocalizedMessage() {
            return message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * One buffered message; its level is kept so flushPending can filter against the logLevel
     * given to init.
     */
    private static class PendingLog {
        private final int level;
        @NonNull
        private final String tag;
        @NonNull
        private final String message;

        public PendingLog(final int level, @NonNull final String tag, @NonNull final String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }
}
