/*
 * Holds a product's id and description as strings; the accessors keep the field's spelling, so
 * callers use getDescriprion.
 */
package tz.co.targettech.nhiftaarifa.modal;

public class ProductModal {
    private String productid, descriprion;

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getDescriprion() {
        return descriprion;
    }

    public void setDescriprion(String descriprion) {
        this.descriprion = descriprion;
    }
}
