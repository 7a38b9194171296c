/*
 * Models a header record with one key string, several BigDecimal amounts, flag and card strings,
 * and three nested row arrays of types Item1, Item2 and Item3, each a separate static bean. The
 * header and rows are linked only by being held in the same object. Item1 and Item2 carry their
 * own salesflow, and Item3 its own czcardno, and nothing here copies those from the header or
 * checks them against it. All fields are plain mutable state with no validation. They start null,
 * and arrays are stored and returned by reference.
 */
package com.taldevo.crosslink.ip4ctask.entity;

import java.math.BigDecimal;
import java.util.Date;

public class RlbUploadEntity {
    private String salesflow;
    private String partnNumb;
    /**
     * No code here checks that sumValue relates to amount or to the separate value fields below,
     * so any totals must be computed and kept consistent by whatever fills the object.
     */
    private BigDecimal sumValue;
    private BigDecimal amount;
    private BigDecimal cash;
    private BigDecimal bankValue;
    private BigDecimal daijinValue;
    private BigDecimal cardValue;
    private BigDecimal czcardValue;
    private BigDecimal hkcardValue;
    /**
     * cflag is a free String, so no set of allowed values is enforced here.
     */
    private String cflag;
    private String czcardno;
    private String zsalesflow;
    /**
     * The three row arrays are independent: any of them may be null or empty while the others hold
     * rows, and their lengths need not match.
     */
    private Item1[] item1s;
    private Item2[] item2s;
    private Item3[] item3s;

    public String getSalesflow() {
        return salesflow;
    }

    public void setSalesflow(String salesflow) {
        this.salesflow = salesflow;
    }

    public String getPartnNumb() {
        return partnNumb;
    }

    public void setPartnNumb(String partnNumb) {
        this.partnNumb = partnNumb;
    }

    public BigDecimal getSumValue() {
        return sumValue;
    }

