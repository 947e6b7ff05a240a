package com.raldanor.common.strategy.scriptlet;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Runs the scriptlet of an {@code ef:scriptlet} action: {@code new C(ScriptletEnvironment)}, then {@code run()}.
 */
public final class ScriptletStrategy {

    private ScriptletStrategy() {
    }

    /**
     * @param environment the request parameters, EF values and plug-in configuration of the run
     * @return what the scriptlet's {@code run()} returns
     * @throws Exception what the scriptlet's constructor or {@code run()} throws
     */
    public static Node run(String className, Properties environment) throws Exception {
        ScriptletEnvironment env = new DefaultScriptletEnvironment(new RaldaNorLoggerManager(), environment,
                Utils.locate(CacheManager.class));
        try {
            Object scriptlet = Class.forName(className).getConstructor(ScriptletEnvironment.class).newInstance(env);
            return (Node) scriptlet.getClass().getMethod("run").invoke(scriptlet);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
