/*
 * Produces a sales summary over the work-day range fromWd..toWd for one POS code in one of three
 * forms: receipt lines sent straight to an ESC/POS printer, a text block rendered through
 * printImage, or text handed to a Jasper A4 report. printContent picks the form. makeContent
 * prints line by line, while makeContent1 builds a newline-separated StringBuilder with three
 * extra total lines. Both read the same Izvestaji totals, derive a comma-joined rate list with
 * vatCode, and split each rate's sales into VAT and base in calculatePdvAndBasics. In the printer
 * forms the EscPos passed in is cut and closed at the end.
 */
package rs.dorvenor.master.PosPrint;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.Style;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

import rs.dorvenor.master.PosPrint.escpos.EscPosPrinterStandard;
import rs.dorvenor.master.PosPrint.escpos.IEscPosPrinter;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.fical.Izvestaji;
import rs.dorvenor.master.newFiscalization.print.JasperStarter;
import rs.dorvenor.master.pdv.PdvDto;
import rs.dorvenor.master.utility.NPrintUtil;

public class NarrowPosPrintCurrentSales extends ContentProporties {
    
    /**
     * Wraps escPos together with the printer's server name; printContent checks that name to
     * choose between the text-block and line-by-line forms.
     */
    IEscPosPrinter escPosPrinter;
    private EscPos escPos;
    private Connection connection;
    private Style style;
    /**
     * Line width in characters, used for every separator, centring and padding call so the layout
     * matches the roll width.
     */
    private int printerNumOfCharacters;
    private rs.dorvenor.master.dal.Object ob;
    private Address address;
    private WorkDay fromWd;
    private WorkDay toWd;
    /**
     * Read once from the "print.A4" setting; Boolean.parseBoolean gives false for a missing value
     * or for anything other than "true" in any letter case.
     */
    private boolean printA4;
    
    private ScreensController screensController;
    /**
     * Report screen passed to JasperStarter in the A4 form.
     */
    String path = ScreensController.SCREEN_JASPER_PRESEK_PERIODIICNI;

