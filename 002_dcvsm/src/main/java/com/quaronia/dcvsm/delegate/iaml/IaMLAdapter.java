package com.quaronia.dcvsm.delegate.iaml;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;

/**
 * Gives the sessions of a delegate cluster in IaML, the language of the interactive plug-in.
 */
public interface IaMLAdapter {

    DelegateSessionListType getAllDelegateSessions(String clusterId) throws IaMLException, EFErrorException;

    DelegateSessionListType getDelegateSessionInfo(String delegateSessionId, String clusterId)
            throws IaMLException, EFErrorException;
}
