package com.raldanor.server;

import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Expands the {@code ef:embed} elements of an agent: an embed of a service ({@code @uri}, or
 * {@code @id} for a service of the same agent, with {@code @sdf} and {@code ef:with-option}
 * parameters) is replaced by that service's output, an embed of a {@code @variable} by the
 * request parameter of that name.
 */
public final class EmbedExpander {

    private EmbedExpander() {
    }

    public static void expandServiceEmbeds(Element agent, String serviceId) {
        expandServiceEmbeds(agent, serviceId, null);
    }

    public static void expandServiceEmbeds(Element agent, String serviceId, String sdfPath) {
        NodeList services = agent.getElementsByTagName("ef:service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            if (service.getAttribute("id").equals(serviceId)) {
                NodeList embeds = service.getElementsByTagName("ef:embed");
                for (int j = embeds.getLength() - 1; j >= 0; j--) {
                    Element embed = (Element) embeds.item(j);
                    if (Utils.isVoid(embed.getAttribute("variable"))) {
                        expand(embed, agent.getAttribute("id"), sdfPath);
                    }
                }
            }
        }
    }

    public static void expandVariableEmbeds(Element agent, HttpServletRequest request) {
        NodeList embeds = agent.getElementsByTagName("ef:embed");
        for (int i = embeds.getLength() - 1; i >= 0; i--) {
            Element embed = (Element) embeds.item(i);
            String variable = embed.getAttribute("variable");
            if (!Utils.isVoid(variable)) {
                String value = request.getParameter(variable);
                embed.getParentNode().replaceChild(
                        embed.getOwnerDocument().createTextNode(value == null ? "" : value), embed);
            }
        }
    }

    /**
     * Replaces the element with the output of the service it names.
     */
    static void expand(Element embed, String agentId, String sdfPath) {
        String uri = embed.getAttribute("uri");
        String sdf = embed.getAttribute("sdf");
        if (!Utils.isVoid(sdf) && sdfPath != null) {
            sdf = new File(new File(sdfPath).getParentFile(), Utils.expand(sdf)).getPath();
        } else if (Utils.isVoid(sdf)) {
            sdf = Utils.isVoid(uri) ? sdfPath : null;
        }
        if (Utils.isVoid(uri)) {
            uri = Utils.serviceToUri(agentId, embed.getAttribute("id"));
        }
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        NodeList options = embed.getElementsByTagName("ef:with-option");
        for (int i = 0; i < options.getLength(); i++) {
            Element option = (Element) options.item(i);
            parameters.put(option.getAttribute("id"), new String[] { option.getTextContent() });
        }
        XMLUtils.replaceNodeWithResultChildren(embed,
                ServiceCallerFactory.newCaller(sdf, uri).execute(parameters).getResult());
    }
}
