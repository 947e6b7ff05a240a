/*
 * Builds an ef:result document that lists the clusters a VDI session can be placed on, filtered by
 * configured cluster names and by a requested OS. run reads the "os" and VDI_EDITOR_CLUSTERS
 * properties and queries the grid and interactive cluster-list services with an empty parameter
 * map. It then passes each returned node list to appendMatchingClusters, which skips unsupported
 * types, applies the name filter and asks getClusterConfigAttr for the cluster's supported OS
 * string. Grid clusters are appended before interactive ones, and each list is walked from its
 * last node to its first. Any exception is logged and turned into an EFErrorException with a fixed
 * message.
 */
package com.ef.servicemanager.editorconf.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.servicemanager.Utils;
import com.ef.servicemanager.XmlUtils;
import com.ef.servicemanager.scriptlets.AbstractServiceManagerScriptlet;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gets Session Clusters
 *
 */
public class GetSessionClusters extends AbstractServiceManagerScriptlet {

    /**
     * Also serves as the base of the per-cluster key VDI_EDITOR_CLUSTERS_ARCH_<clusterId> that
     * getClusterConfigAttr reads.
     */
    private static final String VDI_EDITOR_CLUSTERS_CONF = "VDI_EDITOR_CLUSTERS";
    private static final String SESSION_CLUSTERS_TAG = "ef:session-clusters";
    private static final String SESSION_CLUSTER_TAG = "ef:session-cluster";
    private static final String GRID_LIST_CLUSTERS_URI = "//com.raldanor.grid/list.clusters.data";
    private static final String INTERACTIVE_LIST_CLUSTERS_URI = "//com.raldanor.interactive/list.clusters.data";
    /**
     * Clusters whose trimmed type matches one of these exactly are left out of the result
     * entirely.
     */
    private static final List<String> NOT_SUPPORTED_CLUSTERS = Collections.unmodifiableList(Arrays.asList("hpc", "awsbatch"));
    /**
     * Supplies the default OS support string by cluster type when no per-cluster property is set;
     * a type missing from this map falls back to "linux".
     */
    private static final Map<String, String> CLUSTER_TYPE_MAP = new HashMap<String, String>() {{
        put("neutro", "windows");
        put("lsf", "linux,windows");
        put("dcvsm", "linux,windows");
    }};

    /**
     * Holds the OS tokens allowed in a cluster's config string; any other token in a configured
     * per-cluster value is dropped.
     */
    private static final String EDITOR_OS_DEFAULT = "windows,linux";

    public GetSessionClusters(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
        super(scriptletEnvironment);
    }

    @Override
    public final Element run() throws EFErrorException {
    	
        final Document doc = XMLUtils.emptyDocument();

        final Element result =
        		doc.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                XmlUtils.EF_RESULT_TAG);

        doc.appendChild(result);

        try {
            
            // An empty os disables OS filtering, so every cluster that passes the name check is
            // listed.
            final String os = getProperty("os", "");

            final String sessionClusters = getProperty(VDI_EDITOR_CLUSTERS_CONF, "");
            // An empty set here is read by appendMatchingClusters as "no name filter", so every
            // supported cluster is admitted.
            final Set<String> sessionClustersSet = Utils.getOrderedSet(sessionClusters);

            final Map<String, Object> serviceParam = new HashMap<>();
            // The cast assumes each service returns an Element; a ClassCastException or any
            // failure of the call is caught below and reported as the generic error.
            final Element gridResultListCluster = (Element) raldanor().execute(GRID_LIST_CLUSTERS_URI, serviceParam);
            final Element interactiveResultListCluster = (Element) raldanor().execute(INTERACTIVE_LIST_CLUSTERS_URI, serviceParam);

            // Matches by qualified tag name, so nodes must use exactly the grid: and ia: prefixes
            // to be found.
            final NodeList gridClusterNodeList = gridResultListCluster.getElementsByTagName("grid:cluster");
            final NodeList interactiveClusterNodeList = interactiveResultListCluster.getElementsByTagName("ia:cluster");
            
            final Element sessionClustersElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_CLUSTERS_TAG);
            result.appendChild(sessionClustersElement);
            
            // Grid clusters are added first and interactive ones second, and this call order fixes
            // their order in the output.
            appendMatchingClusters(sessionClustersElement, sessionClustersSet, os, gridClusterNodeList);
            appendMatchingClusters(sessionClustersElement, sessionClustersSet, os, interactiveClusterNodeList);

