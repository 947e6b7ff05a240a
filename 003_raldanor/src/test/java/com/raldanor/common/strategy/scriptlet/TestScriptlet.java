package com.raldanor.common.strategy.scriptlet;

import org.w3c.dom.Node;

/**
 * The scriptlet of the test SDF: runs the job the test set.
 */
public class TestScriptlet {

    /** What a test runs inside a scriptlet. */
    interface Job {
        Node run(ScriptletEnvironment env) throws Exception;
    }

    static Job job;

    private final ScriptletEnvironment env;

    public TestScriptlet(ScriptletEnvironment env) {
        this.env = env;
    }

    public Node run() throws Exception {
        return job.run(env);
    }
}
