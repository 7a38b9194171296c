/*
 * Carries a date string, a code, free-text remarks and an array of nested Item rows in a mutable
 * bean with no behaviour beyond getters and setters. Each Item pairs a String code with a
 * BigDecimal quantity. Nothing is validated or defaulted, so every field starts as null until set.
 */
package com.taldevo.crosslink.ip4ctask.entity;

import java.math.BigDecimal;

public class AdjsResultUploadEntity {
    private String fsclDate;
    private String warehCode;
    private String remarks;
    /**
     * items stays null rather than an empty array until setItems is called, so loops over getItems
     * need a null check first.
     */
    private Item[] items;

    public String getFsclDate() {
        return fsclDate;
    }

    public void setFsclDate(String fsclDate) {
        this.fsclDate = fsclDate;
    }

    public String getWarehCode() {
        return warehCode;
    }

    public void setWarehCode(String warehCode) {
        this.warehCode = warehCode;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    public static class Item {
        private String prodCode;
        /**
         * qty keeps the scale it was built with: 1 and 1.00 are unequal under equals but compareTo
         * returns 0 for them.
         */
        private BigDecimal qty;

        public String getProdCode() {
            return prodCode;
        }

        public void setProdCode(String prodCode) {
            this.prodCode = prodCode;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }
    }
}
