/*
 * getProperty resolves each ${name} against the raw stored entries, recursively; a reference with
 * no entry stays as literal text.
 */
package com.raldanor.server.utils;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties whose values may reference other entries as {@code ${name}}:
 * {@link #getProperty(String)} returns the value with those references expanded.
 */
public class ExpandingProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Group 1 is the name between the braces; the name cannot itself contain a closing brace.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    @Override
    public String getProperty(String key) {
        return expand(super.getProperty(key), 0);
    }

    private String expand(String value, int depth) {
        // The depth cap ends reference cycles: with a=${b} and b=${a}, the text reached after 21
        // levels is returned instead of recursing further.
        if (value == null || depth > 20) {
            return value;
        }
        Matcher m = REFERENCE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Example: with root=/opt, the value "${root}/x" becomes "/opt/x"; without a root
            // entry it stays "${root}/x".
            String referenced = expand(super.getProperty(m.group(1)), depth + 1);
            // quoteReplacement keeps any "$" or "\" inside the value literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(referenced == null ? m.group() : referenced));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
