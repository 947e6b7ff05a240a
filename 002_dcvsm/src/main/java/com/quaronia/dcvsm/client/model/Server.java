/*
 * Converts the Session Manager API server model into a flat portal model, with fluent accessors.
 * The from method copies the address fields, turns the tag list into a map, matches the
 * availability text to a ServerStateEnum, and flattens the host's OS family, CPU load, memory and
 * swap figures. Fields whose source is absent stay null. The setters return this so that calls can
 * be chained.
 */
package com.quaronia.dcvsm.client.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A DCV server of a Session Manager: where it answers, its tags and its load.
 */
public class Server {

    /**
     * The availability of a server.
     */
    public enum ServerStateEnum {
        /**
         * Matched against the availability text, ignoring case. UNKNOWN is chosen only when that
         * text is literally unknown; any text that matches no value leaves state null.
         */
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    /**
     * The processor load of a server.
     */
    public static class Cpu {

        /**
         * Null when the load average has no one-minute figure. The whole Cpu stays null when the
         * host gives no load average at all.
         */
        private Float loadAverageOneMinute;

        public Float loadAverageOneMinute() {
            return loadAverageOneMinute;
        }

        public Cpu loadAverageOneMinute(Float loadAverageOneMinute) {
            this.loadAverageOneMinute = loadAverageOneMinute;
            return this;
        }
    }

    private String hostname;
    private String ip;
    private String port;
    private String webUrlPath;
    /**
     * Null when the API server has neither tags nor an OS family; otherwise a HashMap created by
     * from.
     */
    private Map<String, String> tags;
    private ServerStateEnum state;
    private Cpu cpu;
    private Long memoryTotalBytes;
    private Long memoryUsedBytes;
    private Long swapTotalBytes;
    private Long swapUsedBytes;

    /**
     * @return the server of the Session Manager API model; its operating system family is the tag
     *         {@code dcv:os-family} unless the server has that tag
     */
    public static Server from(io.swagger.client.model.Server swaggerServer) {
        Server server = new Server();
        server.hostname = swaggerServer.getHostname();
        server.ip = swaggerServer.getIp();
        server.port = swaggerServer.getPort();
        server.webUrlPath = swaggerServer.getWebUrlPath();
        // The map is only built when the tag list exists. A repeated key keeps its last value
        // because put replaces: the tags [a=1, a=2] give a=2.
        if (swaggerServer.getTags() != null) {
            server.tags = new HashMap<String, String>();
            swaggerServer.getTags().forEach(tag -> server.tags.put(tag.getKey(), tag.getValue()));
        }
        // The loop runs over every value without breaking. Since at most one name matches ignoring
        // case, the result equals an early return. A null availability matches nothing, because
        // equalsIgnoreCase returns false for null.
        for (ServerStateEnum state : ServerStateEnum.values()) {
            if (state.name().equalsIgnoreCase(swaggerServer.getAvailability())) {
                server.state = state;
            }
        }
        io.swagger.client.model.Server.Host host = swaggerServer.getHost();
        if (host != null) {
            if (host.getOs() != null && host.getOs().getFamily() != null) {
                // Creates the map when the tag list was absent, so an OS family alone still yields
                // a tags map.
                server.tags = server.tags == null ? new HashMap<String, String>() : server.tags;
                server.tags.putIfAbsent("dcv:os-family", host.getOs().getFamily());
            }
            if (host.getCpuLoadAverage() != null) {
                server.cpu = new Cpu().loadAverageOneMinute(host.getCpuLoadAverage().getOneMinute());
            }
            // Total and used bytes are copied exactly as given, with no check that used stays at
            // or below total. The swap figures below follow the same rule.
            if (host.getMemory() != null) {
                server.memoryTotalBytes = host.getMemory().getTotalBytes();
                server.memoryUsedBytes = host.getMemory().getUsedBytes();
            }
            if (host.getSwap() != null) {
                server.swapTotalBytes = host.getSwap().getTotalBytes();
                server.swapUsedBytes = host.getSwap().getUsedBytes();
            }
        }
        return server;
    }

    public String hostname() {
        return hostname;
    }

    public String ip() {
        return ip;
    }

    public String port() {
        return port;
    }

    public String webUrlPath() {
        return webUrlPath;
    }

    public Map<String, String> tags() {
        return tags;
    }

    public Server tags(Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public ServerStateEnum state() {
        return state;
    }

    public Server state(ServerStateEnum state) {
        this.state = state;
        return this;
    }

    public Cpu cpu() {
        return cpu;
    }

    public Long memoryTotalBytes() {
        return memoryTotalBytes;
    }

    public Server memoryTotalBytes(Long memoryTotalBytes) {
        this.memoryTotalBytes = memoryTotalBytes;
        return this;
    }

    public Long memoryUsedBytes() {
        return memoryUsedBytes;
    }

    public Server memoryUsedBytes(Long memoryUsedBytes) {
        this.memoryUsedBytes = memoryUsedBytes;
        return this;
    }

    public Long swapTotalBytes() {
        return swapTotalBytes;
    }

    public Server swapTotalBytes(Long swapTotalBytes) {
        this.swapTotalBytes = swapTotalBytes;
        return this;
    }

    public Long swapUsedBytes() {
        return swapUsedBytes;
    }

    public Server swapUsedBytes(Long swapUsedBytes) {
        this.swapUsedBytes = swapUsedBytes;
        return this;
    }
}
