/*
 * Enumerates buyer identification kinds, each with a two-digit string code and a description, with
 * the codes grouped by their first digit, 1 to 4. Declaration order differs from code order
 * (PIB_JBKJS "12" comes before JMBG "11"), so ordinal() does not rank the codes.
 */
package rs.dorvenor.enums;

public enum BuyerIdentification {
    PIB("10", "Pib kupca"),
    PIB_JBKJS("12","Pib i JBKJS kupca u formatu PIB:JBKJS"),
    JMBG("11","JMBG"),
    PENZIONERSKE_KARTICE("13","Fizicko lice imalac penzionerske kartice"),
    PIB_PRAVNO_LICE_POLJOPRIVREDNO_GAZD("14","Pravno lice poljoprivredno gazdinstvo indetifikovano PIB-om"),
    JMBG_FIZICKO_LICE_POLJOPRIVREDNO_GAZD("15","Domace fizicko lice, poljoprivredno gazdinstvo indetifikovano sa JMBG-om"),
    BPG("16","Fizicko lice indetifikovano sa brojem poljoprivrednog gazdinstva"),
    BR_LK("20","Broj lične karte"),
    BR_IZB_LEG("21","Broj izbegličke legitimacije"),
    EBS("22","EBS"),
    BROJ_PASOSA_DOM("23","Broj pasoša dom. fizičko lice"),
    BROJ_PASOSA_STR("30","Broj pasoša str. fizičko lice"),
    DIPL_LEG("31","Broj diplomatske legitimacije"),
    BR_LK_MKD("32","Broj lične karte MKD"),
    BR_LK_MNE("33","Broj lične karte MNE"),
    BR_LK_ALB("34", "Broj lične karte ALB"),
    BR_LK_BIH("35", "Broj lične karte BIH"),
    BR_LK_ODLUKA("36","Strano lice koje se indetifikuje sa licnom kartom iz zemalja clanica Evropske unije , Svajcarske, Norveske i Republike Island"),
    TIN("40","TIN");

    /**
     * Not final: the setters below can replace it at run time.
     */
    private String code;
    private String description;

    BuyerIdentification(String code, String description){
        this.code = code;
        this.description = description;
    }

    public String getCode(){
        return this.code;
    }
    /**
     * Changes the code on the shared enum constant itself, so every later getCode on that constant
     * anywhere in the running program returns the new value; setDescription behaves the same way.
     */
    public void setCode(String code){
        this.code = code;
    }

    public String getDescription(){
        return this.description;
    }
    public void setDescription(String description){
        this.description = description;
    }
}
