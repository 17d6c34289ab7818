/*
 * Holds the seller's tax number, which OpenInvoiceService uses to address its requests to the
 * invoice cloud.
 */
package kd.imc.bdm.common.model;

import java.io.Serializable;

/**
 * 销方信息
 */
public class SaleInfo implements Serializable {

    /**
     * 销方税号
     */
    private String saleTaxNo;

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }
}
