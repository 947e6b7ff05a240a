package com.raldanor.common.license;

import com.raldanor.common.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The signed-in sessions.
 */
public class SessionDetailsList implements Iterable<SessionDetails> {

    private final List<SessionDetails> sessions = new ArrayList<SessionDetails>();

    public void add(SessionDetails session) {
        sessions.add(session);
    }

    @Override
    public Iterator<SessionDetails> iterator() {
        return sessions.iterator();
    }

    /**
     * @return {@code ef:session-list} with an {@code ef:session id user authority created last-access}
     *         per session, the document element of its own document
     */
    public Element toNode() {
        // A new document is made on each call, so the returned element belongs to none of the
        // caller's documents and must be imported or adopted before it is placed in another one.
        Document d = XMLUtils.createDocument();
        Element list = d.createElementNS(XMLUtils.EF_NS, "ef:session-list");
        d.appendChild(list);
        // Sessions come out in the order they were added; an empty list gives an ef:session-list
        // with no children.
        for (SessionDetails s : sessions) {
            Element session = d.createElementNS(XMLUtils.EF_NS, "ef:session");
            session.setAttribute("id", s.getId());
            session.setAttribute("user", s.getUsername());
            session.setAttribute("authority", s.getAuthority());
            // Times are written unformatted, so a value of 1500 becomes "1500".
            session.setAttribute("created", String.valueOf(s.getCreated()));
            session.setAttribute("last-access", String.valueOf(s.getLastAccess()));
            list.appendChild(session);
        }
        // Returns the list element rather than the document; the document is reachable through
        // getOwnerDocument.
        return list;
    }
}
