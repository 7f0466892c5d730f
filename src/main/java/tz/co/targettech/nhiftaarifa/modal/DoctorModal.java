/*
 * Holds a doctor's id and display name as plain strings, with no checks on either value.
 */
package tz.co.targettech.nhiftaarifa.modal;

public class DoctorModal {
    private String doctorid, doctor;

    public String getDoctorid() {
        return doctorid;
    }

    public void setDoctorid(String doctorid) {
        this.doctorid = doctorid;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }
}
