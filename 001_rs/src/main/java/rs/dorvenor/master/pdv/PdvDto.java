/*
 * Mutable holder pairing a VAT amount with its base amount, both nullable Double values set
 * through the two-argument constructor or the setters.
 */
package rs.dorvenor.master.pdv;

public class PdvDto {
    private  Double pdv;
    private  Double basics;

    public PdvDto(Double pdv, Double basics) {
        this.pdv = pdv;
        this.basics = basics;
    }

    public PdvDto() {
    }

    public Double getPdv() {
        return pdv;
    }

    public void setPdv(Double pdv) {
        this.pdv = pdv;
    }

    public Double getBasics() {
        return basics;
    }

    public void setBasics(Double basics) {
        this.basics = basics;
    }
}
