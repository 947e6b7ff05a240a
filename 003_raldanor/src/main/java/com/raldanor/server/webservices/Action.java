package com.raldanor.server.webservices;

import com.raldanor.common.service.ActionInfo;

import org.w3c.dom.Element;

/**
 * An action of a service: its id, the MIME type of its result and its encoding.
 */
public class Action {

    private final Element action;

    Action(Element action) {
        this.action = action;
    }

    public String getId() {
        return action.getAttribute("id");
    }

    public String getResultType() {
        return new ActionInfo(action).outputType();
    }

    public String getEncoding() {
        return new ActionInfo(action).encoding();
    }
}
