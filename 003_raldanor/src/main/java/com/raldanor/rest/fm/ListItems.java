/*
 * Finds a folder inside a spooler that the run's user may read and lists its entries as an
 * fm:items element; run takes path (default /) and spooler from the environment. Upload reuses
 * both static helpers: folder for the lookup and checks, items for the listing. A failure at any
 * step becomes an EFErrorException whose message names the spooler or path.
 */
package com.raldanor.rest.fm;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Scriptlet of {@code //com.efportal.rest/rest.browse.data}: lists the folder {@code path} of the spooler
 * {@code spooler} as {@code fm:items}; the spooler is the virtual root ({@code @vroot}) of the listing.
 */
public class ListItems {

    /**
     * Namespace of every fm:items and fm:item element created here.
     */
    static final String FM_NS = "http://www.raldanor.com/2000/FileManager";

    private final ScriptletEnvironment environment;

    public ListItems(ScriptletEnvironment environment) {
        this.environment = environment;
    }

    public Element run() throws EFErrorException {
        Properties env = environment.getEnvironment();
        String path = env.getProperty("path", "/");
        File folder = folder(env, env.getProperty("spooler"), path);
        // A path that names a file and one that names nothing both fail here, because isDirectory
        // is false for both.
        if (!folder.isDirectory()) {
            throw new EFErrorException("Browse error", "No folder (" + path + ") in spooler ("
                    + env.getProperty("spooler") + ")");
        }
        return items(env.getProperty("spooler"), path, folder);
    }

    /**
     * @return the folder of a path within a spooler that the user of the run (EF_USER) may read
     */
    static File folder(Properties env, String spoolerUri, String path) throws EFErrorException {
        Spooler spooler = Utils.locate(SpoolerRepository.class).getSpooler(spoolerUri);
        if (spooler == null) {
            throw new EFErrorException("Spooler error", "No spooler (" + spoolerUri + ")");
        }
        try {
            // The user is built from EF_USER alone; an authorization failure keeps its message but
            // becomes a Spooler error.
            AuthorizationChecks.checkReadAuthorizationOnSpooler(new User(env.getProperty("EF_USER"), null, null),
                    spooler);
        } catch (UnauthorizedOperationException e) {
            throw new EFErrorException("Spooler error", e.getMessage());
        }
        // Leading slashes are stripped so the path resolves relative to the spooler: /a/b becomes
        // a/b, and a void path resolves as an empty string.
        Path folder = spooler.resolve(Utils.isVoid(path) ? "" : path.replaceFirst("^/+", ""));
        if (folder == null) {
            throw new EFErrorException("Spooler error", "Invalid path (" + path + ")");
        }
        return folder.toFile();
    }

    static Element items(String vroot, String path, File folder) {
        Document d = XMLUtils.createDocument();
        Element items = d.createElementNS(FM_NS, "fm:items");
        d.appendChild(items);
        items.setAttribute("vroot", vroot);
        items.setAttribute("path", path);
        File[] files = folder.listFiles();
        // Names are compared as plain Strings, which is case-sensitive, so B.txt sorts before
        // a.txt.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            Element item = (Element) items.appendChild(d.createElementNS(FM_NS, "fm:item"));
            item.setAttribute("name", file.getName());
            item.setAttribute("type", file.isDirectory() ? "folder" : "file");
            // size is the length in bytes and modified is milliseconds since the epoch; both are 0
            // for an entry that has vanished since the listing.
            item.setAttribute("size", String.valueOf(file.length()));
            item.setAttribute("modified", String.valueOf(file.lastModified()));
        }
        return items;
    }
}
