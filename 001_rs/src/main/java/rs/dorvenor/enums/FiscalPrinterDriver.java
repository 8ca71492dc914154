/*
 * Pairs each fiscal printer driver with a country label; getByName picks a driver by name.
 */
package rs.dorvenor.enums;

public enum FiscalPrinterDriver {
    FLink("BIH"),
    Lpfr("SRB");

    private final String country;

    private FiscalPrinterDriver(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    /**
     * Matching ignores case, any unknown name gives Lpfr, and a null name throws from toLowerCase.
     */
    public static FiscalPrinterDriver getByName(String name) {
        switch (name.toLowerCase()) {
            case "flink":
                return FLink;
            case "lpfr":
                return Lpfr;
            default:
                return Lpfr;
        }
    }
}
