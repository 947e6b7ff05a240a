/*
 * Builds a new document whose root ef:list-spoolers gets one ef:spooler for each spooler that the
 * repository returns for the user and that is not hidden. The constructor ignores the environment;
 * the user comes from ContextUtils' current context instead.
 */
package com.raldanor.server.system;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service {@code //com.raldanor.system/list.spoolers.data}: the user's spoolers that are not hidden, as
 * {@code ef:list-spoolers} holding one {@code ef:spooler @uri @name @type @owner @expiry} (epoch milliseconds) each.
 */
public class ListSpoolers {

    public ListSpoolers(ScriptletEnvironment raldanor) {
    }

    public Element run() {
        Document d = XMLUtils.createDocument();
        Element list = d.createElementNS(XMLUtils.EF_NS, "ef:list-spoolers");
        d.appendChild(list);
        SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        // Which spoolers belong to the user is decided by the repository; this loop only filters
        // out hidden ones.
        for (Spooler spooler : repository.getSpoolers(ContextUtils.getContext().getUser())) {
            if (!spooler.isHidden()) {
                Element e = d.createElementNS(XMLUtils.EF_NS, "ef:spooler");
                e.setAttribute("uri", spooler.getURI());
                // A null name becomes an empty attribute, so the element still carries all five
                // attributes.
                e.setAttribute("name", spooler.getName() == null ? "" : spooler.getName());
                e.setAttribute("type", spooler.getType());
                e.setAttribute("owner", spooler.getOwner());
                // The expiry is written as the decimal text of the number getExpiry returns.
                e.setAttribute("expiry", String.valueOf(spooler.getExpiry()));
                list.appendChild(e);
            }
        }
        return list;
    }
}
