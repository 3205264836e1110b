/*
 * Checks that a dotted domain name splits into its labels in order and joins back unchanged, and
 * how splitting treats empty and null input.
 */
package com.me.bmp.domain.engine.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** J64: domain labels are split on dots and joined back. */
class DomainUtilTest {

    @Test
    void splitsAndJoinsLabels() {
        String[] labels = DomainUtil.splitLabels("mail.example.co.uk");
        assertArrayEquals(new String[]{"mail", "example", "co", "uk"}, labels);
        assertEquals("mail.example.co.uk", DomainUtil.joinLabels(Arrays.asList(labels)));
        // Empty input gives no labels; null gives null, not an empty array.
        assertEquals(0, DomainUtil.splitLabels("").length);
        assertNull(DomainUtil.splitLabels(null));
    }
}
