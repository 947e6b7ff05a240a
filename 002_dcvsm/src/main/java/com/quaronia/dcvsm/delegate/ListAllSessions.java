package com.quaronia.dcvsm.delegate;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.delegate.iaml.DCVSMIaMLAdapter;
import com.quaronia.dcvsm.delegate.iaml.IaMLMarshaller;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;
import com.quaronia.dcvsm.delegate.iaml.classes.ObjectFactory;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p>
 * The service "List all sessions" in "DCV Session Manager" collection provides the list of all interactive
 * sessions of a delegate cluster.
 */
public class ListAllSessions extends AbstractSMScriptlet {

    /**
     *
     * @param raldanor The RaldaNor interface available from the service strategy
     *
     * @throws EFErrorException In case of errors in the service configuration
     */
    public ListAllSessions(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    /**
     * Execute the action.
     *
     * @throws EFErrorException In case of errors in the service configuration
     */
    @Override
    public final Node run() throws EFErrorException {
        String cluster = getRequiredProperty("cluster");
        String confClusterIds = getProperty("DCVSM_CLUSTER_IDS");
        getLog().debug(String.format("Requested list.all.sessions for dcvsm delegate with cluster (%s)", cluster));

        if(!Utils.isValidCluster(confClusterIds, cluster)) {
            String detailedMessage = String.format("Cluster (%s) is invalid! Valid clusters are: %s. Check dcvsm.efconf", cluster, confClusterIds);
            getLog().error(detailedMessage);
            String msg = String.format("Error getting session list. %s", detailedMessage);
            throw new EFErrorException("DCV Session Manager Plugin Error", msg);
        }
        try {
            getLog().debug(String.format("Executing list.all.sessions for dcvsm delegate with cluster (%s)", cluster));
            DelegateSessionListType delegateSessions = new DCVSMIaMLAdapter(raldanor()).getAllDelegateSessions(cluster);
            JAXBElement<DelegateSessionListType> jaxbElement = new ObjectFactory().createDelegateSessionList(delegateSessions);
            Document result = IaMLMarshaller.jaxbElementToDocument(jaxbElement);
            getLog().debug(String.format("Executed list.all.sessions for dcvsm delegate with cluster (%s)", cluster));
            return result;
        } catch (Exception e) {
            String msg = "Error getting session list.";
            getLog().error(msg, e);
            throw new EFErrorException("DCV Session Manager Plugin Error", msg);
        }
    }
}
