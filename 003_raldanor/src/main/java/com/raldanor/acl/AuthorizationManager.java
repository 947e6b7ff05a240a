package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ACLs: {@code ${EF_CONF_ROOT}/acl.conf} names the users of each ACL ({@code name=user,user} or
 * {@code *} for every signed-in user); {@code admin-only} is the users of EF_ADMIN unless it names
 * others. An SDF's {@code ef:apply-acl select="allow-to[acl, ...], deny-to[acl, ...], acl"
 * priority="allow|deny"} keeps its content only for the users it allows.
 */
public class AuthorizationManager {

    private static final Pattern SELECT = Pattern.compile("(allow-to|deny-to)\\[([^\\]]*)\\]|([^,\\s\\[\\]]+)");

    private Properties acls() {
        Properties acls = new Properties();
        String admins = Utils.getProperty("EF_ADMIN");
        if (admins != null) {
            acls.setProperty("admin-only", admins);
        }
        File file = new File(Utils.getEfConfRoot(), "acl.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                acls.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return acls;
    }

    /**
     * @return true when the ACL names the user
     */
    public boolean check(String username, String acl) {
        String users = acls().getProperty(acl.trim(), "");
        return !Utils.isVoid(username) && Arrays.stream(users.split(","))
                .anyMatch(u -> u.trim().equals("*") || u.trim().equals(username));
    }

    /**
     * Removes from the document every {@code ef:apply-acl} that does not allow the user.
     */
    public void applyACL(Document document, String username, String callingPluginPath) {
        NodeList list = document.getElementsByTagName("ef:apply-acl");
        Element[] rules = new Element[list.getLength()];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = (Element) list.item(i);
        }
        for (Element rule : rules) {
            if (rule.getParentNode() != null
                    && !allows(rule.getAttribute("select"), rule.getAttribute("priority"), username)) {
                rule.getParentNode().removeChild(rule);
            }
        }
    }

    boolean allows(String select, String priority, String username) {
        boolean hasAllow = false;
        boolean allowed = false;
        boolean denied = false;
        Matcher m = SELECT.matcher(select);
        while (m.find()) {
            boolean deny = "deny-to".equals(m.group(1));
            boolean matches = false;
            for (String acl : (m.group(3) != null ? m.group(3) : m.group(2)).split(",")) {
                matches |= !acl.trim().isEmpty() && check(username, acl);
            }
            hasAllow |= !deny;
            allowed |= !deny && matches;
            denied |= deny && matches;
        }
        if (allowed && denied) {
            return !"deny".equals(priority);
        }
        return !denied && (allowed || !hasAllow);
    }

    /**
     * @return {@code ef:acl-list} with an {@code ef:acl @id} (text: its users) per ACL
     */
    public Node getAclStatus() {
        Document d = XMLUtils.createDocument();
        Element list = d.createElementNS(XMLUtils.EF_NS, "ef:acl-list");
        d.appendChild(list);
        Properties acls = acls();
        for (String id : new java.util.TreeSet<String>(acls.stringPropertyNames())) {
            Element acl = d.createElementNS(XMLUtils.EF_NS, "ef:acl");
            acl.setAttribute("id", id);
            acl.setTextContent(acls.getProperty(id));
            list.appendChild(acl);
        }
        return list;
    }
}
