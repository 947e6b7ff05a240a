package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Node;

/**
 * The base of the EF scriptlets: keeps the scriptlet environment and reads the run's properties
 * (request parameters, EF values and plug-in configuration) from it.
 */
public abstract class AbstractScriptlet {
    private final ScriptletEnvironment raldanor;

    protected AbstractScriptlet(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    protected final ScriptletEnvironment raldanor() {
        return this.raldanor;
    }

    protected String getProperty(final String key) {
        return raldanor().getEnvironment().getProperty(key);
    }

    protected String getProperty(final String key, final String defaultValue) {
        return raldanor().getEnvironment().getProperty(key, defaultValue);
    }

    /**
     * @return the URI of the spooler of the current run ({@code EF_SPOOLER_URI}), or null when there is none
     */
    protected String getSpoolerUri() {
        return getProperty("EF_SPOOLER_URI");
    }

    /**
     * The entry point the server calls after construction; scriptlets override it.
     */
    public Node run() throws Exception {
        throw new UnsupportedOperationException("Scriptlet (" + getClass().getName() + ") has no run()");
    }
}
