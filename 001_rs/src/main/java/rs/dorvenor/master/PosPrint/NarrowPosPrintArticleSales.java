/*
 * Prints a per-article sales report for the last open work day on an ESC/POS receipt printer. The
 * constructor reads that work day's dates and the printer width, and printContent then picks one
 * of two renderers. When stampa is "true" and the server name lacks EPSON, makeContent1 builds the
 * report as text that is printed as an image. Otherwise makeContent sends styled lines one at a
 * time. Both paths end by feeding blank lines, cutting the paper and closing the stream, so an
 * instance prints once.
 */
package rs.dorvenor.master.PosPrint;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.Style;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

import rs.dorvenor.master.PosPrint.escpos.EscPosPrinterStandard;
import rs.dorvenor.master.PosPrint.escpos.IEscPosPrinter;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.fical.Izvestaji;

public class NarrowPosPrintArticleSales extends ContentProporties {

    IEscPosPrinter escPosPrinter;
    private EscPos escPos;
    private Date lastOpenedWorkDay;
    private Date from;
    private Connection connection;
    private Style style;
    private int printerNumOfCharacters;

    public NarrowPosPrintArticleSales(EscPos escPos, ScreensController controller, Printer printer) {
        this.escPos = escPos;
        // getLastOpenWD is called twice: its date keys the article-sales query, and its dateFrom
        // is only formatted into the report header.
        this.lastOpenedWorkDay = WorkDay.getLastOpenWD(controller).getDate();
        this.from = WorkDay.getLastOpenWD(controller).getDateFrom();
        this.connection = controller.getSettings().getConnection();

        style = new Style().setFontSize(Style.FontSize._1, Style.FontSize._2).setBold(true);
        printerNumOfCharacters = printer.getNumOfCharacters();

        escPosPrinter = new EscPosPrinterStandard(escPos, printer.getServerName());
    }

