package com.raldanor.common.license;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class SessionDetailsList implements Iterable<SessionDetails> {

    private final List<SessionDetails> sessions = new ArrayList<SessionDetails>();

    @Override
    public Iterator<SessionDetails> iterator() {
        return sessions.iterator();
    }

    public Element toNode() {
        throw new UnsupportedOperationException();
    }
}
