/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

public class DescribeServersRequestData {

    private List<String> serverIds;

    private String nextToken;

    public void addServerIdsItem(String serverId) {
        if (serverIds == null) {
            serverIds = new ArrayList<String>();
        }
        serverIds.add(serverId);
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
