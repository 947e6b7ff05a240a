package com.raldanor.repository;

import com.raldanor.common.service.Spooler;

/**
 * Gives scriptlets their view of a spooler.
 */
public final class SpoolerDetailsFactory {

    private SpoolerDetailsFactory() {
    }

    public static SpoolerDetails newSpoolerDetails(Spooler spooler) {
        return new SpoolerDetails(spooler);
    }
}
