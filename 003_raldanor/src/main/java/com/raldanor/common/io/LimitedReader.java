package com.raldanor.common.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that fails with a {@link LimitExceededException} once more than 1 048 576 characters
 * have been read: it keeps a runaway process from filling the server's memory.
 */
public class LimitedReader extends FilterReader {

    private static final int LIMIT = 1024 * 1024;

    private long count;

    public LimitedReader(Reader in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            count(1);
        }
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = super.read(cbuf, off, len);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    private void count(int n) throws LimitExceededException {
        count += n;
        if (count > LIMIT) {
            throw new LimitExceededException("More than " + LIMIT + " characters read");
        }
    }
}
