/*
 * Collects characters written through the Writer API and sends each finished line to the debug log
 * under the given tag. A newline, flush or close sends whatever is buffered.
 */
package app.support.util;

import android.util.Log;

import androidx.annotation.RestrictTo;

import java.io.Writer;

/**
 * Writer that writes to the log, one line per debug entry.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class LogWriter extends Writer {
    private final String tag;
    /**
     * Holds the current unfinished line; newline characters are never stored in it.
     */
    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    @Override public void close() {
        flushLine();
    }

    @Override public void flush() {
        flushLine();
    }

    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    /**
     * Reads only len chars starting at off. Two newlines in a row log nothing extra, because
     * flushLine skips an empty buffer.
     */
    @Override public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char c = cbuf[off + i];
            if (c == '\n') {
                flushLine();
            } else {
                buffer.append(c);
            }
        }
    }
}