            return result;

        } catch (Exception e) {
            // The cause is written only to the log; the caller sees only the fixed title and
            // message.
            raldanor().getLog("service-manager").error("Error getting Cluster list", e);
            throw new EFErrorException("Service Manager Error", "Error getting Cluster list.");
        }
    }

    /**
     * Appends one ef:session-cluster per node that has a supported type, passes the name filter
     * and supports the requested OS. The element's type, id and config attributes hold the cluster
     * type, the id and the OS string, and its text holds the trimmed name.
     */
    private void appendMatchingClusters(final Element sessionClustersElement, 
                                        final Set<String> sessionClustersSet, 
                                        final String os, 
                                        final NodeList clusterNodeList) {

    	// Iterates the node list in reverse order
        for (int i = clusterNodeList.getLength() - 1; i >= 0; i--) {
            
            // getNamedItem yields null for a missing attribute, so a node without type, name or id
            // throws a NullPointerException that fails the whole request through run's catch.
            final String clusterType = clusterNodeList.item(i).getAttributes().getNamedItem("type").getNodeValue().trim();
            if (NOT_SUPPORTED_CLUSTERS.contains(clusterType)) {
                continue;
            }

            final String clusterName = clusterNodeList.item(i).getAttributes().getNamedItem("name").getNodeValue().trim();
            // Unlike type and name, the id is not trimmed, so it is used as-is both in the output
            // and in the per-cluster property key.
            final String clusterId = clusterNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();

            // Example: with the configured set {a,b}, a cluster named "c" is skipped and a cluster
            // named "a" goes on to the OS check.
            if (sessionClustersSet.contains(clusterName) || sessionClustersSet.isEmpty()) {

                // The OS check below is a substring test, so os "linux" matches a config of
                // "linux,windows", while an empty config matches no non-empty os.
                final String clusterOS = getClusterConfigAttr(clusterType, clusterId);
                
                //if the cluster supports configured OS, add to XML
                if (EfUtils.isVoid(os) || clusterOS.contains(os)) {
                    final Element sessionClusterElement = sessionClustersElement
                        .getOwnerDocument()
                        .createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_CLUSTER_TAG);
  
                    sessionClustersElement.appendChild(sessionClusterElement);
  
                    // The config attribute carries the full comma list, so the client can see
                    // every OS the cluster supports and not only the one requested.
                    sessionClusterElement.setAttribute("type", clusterType);
                    sessionClusterElement.setAttribute("id", clusterId);
                    sessionClusterElement.setAttribute("config", clusterOS);
                    sessionClusterElement.setTextContent(clusterName);
                }
            }
        }
    }

    /**
     * Returns the comma-separated OS support list for a cluster. A per-cluster property takes
     * priority; without one, the type default applies, then an openlava override, then "linux".
     */
    private String getClusterConfigAttr(String clusterType, String clusterId) {
        
        // First try getting the supported architectures from instanceconf. 
        String sessionClusterconfig = getProperty(VDI_EDITOR_CLUSTERS_CONF + "_ARCH_" + clusterId, "");
        
        // The per-cluster property wins whenever it holds a value; type defaults apply only when
        // it is void.
        if (EfUtils.isVoid(sessionClusterconfig)) {
            
            // try getting default values 
            if (CLUSTER_TYPE_MAP.containsKey(clusterType)) {
                sessionClusterconfig = CLUSTER_TYPE_MAP.get(clusterType);
                // Example: type "lsf" with id "site-openlava-1" yields "linux" instead of the lsf
                // default "linux,windows".
                if (clusterId.contains("openlava")) {
                    sessionClusterconfig = "linux";
                }
            } else {
            
                // set as last resource linux support. 
                sessionClusterconfig = "linux";
            }
        
        } else {
        
            // here just keep the right order of the provided cluster config
            final Set<String> osSet = Utils.getOrderedSet(sessionClusterconfig);
            // Evaluates to the set {windows, linux}, which acts as the whitelist for the
            // configured tokens.
            final Set<String> osSetDefault = new HashSet<String>(Arrays
                        .asList(EDITOR_OS_DEFAULT.trim().split(",")));
        
            String sessionClusterConfigNew = "";
            String separator = "";
            // Keeps the configured order and drops unknown tokens: "linux,solaris,windows" gives
            // "linux,windows". If no token is valid, the result is an empty string, and the
            // cluster is then listed only when os is empty.
            for (String os : osSet) {
                if (osSetDefault.contains(os.trim())) {
                    sessionClusterConfigNew += separator
                        + os.trim();
                    separator = ",";
                }
            }
        
            sessionClusterconfig = sessionClusterConfigNew;
        }
        return sessionClusterconfig;
    }
}
