/*
 * Holds a header made entirely of String fields and an array of Item rows, each a String code with
 * three BigDecimal values, as a mutable bean with no logic beyond accessors. Because even the
 * date- and time-named header fields are Strings, no parsing, formatting or validation happens
 * here. Their format is whatever the producer supplied. Fields start null, and the items array is
 * stored by reference.
 */
package com.taldevo.crosslink.ip4ctask.entity;

import java.math.BigDecimal;

public class StbUploadEntity {
    private String BILLNO;
    private String FORM;
    private String SALENO;
    private String PURCNO;
    private String DRP_OUT_NO;
    /**
     * OUTDATE, INDATE, DRP_DATE and DRP_TIME are Strings rather than date types, so they compare
     * as text and keep any format unchanged.
     */
    private String OUTDATE;
    private String DRP_IN_NO;
    private String INDATE;
    private String LGORT_OUT;   //来源仓库
    private String LGORT_IN;    //去向仓库
    private String DRP_DATE;
    private String DRP_TIME;
    /**
     * DIFF is a String as well, so even a numeric-looking value is neither parsed nor checked
     * here.
     */
    private String DIFF;
    private Item[] items;

    public String getBILLNO() {
        return BILLNO;
    }

    public void setBILLNO(String bILLNO) {
        BILLNO = bILLNO;
    }

    public String getFORM() {
        return FORM;
    }

    public void setFORM(String fORM) {
        FORM = fORM;
    }

    public String getSALENO() {
        return SALENO;
    }

    public void setSALENO(String sALENO) {
        SALENO = sALENO;
    }

    public String getPURCNO() {
        return PURCNO;
    }

    public void setPURCNO(String pURCNO) {
        PURCNO = pURCNO;
    }

    public String getDRP_OUT_NO() {
        return DRP_OUT_NO;
    }

    public void setDRP_OUT_NO(String dRP_OUT_NO) {
        DRP_OUT_NO = dRP_OUT_NO;
    }

    public String getDRP_IN_NO() {
        return DRP_IN_NO;
    }

    public void setDRP_IN_NO(String dRP_IN_NO) {
        DRP_IN_NO = dRP_IN_NO;
    }

    public String getLGORT_OUT() {
        return LGORT_OUT;
    }

    public void setLGORT_OUT(String lGORT_OUT) {
        LGORT_OUT = lGORT_OUT;
    }

    public String getLGORT_IN() {
        return LGORT_IN;
    }

    public void setLGORT_IN(String lGORT_IN) {
        LGORT_IN = lGORT_IN;
    }

    public String getOUTDATE() {
        return OUTDATE;
    }

    public void setOUTDATE(String oUTDATE) {
        OUTDATE = oUTDATE;
    }

    public String getINDATE() {
        return INDATE;
    }

    public void setINDATE(String iNDATE) {
        INDATE = iNDATE;
    }

    public String getDRP_DATE() {
        return DRP_DATE;
    }

    public void setDRP_DATE(String dRP_DATE) {
        DRP_DATE = dRP_DATE;
    }

    public String getDRP_TIME() {
        return DRP_TIME;
    }

    public void setDRP_TIME(String dRP_TIME) {
        DRP_TIME = dRP_TIME;
    }

    public String getDIFF() {
        return DIFF;
    }

    public void setDIFF(String dIFF) {
        DIFF = dIFF;
    }

    public Item[] getItems() {
        return items;
    }

    /**
     * The given array is stored as is, so changing its elements later through the caller's
     * reference also changes what getItems returns; null is accepted.
     */
    public void setItems(Item[] items) {
        this.items = items;
    }

    public static class Item {
        private String MATNR;
        private BigDecimal MENGE;
        /**
         * MENGE, MENGE_OUT and MENGE_IN are set independently, and nothing checks that one equals
         * a sum or difference of the others: MENGE 5, MENGE_OUT 3 and MENGE_IN 3 are stored as
         * given.
         */
        private BigDecimal MENGE_OUT;
        private BigDecimal MENGE_IN;

        public String getMATNR() {
            return MATNR;
        }

        public void setMATNR(String mATNR) {
            MATNR = mATNR;
        }

        public BigDecimal getMENGE() {
            return MENGE;
        }

        public void setMENGE(BigDecimal mENGE) {
            MENGE = mENGE;
        }

        public BigDecimal getMENGE_OUT() {
            return MENGE_OUT;
        }

        public void setMENGE_OUT(BigDecimal mENGE_OUT) {
            MENGE_OUT = mENGE_OUT;
        }

        public BigDecimal getMENGE_IN() {
            return MENGE_IN;
        }

        public void setMENGE_IN(BigDecimal mENGE_IN) {
            MENGE_IN = mENGE_IN;
        }
    }
}
