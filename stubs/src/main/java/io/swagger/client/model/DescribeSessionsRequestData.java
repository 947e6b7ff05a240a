/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.List;

public class DescribeSessionsRequestData {

    private List<String> sessionIds;

    private String nextToken;

    public void setSessionIds(List<String> sessionIds) {
        this.sessionIds = sessionIds;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }
}
