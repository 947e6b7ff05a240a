/*
 * Checks through the scriptlet environment that the user can read the named spooler, deletes it
 * through the located SpoolerRepository and answers an ef:success element.
 */
package com.raldanor.server.system;

import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service {@code //com.raldanor.system/destroy.spooler}: deletes the spooler {@code _spooler} if the user may read it.
 */
public class DestroySpooler {

    private final ScriptletEnvironment raldanor;

    public DestroySpooler(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public Element run() throws EFErrorException {
        String uri = raldanor.getEnvironment().getProperty("_spooler");
        // This lookup is the access check; a spooler that does not exist and one the user may not
        // read both return null and give the same error.
        if (raldanor.getSpooler(uri) == null) {
            throw new EFErrorException("Spooler error", "No spooler (" + uri + ") readable by the user");
        }
        SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        try {
            // The repository looks the spooler up again by uri; its failures become an
            // EFErrorException that keeps the repository's message.
            repository.delete(repository.getSpooler(uri));
        } catch (ServiceExecuteException e) {
            throw new EFErrorException("Spooler error", e.getMessage());
        }
        Document d = XMLUtils.createDocument();
        Element success = d.createElementNS(XMLUtils.EF_NS, "ef:success");
        // The element becomes its document's root before it is returned.
        d.appendChild(success);
        success.setTextContent("Spooler (" + uri + ") deleted");
        return success;
    }
}
