/*
 * Reproduces JavaScript's Number(text) and String(number), so values parsed and printed here match
 * the web client. toNumber trims JavaScript white space and handles Infinity and radix literals
 * itself. Anything else reaches Double.parseDouble only when a JavaScript decimal-literal pattern
 * accepts it. numberToString finds the shortest decimal that reads back as the same double, then
 * lays it out in plain or exponent form by its decimal exponent.
 */
package com.valsafen.data.table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * JavaScript number semantics, so that text is read as a number, and a number written, as the
 * workflow's web client does it.
 */
public final class JsCompat {

    /**
     * Digits with an optional point and fraction, or a point followed by digits, then an optional
     * exponent. So "5.", ".5" and "1e3" match, but "." and "e3" do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private JsCompat() {
    }

    /** {@code Number(s)}: blank is 0, text that is not a numeric literal is NaN. */
    public static double toNumber(String s) {
        String t = trim(s);
        if (t.isEmpty()) return 0d;
        switch (t) {
            case "Infinity": case "+Infinity": return Double.POSITIVE_INFINITY;
            case "-Infinity": return Double.NEGATIVE_INFINITY;
            default: break;
        }
        // Radix literals take no sign: Number("-0x10") is NaN.
        int radix = t.length() < 3 || t.charAt(0) != '0' ? 0
                : "xX".indexOf(t.charAt(1)) >= 0 ? 16 : "oO".indexOf(t.charAt(1)) >= 0 ? 8
                : "bB".indexOf(t.charAt(1)) >= 0 ? 2 : 0;
        // A leading 0, then x, o or b, then at least one more character selects hex, octal or
        // binary. "0x" alone falls through to the decimal pattern and gives NaN.
        if (radix > 0) {
            for (int i = 2; i < t.length(); i++) {
                if (Character.digit(t.charAt(i), radix) < 0) return Double.NaN;
            }
            // BigInteger keeps long literals exact until the one conversion to double.
            return new BigInteger(t.substring(2), radix).doubleValue();
        }
        // Java alone would also take "1d", "NaN" and hex floats, which JavaScript refuses.
        return DECIMAL.matcher(t).matches() ? Double.parseDouble(t) : Double.NaN;
    }

    /** {@code String(n)}: the shortest digits that read back as n, in JavaScript's layout. */
    public static String numberToString(double n) {
        if (Double.isNaN(n)) return "NaN";
        // Both 0 and -0 compare equal to 0 and print as 0.
        if (n == 0) return "0";
        if (Double.isInfinite(n)) return n > 0 ? "Infinity" : "-Infinity";
        if (n < 0) return "-" + numberToString(-n);
        BigDecimal s = shortest(n).stripTrailingZeros();
        String digits = s.unscaledValue().toString();
        int k = digits.length();
        int e = k - s.scale(); // n = 0.digits x 10^e
        // 1500 strips to unscaled 15 with scale -2, so k = 2, e = 4, and this branch pads it to
        // 1500. 0.015 gives 15 with scale 3, so e = -1, and the third branch prints 0.015.
        if (k <= e && e <= 21) return digits + "0".repeat(e - k);
        if (0 < e && e <= 21) return digits.substring(0, e) + "." + digits.substring(e);
        if (-6 < e && e <= 0) return "0." + "0".repeat(-e) + digits;
        // Otherwise exponent form: 1e21 gives k = 1 and e = 22, and prints 1e+21.
        String exponent = (e - 1 >= 0 ? "e+" : "e-") + Math.abs(e - 1);
        return (k == 1 ? digits : digits.charAt(0) + "." + digits.substring(1)) + exponent;
    }

    /** {@code Number.isInteger(n)}. */
    public static boolean isInteger(double n) {
        return Double.isFinite(n) && Math.floor(n) == n;
    }

    /** Whether a cell reads as a finite number. */
    static boolean isFiniteNumber(String s) {
        // Blank text is excluded here, because toNumber reads it as 0.
        return !trim(s).isEmpty() && Double.isFinite(toNumber(s));
    }

    /** The fewest significant digits that read back as n; of those, the closest to n. */
    private static BigDecimal shortest(double n) {
        BigDecimal exact = new BigDecimal(n);
        for (int p = 1; ; p++) {
            // Precision rises from one digit, so the first precision that reads back is the
            // shortest. Seventeen significant digits round-trip any double, so the loop ends.
            BigDecimal r = exact.round(new MathContext(p, RoundingMode.HALF_EVEN));
            BigDecimal best = null;
            // Next to a power of two the doubles are spaced unevenly, so the nearest p-digit
            // decimal may miss while its neighbour reads back.
            for (BigDecimal c : new BigDecimal[]{r, r.add(r.ulp()), r.subtract(r.ulp())}) {
                if (c.doubleValue() == n && (best == null
                        || c.subtract(exact).abs().compareTo(best.subtract(exact).abs()) < 0)) {
                    best = c;
                }
            }
            if (best != null) return best;
        }
    }

    /** Strips JavaScript white space and line terminators from both ends. */
    private static String trim(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && isSpace(s.charAt(a))) a++;
        while (b > a && isSpace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    private static boolean isSpace(char c) {
        return c == '\t' || c == '\n' || c == 0x0B || c == '\f' || c == '\r' || c == 0xFEFF
                || c == 0x2028 || c == 0x2029 || Character.getType(c) == Character.SPACE_SEPARATOR;
    }
}
