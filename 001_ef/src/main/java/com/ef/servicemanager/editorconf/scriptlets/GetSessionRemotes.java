/*
 * Builds an XML result listing the session remotes a client may choose for the requested os and
 * grid. run reads the configured remote list, falling back to EDITOR_REMOTES_DEFAULT, and keeps
 * only ids that are among those defaults. Each kept id goes to isRemoteAllowed, which first
 * applies an optional per-remote architecture property and then isRemoteMappingAllowed, which
 * checks the fixed white/black list table keyed by remote id and os. Every allowed id becomes an
 * ef:session-remote element carrying the id and a display name from REMOTE_NAME_MAP. Any exception
 * is logged and rethrown as a generic EFErrorException.
 */
package com.ef.servicemanager.editorconf.scriptlets;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.servicemanager.Utils;
import com.ef.servicemanager.scriptlets.AbstractServiceManagerScriptlet;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetSessionRemotes extends AbstractServiceManagerScriptlet {
    
    /**
     * Property key for the remote list, and also the prefix of per-remote architecture keys built
     * in isRemoteAllowed, e.g. VDI_EDITOR_REMOTES_ARCH_dcv2.
     */
    private static final String VDI_EDITOR_REMOTES_CONF = "VDI_EDITOR_REMOTES";
    /**
     * A whitelist entry that accepts any grid value; the blacklist is still checked afterwards, so
     * a blacklisted grid stays denied.
     */
    private static final String ALL_GRID = "*";
    private static final String SESSION_REMOTES_TAG = "ef:session-remotes";
    private static final String SESSION_REMOTE_TAG = "ef:session-remote";
    /**
     * Used both as the fallback list and as a filter: run drops any configured id that is not one
     * of these comma-separated entries.
     */
    private static final String EDITOR_REMOTES_DEFAULT = "dcv2,dcv2sm";

    /**
     * Allowed and denied grid names for one remote/os pair; instances exist only as values of
     * remoteGridMappingTable.
     */
    private class ACLGridList {
        private List<String> whiteList;
        private List<String> blackList;

        ACLGridList(List<String> whiteList, List<String> blackList) {
            this.whiteList = whiteList;
            this.blackList = blackList;
        }

        public List<String> getWhiteList() {
            return this.whiteList;
        }

        public List<String> getBlackList() {
            return this.blackList;
        }

    }

    /**
     * Rows are remote ids and columns are os names; a pair with no cell, such as dcv2 with os
     * "mac", is never allowed. Example: dcv2 on linux with grid "dcvsm" passes the "*" whitelist
     * but is denied by the blacklist, while dcv2 on linux with grid "other" is allowed.
     */
    private final Table<String, String, ACLGridList> remoteGridMappingTable = new ImmutableTable.Builder<String, String, ACLGridList>()
            .put("dcv2", "linux", new ACLGridList(Arrays.asList("*"), Arrays.asList("neutro", "dcvsm")))
            .put("dcv2", "windows", new ACLGridList(Arrays.asList("neutro"), new ArrayList<String>()))
            .put("dcv2sm", "linux", new ACLGridList(Arrays.asList("dcvsm"), new ArrayList<String>()))
            .put("dcv2sm", "windows", new ACLGridList(Arrays.asList("dcvsm"), new ArrayList<String>())).build();

    /**
     * Display text keyed by remote id. Both default ids have an entry, and run only emits default
     * ids, so the lookup always finds text.
     */
    private static final Map<String, String> REMOTE_NAME_MAP = new HashMap<String, String>() {
        {
            put("dcv2", "NICE DCV (since 2017.0)");
            put("dcv2sm", "NICE DCV via Session Manager (2020.2+)");
        }
    };


    public GetSessionRemotes (final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }


    @Override
    public final Element run () throws EFErrorException {
        final Document doc = XMLUtils.emptyDocument();
        final Element result = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
        doc.appendChild(result);

        try {
            // An empty os matches no table column, so with no os supplied the result lists no
            // remotes.
            final String os = getProperty("os", "");
            final String grid = getProperty("grid", "");
            final String sessionRemotes = getProperty(VDI_EDITOR_REMOTES_CONF, EDITOR_REMOTES_DEFAULT);
            // Output elements follow the iteration order of this set.
            final Set<String> sessionRemotesSet = Utils.getOrderedSet(sessionRemotes);

            final Element sessionRemotesElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_REMOTES_TAG);
            result.appendChild(sessionRemotesElement);

            // Membership is tested only, so the HashSet's order does not matter.
            final Set<String> sessionRemotesSetDefault = new HashSet<>(Arrays.asList(EDITOR_REMOTES_DEFAULT.trim().split(",")));

            for (final String sessionRemote : sessionRemotesSet) {
                // Trimmed before the membership test, so an entry written as " dcv2" in the
                // configuration still matches.
                final String remoteId = sessionRemote.trim();
                if (sessionRemotesSetDefault.contains(remoteId)) {
                    if (isRemoteAllowed(remoteId, os, grid)) {
                        final Element sessionRemoteElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SESSION_REMOTE_TAG);
                        sessionRemotesElement.appendChild(sessionRemoteElement);
                        sessionRemoteElement.setAttribute("id", remoteId);
                        sessionRemoteElement.setTextContent(REMOTE_NAME_MAP.get(remoteId));
                    }
                }
            }

            return result;

        } catch (final Exception e) {
            raldanor().getLog("service-manager").error("Error getting Remote list", e);
            throw new EFErrorException("Service Manager Error", "Error getting Remote list.");
        }
    }


    /**
     * Returns false as soon as an architecture property exists and does not list os; otherwise the
     * table in isRemoteMappingAllowed decides.
     */
    private boolean isRemoteAllowed (final String remoteId, final String os, final String grid) {
        boolean isAllowed = false;

        // check if remote has architecture property defined in EF Conf
        final String remoteArchConfig = getProperty(VDI_EDITOR_REMOTES_CONF + "_ARCH" + "_" + remoteId, "");
        if (EfUtils.isVoid(remoteArchConfig)) {
            // if remote has no architecture property, assume is allowed for all and map it
            isAllowed = isRemoteMappingAllowed(remoteId, os, grid);
        } else {
            // Need to accept remotes only for the architectures defined
            final Set<String> remoteArchSet = Utils.getOrderedSet(remoteArchConfig);
            // Exact membership: with the property set to "linux", a windows request is refused
            // even though the table has a windows cell.
            if (remoteArchSet.contains(os)) {
                isAllowed = isRemoteMappingAllowed(remoteId, os, grid);
            }
        }

        return isAllowed;
    }

    /**
     * Allowed only when the remote/os cell exists, the grid is whitelisted directly or through
     * "*", and the grid is not blacklisted. Example: dcv2 on windows with grid "neutro" is
     * allowed, but with grid "dcvsm" it is refused because "dcvsm" is not in that whitelist.
     */
    private boolean isRemoteMappingAllowed (final String remote, final String os, final String grid) {
        boolean isAllowed = false;

        if (remoteGridMappingTable.contains(remote, os)) {
            final ACLGridList aclGridList = remoteGridMappingTable.get(remote, os);
            if ((aclGridList.getWhiteList().contains(ALL_GRID) || aclGridList.getWhiteList().contains(grid))
                    && !aclGridList.getBlackList().contains(grid)) {
                isAllowed = true;
            }
        }

        return isAllowed;
    }

}
