/*
 * Read contract for a service: it exposes the service as JSON, as a DOM document and as filtered
 * XML text, plus one string-valued getter per setting. The settings cover name, type, visibility,
 * profile, resubmit and spooler options, file action settings, session limits and how the action
 * is run. Every getter may throw EFErrorException, so reading any setting can fail.
 */
package com.ef.efservice;

import com.raldanor.common.strategy.scriptlet.EFErrorException;

import org.w3c.dom.Document;

public interface EFService {

    public String getJson() throws EFErrorException;

    /**
     * CatalogEFService reads this document to collect embedded service ids, to write service.xml
     * on save and to copy it when duplicating.
     */
    public Document getXmlDoc() throws EFErrorException;

    public String getFilteredXml() throws EFErrorException;

    public String getActionLoadConf() throws EFErrorException;

    public String getEfVersion() throws EFErrorException;

    public String getName() throws EFErrorException;

    public String getType() throws EFErrorException;

    public String getHidden() throws EFErrorException;

    public String getProfile() throws EFErrorException;

    public String getEmbeddable() throws EFErrorException;

    public String getResubmit() throws EFErrorException;

    public String getResubmitReuseSpooler() throws EFErrorException;

    public String getResubmitResetTTL() throws EFErrorException;

    public String getSpoolerTtl() throws EFErrorException;

    public String getFileActionEnabled() throws EFErrorException;

    public String getFileActionLabel() throws EFErrorException;

    public String getFileActionServiceExecution() throws EFErrorException;

    public String getFileActionOptionId() throws EFErrorException;

    public String getFileActionFileFilter() throws EFErrorException;

    public String getSessionClass() throws EFErrorException;

    public String getMaxSessions() throws EFErrorException;

    public String getActionOS() throws EFErrorException;

    public String getActionSessionMode() throws EFErrorException;

    public String getActionCluster() throws EFErrorException;

    public String getActionRemote() throws EFErrorException;

    public String getActionDesktopManager() throws EFErrorException;

    public String getActionDisplayResolution() throws EFErrorException;
}
