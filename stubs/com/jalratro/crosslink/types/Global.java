// Stand-in for the ERP's global ids: the placeholder of an unknown id and the id that stands for all.
package com.jalratro.crosslink.types;

import java.math.BigDecimal;

public class Global {
    public static final BigDecimal UNKNOWN_ID = new BigDecimal(-1);
    public static final BigDecimal GLOBAL_ID = BigDecimal.ZERO;
}
