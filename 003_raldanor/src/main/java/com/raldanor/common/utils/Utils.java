package com.raldanor.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Core helpers of the server: the service locator, the installation paths, the
 * server properties, the expansion of ${...} references and the service URIs.
 */
public final class Utils {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private static final Pattern PROPERTY_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private static String webappRoot;

    private static String rootContext = "";

    private static Properties serverProperties = new Properties();

    private static long serverPropertiesTime = -1;

    private Utils() {
    }

    /**
     * Registers the instance that {@link #locate(Class)} returns for a type.
     */
    public static <T> void register(Class<T> type, T instance) {
        SERVICES.put(type, instance);
    }

    /**
     * @return the instance registered for the type, or {@code null}
     */
    public static <T> T locate(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /**
     * Sets the web application's real path and context path, as the start listener finds them.
     */
    public static void init(String realPath, String contextPath) {
        webappRoot = realPath;
        rootContext = contextPath == null ? "" : contextPath.replaceFirst("^/", "");
    }

    public static boolean isVoid(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isTrue(String s) {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes"));
    }

    public static String getEfRoot() {
        return System.getProperty("EF_ROOT", webappRoot);
    }

    public static String getEfConfRoot() {
        return System.getProperty("EF_CONF_ROOT", getEfRoot() + File.separator + "conf");
    }

    public static String getEfDataRoot() {
        return System.getProperty("EF_DATA_ROOT",
                System.getProperty("java.io.tmpdir") + File.separator + "ef-data");
    }

    public static String getRootContext() {
        return rootContext;
    }

    public static Charset getPlatformCharset() {
        return Charset.defaultCharset();
    }

    public static Charset getDefaultCharset() {
        return StandardCharsets.UTF_8;
    }

    public static String getEfFilterCsrfTokenCheck() {
        return String.valueOf(isTrue(getProperty("ef.filter.csrf.tokenCheck")));
    }

    /**
     * @return the server property (from {@code ${EF_CONF_ROOT}/ef.conf}), else the system property
     */
    public static String getProperty(String name) {
        String value = serverProperties().getProperty(name);
        return value == null ? System.getProperty(name) : expand(value);
    }

    private static synchronized Properties serverProperties() {
        File conf = new File(getEfConfRoot(), "ef.conf");
        if (conf.lastModified() != serverPropertiesTime) {
            Properties p = new Properties();
            if (conf.isFile()) {
                try (FileInputStream in = new FileInputStream(conf)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to read " + conf, e);
                }
            }
            serverProperties = p;
            serverPropertiesTime = conf.lastModified();
        }
        return serverProperties;
    }

    /**
     * Replaces each ${NAME} with the EF value, server property, system property or
     * environment variable of that name; unknown names are left as they are.
     */
    public static String expand(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = valueOf(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String valueOf(String name) {
        switch (name) {
        case "EF_ROOT":
            return getEfRoot();
        case "EF_CONF_ROOT":
            return getEfConfRoot();
        case "EF_DATA_ROOT":
            return getEfDataRoot();
        case "EF_ROOT_CONTEXT":
            return getRootContext();
        default:
            String value = getProperty(name);
            return value == null ? System.getenv(name) : value;
        }
    }

    /**
     * @return the service id of a {@code //agent/service} URI, or the argument itself when it is not one
     */
    public static String uriToService(String uri) {
        return uri == null || !uri.startsWith("//") ? uri : uri.substring(uri.indexOf('/', 2) + 1);
    }

    /**
     * @return the agent id of a {@code //agent/service} URI
     */
    public static String uriToAgent(String uri) {
        if (uri == null || !uri.startsWith("//")) {
            return null;
        }
        int end = uri.indexOf('/', 2);
        return end < 0 ? uri.substring(2) : uri.substring(2, end);
    }

    public static String serviceToUri(String agentId, String service) {
        return "//" + agentId + "/" + service;
    }

    /**
     * Turns scriptlet parameters into request-style parameters.
     */
    public static Map<String, String[]> convertValuesToStringArray(Map<String, ? extends Object> parameters) {
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        if (parameters != null) {
            for (Map.Entry<String, ? extends Object> e : parameters.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String[]) {
                    result.put(e.getKey(), (String[]) v);
                } else if (v instanceof Collection) {
                    result.put(e.getKey(), ((Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new));
                } else {
                    result.put(e.getKey(), new String[] { v == null ? "" : String.valueOf(v) });
                }
            }
        }
        return result;
    }

    /**
     * @return true when the name can be referenced as ${name} in expanding properties
     */
    public static boolean isValidPropertyName(String name) {
        return name != null && PROPERTY_NAME.matcher(name).matches();
    }
}
