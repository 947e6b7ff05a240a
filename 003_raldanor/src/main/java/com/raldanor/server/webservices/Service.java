/*
 * Wraps a ServiceInfo and reads its DOM element to present one service to web-service clients. The
 * id comes straight from the info, while the name, options and actions are searched for among the
 * element's ef: descendants on every call, with nothing cached.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.service.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A service as web-service clients see it: its URI, name, options and actions.
 */
public class Service {

    private final ServiceInfo info;

    Service(ServiceInfo info) {
        this.info = info;
    }

    /**
     * @return the service URI, {@code //<agent>/<service>}
     */
    public String getId() {
        return info.getUri();
    }

    public String getName() {
        NodeList names = info.getElement().getElementsByTagName("ef:name");
        // Falls back to the service id of the info when no ef:name descendant exists; otherwise
        // uses the trimmed text of the first one.
        return names.getLength() == 0 ? info.getServiceId() : names.item(0).getTextContent().trim();
    }

    /**
     * @return the options of the service, choices excepted
     */
    public OptionDescription[] getOptions() {
        List<OptionDescription> options = new ArrayList<OptionDescription>();
        NodeList list = info.getElement().getElementsByTagName("ef:option");
        for (int i = 0; i < list.getLength(); i++) {
            // getElementsByTagName finds descendants at any depth, so this parent check drops
            // ef:option elements nested in another ef:option, which OptionDescription.getChoices
            // returns as choices instead.
            if (!"ef:option".equals(list.item(i).getParentNode().getNodeName())) {
                options.add(new OptionDescription((Element) list.item(i)));
            }
        }
        return options.toArray(new OptionDescription[0]);
    }

    public Action[] getActions() {
        List<Action> actions = new ArrayList<Action>();
        NodeList list = info.getElement().getElementsByTagName("ef:action");
        for (int i = 0; i < list.getLength(); i++) {
            actions.add(new Action((Element) list.item(i)));
        }
        return actions.toArray(new Action[0]);
    }
}
