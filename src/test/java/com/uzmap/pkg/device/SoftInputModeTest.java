/*
 * Checks that parseSoftInputMode maps auto, resize and pan to 0, 16 and 32 regardless of case, and
 * an unknown name to -1.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoftInputModeTest {

	@Test
	public void namesMapToModesInAnyCase() {
		assertEquals(0, SoftInputMode.parseSoftInputMode("auto"));
		assertEquals(16, SoftInputMode.parseSoftInputMode("Resize"));
		assertEquals(32, SoftInputMode.parseSoftInputMode("PAN"));
		assertEquals(-1, SoftInputMode.parseSoftInputMode("nothing"));
	}
}
