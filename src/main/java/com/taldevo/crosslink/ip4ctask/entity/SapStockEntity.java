/*
 * Holds four lists of strings that the constructor sets to empty ArrayLists, so a freshly built
 * object never returns null from its getters. Getters return the live lists, so values added to a
 * returned list land in this object. A setter stores the given reference, null included, after
 * which that getter returns it.
 */
package com.taldevo.crosslink.ip4ctask.entity;

import java.util.ArrayList;
import java.util.List;

public class SapStockEntity {
    private List<String> matnr;
    private List<String> lgort;
    private List<String> matkl;
    private List<String> prdha;

    public SapStockEntity() {
        matnr = new ArrayList<>();
        lgort = new ArrayList<>();
        matkl = new ArrayList<>();
        prdha = new ArrayList<>();
    }

    public List<String> getMatnr() {
        return matnr;
    }

    public void setMatnr(List<String> matnr) {
        this.matnr = matnr;
    }

    public List<String> getLgort() {
        return lgort;
    }

    public void setLgort(List<String> lgort) {
        this.lgort = lgort;
    }

    public List<String> getMatkl() {
        return matkl;
    }

    public void setMatkl(List<String> matkl) {
        this.matkl = matkl;
    }

    public List<String> getPrdha() {
        return prdha;
    }

    public void setPrdha(List<String> prdha) {
        this.prdha = prdha;
    }
}
