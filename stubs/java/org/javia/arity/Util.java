// Stand-in for Arity (org.javia:arity, not served by any registry): formats a result for display.
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;

public class Util {

    /**
     * Writes value in at most maxLen characters. The last `rounding` of the 17 significant digits
     * a double holds are rounded off first (hiding binary noise such as 0.1+0.2 = 0.30000000000000004);
     * then as many digits are kept as fit, in plain notation or else as mantissa "E" exponent.
     */
    public static String doubleToString(double value, int maxLen, int rounding) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        if (value == 0) {
            return "0";
        }
        BigDecimal full = new BigDecimal(value).round(new MathContext(17 - rounding));
        String shortest = null;
        for (int digits = full.precision(); digits > 0; digits--) {
            BigDecimal d = full.round(new MathContext(digits)).stripTrailingZeros();
            String plain = d.toPlainString();
            if (plain.length() <= maxLen) {
                return plain;
            }
            int exponent = d.precision() - d.scale() - 1;
            String scientific = d.movePointLeft(exponent).toPlainString() + "E" + exponent;
            if (scientific.length() <= maxLen) {
                return scientific;
            }
            shortest = scientific;
        }
        return shortest;
    }
}
