/*
 * Defines everything a scriptlet can reach on the server. ScriptletStrategy builds one for each
 * run from the run's Properties, passes it to the scriptlet's one-argument constructor and then
 * calls run(). ListItems and Upload take their inputs from getEnvironment(), so keys such as path,
 * spooler, vroot and EF_USER must be in those Properties.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * The server API handed to a scriptlet: its environment (request parameters, EF values,
 * plug-in configuration), services, spoolers, triggers, sessions and authorizations.
 */
public interface ScriptletEnvironment {

    /**
     * How loaded properties merge into the environment.
     */
    enum LoadMode {
        /** keep the keys the environment holds, add the new ones */
        NONE,
        /** replace the keys the environment holds */
        OVERWRITE
    }

    /**
     * The actions of an ACL; {@code all} is read, write and execute.
     */
    enum AclAction {
        /**
         * The constants are lowercase, so name() gives the exact words all, read, write and
         * execute.
         */
        all, read, write, execute
    }

    Log getLog(String category);

    Map<String, Object> getSessionMap();

    Properties getEnvironment();

    Node getLicenseStatus();

    Node getAclStatus();

    /**
     * This form names no SDF; the next one picks the SDF, and executeAsUser also names the user
     * the service runs as.
     */
    Node execute(String uri, Map<String, ? extends Object> parameters);

    Node execute(String sdf, String uri, Map<String, ? extends Object> parameters);

    Node executeAsUser(String username, String sdf, String uri, Map<String, ? extends Object> parameters);

    TriggerDetails schedule(String uri, Map<String, ? extends Object> parameters, Trigger trigger);

    TriggerDetails schedule(String sdf, String uri, Map<String, ? extends Object> parameters, Trigger trigger);

    TriggerDetails getTrigger(String id, String group);

    TriggerDetails getTrigger(String id, String group, boolean isSystem);

    List<TriggerDetails> getTriggers();

    List<TriggerDetails> getAllTriggers();

    SpoolerDetails getSpooler(String uri);

    List<SpoolerDetails> getSpoolers();

    List<SpoolerDetails> getAllSpoolers();

    /**
     * Each query method declares InvalidQueryException, so callers must handle a query string that
     * is rejected.
     */
    List<SpoolerDetails> queryAllSpoolers(String query) throws InvalidQueryException;

    List<SpoolerDetails> queryAllSpoolers(String query, String type) throws InvalidQueryException;

    List<SpoolerDetails> querySpoolers(String query) throws InvalidQueryException;

    List<SpoolerDetails> querySpoolers(String query, String type) throws InvalidQueryException;

    ServiceDetails getService(String sdf, String uri);

    List<ServiceDetails> getServices(String sdf);

    boolean checkSDF(String sdf);

    ResponseProperties getResponseProperties();

    SessionDetailsList getSessions();

    boolean invalidateSession(String sessionId);

    Performance getPerformance();

    Configuration getConfiguration();

    /**
     * Merges a properties file into the environment under the given LoadMode; a missing file is
     * reported as FileNotFoundException and other read failures as IOException.
     */
    void loadConf(File confFile, LoadMode mode) throws FileNotFoundException, IOException;

    /**
     * Uses the same merge rule as loadConf, but the source is named by plug-in rather than by
     * file, and no checked exception is declared.
     */
    void loadPluginConf(String pluginName, LoadMode mode);

    /**
     * The user checked is the one named by the argument, which need not be the user of the run.
     */
    boolean checkAuthorization(String username, String acl, AclAction action);

    Token createToken(Properties env);
}
