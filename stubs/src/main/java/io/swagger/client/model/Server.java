/*
 * Stand-in for the generated DCV Session Manager API client (io.swagger.client), which no registry serves:
 * only the members that 002_dcvsm calls; fields carry the JSON names of the API (capitalised by ApiClient).
 */
package io.swagger.client.model;

import java.util.List;

/**
 * A DCV server, with the host figures that the portal reads.
 */
public class Server {

    private String ip;

    private String hostname;

    private String port;

    private String webUrlPath;

    private String availability;

    private List<KeyValuePair> tags;

    private Host host;

    public String getIp() {
        return ip;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getWebUrlPath() {
        return webUrlPath;
    }

    public String getAvailability() {
        return availability;
    }

    public List<KeyValuePair> getTags() {
        return tags;
    }

    public Host getHost() {
        return host;
    }

    public static class KeyValuePair {

        private String key;

        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Host {

        private Os os;

        private Usage memory;

        private Usage swap;

        private CpuLoadAverage cpuLoadAverage;

        public Os getOs() {
            return os;
        }

        public Usage getMemory() {
            return memory;
        }

        public Usage getSwap() {
            return swap;
        }

        public CpuLoadAverage getCpuLoadAverage() {
            return cpuLoadAverage;
        }
    }

    public static class Os {

        private String family;

        public String getFamily() {
            return family;
        }
    }

    public static class Usage {

        private Long totalBytes;

        private Long usedBytes;

        public Long getTotalBytes() {
            return totalBytes;
        }

        public Long getUsedBytes() {
            return usedBytes;
        }
    }

    public static class CpuLoadAverage {

        private Float oneMinute;

        public Float getOneMinute() {
            return oneMinute;
        }
    }
}
