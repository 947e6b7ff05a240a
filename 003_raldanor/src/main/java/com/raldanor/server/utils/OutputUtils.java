package com.raldanor.server.utils;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ActionInfo.OutputMode;
import com.raldanor.common.utils.xml.XMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Response helpers for the result of a service run ({@code ef:result} holding
 * {@code ef:output} or {@code ef:error}).
 */
public final class OutputUtils {

    private OutputUtils() {
    }

    /**
     * @return the action the engine ran for the request (request attribute named after {@link ActionInfo}), or
     *         {@code null}
     */
    public static ActionInfo getAction(HttpServletRequest request, String uri, Node result) {
        return (ActionInfo) request.getAttribute(ActionInfo.class.getName());
    }

    /**
     * @return 500 for a REST result holding an {@code ef:error}, else 200
     */
    public static int defineResponseStatusCode(OutputMode mode, Node node) {
        return mode == OutputMode.REST && XMLUtils.getFirstElementByTagName(node, "ef:error") != null
                ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK;
    }

    /**
     * @return the {@code ef:output} of a result, or the result itself when it has none
     */
    public static Node getResultChildNode(Node result) {
        Element output = XMLUtils.getFirstElementByTagName(result, "ef:output");
        return output == null ? result : output;
    }

    /**
     * @return the only element inside the node, or the node itself when it holds text or several elements
     */
    public static Node getOutputContentNode(Node node) {
        Node content = null;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (content != null) {
                    return node;
                }
                content = child;
            } else if (!child.getTextContent().trim().isEmpty()) {
                return node;
            }
        }
        return content == null ? node : content;
    }
}
