/*
 * Extends the service contract with the full text of its action script, job script, conf file,
 * JavaScript and stylesheet, each returned as a string.
 */
package com.ef.efservice;

import com.raldanor.common.strategy.scriptlet.EFErrorException;

/**
 * Interface for RaldaNor complete service.
 */
public interface CompleteEFService extends EFService {

    public String getActionScript() throws EFErrorException;

    public String getJobScript() throws EFErrorException;

    public String getConf() throws EFErrorException;

    public String getServiceJs() throws EFErrorException;

    public String getServiceCss() throws EFErrorException;

}
