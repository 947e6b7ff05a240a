/*
 * Returns the VDI session modes available for the OS given in the "os" property. run filters the
 * SessionMode constants by their supported OS lists, and getSessionModesXml writes the matches
 * into an ef:session-modes element under a new ef:result root. Any failure is logged and rethrown
 * as an EFErrorException with a fixed message.
 */
package com.ef.servicemanager.editorconf.scriptlets;

import com.ef.XMLUtils;
import com.ef.servicemanager.XmlUtils;
import com.ef.servicemanager.scriptlets.AbstractServiceManagerScriptlet;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gets Session Modes available for the selected OS
 *
 */
public class GetSessionModes extends AbstractServiceManagerScriptlet {

    private static final String SESSION_MODES_TAG = "ef:session-modes";
    private static final String SESSION_MODE_TAG = "ef:session-mode";

    /**
     * Declaration order sets output order, and each constant lists the exact OS strings it
     * supports.
     */
    private enum SessionMode {
        CONSOLE("console", "Console", Arrays.asList("linux", "windows")),
        VIRTUAL("virtual", "Virtual", Collections.singletonList("linux"));

        public String id;
        public String label;
        public List<String> supportedOs;

        SessionMode(String id, String label, List<String> supportedOs) {
            this.id = id;
            this.label = label;
            this.supportedOs = supportedOs;
        }
    }

    public GetSessionModes(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
        super(scriptletEnvironment);
    }

    @Override
    public final Element run() throws EFErrorException {
        try {

            // Example: "linux" yields console and virtual, "windows" yields console only, and an
            // empty or unknown os yields an empty ef:session-modes element.
            String os = getProperty("os", "");
            List<SessionMode> sessionModes = getSessionModes(os);

            return getSessionModesXml(sessionModes);

        } catch (Exception e) {

            getLog().error("Error getting session modes list", e);
            throw new EFErrorException("VDI Error", "Error getting session modes list.");
        }
    }

    private List<SessionMode> getSessionModes(String os) {
        // Uses List.contains, which is an exact, case-sensitive match, unlike the substring test
        // used for clusters.
        return Arrays.stream(SessionMode.values()).filter(sm -> sm.supportedOs.contains(os))
                .collect(Collectors.toList());
    }

    /**
     * Creates a fresh document and returns its root; each mode becomes a child with an id
     * attribute and the label as text.
     */
    private Element getSessionModesXml(List<SessionMode> sessionModes) {
        Document doc = XMLUtils.emptyDocument();

        final Element resultElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                XmlUtils.EF_RESULT_TAG);
        doc.appendChild(resultElement);

        final Element sessionModesElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_MODES_TAG);
        resultElement.appendChild(sessionModesElement);

        for (SessionMode sessionMode : sessionModes) {
            final Element sessionModeElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_MODE_TAG);
            sessionModesElement.appendChild(sessionModeElement);

            sessionModeElement.setAttribute("id", sessionMode.id);
            sessionModeElement.setTextContent(sessionMode.label);
        }
        return resultElement;
    }
}
