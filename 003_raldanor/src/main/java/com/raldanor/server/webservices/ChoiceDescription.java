package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;

import org.w3c.dom.Element;

/**
 * One choice of an option: an {@code ef:option} inside an {@code ef:option} ({@code @id} the value,
 * its text the label, {@code @selected}).
 */
public class ChoiceDescription {

    private final Element choice;

    ChoiceDescription(Element choice) {
        this.choice = choice;
    }

    public String getValue() {
        return choice.getAttribute("id");
    }

    public String getLabel() {
        return choice.getTextContent().trim();
    }

    public boolean isSelected() {
        return Utils.isTrue(choice.getAttribute("selected"));
    }
}
