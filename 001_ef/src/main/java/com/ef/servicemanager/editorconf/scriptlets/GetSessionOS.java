/*
 * Builds an XML result listing the session operating systems that are allowed for the editor. It
 * reads the VDI_EDITOR_OS property, falling back to "windows,linux", and walks the set that
 * Utils.getOrderedSet returns for it. Only entries found in the default list are kept, each as an
 * element with an id and a display label. Any failure is logged and turned into a generic
 * EFErrorException.
 */
package com.ef.servicemanager.editorconf.scriptlets;

import com.ef.XMLUtils;
import com.ef.servicemanager.Utils;
import com.ef.servicemanager.XmlUtils;
import com.ef.servicemanager.scriptlets.AbstractServiceManagerScriptlet;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gets Session OS
 *
 */
public class GetSessionOS extends AbstractServiceManagerScriptlet {

    private static final String VDI_EDITOR_OS_CONF = "VDI_EDITOR_OS";
    private static final String SESSION_OSS_TAG = "ef:session-oss";
    private static final String SESSION_OS_TAG = "ef:session-os";
    private static final String EDITOR_OS_DEFAULT = "windows,linux";

    /**
     * Each id in EDITOR_OS_DEFAULT has a label here, so the lookup in the loop never returns null
     * for an accepted id.
     */
    private static final Map<String, String> SESSION_OS_MAP = new HashMap<String, String>() {{
        put("windows", "Windows");
        put("linux", "Linux");
    }};

    public GetSessionOS(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
        super(scriptletEnvironment);
    }

    @Override
    public final Element run() throws EFErrorException {
    	
        final Document doc = XMLUtils.emptyDocument();

        // Root of the returned tree; the session-oss list is attached under it.
        final Element result =
        		doc.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                XmlUtils.EF_RESULT_TAG);

        doc.appendChild(result);

        try {
            
            final Element sessionOSsElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_OSS_TAG);
            result.appendChild(sessionOSsElement);

            final String sessionOSs = getProperty(VDI_EDITOR_OS_CONF, EDITOR_OS_DEFAULT);
            
            // here just keep the right order of the provided instanceconf OS config
            final Set<String> sessionOSsSet = Utils.getOrderedSet(sessionOSs);
            // Splitting the default gives {"windows", "linux"}; HashSet.contains is
            // case-sensitive, so a configured "Windows" is rejected.
            final Set<String> sessionOSsSetDefault = new HashSet<>(Arrays.asList(EDITOR_OS_DEFAULT.trim().split(",")));
            
            // If the set holds linux, mac and windows in that order, the output is Linux then
            // Windows, and mac is dropped.
            for (String sessionOS : sessionOSsSet) {
                if (sessionOSsSetDefault.contains(sessionOS)) {
                    final Element sessionOSElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_OS_TAG);
                    sessionOSsElement.appendChild(sessionOSElement);

                    sessionOSElement.setAttribute("id", sessionOS);
                    sessionOSElement.setTextContent(SESSION_OS_MAP.get(sessionOS));
                }
            }

            return result;

        } catch (Exception e) {
            raldanor().getLog("service-manager").error("Error getting OS list", e);
            throw new EFErrorException("VDI Error", "Error getting OS list.");
        }

    }

}
