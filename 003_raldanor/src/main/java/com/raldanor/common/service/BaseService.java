package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the server services that run an outside command: {@link #run()} runs the command
 * {@code getProperty("COMMAND")} by {@code /bin/sh} with the service's environment and hands the
 * process to {@link #update(Process)}, which fills the output buffers; the exit code becomes the
 * service's code. The environment holds the service's unique id as {@code unique_id}.
 */
public abstract class BaseService {

    private final Log log = LogFactory.getLog(getClass());

    private final Map<String, String> env = new HashMap<String, String>();

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private final String uniqueID = UUID.randomUUID().toString();

    private String uri = "";

    private User user;

    private int code;

    private boolean error;

    protected StringBuilder stdoutBuffer;

    protected StringBuilder profileStderrBuffer;

    protected StringBuilder stderrBuffer;

    protected BaseService() {
        setEnv("unique_id", uniqueID);
    }

    /**
     * Runs the command, unless the service is in error.
     */
    public void run() {
        if (error) {
            return;
        }
        String command = getProperty("COMMAND");
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
        builder.environment().putAll(env);
        Process process = null;
        try {
            process = builder.start();
            update(process);
            setCode(process.waitFor());
        } catch (IOException e) {
            log.error("Unable to run (" + command + ")", e);
            setError(true);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            setError(true);
        }
    }

    /**
     * Reads the output of the running process into the buffers.
     */
    public abstract void update(Process process);

    /**
     * @return the value the service's environment holds for the key
     */
    public String getProperty(String key) {
        return env.get(key);
    }

    /**
     * @return true when one instance may serve several runs
     */
    public boolean isReuseable() {
        return true;
    }

    public String URI() {
        return uri;
    }

    protected void setURI(String uri) {
        this.uri = uri == null ? "" : uri;
    }

    public User getUser() {
        return user;
    }

    /**
     * Sets the user the service runs for; its name becomes EF_USER.
     */
    protected void setUser(User user) {
        this.user = user;
        setEnv("EF_USER", user == null ? null : user.getUsername());
    }

    /**
     * Sets a variable of the environment; a {@code null} value removes it.
     */
    protected void setEnv(String name, String value) {
        if (value == null) {
            env.remove(name);
        } else {
            env.put(name, value);
        }
    }

    protected void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    protected String getUniqueID() {
        return uniqueID;
    }

    protected int exitCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected void setError(boolean error) {
        this.error = error;
    }

    protected boolean isThereStdout() {
        return stdoutBuffer != null && stdoutBuffer.length() > 0;
    }

    protected boolean isThereApplicationStderr() {
        return stderrBuffer != null && stderrBuffer.toString().trim().length() > 0;
    }

    protected void drainTo(Reader reader, StringBuilder buffer) throws IOException {
        char[] chars = new char[4096];
        for (int n; (n = reader.read(chars, 0, chars.length)) >= 0;) {
            buffer.append(chars, 0, n);
        }
    }

    protected DocParser getParser() {
        return Utils.locate(DocParser.class);
    }

    protected Log getLog() {
        return log;
    }
}
