/*
 * Builds an ef:result document that lists the desktop managers offered for VDI sessions, taken
 * from the VDI_EDITOR_DESKTOP_MANAGERS property. An entry is kept only if it has a
 * VDI_EDITOR_DESKTOP_MANAGER_XSTARTUP_<id> property or is "userdefault". Each kept entry becomes
 * an element with its id, a class found by keyword through getFromSet, a shortened display name
 * and its xstartup value. Any exception is logged and rethrown as an EFErrorException with a fixed
 * message.
 */
package com.ef.servicemanager.editorconf.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.servicemanager.Utils;
import com.ef.servicemanager.XmlUtils;
import com.ef.servicemanager.scriptlets.AbstractServiceManagerScriptlet;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gets Session Desktop Managers
 *
 */
public class GetSessionDesktopManagers extends AbstractServiceManagerScriptlet {

    private static final String VDI_EDITOR_DESKTOP_MANAGERS_CONF = "VDI_EDITOR_DESKTOP_MANAGERS";
    private static final String SESSION_DESKTOP_MANAGERS_TAG = "ef:session-desktop-managers";
    private static final String SESSION_DESKTOP_MANAGER_TAG = "ef:session-desktop-manager";
    /**
     * getFromSet returns the first keyword, in this HashSet's iteration order, that appears inside
     * an id, so an id containing two keywords gets whichever one comes up first.
     */
    private static final Set<String> DESKTOP_MANAGER_SET = new HashSet<String>() {{
        add("gnome");
        add("kde");
        add("xfce");
        add("lxde");
        add("icewm");
        add("xfwm4");
        add("mwm");
        add("metacity");
    }};

    public GetSessionDesktopManagers(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
        super(scriptletEnvironment);
    }

    @Override
    public final Element run() throws EFErrorException {
    	
        final Document doc = XMLUtils.emptyDocument();

        final Element result = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                XmlUtils.EF_RESULT_TAG);

        doc.appendChild(result);

        try {

            final Element desktopManagersElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_DESKTOP_MANAGERS_TAG);
            result.appendChild(desktopManagersElement);

            final String desktopManagers = getProperty(VDI_EDITOR_DESKTOP_MANAGERS_CONF, "");
            // Each entry in this set is both the element id and the suffix of the per-manager
            // XSTARTUP and NAME property keys.
            final Set<String> desktopManagersSet = Utils.getSetFrom(desktopManagers);
            
            for (String desktopManager : desktopManagersSet) {
                final String desktopManagerXstartup = getProperty("VDI_EDITOR_DESKTOP_MANAGER_XSTARTUP_" 
                                                                  + desktopManager, "");
                // "userdefault" is listed even with no xstartup property, and its xstartup
                // attribute is then an empty string.
                if (!EfUtils.isVoid(desktopManagerXstartup) || desktopManager.equals("userdefault")) {
                    
                    final Element desktopManagerElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_DESKTOP_MANAGER_TAG);
                    desktopManagersElement.appendChild(desktopManagerElement);
                    
                    desktopManagerElement.setAttribute("id", desktopManager);
                    // Example: id "gnome-classic" gets class "gnome", and id "custom" gets
                    // "not-found".
                    desktopManagerElement.setAttribute("class", getFromSet(DESKTOP_MANAGER_SET, desktopManager));
                    
                    String desktopManagerName = getProperty("VDI_EDITOR_DESKTOP_MANAGER_NAME_" + desktopManager, "");
                    // Without a configured display name, the id itself is shown.
                    if (EfUtils.isVoid(desktopManagerName)) {
                        desktopManagerName = desktopManager;
                    }
                    
                    // Names containing a space are cut to 25 characters and others to 8, so
                    // "Xfce4Desktop" becomes "Xfce4Des" while "My Desktop" stays whole.
                    if (desktopManagerName.contains(" ")) {
                        desktopManagerName = desktopManagerName.substring(0, Math.min(desktopManagerName.length(), 25));
                    } else {
                        desktopManagerName = desktopManagerName.substring(0, Math.min(desktopManagerName.length(), 8));
                    }
                    desktopManagerElement.setTextContent(desktopManagerName);
                    
                    desktopManagerElement.setAttribute("xstartup", desktopManagerXstartup);
                    
                }
            }

            return result;

        } catch (Exception e) {
            raldanor().getLog("service-manager").error("Error getting Remotes list", e);
            throw new EFErrorException("VDI Error", "Error getting Remotes list.");
        }
    }

    /**
     * Uses a substring test with each set member against value, and returns "not-found" when no
     * member occurs in value.
     */
    private String getFromSet(Set<String> set, String value) {

        String result = "not-found";

        for (String string: set) {
            if (value.contains(string)){
                result = string;
                break;
            }
        }
        return result;
    }
}
