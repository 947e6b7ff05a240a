package com.quaronia.dcvsm;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.quaronia.dcvsm.result.OperationResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the DCV Session Manager plug-in.
 */
public final class Utils {

    private static final String ERROR_TITLE = "DCV Session Manager Plugin Error";

    private static final String INTERACTIVE_AGENT = "com.raldanor.interactive";

    private Utils() {
    }

    /**
     * @param confClusterIds the comma separated cluster ids of dcvsm.efconf, may be {@code null}
     * @return true when the cluster is one of them
     */
    public static boolean isValidCluster(String confClusterIds, String cluster) {
        if (EfUtils.isVoid(confClusterIds) || EfUtils.isVoid(cluster)) {
            return false;
        }
        for (String clusterId : confClusterIds.split(",")) {
            if (clusterId.trim().equals(cluster)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the value of a successful operation
     * @throws EFErrorException naming the operation and its error when it failed
     */
    public static <T> T handleOperationResult(OperationResult<T, Exception> result, String operation) throws EFErrorException {
        if (result.isSuccess()) {
            return result.getValue().get();
        }
        throw new EFErrorException(ERROR_TITLE, String.format("%s failed: %s", operation, result.getError().get().getMessage()));
    }

    /**
     * @return the URL path of the screenshot that a new session shows until it has its own
     */
    public static String getDefaultScreenshotPath(ScriptletEnvironment raldanor) {
        return "/" + raldanor.getEnvironment().getProperty("EF_ROOT_CONTEXT") + "/dcvsm/images/screenshot.png";
    }

    /**
     * @return the service of the interactive plug-in, or {@code null} when there is none
     */
    public static ServiceDetails getInteractiveSessionService(ScriptletEnvironment raldanor, String serviceId) {
        return raldanor.getService(null, "//" + INTERACTIVE_AGENT + "/" + serviceId);
    }

    /**
     * Runs a service and returns the first element of its output with that tag.
     *
     * @throws EFErrorException when there is no service, or its output has no such element (an error output)
     */
    public static Element execute(ScriptletEnvironment raldanor, ServiceDetails service, String tag,
            ServiceParametersBuilder parameters) throws EFErrorException {
        if (service == null) {
            throw new EFErrorException(ERROR_TITLE, "No service to run.");
        }
        Node output = raldanor.execute(service.getUri(), parameters);
        NodeList elements = ((Element) output).getElementsByTagName(tag);
        if (elements.getLength() == 0) {
            throw new EFErrorException(ERROR_TITLE, String.format("Service (%s) gave no %s: %s", service.getUri(), tag,
                    output.getTextContent().trim()));
        }
        return (Element) elements.item(0);
    }
}