    /**
     * Resolves everything printing needs once: the connection, the object and its address, the
     * width and the A4 flag, so later calls read no settings.
     */
    public NarrowPosPrintCurrentSales(EscPos escPos, ScreensController controller, Printer printer, WorkDay fromWd, WorkDay toWd) {

        this.screensController = controller;
        this.escPos = escPos;
        this.fromWd = fromWd;
        this.toWd = toWd;

        this.connection = controller.getSettings().getConnection();

        // Font size _1 by _2 (width, height), used for the report title and the total line in
        // makeContent.
        this.style = new Style().setFontSize(Style.FontSize._1, Style.FontSize._2);

        this.printerNumOfCharacters = printer.getNumOfCharacters();

        this.escPosPrinter = new EscPosPrinterStandard(escPos, printer.getServerName());

        this.ob = controller.getObject();
        this.address = Address.getByID(ob.getAddressID(), connection);
        this.printA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("print.A4"));

    }

    /**
     * Prints the report line by line in a fixed order: company block, title, payment-type totals,
     * grand total, sales per rate, base per rate, VAT per rate. posCode must be an integer string,
     * or Integer.parseInt throws NumberFormatException before anything is printed.
     */
    private void makeContent(String type, String posCode) throws IOException {

        Date date = fromWd.getDate();

        String reportDate = Settings.getDateFromatter().format(date);
        // Any type other than "endDay", "period" and "dnevni" keeps this default title and the
        // single fromWd date.
        String header = "PRESEK STANJA";
        if (type.equals("endDay")) {
            header = "KRAJ DANA";
        }
        if (type.equals("period")) {

            header = "PERIODICNI";

            // For a range the date reads from-to, so type "period" gives "PERIODICNI <fromWd
            // date>-<toWd date>"; "endDay" keeps only the fromWd date.
            reportDate = Settings.getDateFromatter().format(fromWd.getDate()) + "-"
                    + Settings.getDateFromatter().format(toWd.getDate());
        }

        if (type.equals("dnevni")) {

            header = "DNEVNI IZVEŠTAJ";

            reportDate = Settings.getDateFromatter().format(fromWd.getDate()) + "-"
                    + Settings.getDateFromatter().format(toWd.getDate());
        }

        String pattern = "###,##0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);

        // Runs against the same work-day range before currentSale is read; its return value is not
        // used here.
        Izvestaji.differentCurrentSale(connection, fromWd.getWorkDayID(), toWd.getWorkDayID());
        Map<String, Double> currentSale = Izvestaji.currentSale(connection, fromWd.getWorkDayID(), toWd.getWorkDayID(), Integer.parseInt(posCode));
        // Sales per VAT rate, keyed by rate; its keys drive vatCode, the per-rate loops and the
        // lookups in calculatePdvAndBasics.
        Map<String, Double> rateSale = Izvestaji.vatRateSale(connection, fromWd.getWorkDayID(), toWd.getWorkDayID(), Integer.parseInt(posCode));

        String vatCode = vatCode(rateSale);

        // ratePdv is looked up only for the rates that appear in rateSale, passed as the
        // comma-joined list.
        Map<String, Double> ratePdv = Izvestaji.vatRatePdv(connection, vatCode);

        Map<String, PdvDto> cacalculatePdvAndBasics = calculatePdvAndBasics(ratePdv, rateSale);

        // The company block is framed by '=' lines as wide as the printer.
        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));
        escPosPrinter.printLineLatin(makeMultiRowContent("PIB:" + ob.getPIB(), printerNumOfCharacters));
        escPosPrinter.printLineLatin(makeMultiRowContent(ob.getName(), printerNumOfCharacters));

        escPosPrinter.printLineLatin(makeMultiRowContent(address.getAddress(), printerNumOfCharacters));
        escPosPrinter.printLineLatin(makeMultiRowContent(address.getCity(), printerNumOfCharacters));

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));
        escPosPrinter.printLineLatinWithStyle(contentInTheMiddle(header + " " + reportDate, printerNumOfCharacters), this.style);
        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        escPosPrinter.printLineLatin(textWithSpaceBetween1("Gotovina:", decimalFormat.format(currentSale.get("Gotovina")), printerNumOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween1("Kartica:", decimalFormat.format(currentSale.get("Platna Kartica")), printerNumOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Cek:", decimalFormat.format(currentSale.get("Ček")), printerNumOfCharacters));
        // "Prenos na račun" is used when it maps to a value; "Faktura" is read only when that key
        // is missing or null.
        Double value = currentSale.get("Prenos na račun") != null ? currentSale.get("Prenos na račun") : currentSale.get("Faktura");
        escPosPrinter.printLineLatin(textWithSpaceBetween("Faktura:", decimalFormat.format(value), printerNumOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Vaučer:", decimalFormat.format(currentSale.get("Vaučer")), printerNumOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Instant placanje:", decimalFormat.format(currentSale.get("Instant plaćanje")), printerNumOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Ostalo:", decimalFormat.format(currentSale.get("Ostalo")), printerNumOfCharacters));

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        escPosPrinter.printLineLatinWithStyle(textWithSpaceBetween("Ukupno:", decimalFormat.format((currentSale.get("Ukupno"))), printerNumOfCharacters), this.style);

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        // Rate keys go through NPrintUtil.replaceCyrillicToUnicode and are sent with
        // printLineCyrillic instead of printLineLatin.
        for (Map.Entry<String, Double> entry : rateSale.entrySet()) {

            String val = NPrintUtil.replaceCyrillicToUnicode("Po stopi " + entry.getKey() + ":");
            escPosPrinter.printLineCyrillic(textWithSpaceBetween(val, decimalFormat.format(entry.getValue()), printerNumOfCharacters));
        }
        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        escPosPrinter.printLineLatin("Osnovice po stopama ");
        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        // The base and VAT sections iterate the same map, so both list the rates in the same
        // order.
        for (Map.Entry<String, PdvDto> entry : cacalculatePdvAndBasics.entrySet()) {

            String val = NPrintUtil.replaceCyrillicToUnicode("Po stopi " + entry.getKey() + ":");
            escPosPrinter.printLineCyrillic(textWithSpaceBetween(val, decimalFormat.format(entry.getValue().getBasics()), printerNumOfCharacters));
        }

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        escPosPrinter.printLineLatin("Pdv po stopama ");
        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        for (Map.Entry<String, PdvDto> entry : cacalculatePdvAndBasics.entrySet()) {

            String val = NPrintUtil.replaceCyrillicToUnicode("Po stopi " + entry.getKey() + ":");
            escPosPrinter.printLineCyrillic(textWithSpaceBetween(val, decimalFormat.format(entry.getValue().getPdv()), printerNumOfCharacters));
        }

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

    }

    /**
     * Builds the same report as makeContent as plain text with "\n" after each row and no styles,
     * for printImage or the A4 report. It also adds trailing lines for the "Avans", "Predracun"
     * and "Refundacija" totals, which the line-by-line form does not print.
     */
    private StringBuilder makeContent1(String type, String posCode) throws IOException {

        Date date = fromWd.getDate();

        String reportDate = Settings.getDateFromatter().format(date);
        String header = "PRESEK STANJA";
        if (type.equals("endDay")) {
            header = "KRAJ DANA";
        }
        if (type.equals("period")) {

            header = "PERIODICNI";

            reportDate = Settings.getDateFromatter().format(fromWd.getDate()) + "-"
                    + Settings.getDateFromatter().format(toWd.getDate());
        }
        if (type.equals("dnevni")) {

            header = "DNEVNI IZVEŠTAJ";

            reportDate = Settings.getDateFromatter().format(fromWd.getDate()) + "-"
                    + Settings.getDateFromatter().format(toWd.getDate());
        }

        String pattern = "###,##0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);

        Izvestaji.differentCurrentSale(connection, fromWd.getWorkDayID(), toWd.getWorkDayID());
        Map<String, Double> currentSale = Izvestaji.currentSale(connection, fromWd.getWorkDayID(), toWd.getWorkDayID(), Integer.parseInt(posCode));
        Map<String, Double> rateSale = Izvestaji.vatRateSale(connection, fromWd.getWorkDayID(), toWd.getWorkDayID(), Integer.parseInt(posCode));

        String vatCode = vatCode(rateSale);

        Map<String, Double> ratePdv = Izvestaji.vatRatePdv(connection, vatCode);

        Map<String, PdvDto> cacalculatePdvAndBasics = calculatePdvAndBasics(ratePdv, rateSale);

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");
        stringBuilder.append((makeMultiRowContent("PIB:" + ob.getPIB(), printerNumOfCharacters)) + "\n");
        stringBuilder.append((makeMultiRowContent(ob.getName(), printerNumOfCharacters)) + "\n");

        stringBuilder.append((makeMultiRowContent(address.getAddress(), printerNumOfCharacters)) + "\n");
        stringBuilder.append((makeMultiRowContent(address.getCity(), printerNumOfCharacters)) + "\n");

        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");
        // The title is centred but not styled here, since the text carries no printer formatting.
        stringBuilder.append(contentInTheMiddle(header + " " + reportDate, printerNumOfCharacters) + "\n");
        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        stringBuilder.append(textWithSpaceBetween("Gotovina:", decimalFormat.format(currentSale.get("Gotovina")), printerNumOfCharacters) + "\n");
        stringBuilder.append(textWithSpaceBetween("Kartica:", decimalFormat.format(currentSale.get("Platna Kartica")), printerNumOfCharacters) + "\n");
        stringBuilder.append(textWithSpaceBetween("Cek:", decimalFormat.format(currentSale.get("Ček")), printerNumOfCharacters) + "\n");
        Double value = currentSale.get("Prenos na račun") != null ? currentSale.get("Prenos na račun") : currentSale.get("Faktura");
        // If formatting this value throws, the Faktura row is dropped and the rest of the report
        // is still built; the Ostalo row below is handled the same way.
        try{
        stringBuilder.append(textWithSpaceBetween("Faktura:", decimalFormat.format(value), printerNumOfCharacters) + "\n");
        }catch(Exception e){}
        stringBuilder.append(textWithSpaceBetween("Vaučer:", decimalFormat.format(currentSale.get("Vaučer")), printerNumOfCharacters) + "\n");
        stringBuilder.append(textWithSpaceBetween("Instant placanje:", decimalFormat.format(currentSale.get("Instant plaćanje")), printerNumOfCharacters) + "\n");
        try{
        stringBuilder.append(textWithSpaceBetween("Ostalo:", decimalFormat.format(currentSale.get("Ostalo")), printerNumOfCharacters) + "\n");
        }catch(Exception e){}

        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        stringBuilder.append(textWithSpaceBetween("Ukupno:", decimalFormat.format((currentSale.get("Ukupno"))), printerNumOfCharacters) + "\n");

        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        for (Map.Entry<String, Double> entry : rateSale.entrySet()) {

            String val = NPrintUtil.replaceCyrillicToUnicode("Po stopi " + entry.getKey() + ":");
            stringBuilder.append(textWithSpaceBetween(val, decimalFormat.format(entry.getValue()), printerNumOfCharacters) + "\n");
        }
        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        stringBuilder.append("Osnovice po stopama " + "\n");
        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        for (Map.Entry<String, PdvDto> entry : cacalculatePdvAndBasics.entrySet()) {

            String val = NPrintUtil.replaceCyrillicToUnicode("Po stopi " + entry.getKey() + ":");
            stringBuilder.append(textWithSpaceBetween(val, decimalFormat.format(entry.getValue().getBasics()), printerNumOfCharacters) + "\n");
        }

        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        stringBuilder.append("Pdv po stopama " + "\n");
        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");

        for (Map.Entry<String, PdvDto> entry : cacalculatePdvAndBasics.entrySet()) {

            String val = NPrintUtil.replaceCyrillicToUnicode("Po stopi " + entry.getKey() + ":");
            stringBuilder.append(textWithSpaceBetween(val, decimalFormat.format(entry.getValue().getPdv()), printerNumOfCharacters) + "\n");
        }
        stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");
        
        // These rows are marked with '*' and separated by '=' lines; the last one has no closing
        // separator.
        stringBuilder.append(textWithSpaceBetween("*Avans uplaceno :", decimalFormat.format(currentSale.get("Avans")), printerNumOfCharacters) + "\n");
         stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");
         
        stringBuilder.append(textWithSpaceBetween("*Predracun uplaceno :", decimalFormat.format(currentSale.get("Predracun")), printerNumOfCharacters) + "\n");
         stringBuilder.append(makeLineWithString("=", printerNumOfCharacters) + "\n");
         
        stringBuilder.append(textWithSpaceBetween("*Refundacija :", decimalFormat.format(currentSale.get("Refundacija")), printerNumOfCharacters) + "\n");
         

        return stringBuilder;
    }

    /**
     * Joins rateSale's keys with commas in the map's iteration order and then removes the trailing
     * comma, so keys A and B give "A,B".
     */
    private String vatCode(Map<String, Double> rateSale) {

        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, Double> entry : rateSale.entrySet()) {

            stringBuilder.append(entry.getKey() + ",");
        }
        // The length check skips deleteCharAt when the map is empty and no comma was appended.
        if (stringBuilder.toString().length() >= 1) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * For each rate in ratePdv, VAT is that rate's factor times its sales, and the base is sales
     * minus VAT. With factor 0.2 and sales 120.00, VAT is 24.00 and the base is 96.00. Every
     * ratePdv key must also be in rateSale, because its value is unboxed for the multiplication.
     */
    private Map<String, PdvDto> calculatePdvAndBasics(Map<String, Double> ratePdv, Map<String, Double> rateSale) {

        // Commons HashedMap keeps no sorted order, so the printed base and VAT sections follow its
        // iteration order.
        Map<String, PdvDto> map = new HashedMap();

        for (Map.Entry<String, Double> entry : ratePdv.entrySet()) {

            PdvDto pdvDto = new PdvDto();

            pdvDto.setPdv(entry.getValue() * rateSale.get(entry.getKey()));
            pdvDto.setBasics(rateSale.get(entry.getKey()) - pdvDto.getPdv());
            // The keys from ratePdv are already unique, so putIfAbsent stores one PdvDto per rate.
            map.putIfAbsent(entry.getKey(), pdvDto);
        }
        return map;
    }

    /**
     * The text-based forms need stampa to equal "true" (null counts as false) and a printer server
     * name that does not contain "EPSON", compared in upper case. Otherwise makeContent prints
     * line by line. type and posCode are passed unchanged to the builders.
     */
    public void printContent(String type, String posCode, String stampa) throws IOException {

        if ("true".equals(stampa) && !escPosPrinter.getPrinterServerName().toUpperCase().contains("EPSON")) {
            
            if (printA4) {

                // Same title choice as in makeContent, repeated here because the A4 report gets
                // the title as its first line, ahead of the built text.
                String header = "PRESEK STANJA";
                if (type.equals("endDay")) {
                    header = "KRAJ DANA";
                }
                if (type.equals("period")) {
                    header = "PERIODICNI";
                }

                if (type.equals("dnevni")) {
                    header = "DNEVNI IZVEŠTAJ";
                }

                Map<String, Object> reportResources = new HashMap<>();

                // makeContent1 runs here, so the A4 report makes the same queries; its text also
                // carries its own centred title below this one.
                reportResources.put("typeBill", header+"\n" + this.makeContent1(type, posCode));
                reportResources.put("controller", screensController);

                // The report's window owner is taken from the controller's root node scene.
                JasperStarter starter = new JasperStarter(reportResources, path, screensController.getRoot().getScene().getWindow());
                // The A4 form leaves escPos open; only the printer forms cut and close it.
                starter.createReportCollectionDataSource(screensController.getRoot().getScene().getWindow());
            } else {
                StringBuilder sales = makeContent1(type, posCode);

                // The whole text block goes through printImage at width printerNumOfCharacters,
                // with the null and empty-StringBuilder arguments passed as they stand.
                escPosPrinter.printImage(sales, null, printerNumOfCharacters, escPos, null, new StringBuilder());
                // Five blank lines feed the paper past the cutter before the full cut; escPos is
                // closed after that.
                escPosPrinter.printBlankLines(5);
                escPos.cut(EscPos.CutMode.FULL);
                escPos.close();

            }
        } else {
            this.makeContent(type, posCode);

            escPosPrinter.printBlankLines(5);
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();

        }

    }

}
