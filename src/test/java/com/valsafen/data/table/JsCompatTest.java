/*
 * Checks that JsCompat converts text to a double and back the way JavaScript's Number() and
 * number-to-string conversion do, not the way Java's own parsing and printing do. It also checks
 * that isInteger accepts only finite whole values. Each test feeds fixed inputs and compares them
 * with literal expected results.
 */
package com.valsafen.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsCompatTest {

    @Test
    void readsTextAsJavaScriptNumberDoes() {
        // The trailing no-break space and newline are trimmed as whitespace, and whitespace-only
        // text reads as 0 rather than NaN.
        assertEquals(12, JsCompat.toNumber(" 12\u00A0\n"));
        assertEquals(0, JsCompat.toNumber("  "));
        // Hex and binary prefixes are accepted, and a dot needs digits on only one side. An
        // exponent scales as usual: -1.5e3 reads as -1500.
        assertEquals(26, JsCompat.toNumber("0x1A"));
        assertEquals(5, JsCompat.toNumber("0b101"));
        assertEquals(0.5, JsCompat.toNumber(".5"));
        assertEquals(5, JsCompat.toNumber("5."));
        assertEquals(-1500, JsCompat.toNumber("-1.5e3"));
        assertEquals(Double.NEGATIVE_INFINITY, JsCompat.toNumber("-Infinity"));
        // Java would read these; JavaScript does not.
        for (String s : new String[]{"1d", "NaN", "0x1p3", "-0x10", "1,5", "infinity", "1e"}) {
            // Each input string is the assertion message, so a failure names the text that was
            // wrongly read as a number.
            assertTrue(Double.isNaN(JsCompat.toNumber(s)), s);
        }
    }

    @Test
    void writesNumbersAsJavaScriptDoes() {
        // Negative zero prints with no sign, and whole values print with no trailing ".0".
        assertEquals("0", JsCompat.numberToString(-0.0));
        assertEquals("100", JsCompat.numberToString(100));
        assertEquals("-123.456", JsCompat.numberToString(-123.456));
        // The sum 0.1 + 0.2 needs all seventeen significant digits to read back to the same
        // double, so none may be dropped.
        assertEquals("0.30000000000000004", JsCompat.numberToString(0.1 + 0.2));
        assertEquals("0.000001", JsCompat.numberToString(1e-6));
        assertEquals("1.5e-7", JsCompat.numberToString(1.5e-7));
        // Values below 1e21 are written in full positional form padded with zeros. At 1e21 the
        // output switches to exponent form with an explicit plus sign. At the small end, 1e-6
        // stays positional but 1.5e-7 does not.
        assertEquals("123456789012345680000", JsCompat.numberToString(123456789012345678901d));
        assertEquals("1e+21", JsCompat.numberToString(1e21));
        // The smallest subnormal double prints as the single digit that still reads back to it.
        assertEquals("5e-324", JsCompat.numberToString(Double.MIN_VALUE));
        // Java 17's Double.toString gives 5.6843418860808015E-14: not the shortest.
        assertEquals("5.684341886080802e-14", JsCompat.numberToString(Math.pow(2, -44)));
        assertEquals("NaN", JsCompat.numberToString(Double.NaN));
    }

    @Test
    void wholeNumbersAreFinite() {
        assertTrue(JsCompat.isInteger(-3));
        assertFalse(JsCompat.isInteger(2.5));
        // Infinity and NaN are rejected as well as fractional values.
        assertFalse(JsCompat.isInteger(Double.POSITIVE_INFINITY));
        assertFalse(JsCompat.isInteger(Double.NaN));
    }
}
