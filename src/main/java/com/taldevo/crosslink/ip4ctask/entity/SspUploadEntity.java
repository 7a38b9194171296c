/*
 * Holds a header with a String key, two Integer fields, a BigDecimal RENWU and an array of Item
 * rows. The rows repeat those four header fields and add ZEILE, ZPERNR and ZNAME. Values are
 * neither copied between header and rows nor checked for agreement, so each row must be filled on
 * its own.
 */
package com.taldevo.crosslink.ip4ctask.entity;

import java.math.BigDecimal;

public class SspUploadEntity {
    private String KUNNR;
    /**
     * GJAHR and YUE are boxed Integer and start null, so assigning getGJAHR() to an int before it
     * is set throws NullPointerException on unboxing.
     */
    private Integer GJAHR;
    private Integer YUE;
    private BigDecimal RENWU;
    private Item[] items;

    public String getKUNNR() {
        return KUNNR;
    }

    public void setKUNNR(String kUNNR) {
        KUNNR = kUNNR;
    }

    public Integer getGJAHR() {
        return GJAHR;
    }

    public void setGJAHR(Integer gJAHR) {
        GJAHR = gJAHR;
    }

    public Integer getYUE() {
        return YUE;
    }

    public void setYUE(Integer yUE) {
        YUE = yUE;
    }

    public BigDecimal getRENWU() {
        return RENWU;
    }

    public void setRENWU(BigDecimal rENWU) {
        RENWU = rENWU;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    public static class Item {
        private String KUNNR;
        private Integer GJAHR;
        private Integer YUE;
        /**
         * ZEILE and ZPERNR are boxed too and may be null, and nothing prevents two rows from
         * sharing the same ZEILE value.
         */
        private Integer ZEILE;
        private Integer ZPERNR;
        private String ZNAME;
        /**
         * Each row's RENWU is separate from the header RENWU, and nothing here sums the rows into
         * the header.
         */
        private BigDecimal RENWU;

        public String getKUNNR() {
            return KUNNR;
        }

        public void setKUNNR(String kUNNR) {
            KUNNR = kUNNR;
        }

        public Integer getGJAHR() {
            return GJAHR;
        }

        public void setGJAHR(Integer gJAHR) {
            GJAHR = gJAHR;
        }

        public Integer getYUE() {
            return YUE;
        }

        public void setYUE(Integer yUE) {
            YUE = yUE;
        }

        public Integer getZEILE() {
            return ZEILE;
        }

        public void setZEILE(Integer zEILE) {
            ZEILE = zEILE;
        }

        public Integer getZPERNR() {
            return ZPERNR;
        }

        public void setZPERNR(Integer zPERNR) {
            ZPERNR = zPERNR;
        }

        public String getZNAME() {
            return ZNAME;
        }

        public void setZNAME(String zNAME) {
            ZNAME = zNAME;
        }

        public BigDecimal getRENWU() {
            return RENWU;
        }

        public void setRENWU(BigDecimal rENWU) {
            RENWU = rENWU;
        }
    }
}
