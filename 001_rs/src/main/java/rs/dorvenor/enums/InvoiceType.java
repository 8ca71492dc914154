/*
 * Describes each kind of invoice by its display name, a numeric type id, a category ("Normal",
 * "Copy", "Proforma", "Training" or "Advance") and the header, headline and footer lines printed
 * on it. Only SALE_NORMAL, REFUND_NORMAL, AVANS and REFUND_AVANS carry "FISKALNI RAČUN" as header;
 * every other constant prints "OVO NIJE FISKALNI RAČUN" at both top and bottom. getByName turns
 * stored display names back into constants.
 */
package rs.dorvenor.enums;

public enum InvoiceType {
    AVANS("Avans", 36, "Advance", "FISKALNI RAČUN", "AVANS-PRODAJA", "FISKALNI RAČUN"),
    SALE_NORMAL("Račun", 3, "Normal", "FISKALNI RAČUN", "PROMET PRODAJA", "KRAJ FISKALNOG RAČUNA"),
    SALE_COPY("Račun-kopija", 31, "Copy", "OVO NIJE FISKALNI RAČUN", "KOPIJA PRODAJA", "OVO NIJE FISKALNI RAČUN"),
    SALE_PROFORMA("Predračun", 31, "Proforma", "OVO NIJE FISKALNI RAČUN", "PREDRAČUN PRODAJA", "OVO NIJE FISKALNI RAČUN"),
    REFUND_NORMAL("Refundacija", 22, "Normal", "FISKALNI RAČUN", "PROMET REFUNDACIJA", "KRAJ FISKALNOG RAČUNA"),
    REFUND_COPY("Refundacija-kopija", 33, "Copy", "OVO NIJE FISKALNI RAČUN", "KOPIJA REFUNDACIJA", "OVO NIJE FISKALNI RAČUN"),
    REFUND_PROFORMA("Refundacija-predračun", 35, "Proforma", "OVO NIJE FISKALNI RAČUN", "PREDRAČUN REFUNDACIJA", "OVO NIJE FISKALNI RAČUN"),
    REFUND_AVANS("Refundacija-avans", 37, "Advance", "FISKALNI RAČUN", "AVANS-REFUNDACIJA", "FISKALNI RAČUN"),
    SALE_TRAINING("Račun-trening", 32, "Training", "OVO NIJE FISKALNI RAČUN", "OBUKA PRODAJA", "OVO NIJE FISKALNI RAČUN"),
    REFUND_TRAINING("Refundacija-trening", 34, "Training", "OVO NIJE FISKALNI RAČUN", "OBUKA REFUNDACIJA", "OVO NIJE FISKALNI RAČUN");

    /**
     * Fields are package-private and not final, so code in this package can change them on the
     * shared constants.
     */
    String name;
    String type;
    String header;
    String headline;
    String footer;
    int typeId;

    /**
     * The parameter order is name, typeId, type, header, headline, footer. For SALE_NORMAL this
     * gives name "Račun", id 3 and type "Normal".
     */
    private InvoiceType(String name, int typeId, String type, String header, String headLine, String footer) {
        this.name = name;
        this.typeId = typeId;
        this.type = type;
        this.header = header;
        this.headline = headLine;
        this.footer = footer;
    }


    public String getHeader() {
        return header;
    }

    public String getHeadline() {
        return headline;
    }

    public String getFooter() {
        return footer;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the display text, such as "Račun-kopija", not the constant identifier that name()
     * returns, such as "SALE_COPY".
     */
    public String getName() {
        return name;
    }

    /**
     * SALE_COPY and SALE_PROFORMA share id 31, so the id alone does not tell them apart.
     */
    public int getTypeId() {
        return typeId;
    }

    /**
     * Names are matched in lower case. Any unknown name falls back to SALE_NORMAL.
     */
    public static InvoiceType getByName(String name) {
        // The case labels hold lower-case "č", so "RAČUN" also matches because toLowerCase maps
        // "Č" to "č". A null name throws.
        switch (name.toLowerCase()) {
            case "račun":
                return SALE_NORMAL;
            case "račun-kopija":
                return SALE_COPY;
            case "refundacija":
                return REFUND_NORMAL;
            case "refundacija-kopija":
                return REFUND_COPY;
            case "račun-trening":
                return SALE_TRAINING;
            case "refundacija-trening":
                return REFUND_TRAINING;
            case "refundacija-predračun":
                return REFUND_PROFORMA;
            case "predračun":
                return SALE_PROFORMA;
            case "avans":
                return AVANS;
            case "refundacija-avans":
                return REFUND_AVANS;
            default:
                return SALE_NORMAL;
        }
    }
}
