/*
 * Holds seven values in a mutable bean with one getter and setter per field and no checks, all of
 * them Strings, including those named for points, date and amount; every field starts null.
 */
package com.taldevo.crosslink.ip4ctask.entity;

public class RlbSendToCrmEntity {
    private String SMemberId;
    /**
     * Kept as text, so nothing here confirms it parses as a number, and "10" and "10.00" are
     * different strings that compare unequal with equals.
     */
    private String SPoints;
    private String SVoucherNum;
    private String SDate;
    private String SAmount;
    private String SDivision;
    /**
     * Unlike the other six fields this name has no leading S, and its accessors are getOrderNum
     * and setOrderNum.
     */
    private String OrderNum;

    public String getSMemberId() {
        return SMemberId;
    }

    public void setSMemberId(String sMemberId) {
        SMemberId = sMemberId;
    }

    public String getSPoints() {
        return SPoints;
    }

    public void setSPoints(String sPoints) {
        SPoints = sPoints;
    }

    public String getSVoucherNum() {
        return SVoucherNum;
    }

    public void setSVoucherNum(String sVoucherNum) {
        SVoucherNum = sVoucherNum;
    }

    public String getSDate() {
        return SDate;
    }

    public void setSDate(String sDate) {
        SDate = sDate;
    }

    public String getSAmount() {
        return SAmount;
    }

    public void setSAmount(String sAmount) {
        SAmount = sAmount;
    }

    public String getSDivision() {
        return SDivision;
    }

    public void setSDivision(String sDivision) {
        SDivision = sDivision;
    }

    public String getOrderNum() {
        return OrderNum;
    }

    public void setOrderNum(String orderNum) {
        OrderNum = orderNum;
    }
}
