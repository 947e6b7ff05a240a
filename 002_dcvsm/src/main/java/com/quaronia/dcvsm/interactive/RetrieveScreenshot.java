/*
 * Fetches a screenshot of a delegate interactive session and writes it into that session's
 * directory, returning an EF success or error element. run finds the session spooler from an
 * environment property, reads the delegate session id and directory from its metadata, and asks
 * the SMClient for the cluster in the required INTERACTIVE_SESSION_CLUSTER property for the
 * screenshot. A failed request is logged and reported, and a 404 also sets a flag on the spooler
 * metadata.
 */
package com.quaronia.dcvsm.interactive;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.result.OperationResult;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.StringJoiner;

import org.w3c.dom.Element;

public class RetrieveScreenshot extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.retrieve.screenshot";

    public RetrieveScreenshot(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public Element run() throws EFErrorException {
        // A missing or void spooler URI raises an unchecked IllegalArgumentException instead of
        // returning an EF error element.
        final String spoolerUri = raldanor().getEnvironment().getProperty("EF_EXPORT_SPOOLER_METADATA");
        if (EfUtils.isVoid(spoolerUri)) {
            throw new IllegalArgumentException("Required EF_EXPORT_SPOOLER_METADATA field is missing.");
        }

        final SpoolerDetails sessionSpooler = raldanor().getSpooler(spoolerUri);

        final String clusterId = getRequiredProperty("INTERACTIVE_SESSION_CLUSTER");
        final String delegateSessionId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");

        final String userId = getUser();

        getLog().debug(String.format("Interactive Session (%s): Retrieving screenshot for user [%s] to Delegate session (%s) on cluster (%s)",
                sessionSpooler.getUri(), userId, delegateSessionId, clusterId));

        final SMClient smClient = getClient(clusterId, RESULT_TITLE);


        final OperationResult<Screenshot, Exception> result = smClient.getSessionScreenshot(delegateSessionId);

        if (result.isSuccess()) {
            // A successful result is expected to carry a value, so get() is called without
            // checking.
            final Screenshot screenshot = result.getValue().get();
            final String sessionDir = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DIR");
            final Path sessionPath = FileSystems.getDefault().getPath(sessionDir);

            try {
                screenshot.write(sessionPath, getLog());
            } catch (UnsupportedOperationException e) {
                final String screenshotFormat = screenshot.format();
                final String message = String.format("Screenshot format %s is not supported.", screenshotFormat);
                getLog().warn(message);
                return new EFError(RESULT_TITLE, message).toElement();
            }

            return new EFSuccess("Screenshot written for session (" + spoolerUri + ").").toElement();
        }

        // The request didn't succeed
        final StringJoiner stringJoiner = new StringJoiner(" ");
        final String msg = String.format("Screenshot not available for session (%s).", spoolerUri);
        getLog().error(msg);
        stringJoiner.add(msg);

        // A failed result is expected to carry an error, so get() is called without checking.
        final Exception operationException = result.getError().get();

        if (operationException instanceof EFErrorException) {
            final String code = ((EFErrorException) operationException).getSecondaryMessage();
            // The HTTP-style status is read from the exception's secondary message and compared as
            // the exact string "404".
            if ("404".equals(code)) {
                // on a 404, disable custom screenshot retrieval for this session
                sessionSpooler.setMetadata("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "false");
            }
        }

        getLog().error(operationException.getMessage());

        stringJoiner.add(operationException.getMessage());

        return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
    }

}