    private void makeContent() throws  IOException {
        String pattern = "###,##0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);

        String reportDate = Settings.getDateFromatter().format(from);
        String[] values = null;
        String name = "";
        String quantity = "";
        String value = "";
        Double sum = 0.0;

        // Each value array holds the name at 0, quantity at 1, price at 2 and line value at 3, as
        // strings with a decimal point.
        Map<Long, String[]> currentSaleWithArticles = Izvestaji.currentSaleWithArticles(connection, lastOpenedWorkDay);

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));
        escPosPrinter.printLineLatinWithStyle(contentInTheMiddle("PROMET PO ARTIKLIMA", printerNumOfCharacters), style);
        escPosPrinter.printLineLatinWithStyle(contentInTheMiddle(reportDate, printerNumOfCharacters), style);

        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));

        for(Map.Entry<Long, String[]> entry: currentSaleWithArticles.entrySet()) {
            values = entry.getValue();
            name = values[0]; //Naziv artikla
            // Points become commas for display only. The sum parses the raw values[3], because
            // Double.parseDouble needs a point: "12.50" adds 12.5 while "12,50" is printed.
            quantity = values[1].replace('.', ','); //Kolicina
            value = values[3].replace('.', ','); //Vrednost
            sum = sum + Double.parseDouble(values[3]); //Ukupna vrednost, koristicemo za stampu poslednjeg reda

            escPosPrinter.printLineLatinWithStyle(textWithSpaceBetween(name, quantity, printerNumOfCharacters), style);
            escPosPrinter.printLineLatinWithStyle(" " + value , style);
            escPosPrinter.printLineLatin(makeLineWithChar('-', printerNumOfCharacters));
        }
        // The pattern ###,##0.00 gives grouping and exactly two decimals, using the default
        // locale's separators; for example, 1234.5 becomes 1,234.50 under an English locale.
        String sumValue = decimalFormat.format(sum);
        escPosPrinter.printLineLatinWithStyle(textWithSpaceBetween(" Ukupno:", sumValue, printerNumOfCharacters), style);
        escPosPrinter.printLineLatin(makeLineWithChar('=', printerNumOfCharacters));
    }

    private StringBuilder makeContent1() throws  IOException {
        String pattern = "###,##0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);

        String reportDate = Settings.getDateFromatter().format(from);
        String[] values = null;
        String name = "";
        String quantity = "";
        String value = "";
        String price = "";
        Double sum = 0.0;

        Map<Long, String[]> currentSaleWithArticles = Izvestaji.currentSaleWithArticles(connection, lastOpenedWorkDay);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(makeLineWithChar('=', printerNumOfCharacters) + "\n");
        stringBuilder.append(contentInTheMiddle("PROMET PO ARTIKLIMA", printerNumOfCharacters) + "\n");
        stringBuilder.append(contentInTheMiddle(reportDate, printerNumOfCharacters) + "\n");
        stringBuilder.append(makeLineWithChar('=', printerNumOfCharacters) + "\n");

        for(Map.Entry<Long, String[]> entry: currentSaleWithArticles.entrySet()) {
            values = entry.getValue();
            name = values[0]; //Naziv artikla
            price = values[2].replace('.', ','); //Cena
            quantity = values[1].replace('.', ','); //Kolicina
            // Whole quantities lose their decimal part: "2.0" becomes "2,0", splits into 2 and 0,
            // and prints as 2, while "2.50" stays "2,50".
            String[] quantityTemp = quantity.split(",");
            if(quantityTemp[1].equals("0")) {
                quantity = quantityTemp[0];
            }
            value = values[3].replace('.', ','); //Vrednost
            sum = sum + Double.parseDouble(values[3]); //Ukupna vrednost

            //Prelomi u sledeci red ako je tekst duzi od limita stampaca

            StringBuilder stringBuilder1 = new StringBuilder();
            // Names up to width minus one characters are kept whole, and longer ones are split
            // once. For example, at width 30 a 35-character name prints its first 29 characters on
            // one line and the remaining 6 on the next.
            stringBuilder1.append((name.length() <= (printerNumOfCharacters - 1))?name:name.substring(0, printerNumOfCharacters - 1) + "\n");
            if(name.length() > (printerNumOfCharacters - 1)) {
                stringBuilder1.append(name.substring((printerNumOfCharacters - 1), name.length())+"\n");
            }
            stringBuilder.append(stringBuilder1.toString() + "\n");

            // The left side shows quantity times price, such as "  2 X 150,00", and
            // textWithSpaceBetween joins the line value onto the same line.
            String row = "  " + quantity + " X " + price;

            stringBuilder.append(textWithSpaceBetween(row, value, printerNumOfCharacters) + "\n\n");
            stringBuilder.append(makeLineWithChar('-', printerNumOfCharacters) + "\n");
        }
        String sumValue = decimalFormat.format(sum);
        stringBuilder.append(textWithSpaceBetween(" Ukupno:", sumValue, printerNumOfCharacters) + "\n");
        stringBuilder.append(makeLineWithChar('=', printerNumOfCharacters) + "\n");
        return  stringBuilder;
    }

    public void printContent(String stampa) throws IOException {
        // stampa must equal "true" exactly, case included, and the server name is upper-cased so
        // EPSON matches in any case.
        if("true".equals(stampa) && !escPosPrinter.getPrinterServerName().toUpperCase().contains("EPSON")) {
            // The image width is clamped to two sizes: widths under 40 become 30, and 40 or more
            // become 40, so a 48-character printer renders at 40.
            if(printerNumOfCharacters < 40 ) {
                printerNumOfCharacters = 30;
            } else {
                printerNumOfCharacters = 40;
            }

            escPosPrinter.printImage(makeContent1(), null, printerNumOfCharacters, escPos, null, new StringBuilder());

            escPosPrinter.printBlankLines(5);
            // Cutting and closing end the job, and the stream is never reopened, so printContent
            // must run only once per instance.
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();
        } else {
            makeContent();
            escPosPrinter.printBlankLines(5);
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();
        }
    }

}
