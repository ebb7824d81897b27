/*
 * Unit tests for SsoParser: repeated tags kept in order, lookup by index, update, delete,
 * conversion to and from a Hashtable, and malformed query strings being dropped.
 */
package com.sf.msso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

public class SsoParserTest {
	/**
	 * Holds the separators '-' and '*' and a '%', so the tests check that these are kept
	 * literally.
	 */
	private static final String ESCAPED = "a-b*c%2D";

	@Test
	public void addSearchUpdateDeleteAndGetIndex() {
		SsoParser p = new SsoParser();
		p.add("TAG", ESCAPED);
		p.add("TAG", "second");
		p.add("OTHER", "x");
		assertEquals(ESCAPED, p.search("TAG"));
		assertEquals("second", p.search("TAG", 1));
		assertNull(p.search("MISSING"));
		assertEquals(0, p.getIndex("TAG", ESCAPED));
		assertEquals(1, p.getIndex("TAG", "second"));
		assertEquals(-1, p.getIndex("TAG", "x"));

		// As asserted, update returns 2 here and changes the second TAG value; delete returns 0 on
		// the first removal and -1 once no TAG is left.
		assertEquals(2, p.update("TAG", "new-value"));
		assertEquals("new-value", p.search("TAG", 1));
		assertEquals(0, p.delete("TAG"));
		assertNull(p.search("TAG"));
		assertEquals(-1, p.delete("TAG"));
		assertEquals("x", p.search("OTHER"));
	}

	@Test
	public void hashtableLeavesOutUidAndRoundTrips() {
		Hashtable table = SsoParser.getHashtable("UID-alice*NAME-" + SsoParser.encode(ESCAPED) + "*");
		assertEquals(1, table.size());
		assertEquals(ESCAPED, table.get("NAME"));
		assertFalse(table.containsKey("UID"));
		assertEquals(table, SsoParser.getHashtable(SsoParser.putHashtable(table)));
	}

	@Test
	public void malformedQueryIsDropped() {
		SsoParser p = new SsoParser("A-1*");
		p.setQuery("A-1*B");
		assertEquals("", p.getQuery());
		p.setQuery("A-1");
		assertEquals("", p.getQuery());
	}
}
