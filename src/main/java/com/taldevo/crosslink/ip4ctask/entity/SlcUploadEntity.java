/*
 * Holds one header record of uppercase-named fields and an array of nested Item rows, in a mutable
 * bean with no logic beyond accessors. Header and rows share the field names MANDT, YHNO, VGBEL
 * and VBELN, but each row keeps its own values. The class neither copies a header value into its
 * items nor checks that they agree. Fields start null, and the items array is stored by reference.
 */
package com.taldevo.crosslink.ip4ctask.entity;

import java.math.BigDecimal;
import java.util.Date;

public class SlcUploadEntity {
    /**
     * Setter parameters differ from the uppercase fields only in case (mANDT versus MANDT), so the
     * assignments need no this qualifier in Java.
     */
    private String MANDT;
    private String YHNO;
    private String KUNNR;
    private String KUNNR2;
    private String SALES_ORG;
    private String TYPE;
    private String STATUS;
    private String VGBEL;
    private String VBELN;
    /**
     * DOC_DAT is a java.util.Date while ERDAT, AEDAT and SP_DAT below are Strings, so dates in
     * this record come in two types and none are converted here.
     */
    private Date DOC_DAT;
    /**
     * AMOUNT and SUM_VALUE are BigDecimal and keep whatever scale they are given; nothing relates
     * one to the other.
     */
    private BigDecimal AMOUNT;
    private BigDecimal SUM_VALUE;
    private String ERDAT;
    private String ERNAME;
    private String AEDAT;
    private String AENAME;
    private String SP_NAME;
    private String SP_DAT;
    private String REJ_RESON;
    private String MARK;
    /**
     * items is null until setItems is called, so null and an empty array are different states that
     * callers must handle.
     */
    private Item[] items;

    public String getMANDT() {
        return MANDT;
    }

    public void setMANDT(String mANDT) {
        MANDT = mANDT;
    }

    public String getYHNO() {
        return YHNO;
    }

    public void setYHNO(String yHNO) {
        YHNO = yHNO;
    }

    public String getKUNNR() {
        return KUNNR;
    }

    public void setKUNNR(String kUNNR) {
        KUNNR = kUNNR;
    }

    public String getKUNNR2() {
        return KUNNR2;
    }

    public void setKUNNR2(String kUNNR2) {
        KUNNR2 = kUNNR2;
    }

    public String getSALES_ORG() {
        return SALES_ORG;
    }

    public void setSALES_ORG(String sALES_ORG) {
        SALES_ORG = sALES_ORG;
    }

    public String getTYPE() {
        return TYPE;
    }

    public void setTYPE(String tYPE) {
        TYPE = tYPE;
    }

    public String getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(String sTATUS) {
        STATUS = sTATUS;
    }

    public String getVGBEL() {
        return VGBEL;
    }

    public void setVGBEL(String vGBEL) {
        VGBEL = vGBEL;
    }

    public String getVBELN() {
        return VBELN;
    }

    public void setVBELN(String vBELN) {
        VBELN = vBELN;
    }

    public Date getDOC_DAT() {
        return DOC_DAT;
    }

    public void setDOC_DAT(Date dOC_DAT) {
        DOC_DAT = dOC_DAT;
    }

    public BigDecimal getAMOUNT() {
        return AMOUNT;
    }

    public void setAMOUNT(BigDecimal aMOUNT) {
        AMOUNT = aMOUNT;
    }

    public BigDecimal getSUM_VALUE() {
        return SUM_VALUE;
    }

    public void setSUM_VALUE(BigDecimal sUM_VALUE) {
        SUM_VALUE = sUM_VALUE;
    }

    public String getERDAT() {
        return ERDAT;
    }

    public void setERDAT(String eRDAT) {
        ERDAT = eRDAT;
    }

    public String getERNAME() {
        return ERNAME;
    }

    public void setERNAME(String eRNAME) {
        ERNAME = eRNAME;
    }

    public String getAEDAT() {
        return AEDAT;
    }

    public void setAEDAT(String aEDAT) {
        AEDAT = aEDAT;
    }

    public String getAENAME() {
        return AENAME;
    }

    public void setAENAME(String aENAME) {
        AENAME = aENAME;
    }

    public String getSP_NAME() {
        return SP_NAME;
    }

    public void setSP_NAME(String sP_NAME) {
        SP_NAME = sP_NAME;
    }

    public String getSP_DAT() {
        return SP_DAT;
    }

    public void setSP_DAT(String sP_DAT) {
        SP_DAT = sP_DAT;
    }

    public String getREJ_RESON() {
        return REJ_RESON;
    }

    public void setREJ_RESON(String rEJ_RESON) {
        REJ_RESON = rEJ_RESON;
    }

    public String getMARK() {
        return MARK;
    }

    public void setMARK(String mARK) {
        MARK = mARK;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    /**
     * ITEM, VGPOS and POSNR are Strings, so if they hold digits they compare as text:
     * "10".compareTo("9") is negative, which puts "10" first.
     */
    public static class Item {
        private String MANDT;
        private String YHNO;
        private String ITEM;
        private String MATNR;
        /**
         * QTY and PRICE are independent BigDecimals; nothing here multiplies them or checks either
         * against the header AMOUNT or SUM_VALUE.
         */
        private BigDecimal QTY;
        private BigDecimal PRICE;
        private String VGBEL;
        private String VGPOS;
        private String VBELN;
        private String POSNR;

        public String getMANDT() {
            return MANDT;
        }

        public void setMANDT(String mANDT) {
            MANDT = mANDT;
        }

        public String getYHNO() {
            return YHNO;
        }

        public void setYHNO(String yHNO) {
            YHNO = yHNO;
        }

        public String getITEM() {
            return ITEM;
        }

        public void setITEM(String iTEM) {
            ITEM = iTEM;
        }

        public String getMATNR() {
            return MATNR;
        }

        public void setMATNR(String mATNR) {
            MATNR = mATNR;
        }

        public BigDecimal getQTY() {
            return QTY;
        }

        public void setQTY(BigDecimal qTY) {
            QTY = qTY;
        }

        public BigDecimal getPRICE() {
            return PRICE;
        }

        public void setPRICE(BigDecimal pRICE) {
            PRICE = pRICE;
        }

        public String getVGBEL() {
            return VGBEL;
        }

        public void setVGBEL(String vGBEL) {
            VGBEL = vGBEL;
        }

        public String getVGPOS() {
            return VGPOS;
        }

        public void setVGPOS(String vGPOS) {
            VGPOS = vGPOS;
        }

        public String getVBELN() {
            return VBELN;
        }

        public void setVBELN(String vBELN) {
            VBELN = vBELN;
        }

        public String getPOSNR() {
            return POSNR;
        }

        public void setPOSNR(String pOSNR) {
            POSNR = pOSNR;
        }
    }
}
