package com.raldanor.common.license;

import java.time.LocalDate;
import java.util.List;

/**
 * One licence of a licence file: the component it licenses, the last day it is
 * valid, the hosts (names or addresses) and the product version it is bound to,
 * its units (sessions holding a token of it at once), its signature and the
 * path of its file.
 */
public record License(String id, String component, LocalDate expiry, List<String> hosts, String version, int units, String signature, String file) {
}
