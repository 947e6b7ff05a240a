/*
 * Hands each call straight to the wrapped Spooler, so a name or metadata set here is written to
 * the spooler's info file at once; only code of this package can create one.
 */
package com.raldanor.repository;

import com.raldanor.common.service.Spooler;

import java.util.Map;

/**
 * The scriptlet's view of a spooler; what it sets is kept.
 */
public class SpoolerDetails {

    private final Spooler spooler;

    SpoolerDetails(Spooler spooler) {
        this.spooler = spooler;
    }

    public String getUri() {
        return spooler.getURI();
    }

    public String getMetadata(String key) {
        return spooler.getMetadata(key);
    }

    public void setMetadata(String key, String value) {
        spooler.setMetadata(key, value);
    }

    public void setMetadata(Map<String, String> metadata) {
        spooler.setMetadata(metadata);
    }

    public void setName(String name) {
        spooler.setName(name);
    }
}
