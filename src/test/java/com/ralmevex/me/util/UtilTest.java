/*
 * Checks that md5Hash returns the MD5 digest as 32 lowercase hex characters.
 */
package com.ralmevex.me.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {
	@Test
	public void md5HashIsTheHexDigest() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new Util().md5Hash("abc"));
	}
}
