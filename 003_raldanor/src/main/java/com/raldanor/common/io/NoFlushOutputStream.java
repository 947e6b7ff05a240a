package com.raldanor.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Ignores {@link #flush()}, so that nothing written to it commits the response
 * before {@link #doFlush()} is called.
 */
public class NoFlushOutputStream extends FilterOutputStream {

    public NoFlushOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() {
    }

    public void doFlush() throws IOException {
        out.flush();
    }
}
