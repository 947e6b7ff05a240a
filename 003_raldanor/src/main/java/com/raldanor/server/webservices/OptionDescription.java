package com.raldanor.server.webservices;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An option of a service: an {@code ef:option} ({@code @id}, {@code @type}, {@code @label}), its default
 * value (its text, when it has no child element) and its choices.
 */
public class OptionDescription {

    private final Element option;

    OptionDescription(Element option) {
        this.option = option;
    }

    public String getId() {
        return option.getAttribute("id");
    }

    public String getType() {
        return option.getAttribute("type");
    }

    public String getLabel() {
        return option.getAttribute("label");
    }

    public String getValue() {
        return option.getElementsByTagName("*").getLength() == 0 ? option.getTextContent().trim() : null;
    }

    public ChoiceDescription[] getChoices() {
        List<ChoiceDescription> choices = new ArrayList<ChoiceDescription>();
        for (Node n = option.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("ef:option".equals(n.getNodeName())) {
                choices.add(new ChoiceDescription((Element) n));
            }
        }
        return choices.toArray(new ChoiceDescription[0]);
    }
}
