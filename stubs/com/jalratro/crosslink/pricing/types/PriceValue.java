// Stand-in for the ERP's price of a product class, as the price services give it.
package com.jalratro.crosslink.pricing.types;

import java.io.Serializable;
import java.math.BigDecimal;

public class PriceValue implements Serializable {
    public BigDecimal prodClsId;
    public BigDecimal unitPrice;
    public BigDecimal discountRate;
    public BigDecimal finalPrice;
    public BigDecimal taxRate;
}
