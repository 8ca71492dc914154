package rs.dorvenor.enums;

/**
 * Codes of the optional buyer field ("Opciono polje kupca", buyer cost center id) of a fiscal
 * receipt; the field is sent as code, colon and the entered number, beside BuyerIdentification.
 */
public enum BuyerCostCenter {
    SNPDV("20", "Broj SNPDV"),
    LNPDV("21", "Broj LNPDV"),
    PPO_PDV("30", "Broj PPO-PDV"),
    ZPPO_PDV("31", "Broj ZPPO-PDV"),
    MPPO_PDV("32", "Broj MPPO-PDV"),
    ZMPPO_PDV("33", "Broj ZMPPO-PDV");

    private final String code;
    private final String description;

    BuyerCostCenter(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /** Two-digit code as a string. */
    public String getCode() {
        // For example, ZPPO_PDV with 123 entered is sent as "31:123".
        return code;
    }

    public String getDescription() {
        return description;
    }
}
