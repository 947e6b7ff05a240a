package com.raldanor.server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Replaces each {@code ef:service-provider} of an agent ({@code @uri}, optional {@code @sdf}) with the
 * output of that service: the services it provides.
 */
public final class ServiceProviderExpander {

    private ServiceProviderExpander() {
    }

    public static void expandServiceProviders(Element agent) {
        NodeList providers = agent.getElementsByTagName("ef:service-provider");
        for (int i = providers.getLength() - 1; i >= 0; i--) {
            EmbedExpander.expand((Element) providers.item(i), agent.getAttribute("id"), null);
        }
    }
}
