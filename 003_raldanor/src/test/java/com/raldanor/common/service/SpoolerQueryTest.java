/*
 * Tests SpoolerRepository.parse against one spooler owned by alice with a name and one metadata
 * entry, then checks that malformed queries throw InvalidQueryException.
 */
package com.raldanor.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldanor.common.User;

import org.junit.jupiter.api.Test;

/**
 * The spooler query language: conditions on metadata, owner, name, type and URI joined by {@code and}.
 */
class SpoolerQueryTest {

    @Test
    void conditions() throws Exception {
        Spooler s = new SpoolerRepository().create(null, new User("alice", null, null));
        s.setName("Run 1");
        s.setMetadata("K", "v");
        String uri = s.getURI();
        assertEquals(true, SpoolerRepository.parse("metadata.K = 'v'").test(s));
        assertEquals(false, SpoolerRepository.parse("metadata.K != 'v'").test(s));
        // A missing metadata key counts as not equal, so != holds.
        assertEquals(true, SpoolerRepository.parse("metadata.MISSING != 'v'").test(s));
        // The and keyword is matched in either case, and spaces around = are optional.
        assertEquals(true, SpoolerRepository.parse("owner='alice' AND name = 'Run 1' and type = 'default' and uri = '"
                + uri + "'").test(s));
        assertEquals(false, SpoolerRepository.parse("owner = 'alice' and type != 'default'").test(s));
        assertEquals(false, SpoolerRepository.parse("owner = 'bob' and metadata.K = 'v'").test(s));
        new SpoolerRepository().delete(s);
    }

    @Test
    void invalidQueries() {
        // Refused: blank input, a field alone, an unquoted value, a trailing and, or, the unknown
        // field group, ==, two conditions without and, and an empty metadata key.
        for (String query : new String[] { " ", "owner", "owner = alice", "owner = 'a' and", "owner = 'a' and ",
                "owner = 'a' or type = 'b'", "group = 'a'", "owner == 'a'", "owner = 'a' type = 'b'",
                "metadata. = 'a'" }) {
            assertThrows(InvalidQueryException.class, () -> SpoolerRepository.parse(query), query);
        }
    }
}
