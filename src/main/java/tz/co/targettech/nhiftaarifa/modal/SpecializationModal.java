/*
 * Holds a specialization's id and name as strings; the accessors keep the field's spelling, so
 * callers use getSpecilazation and setSpecilazation.
 */
package tz.co.targettech.nhiftaarifa.modal;

public class SpecializationModal {
    private String specializationid, specilazation;

    public String getSpecializationid() {
        return specializationid;
    }

    public void setSpecializationid(String specializationid) {
        this.specializationid = specializationid;
    }

    public String getSpecilazation() {
        return specilazation;
    }

    public void setSpecilazation(String specilazation) {
        this.specilazation = specilazation;
    }
}
