// Stand-in for the ip4c task platform's task: what a task carries from its registration to its waiter.
package com.crosslink.ip4c.task.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class TaskEntity implements Serializable {
    private BigDecimal taskId;
    private String typeCode;
    private String param;
    private String remarks;
    private String srcDocType;
    private BigDecimal srcDocUnitId;
    private String srcDocNum;
    private BigDecimal extDocNum;
    private BigDecimal warehId;

    public BigDecimal getTaskId() {
        return taskId;
    }

    public void setTaskId(BigDecimal taskId) {
        this.taskId = taskId;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getSrcDocType() {
        return srcDocType;
    }

    public void setSrcDocType(String srcDocType) {
        this.srcDocType = srcDocType;
    }

    public BigDecimal getSrcDocUnitId() {
        return srcDocUnitId;
    }

    public void setSrcDocUnitId(BigDecimal srcDocUnitId) {
        this.srcDocUnitId = srcDocUnitId;
    }

    public String getSrcDocNum() {
        return srcDocNum;
    }

    public void setSrcDocNum(String srcDocNum) {
        this.srcDocNum = srcDocNum;
    }

    public BigDecimal getExtDocNum() {
        return extDocNum;
    }

    public void setExtDocNum(BigDecimal extDocNum) {
        this.extDocNum = extDocNum;
    }

    public BigDecimal getWarehId() {
        return warehId;
    }

    public void setWarehId(BigDecimal warehId) {
        this.warehId = warehId;
    }
}