    public void setSumValue(BigDecimal sumValue) {
        this.sumValue = sumValue;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getZsalesflow() {
        return zsalesflow;
    }

    public void setZsalesflow(String zsalesflow) {
        this.zsalesflow = zsalesflow;
    }

    public BigDecimal getCash() {
        return cash;
    }

    public void setCash(BigDecimal cash) {
        this.cash = cash;
    }

    public String getCflag() {
        return cflag;
    }

    public void setCflag(String cflag) {
        this.cflag = cflag;
    }

    public BigDecimal getBankValue() {
        return bankValue;
    }

    public void setBankValue(BigDecimal bankValue) {
        this.bankValue = bankValue;
    }

    public BigDecimal getDaijinValue() {
        return daijinValue;
    }

    public void setDaijinValue(BigDecimal daijinValue) {
        this.daijinValue = daijinValue;
    }

    public BigDecimal getCardValue() {
        return cardValue;
    }

    public void setCardValue(BigDecimal cardValue) {
        this.cardValue = cardValue;
    }

    public BigDecimal getCzcardValue() {
        return czcardValue;
    }

    public void setCzcardValue(BigDecimal czcardValue) {
        this.czcardValue = czcardValue;
    }

    public BigDecimal getHkcardValue() {
        return hkcardValue;
    }

    public void setHkcardValue(BigDecimal hkcardValue) {
        this.hkcardValue = hkcardValue;
    }

    public String getCzcardno() {
        return czcardno;
    }

    public void setCzcardno(String czcardno) {
        this.czcardno = czcardno;
    }

    public Item1[] getItem1s() {
        return item1s;
    }

    /**
     * The array is kept as given, not copied, so changing an element in the caller's array
     * afterwards also changes what getItem1s returns; the same holds for the Item2 and Item3
     * setters.
     */
    public void setItem1s(Item1[] item1s) {
        this.item1s = item1s;
    }

    public Item2[] getItem2s() {
        return item2s;
    }

    public void setItem2s(Item2[] item2s) {
        this.item2s = item2s;
    }

    public Item3[] getItem3s() {
        return item3s;
    }

    public void setItem3s(Item3[] item3s) {
        this.item3s = item3s;
    }

    /**
     * Each Item1 row mixes two java.util.Date fields with a String reqTime and two BigDecimal
     * values besides reqQty; no conversion or cross-check between these happens here.
     */
    public static class Item1 {
        private String salesflow;
        private String material;
        private BigDecimal reqQty;
        private BigDecimal condValue;
        private String usageInd;
        /**
         * java.util.Date is mutable and is stored by reference, so calling setTime on the object
         * returned by getDocDate alters this row as well.
         */
        private Date docDate;
        private String reqTime;
        private String custMat35;
        private Date erdat;
        private BigDecimal cashValue;

        public String getSalesflow() {
            return salesflow;
        }

        public void setSalesflow(String salesflow) {
            this.salesflow = salesflow;
        }

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public BigDecimal getReqQty() {
            return reqQty;
        }

        public void setReqQty(BigDecimal reqQty) {
            this.reqQty = reqQty;
        }

        public BigDecimal getCondValue() {
            return condValue;
        }

        public void setCondValue(BigDecimal condValue) {
            this.condValue = condValue;
        }

        public String getUsageInd() {
            return usageInd;
        }

        public void setUsageInd(String usageInd) {
            this.usageInd = usageInd;
        }

        public Date getDocDate() {
            return docDate;
        }

        public void setDocDate(Date docDate) {
            this.docDate = docDate;
        }

        public String getReqTime() {
            return reqTime;
        }

        public void setReqTime(String reqTime) {
            this.reqTime = reqTime;
        }

        public String getCustMat35() {
            return custMat35;
        }

        public void setCustMat35(String custMat35) {
            this.custMat35 = custMat35;
        }

        public Date getErdat() {
            return erdat;
        }

        public void setErdat(Date erdat) {
            this.erdat = erdat;
        }

        public BigDecimal getCashValue() {
            return cashValue;
        }

        public void setCashValue(BigDecimal cashValue) {
            this.cashValue = cashValue;
        }
    }

    /**
     * Item2 has its own fields named cash and czcardValue; setting them on a row does not change
     * the header fields of the same names, nor the reverse.
     */
    public static class Item2 {
        private String kunnr;
        private Date docDate;
        private String salesflow;
        private String zpernr;
        private String zname;
        private BigDecimal cash;
        private BigDecimal czcardValue;
        /**
         * zrate is an unconstrained BigDecimal, so any value, negative or null included, is stored
         * as given.
         */
        private BigDecimal zrate;
        private String zflag;

        public String getKunnr() {
            return kunnr;
        }

        public void setKunnr(String kunnr) {
            this.kunnr = kunnr;
        }

        public Date getDocDate() {
            return docDate;
        }

        public void setDocDate(Date docDate) {
            this.docDate = docDate;
        }

        public String getSalesflow() {
            return salesflow;
        }

        public void setSalesflow(String salesflow) {
            this.salesflow = salesflow;
        }

        public String getZpernr() {
            return zpernr;
        }

        public void setZpernr(String zpernr) {
            this.zpernr = zpernr;
        }

        public String getZname() {
            return zname;
        }

        public void setZname(String zname) {
            this.zname = zname;
        }

        public BigDecimal getCash() {
            return cash;
        }

        public void setCash(BigDecimal cash) {
            this.cash = cash;
        }

        public BigDecimal getCzcardValue() {
            return czcardValue;
        }

        public void setCzcardValue(BigDecimal czcardValue) {
            this.czcardValue = czcardValue;
        }

        public BigDecimal getZrate() {
            return zrate;
        }

        public void setZrate(BigDecimal zrate) {
            this.zrate = zrate;
        }

        public String getZflag() {
            return zflag;
        }

        public void setZflag(String zflag) {
            this.zflag = zflag;
        }
    }

    /**
     * Item3 pairs a czcardno with a nsumecash amount, and several rows may share one czcardno
     * because nothing here enforces uniqueness.
     */
    public static class Item3 {
        private String czcardno;
        private BigDecimal nsumecash;

        public String getCzcardno() {
            return czcardno;
        }

        public void setCzcardno(String czcardno) {
            this.czcardno = czcardno;
        }

        public BigDecimal getNsumecash() {
            return nsumecash;
        }

        public void setNsumecash(BigDecimal nsumecash) {
            this.nsumecash = nsumecash;
        }
    }
}
