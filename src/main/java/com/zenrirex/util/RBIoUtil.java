/*
 * Stream, file and cursor helpers. copyFile opens both files and hands them to copyStream, which
 * moves bytes in fixed-size chunks and asks an optional CopyListener after each chunk whether to
 * go on. The closeSilently overloads close resources without letting failures escape, and each
 * method here that opens a stream closes it in a finally block.
 */
package com.zenrirex.util;

import android.database.Cursor;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class RBIoUtil {

    private RBIoUtil() {
    }

    /**
     * Any Exception from close, runtime ones included, is swallowed; null is a no-op.
     */
    public static void closeSilently(@Nullable final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ignore) {
            }
        }
    }

    public static void closeSilently(@Nullable final Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Returns false when a file cannot be opened, when copying throws (the exception is logged
     * through RBLog.e) or when the listener aborts. closeSilently accepts the null left by a
     * failed open, so both streams are closed in every case.
     */
    public static boolean copyFile(final File src, final File dst, final CopyListener listener) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            return copyStream(input, output, listener);
        } catch (final Exception e) {
            RBLog.e(e);
            return false;
        } finally {
            closeSilently(input);
            closeSilently(output);
        }
    }

    public static boolean copyStream(final InputStream inputStream, final OutputStream outputStream, final CopyListener listener) throws IOException {
        return copyStream(inputStream, outputStream, listener, 32768);
    }

    /**
     * The caller owns both streams and must close them. The listener sees 0 before the first read,
     * then the running byte count after each chunk.
     */
    public static boolean copyStream(final InputStream inputStream, final OutputStream outputStream, final CopyListener listener, final int bufferSize) throws IOException {
        int total = inputStream.available();
        byte[] buffer;

        // available() is only an estimate; when it reports nothing the total becomes 512000 bytes,
        // which the running count may then exceed.
        if (total <= 0)
            total = 1024 * 500;

        buffer = new byte[bufferSize];

        if (shouldAbortCopy(listener, 0, total))
            return false;

        int count, byteTotal = 0;
        while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, count);
            byteTotal += count;

            if (shouldAbortCopy(listener, byteTotal, total))
                return false;
        }

        outputStream.flush();
        return true;
    }

    public static int count(@Nullable final Cursor cursor) {
        try {
            return cursor == null ? 0 : cursor.getCount();
        } catch (final Exception ignored) {
            return 0;
        }
    }

    /**
     * Children go first because a directory must be empty to be deleted. After the first failure
     * the remaining children are not tried and path is kept. A path that does not exist counts as
     * success; a directory that cannot be listed is a failure.
     */
    public static boolean deleteFileRecursive(final File path) {
        boolean ok = true;
        if (path.exists()) {
            if (path.isDirectory()) {
                final File[] children = path.listFiles();
                if (children == null)
                    return false;
                for (File child : children)
                    if (!(ok && deleteFileRecursive(child)))
                        ok = false;
            }
            if (!(ok && path.delete()))
                ok = false;
        }
        return ok;
    }

    /**
     * Reads to end of stream and discards the data; an IOException just stops the draining, and
     * the stream is closed either way.
     */
    public static void readAndCloseStream(final InputStream inputStream) {
        final byte[] buffer = new byte[32768];
        try {
            while (true) {
                if (inputStream.read(buffer, 0, buffer.length) == -1)
                    break;
            }
        } catch (final IOException ignored) {
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * A false from the listener is honoured only below 75 percent. With a total of 1000, false at
     * 500 bytes gives 50 and aborts, while false at 800 bytes gives 80 and the copy goes on. The
     * multiplication is done in long, so count times 100 cannot overflow int.
     */
    private static boolean shouldAbortCopy(final CopyListener listener, final int currentCount, final int totalCount) {
        return listener != null && !listener.onBytesCopied(currentCount, totalCount) && currentCount * 100L / totalCount < 75;
    }

    public interface CopyListener {
        boolean onBytesCopied(int progress, int maxProgress);
    }
}
