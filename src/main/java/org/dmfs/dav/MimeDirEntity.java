/*
 * HTTP entity that serializes a mimedir Component as the request body. The length is computed by
 * writing the document into a byte-counting sink and then caching the result, and writeTo streams
 * the same document again through a buffer. The entity is declared repeatable because each write
 * re-serializes the document.
 */
package org.dmfs.dav;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.mimedir.Component;

public class MimeDirEntity implements HttpEntity {
    private final Component document;

    public MimeDirEntity(Component document) {
        this.document = document;

    }

    /**
     * Output stream that only counts the bytes written to it.
     */
    class CountingOutputStream extends OutputStream {
        /**
         * Counts bytes only. The inherited write(byte[], int, int) goes through write(int), so
         * ranged writes are counted too.
         */
        int count = 0;

        @Override
        public void write(int oneByte) {
            count++;
        }

        @Override
        public void write(byte[] buffer) {
            count += buffer.length;
        }

    };

    /**
     * A value of 0 means "not computed yet". An empty document, or one that fails to write, is
     * therefore measured again on every call.
     */
    private int cachedLength = 0;

    @Override
    public void consumeContent() {
    }

    @Override
    public InputStream getContent() {
        return null;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public long getContentLength() {
        if (cachedLength == 0) {
            CountingOutputStream cout = new CountingOutputStream();
            try {
                document.writeTo(cout);
                cachedLength = cout.count;
            }
            catch (IOException e) {
                // On failure cachedLength stays 0 and 0 is returned as the length.
                e.printStackTrace();
            }
        }
        return cachedLength;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-type", document.getContentType());
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(OutputStream output) {
        try {
            OutputStream out2 = new BufferedOutputStream(output);
            document.writeTo(out2);
            // Flushes the buffered bytes into output without closing it, so the caller keeps
            // ownership of the stream.
            out2.flush();
        }
        catch (final IOException e) {
            // Rethrows the checked IOException unchanged even though writeTo declares none.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
