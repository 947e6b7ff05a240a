/*
 * Finds, creates, queries and deletes spoolers kept as folders under the spoolers folder of the EF
 * data root, each with its info file beside it. Every lookup builds fresh Spooler objects from
 * disk, so what one of them writes is seen by the next lookup. Listing and lookup also delete any
 * spooler whose expiry has passed. parse compiles a query into one predicate that ANDs a test per
 * condition, and the query methods filter the listing with it, optionally narrowed to one owner or
 * type.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;

/**
 * The spoolers: folders under {@code ${EF_DATA_ROOT}/spoolers}, found by URI, by owner or by query.
 * A query is one or more conditions joined by {@code and}, each
 * {@code metadata.KEY|owner|name|type|uri = 'value'} (or {@code !=}).
 */
public class SpoolerRepository {

    /**
     * Only letters and digits are accepted as the name in a URI, so a name holding a slash or a
     * dot never leads out of the spoolers folder.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9]+");

    /**
     * Groups: 1 the field, 2 the operator, 3 the value between quotes (it may not contain a
     * quote), 4 an and followed by whitespace, or empty at the end of the input; an unquoted value
     * such as v1 does not match.
     */
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(metadata\\.[A-Za-z0-9_.\\-]+|owner|name|type|uri)\\s*(!=|=)\\s*'([^']*)'\\s*((?i:and)\\s|$)");

    /**
     * A number with an optional unit, spaces allowed around them; anything else falls back to
     * DEFAULT_TTL.
     */
    private static final Pattern TTL = Pattern.compile("\\s*(\\d+)\\s*([smhd]?)\\s*");

    private static final long DEFAULT_TTL = 7 * 86400000L;

    private static File root() {
        return new File(Utils.getEfDataRoot(), "spoolers");
    }

    /**
     * Creates a spooler for the user from the service's {@code ef:spooler} definition
     * ({@code @ttl}, {@code @type}, {@code @name}, {@code @hidden}), which may be {@code null}.
     */
    public Spooler create(Element definition, User user) {
        try {
            // The result of mkdirs is not needed: if the folder is still absent,
            // createTempDirectory fails with an IOException.
            root().mkdirs();
            Spooler spooler = new Spooler(Files.createTempDirectory(root().toPath(), "tmp").toFile());
            // Each set rewrites the info file, and a null owner or name removes the key. Until
            // extendTTL runs, the expiry reads as 0, so a listing made meanwhile takes the spooler
            // as being created and does not delete it.
            spooler.set("owner", user == null ? null : user.getUsername());
            spooler.set("type", attribute(definition, "type", "default"));
            spooler.set("name", attribute(definition, "name", null));
            spooler.set("hidden", attribute(definition, "hidden", "false"));
            spooler.extendTTL(ttl(attribute(definition, "ttl", null)));
            return spooler;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String attribute(Element definition, String name, String defaultValue) {
        return definition == null || Utils.isVoid(definition.getAttribute(name)) ? defaultValue
                : definition.getAttribute(name);
    }

    /**
     * @return the milliseconds of a TTL such as {@code 7d}, {@code 12h}, {@code 30m} or {@code 45s} (seconds when no unit)
     */
    public static long ttl(String ttl) {
        // A null TTL is matched as an empty string, which fails and yields DEFAULT_TTL; 12h gives
        // 12 × 3600000 = 43200000 ms, 90 gives 90 × 1000 = 90000 ms.
        Matcher m = TTL.matcher(ttl == null ? "" : ttl);
        if (!m.matches()) {
            return DEFAULT_TTL;
        }
        long unit;
        switch (m.group(2)) {
        case "d":
            unit = 86400000L;
            break;
        case "h":
            unit = 3600000L;
            break;
        case "m":
            unit = 60000L;
            break;
        // Covers both s and an empty unit.
        default:
            unit = 1000L;
        }
        // A digit run beyond the range of long makes parseLong throw NumberFormatException.
        return Long.parseLong(m.group(1)) * unit;
    }

    /**
     * @return the spooler of that URI, or {@code null} when there is none or it expired
     */
    public Spooler getSpooler(String uri) {
        // Rejects null, another scheme and any name outside ID before a File is built from it.
        if (uri == null || !uri.startsWith(Spooler.SCHEME)
                || !ID.matcher(uri.substring(Spooler.SCHEME.length())).matches()) {
            return null;
        }
        File dir = new File(root(), uri.substring(Spooler.SCHEME.length()));
        Spooler spooler = dir.isDirectory() ? new Spooler(dir) : null;
        // Looking up an expired spooler deletes it and returns null.
        return spooler == null || expired(spooler) ? null : spooler;
    }

    public List<Spooler> getSpoolers(User user) {
        // The user must not be null; a spooler without owner never matches.
        return all().filter(s -> user.getUsername().equals(s.getOwner())).collect(Collectors.toList());
    }

    public Set<Spooler> getAllSpoolers() {
        // LinkedHashSet keeps the folder listing order; Spooler equality goes by directory.
        return all().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public List<Spooler> querySpoolers(String query) throws InvalidQueryException {
        // all() is evaluated before parse, so expired spoolers are deleted even when the query
        // then turns out invalid.
        return all().filter(parse(query)).collect(Collectors.toList());
    }

    public List<Spooler> querySpoolers(String query, String type) throws InvalidQueryException {
        // type must not be null; its test is ANDed onto the query's predicate.
        return all().filter(parse(query).and(s -> type.equals(s.getType()))).collect(Collectors.toList());
    }

    public List<Spooler> querySpoolers(User user, String query) throws InvalidQueryException {
        return getSpoolers(user).stream().filter(parse(query)).collect(Collectors.toList());
    }

    public List<Spooler> querySpoolers(User user, String query, String type) throws InvalidQueryException {
        return querySpoolers(user, query).stream().filter(s -> type.equals(s.getType()))
                .collect(Collectors.toList());
    }

    public void delete(Spooler spooler) throws ServiceExecuteException {
        try {
            // The folder goes first; if that fails, the info file stays and the failure surfaces
            // as ServiceExecuteException.
            FileUtils.deleteDirectory(spooler.getWorkingDirectory());
            Files.deleteIfExists(spooler.getInfoFile().toPath());
        } catch (IOException e) {
            throw new ServiceExecuteException("Unable to delete spooler (" + spooler.getURI() + ")", e);
        }
    }

    /**
     * @return true when the spooler's expiry has passed (it is then deleted); one without expiry is being created
     */
    private boolean expired(Spooler spooler) {
        // An expiry equal to now still counts as alive.
        if (spooler.getExpiry() == 0 || spooler.getExpiry() >= System.currentTimeMillis()) {
            return false;
        }
        try {
            delete(spooler);
        } catch (ServiceExecuteException e) {
            // Rethrown unchecked, so one expired spooler that cannot be deleted makes the whole
            // listing or lookup fail.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return true;
    }

    private Stream<Spooler> all() {
        // Only folders are taken, so the info files beside them are skipped; a null from listFiles
        // gives an empty stream.
        File[] dirs = root().listFiles(File::isDirectory);
        List<Spooler> spoolers = new ArrayList<Spooler>();
        for (File dir : dirs == null ? new File[0] : dirs) {
            Spooler spooler = new Spooler(dir);
            if (!expired(spooler)) {
                spoolers.add(spooler);
            }
        }
        return spoolers.stream();
    }

    /**
     * @return the predicate of a query
     */
    static Predicate<Spooler> parse(String query) throws InvalidQueryException {
        if (Utils.isVoid(query)) {
            throw new InvalidQueryException("Empty spooler query");
        }
        Predicate<Spooler> predicate = s -> true;
        Matcher m = CONDITION.matcher(query);
        int position = 0;
        while (position < query.length()) {
            // Each condition is matched from where the last one ended, and lookingAt anchors it
            // there without the rest of the query having to match.
            m.region(position, query.length());
            // The second test rejects a query ending in and: for owner = 'bob' followed by and and
            // a space, the match reaches the end with group 4 holding the and.
            if (!m.lookingAt() || (m.end() == query.length() && !m.group(4).isEmpty())) {
                throw new InvalidQueryException("Invalid spooler query (" + query + ") at position " + position);
            }
            String field = m.group(1);
            boolean equal = "=".equals(m.group(2));
            String value = m.group(3);
            // A field with no value gives null, which equals no value, so = is false and != true
            // for it; metadata.K = 'x' and type != 'y' loops twice and needs both tests to pass.
            predicate = predicate.and(s -> value.equals(field(s, field)) == equal);
            position = m.end();
        }
        return predicate;
    }

    private static String field(Spooler spooler, String field) {
        switch (field) {
        case "owner":
            return spooler.getOwner();
        case "name":
            return spooler.getName();
        case "type":
            return spooler.getType();
        case "uri":
            return spooler.getURI();
        default:
            // Only metadata.KEY fields reach this branch, since CONDITION admits no other field;
            // the prefix is cut off to get the key.
            return spooler.getMetadata(field.substring("metadata.".length()));
        }
    }
}
