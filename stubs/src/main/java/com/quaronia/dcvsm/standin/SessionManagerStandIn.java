/*
 * Stand-in for the DCV Session Manager broker (its REST API and its OAuth 2 token service). The real broker
 * commands DCV servers on other machines and is not rebuilt here: this one keeps its sessions in memory, on one
 * DCV server that stands for this machine, and answers the calls that the dcvsm plug-in's client makes.
 */
package com.quaronia.dcvsm.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * A DCV Session Manager on 127.0.0.1: {@code POST /oauth2/token} issues client-credential tokens, and the API
 * ({@code describeSessions}, {@code createSessions}, {@code deleteSessions}, {@code sessionConnectionData},
 * {@code sessionPermissions}, {@code getSessionScreenshots}, {@code describeServers}) asks for one of them.
 */
public class SessionManagerStandIn {

    /** the port of the DCV server that the stand-in's sessions run on */
    private static final String DCV_PORT = "8443";

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> permissions = new ConcurrentHashMap<String, String>();
    private volatile int tokenLifetime = 3600;
    private volatile int pageSize = 100;
    private volatile boolean screenshots = true;

    /**
     * Starts the stand-in.
     *
     * @param port 0 for a free port
     */
    public SessionManagerStandIn(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth2/token", this::token);
        api("/describeSessions", body -> page(filter(sessions(), body, "SessionIds", "Id"), body, "Sessions"));
        api("/createSessions", body -> outcome(body, "CreateSessionRequestData", this::createSession));
        api("/deleteSessions", body -> outcome(body, null, this::deleteSession));
        api("/sessionConnectionData/", null);
        api("/sessionPermissions", body -> outcome(body, null, this::updatePermissions));
        api("/getSessionScreenshots", body -> {
            if (!screenshots) {
                throw new Answer(404, "Not Found");
            }
            return outcome(body, "GetSessionScreenshotRequestData", this::screenshot);
        });
        api("/describeServers", body -> page(filter(List.of(dcvServer()), body, "ServerIds", "Id"), body, "Servers"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @param seconds the lifetime of the tokens issued from now on
     */
    public void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /**
     * @param size the most sessions or servers that one describe answer holds
     */
    public void setPageSize(int size) {
        pageSize = size;
    }

    /**
     * @param supported false to answer screenshot requests with 404, as brokers before 2021.0 do
     */
    public void setScreenshotsSupported(boolean supported) {
        screenshots = supported;
    }

    /**
     * Creates a READY session on the stand-in's DCV server.
     *
     * @return the session
     */
    public synchronized JsonObject createSession(String name, String owner, String type) {
        JsonObject session = new JsonObject();
        session.addProperty("Id", UUID.randomUUID().toString());
        session.addProperty("Name", name);
        session.addProperty("Owner", owner);
        session.addProperty("Type", type);
        session.addProperty("State", "READY");
        session.addProperty("CreationTime", Instant.now().toString());
        session.addProperty("NumOfConnections", 0);
        session.add("Server", dcvServer());
        sessions.put(session.get("Id").getAsString(), session);
        return session;
    }

    private interface Call {
        JsonElement answer(JsonElement body) throws Answer;
    }

    /**
     * An HTTP error answer.
     */
    private static class Answer extends Exception {
        private static final long serialVersionUID = 1L;
        private final int code;

        Answer(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void api(String path, Call call) {
        server.createContext(path, exchange -> {
            try {
                String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                Long expiry = tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    throw new Answer(401, "Invalid or expired token");
                }
                if (call == null) {
                    String[] ids = exchange.getRequestURI().getRawPath().substring(path.length()).split("/");
                    if (ids.length != 2) {
                        throw new Answer(400, "Expected /sessionConnectionData/{SessionId}/{User}");
                    }
                    reply(exchange, 200, connectionData(URLDecoder.decode(ids[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(ids[1], StandardCharsets.UTF_8)));
                } else {
                    JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                    reply(exchange, 200, call.answer(body.isJsonNull() ? new JsonObject() : body));
                }
            } catch (Answer e) {
                reply(exchange, e.code, error(e.getMessage()));
            } catch (RuntimeException e) {
                reply(exchange, 400, error(String.valueOf(e.getMessage())));
            }
        });
    }

    private void token(HttpExchange exchange) throws IOException {
        String basic = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod())
                || !String.valueOf(exchange.getRequestURI().getQuery()).contains("grant_type=client_credentials")) {
            reply(exchange, 400, error("unsupported_grant_type"));
        } else if (!("Basic " + basic).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, error("invalid_client"));
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000L);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", tokenLifetime);
            reply(exchange, 200, answer);
        }
    }

    private synchronized List<JsonElement> sessions() {
        return new ArrayList<JsonElement>(sessions.values());
    }

    private static List<JsonElement> filter(List<JsonElement> items, JsonElement body, String idsName, String idName) {
        JsonElement ids = body.getAsJsonObject().get(idsName);
        List<JsonElement> result = new ArrayList<JsonElement>(items);
        if (ids != null && !ids.isJsonNull()) {
            // Only the id list narrows the answer. The Filters of the real describe calls are not
            // read, so a request that filters by tag or state still gets every item.
            result.removeIf(item -> !ids.getAsJsonArray().contains(item.getAsJsonObject().get(idName)));
        }
        return result;
    }

    /**
     * @return one page of the items; its NextToken is the index of the next page, absent on the last
     */
    private JsonElement page(List<JsonElement> items, JsonElement body, String name) {
        JsonElement next = body.getAsJsonObject().get("NextToken");
        // NextToken here is the decimal index of the page's first item, and any MaxResults in the
        // body is ignored in favour of setPageSize. Example: 250 sessions with page size 100 give
        // NextToken "100", then "200", then none. A token past the end makes subList throw, which
        // api() answers with 400.
        int from = next == null || next.isJsonNull() ? 0 : Integer.parseInt(next.getAsString());
        int to = Math.min(items.size(), from + pageSize);
        JsonObject answer = new JsonObject();
        JsonArray page = new JsonArray();
        items.subList(from, to).forEach(page::add);
        answer.add(name, page);
        if (to < items.size()) {
            answer.addProperty("NextToken", String.valueOf(to));
        }
        return answer;
    }

    private interface Request {
        JsonObject handle(JsonObject request) throws Answer;
    }

    /**
     * @param requestName the name under which a failure repeats its request, or {@code null}
     * @return the SuccessfulList and UnsuccessfulList of a list of requests
     */
    private static JsonElement outcome(JsonElement body, String requestName, Request request) {
        JsonArray successful = new JsonArray();
        JsonArray unsuccessful = new JsonArray();
        for (JsonElement element : body.getAsJsonArray()) {
            try {
                successful.add(request.handle(element.getAsJsonObject()));
            } catch (Answer e) {
                JsonObject failure = new JsonObject();
                failure.addProperty("SessionId", string(element.getAsJsonObject(), "SessionId"));
                if (requestName != null) {
                    failure.add(requestName, element);
                }
                failure.addProperty("FailureReason", e.getMessage());
                unsuccessful.add(failure);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("SuccessfulList", successful);
        answer.add("UnsuccessfulList", unsuccessful);
        return answer;
    }

    private JsonObject createSession(JsonObject request) throws Answer {
        String type = string(request, "Type");
        if (isVoid(string(request, "Name")) || isVoid(string(request, "Owner"))
                || !List.of("VIRTUAL", "CONSOLE").contains(String.valueOf(type).toUpperCase(Locale.ROOT))) {
            throw new Answer(400, "Name, Owner and a Type VIRTUAL or CONSOLE are required");
        }
        // Of the create request, only Name, Owner, Type and StorageRoot are used. Requirements,
        // AutorunFile, InitFile and the other fields are accepted but have no effect on the
        // session.
        JsonObject session = createSession(string(request, "Name"), string(request, "Owner"), type.toUpperCase(Locale.ROOT));
        session.addProperty("StorageRoot", string(request, "StorageRoot"));
        return session;
    }

    private synchronized JsonObject deleteSession(JsonObject request) throws Answer {
        JsonObject session = ownedSession(request);
        // The session is gone from the map at once, while the answer still says DELETING. A
        // describe call made right afterwards no longer lists it, whereas the real broker keeps
        // listing it through DELETING and DELETED.
        sessions.remove(string(session, "Id"));
        permissions.remove(string(session, "Id"));
        JsonObject deleted = new JsonObject();
        deleted.addProperty("SessionId", string(session, "Id"));
        deleted.addProperty("State", "DELETING");
        return deleted;
    }

    private JsonObject updatePermissions(JsonObject request) throws Answer {
        JsonObject session = ownedSession(request);
        permissions.put(string(session, "Id"), new String(Base64.getDecoder().decode(string(request, "PermissionsFile")),
                StandardCharsets.UTF_8));
        JsonObject updated = new JsonObject();
        updated.addProperty("SessionId", string(session, "Id"));
        return updated;
    }

    /**
     * @return the data to connect to a session, for its owner or a user its permissions file allows
     */
    private JsonObject connectionData(String sessionId, String user) throws Answer {
        JsonObject session = session(sessionId);
        // Of the permissions file, only lines whose first two words are the user and "allow" grant
        // access. Groups, deny lines, section headers and feature names are not evaluated, so the
        // result can differ from what the real broker would decide with the same file.
        boolean allowed = user.equals(string(session, "Owner")) || permissions.getOrDefault(sessionId, "").lines()
                .map(line -> line.trim().split("\\s+")).anyMatch(words -> words.length > 1 && user.equals(words[0])
                        && "allow".equals(words[1]));
        if (!allowed) {
            throw new Answer(403, String.format("User %s may not connect to session %s", user, sessionId));
        }
        JsonObject answer = new JsonObject();
        answer.add("Session", session);
        // The token is a fresh random UUID that no DCV server here checks, unlike a real
        // connection token, which the DCV server validates.
        answer.addProperty("ConnectionToken", UUID.randomUUID().toString());
        return answer;
    }

    private JsonObject screenshot(JsonObject request) throws Answer {
        JsonObject session = session(string(request, "SessionId"));
        // The picture is drawn, not captured: a 320×200 black image with the session's name and
        // owner in white.
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.drawString(string(session, "Name") + " (" + string(session, "Owner") + ")", 10, 100);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new Answer(500, e.getMessage());
        }
        JsonObject picture = new JsonObject();
        picture.addProperty("Format", "png");
        picture.addProperty("Data", Base64.getEncoder().encodeToString(png.toByteArray()));
        picture.addProperty("Primary", true);
        JsonObject screenshot = new JsonObject();
        screenshot.addProperty("SessionId", string(session, "Id"));
        screenshot.add("Images", new JsonArray());
        screenshot.getAsJsonArray("Images").add(picture);
        JsonObject answer = new JsonObject();
        answer.add("SessionScreenshot", screenshot);
        return answer;
    }

    private synchronized JsonObject session(String sessionId) throws Answer {
        JsonObject session = sessions.get(sessionId);
        if (session == null) {
            throw new Answer(404, String.format("The requested session (%s) does not exist", sessionId));
        }
        return session;
    }

    private JsonObject ownedSession(JsonObject request) throws Answer {
        JsonObject session = session(string(request, "SessionId"));
        if (!string(session, "Owner").equals(string(request, "Owner"))) {
            throw new Answer(404, String.format("The requested session (%s) is not owned by %s", string(session, "Id"),
                    string(request, "Owner")));
        }
        return session;
    }

    /**
     * @return the DCV server that stands for this machine, with its current memory, swap and load
     */
    private static JsonObject dcvServer() {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        JsonObject host = new JsonObject();
        host.add("Os", new JsonObject());
        host.getAsJsonObject("Os").addProperty("Family", os.getName().toLowerCase(Locale.ROOT));
        host.add("Memory", usage(os.getTotalMemorySize(), os.getTotalMemorySize() - os.getFreeMemorySize()));
        host.add("Swap", usage(os.getTotalSwapSpaceSize(), os.getTotalSwapSpaceSize() - os.getFreeSwapSpaceSize()));
        host.add("CpuLoadAverage", new JsonObject());
        host.getAsJsonObject("CpuLoadAverage").addProperty("OneMinute", os.getSystemLoadAverage());
        JsonObject server = new JsonObject();
        server.addProperty("Id", "standin-server");
        server.addProperty("Ip", "127.0.0.1");
        server.addProperty("Hostname", "localhost");
        server.addProperty("Port", DCV_PORT);
        server.addProperty("WebUrlPath", "/");
        server.addProperty("Availability", "AVAILABLE");
        server.add("Tags", new JsonArray());
        server.add("Host", host);
        return server;
    }

    private static JsonObject usage(long total, long used) {
        JsonObject usage = new JsonObject();
        usage.addProperty("TotalBytes", total);
        usage.addProperty("UsedBytes", used);
        return usage;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isVoid(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1. Settings (system properties): {@code DCVSM_STANDIN_PORT} (18443),
     * {@code DCVSM_STANDIN_CLIENT_ID} and {@code DCVSM_STANDIN_CLIENT_SECRET} (those of dcvsm.efconf),
     * {@code DCVSM_STANDIN_SCREENSHOTS} (false to answer as a broker before 2021.0).
     *
     * @param args the sessions to start with, each {@code owner:name} or {@code owner:name:type}
     */
    public static void main(String[] args) throws IOException {
        SessionManagerStandIn standIn = new SessionManagerStandIn(
                Integer.parseInt(System.getProperty("DCVSM_STANDIN_PORT", "18443")),
                System.getProperty("DCVSM_STANDIN_CLIENT_ID", "ef-portal"),
                System.getProperty("DCVSM_STANDIN_CLIENT_SECRET", "ef-portal-secret"));
        standIn.setScreenshotsSupported(!"false".equals(System.getProperty("DCVSM_STANDIN_SCREENSHOTS")));
        for (String arg : args) {
            String[] session = arg.split(":");
            standIn.createSession(session[1], session[0], session.length > 2 ? session[2].toUpperCase(Locale.ROOT) : "VIRTUAL");
        }
        System.out.println("DCV Session Manager stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }
}
