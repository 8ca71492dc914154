/*
 * Contract for receipt printers on ESC/POS: text with an explicit table and charset or with the
 * preset Latin and Cyrillic ones, line feeds, model checks on the printer server name, and
 * printing a whole receipt as an image. EscPosPrinterStandard implements each method, and its
 * constructor ties the presets to the server name.
 */
package rs.dorvenor.master.PosPrint.escpos;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.Style;

import java.io.IOException;

public interface IEscPosPrinter {

    public void printBlankLine() throws IOException;

    public void printBlankLines(int lineCount) throws IOException;

    /**
     * codePageTable selects the printer table and charsetName encodes the text, so the two must
     * describe the same characters.
     */
    public void print(String value, Integer codePageTable, String charsetName) throws IOException;

    public void printLatin(String value) throws IOException;

    public void printCyrillic(String value) throws IOException;

    public void printLineLatin(String value) throws IOException;

    public void printLineCyrillic(String value) throws IOException;

    public void printLineAutoDetect(String value) throws IOException;

    public void printLine(String value, Integer codePageTable, String charsetName) throws IOException;

    public void printWithStyle(String value, Integer codePageTable, String charsetName, Style style) throws IOException;

    public void printLineWithStyle(String value, Integer codePageTable, String charsetName, Style style) throws IOException;

    public void printLineLatinWithStyle(String value, Style style) throws IOException;

    public void setCyrCodePage(int cyrCodePage);

    public void setCyrCharsetName(String cyrCharsetName);

    public EscPos getEscPos();

    /**
     * @return the printerServerName
     */
    public String getPrinterServerName();

    /**
     * @param printerServerName the printerServerName to set
     */
    public void setPrinterServerName(String printerServerName);

    public boolean isPrinterTrader();

    public boolean isPrinterBirchCPQ1UN();

    public boolean isPrinterBirchA530();

    /**
     * In EscPosPrinterStandard, false makes the line methods flush and reinitialize the printer
     * before each line.
     */
    public boolean canPrintCyrAndLatInOneLine();

    /**
     * endBill may be null for text only. In EscPosPrinterStandard the escPos argument, not
     * getEscPos(), receives the output, and failures are caught there rather than thrown.
     */
    public void printImage(StringBuilder sb, String endBill, int numberCharset, EscPos escPos, String invoice, StringBuilder stringBuilder);

}
