package com.raldanor.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of a process that may start with "preceding" data (profiling) ended by a line
 * holding only the separator (the service's unique id). Reading preceding data returns what comes
 * before that line; otherwise what comes after it, or all of the output when there is no such line.
 */
public class RaldaNorFilterReader extends BufferedReader {

    private final String separator;

    private boolean readPreceding;

    private StringReader preceding;

    private StringReader payload;

    public RaldaNorFilterReader(Reader in, String separator) {
        this(in, separator, false);
    }

    public RaldaNorFilterReader(Reader in, String separator, boolean readPreceding) {
        super(in);
        this.separator = separator;
        this.readPreceding = readPreceding;
    }

    public void setReadPreceding(boolean readPreceding) {
        this.readPreceding = readPreceding;
    }

    @Override
    public int read() throws IOException {
        return current().read();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return current().read(cbuf, off, len);
    }

    private Reader current() throws IOException {
        if (payload == null) {
            StringBuilder all = new StringBuilder();
            char[] chars = new char[8192];
            for (int n; (n = super.read(chars, 0, chars.length)) >= 0;) {
                all.append(chars, 0, n);
            }
            String text = all.toString();
            Matcher line = Pattern.compile("(?m)^" + Pattern.quote(String.valueOf(separator)) + "$\\R?")
                    .matcher(text);
            boolean found = separator != null && line.find();
            preceding = new StringReader(found ? text.substring(0, line.start()) : "");
            payload = new StringReader(found ? text.substring(line.end()) : text);
        }
        return readPreceding ? preceding : payload;
    }
}
