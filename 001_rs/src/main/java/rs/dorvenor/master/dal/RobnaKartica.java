/*
 * Holds one row of data: a date, a document name and seven double amounts, each with a plain
 * getter and setter and no other logic.
 */
package rs.dorvenor.master.dal;

import java.util.Date;

public class RobnaKartica {

    /**
     * Nothing here computes one value from another, so stanje is not worked out from ulaz and
     * izlaz, and the vrednost fields are not worked out from the cena fields. Each field holds
     * exactly what a caller last set; until then the doubles are 0.0 and datum and nazivDokumenta
     * are null.
     */
    private Date datum;
    private double ulaz;
    private double izlaz;
    private double stanje;
    private double nabavnaCena;
    private double nabavnaVrednost;
    private double prodajnaCena;
    private double prodajnaVrednost;
    private String nazivDokumenta;

    public Date getDatum() {
        return datum;
    }

    public void setDatum(Date datum) {
        // The Date reference itself is stored, so a caller that later mutates the same Date object
        // changes the value this getter returns.
        this.datum = datum;
    }

    public double getUlaz() {
        return ulaz;
    }

    public void setUlaz(double ulaz) {
        this.ulaz = ulaz;
    }

    public double getIzlaz() {
        return izlaz;
    }

    public void setIzlaz(double izlaz) {
        this.izlaz = izlaz;
    }

    public double getStanje() {
        return stanje;
    }

    public void setStanje(double stanje) {
        this.stanje = stanje;
    }

    public double getNabavnaCena() {
        return nabavnaCena;
    }

    public void setNabavnaCena(double nabavnaCena) {
        this.nabavnaCena = nabavnaCena;
    }

    public double getNabavnaVrednost() {
        return nabavnaVrednost;
    }

    public void setNabavnaVrednost(double nabavnaVrednost) {
        this.nabavnaVrednost = nabavnaVrednost;
    }

    public double getProdajnaCena() {
        return prodajnaCena;
    }

    public void setProdajnaCena(double prodajnaCena) {
        this.prodajnaCena = prodajnaCena;
    }

    public double getProdajnaVrednost() {
        return prodajnaVrednost;
    }

    public void setProdajnaVrednost(double prodajnaVrednost) {
        this.prodajnaVrednost = prodajnaVrednost;
    }

    public String getNazivDokumenta() {
        return nazivDokumenta;
    }

    public void setNazivDokumenta(String nazivDokumenta) {
        this.nazivDokumenta = nazivDokumenta;
    }
}
