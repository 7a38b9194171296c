// Stand-in for the ERP's global constants.
package com.jalratro.crosslink.types;

import java.math.BigDecimal;

public class Global {
    /** An id that stands for no particular record (an unknown unit, colour or size). */
    public static final BigDecimal UNKNOWN_ID = new BigDecimal(-1);
}
