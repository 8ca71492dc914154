/*
 * Sends receipt output to an ESC/POS printer, either as encoded text under a chosen printer
 * character table or as one rendered raster image. The constructor reads the printer server name
 * to pick the Latin and Cyrillic table numbers and their Java charsets. The text methods use these
 * fields, and for Trader and Birch models they flush and reinitialize the printer before each
 * line. The image path goes printImage, then printImage1, then one of the convert methods.
 * printImage1 prints an optional centered logo first, and the drawn receipt goes out through
 * ImageHelper with a threshold bitonal conversion.
 */
package rs.dorvenor.master.PosPrint.escpos;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import rs.dorvenor.master.PosPrint.CodePageConverterUtil;
import rs.dorvenor.master.helper.ImageHelper;
import rs.dorvenor.master.utility.FormaterUtil;

public class EscPosPrinterStandard implements IEscPosPrinter {

    /**
     * Matched against the upper-cased printerServerName, so the match ignores case and may occur
     * anywhere in the name.
     */
    private static final String PRINTER_NAME_TRADER = "TRADER";
    private static final String PRINTER_NAME_BIRCH_A530 = "BIRCH-A530";
    private static final String PRINTER_NAME_BIRCH_CPQ1UN = "BIRCH-CPQ1UN";
    public static final String PRINTER_NAME_EPSON = "EPSON";

    private final EscPos escPos;
    /**
     * Used only by print(String) and printLine(String); no code here assigns these two fields
     * again, so they stay CP852 Latin2.
     */
    private int defaultCodePage = EscPos.CharacterCodeTable.CP852_Latin2.value;
    private String defaultCharsetName = EscPos.CharacterCodeTable.CP852_Latin2.charsetName;
    /**
     * Each table number is paired with the charset that encodes text for it; the constructor and
     * the setters may replace both.
     */
    private int latinCodePage = EscPos.CharacterCodeTable.CP852_Latin2.value;
    private String latinCharsetName = EscPos.CharacterCodeTable.CP852_Latin2.charsetName;
    private int cyrCodePage = 36;
    private String cyrCharsetName = "cp855";
    /**
     * May be null; then every isPrinter check returns false and canPrintCyrAndLatInOneLine returns
     * true.
     */
    private String printerServerName;

    /**
     * Keeps the field defaults: the CP852 table for Latin and table 36 with cp855 for Cyrillic,
     * with no server name.
     */
    public EscPosPrinterStandard(EscPos escPos) {
        this.escPos = escPos;
    }

    public EscPosPrinterStandard(EscPos escPos, String printerServerName) {
        this.escPos = escPos;

        // Stored before the model checks, because the isPrinter methods read this field.
        this.printerServerName = printerServerName;
        // Code page tables differ per printer model
        if (isPrinterTrader()) {
            this.latinCodePage = 32;
            this.latinCharsetName = "cp852";
            this.cyrCodePage = 38;
            this.cyrCharsetName = "cp855";
        }
        if (isPrinterBirchCPQ1UN()) {
            this.latinCodePage = 18;
            this.latinCharsetName = "cp852";
            this.cyrCodePage = 60;
            this.cyrCharsetName = "cp855";
        }
        if (isPrinterBirchA530()) {
            this.latinCodePage = 32;
            this.latinCharsetName = "cp852";
            this.cyrCodePage = 38;
            this.cyrCharsetName = "cp855";
        }

        // Checked last, so it wins over the model branches; for example "epson-trader" first gets
        // 32/38 from the Trader branch, then ends with Latin 18/cp852 and Cyrillic 46/cp1251.
        if (printerServerName != null && printerServerName.toUpperCase().contains(PRINTER_NAME_EPSON)) {
            System.out.println("EPSON PRINTER");
            this.latinCodePage = 18;
            this.latinCharsetName = "cp852";
            this.cyrCodePage = 46;
            this.cyrCharsetName = "cp1251";
        }
    }

    @Override
    public void printBlankLine() throws IOException {
        this.printBlankLines(1);
    }

    @Override
    public void printBlankLines(int lineCount) throws IOException {
        this.escPos.feed(lineCount);
    }

    public void print(String value) throws IOException {
        printWithStyle(value, this.defaultCodePage, this.defaultCharsetName, null);
    }

    /**
     * Uses the default table rather than the Latin fields, and unlike the other line methods it
     * never resets the printer.
     */
    public void printLine(String value) throws IOException {
        printWithStyle(value, this.defaultCodePage, this.defaultCharsetName, null);
        this.escPos.writeLF("");
    }

    @Override
    public void print(String value, Integer codePageTable, String charsetName) throws IOException {
        printWithStyle(value, codePageTable, charsetName, null);
    }

    @Override
    public void printWithStyle(String value, Integer codePageTable, String charsetName, Style style) throws IOException {
        // Style bytes go out before the table select and the text, so they apply to this text and
        // to anything after it until changed.
        if (style != null) {
            byte[] configBytes = style.getConfigBytes();
            this.escPos.write(configBytes, 0, configBytes.length);
        }
        // The table is selected again on every call, so switching between Latin and Cyrillic
        // inside one line costs only another table command.
        this.escPos.setPrinterCharacterTable(codePageTable);

        // charsetName must encode for the same character set as codePageTable, as the paired Latin
        // and Cyrillic fields do.
        byte[] bytes = CodePageConverterUtil.convertToBytes(value, charsetName);
        this.escPos.write(bytes, 0, value.length());
    }

    @Override
    public void printLatin(String value) throws IOException {
        this.print(value, this.latinCodePage, this.latinCharsetName);
    }

    @Override
    public void printCyrillic(String value) throws IOException {
        this.print(value, this.cyrCodePage, this.cyrCharsetName);
    }

    @Override
    public void printLine(String value, Integer codePageTable, String charsetName) throws IOException {
        // For models that can't mix tables in one line, buffered output is flushed and ESC @
        // initialization puts the printer back to its defaults. Each line then starts clean, and
        // any earlier Style is dropped.
        if (!canPrintCyrAndLatInOneLine()) {
            this.escPos.flush();
            this.escPos.initializePrinter();
        }
        this.print(value, codePageTable, charsetName);
        this.escPos.writeLF("");
    }

    @Override
    public void printLineWithStyle(String value, Integer codePageTable, String charsetName, Style style) throws IOException {
        // Unlike printLine, this never resets the printer, so the Style stays in effect on later
        // lines.
        printWithStyle(value, codePageTable, charsetName, style);
        this.escPos.writeLF("");
    }

    @Override
    public void printLineLatinWithStyle(String value, Style style) throws IOException {
        printWithStyle(value, this.latinCodePage, this.latinCharsetName, style);
        this.escPos.writeLF("");
    }

    @Override
    public void printLineLatin(String value) throws IOException {
        // Same reset as in the three-argument printLine, done before the Latin table is selected.
        if (!canPrintCyrAndLatInOneLine()) {
            this.escPos.flush();
            this.escPos.initializePrinter();
        }
        printLatin(value);
        this.escPos.writeLF("");
    }

    @Override
    public void printLineCyrillic(String value) throws IOException {
        if (!canPrintCyrAndLatInOneLine()) {
            this.escPos.flush();
            this.escPos.initializePrinter();
        }
        printCyrillic(value);
        this.escPos.writeLF("");
    }

    @Override
    public void printLineAutoDetect(String value) throws IOException {
        // One check decides the table for the whole line, so a line that mixes scripts is encoded
        // entirely with the chosen charset.
        boolean isCyrillic = FormaterUtil.isCyrillic(value);
        if (isCyrillic) {
            printLineCyrillic(value);
        } else {
            printLineLatin(value);
        }
    }

    public int getLatinCodePage() {
        return latinCodePage;
    }

    public void setLatinCodePage(int latinCodePage) {
        this.latinCodePage = latinCodePage;
    }

    public String getLatinCharsetName() {
        return latinCharsetName;
    }

    public void setLatinCharsetName(String latinCharsetName) {
        this.latinCharsetName = latinCharsetName;
    }

    public int getCyrCodePage() {
        return cyrCodePage;
    }

    @Override
    public void setCyrCodePage(int cyrCodePage) {
        this.cyrCodePage = cyrCodePage;
    }

    public String getCyrCharsetName() {
        return cyrCharsetName;
    }

    @Override
    public void setCyrCharsetName(String cyrCharsetName) {
        this.cyrCharsetName = cyrCharsetName;
    }

    @Override
    public EscPos getEscPos() {
        return escPos;
    }

    @Override
    public String getPrinterServerName() {
        return printerServerName;
    }

    @Override
    public void setPrinterServerName(String printerServerName) {
        this.printerServerName = printerServerName;
    }

    @Override
    public boolean isPrinterTrader() {
        if (printerServerName == null) {
            return false;
        }
        return printerServerName.toUpperCase().contains(PRINTER_NAME_TRADER);
    }

    @Override
    public boolean isPrinterBirchCPQ1UN() {
        if (printerServerName == null) {
            return false;
        }
        return printerServerName.toUpperCase().contains(PRINTER_NAME_BIRCH_CPQ1UN);
    }

    @Override
    public boolean isPrinterBirchA530() {
        if (printerServerName == null) {
            return false;
        }
        return printerServerName.toUpperCase().contains(PRINTER_NAME_BIRCH_A530);
    }

    @Override
    public boolean canPrintCyrAndLatInOneLine() {
        // True for a null name, for Epson names and for any name matching none of the three listed
        // models.
        return !(isPrinterTrader() || isPrinterBirchCPQ1UN() || isPrinterBirchA530());
    }

    @Override
    public void printImage(StringBuilder sb, String endBill, int numberCharset, EscPos escPos, String invoice, StringBuilder stringBuilder) {
        // Every exception, printer IOException included, is caught and only printed, so the caller
        // gets no sign that printing failed.
        try {
            printImage1(sb.toString(), endBill, numberCharset, escPos, invoice, stringBuilder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void printImage1(String value, String endBill, int numberCharSet, EscPos escPos, String invoice, StringBuilder stringBuilder) throws IOException, Exception {
        // getLogo may return null; when it doesn't, the logo is printed centered before the
        // receipt image.
        BufferedImage logo = SliceImage.getLogo();
        System.out.println("logo vrednost");
        if (logo != null) {
            System.out.println("Stampa logoa");
            convertImage(logo, escPos, EscPosConst.Justification.Center);
        }

        // A non-null endBill chooses the full layout with QR code, barcode and footer; a null
        // endBill renders only the text.
        BufferedImage imageBufferedImage = endBill != null ? convert(value, endBill, numberCharSet, escPos, invoice, stringBuilder) : convert(value, numberCharSet, escPos);

        RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
        imageWrapper.setJustification(EscPosConst.Justification.Left_Default);

        Bitonal algorithm = new BitonalThreshold();
        if (logo != null) {
            // When a logo was printed, the width given to ImageHelper is the receipt width plus
            // the logo width.
            ImageHelper helper = new ImageHelper(imageBufferedImage.getWidth() + logo.getWidth());
            helper.write(escPos, imageBufferedImage, imageWrapper, algorithm);
        } else {
            ImageHelper helper = new ImageHelper(imageBufferedImage.getWidth());
            helper.write(escPos, imageBufferedImage, imageWrapper, algorithm);
        }
    }

    public BufferedImage generateQRCodeImage(String barcodeText) throws Exception {
        QRCodeWriter barcodeWriter = new QRCodeWriter();
        // Asks for 450 by 450 pixels; convert uses this size when numberCharSet is 35 or more, and
        // the 444-pixel version below that.
        BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, 450, 450);
        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    public static BufferedImage generateCode93BarcodeImage(String barcodeText) throws Exception {
        // Encodes the invoice string as Code 93 at 450 by 100 pixels; convert stacks it under the
        // QR code.
        BitMatrix bitMatrix = new MultiFormatWriter().encode(barcodeText, BarcodeFormat.CODE_93, 450, 100);
        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    public BufferedImage convert(String text, String endBill, int numberCharSet, EscPos escPos, String invoice, StringBuilder stringBuilder) throws Exception {

        String[] endBillLines = endBill.split("\n");
        String[] text_array = text.split("[\n]");
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();

        int fontSize = 24;
        if (numberCharSet <= 30) {
            fontSize = 24;
        }
        Font font = new Font("Consolas", Font.PLAIN, fontSize);

        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        // The width comes only from the longest text line in the plain font; anything drawn past
        // that width falls outside the image.
        int width = (int) font.getStringBounds(getLongestLine(text_array), frc).getWidth();
        int lines = getLineCount(text);
        //generise sliku 
        BufferedImage imageBufferedImage;

        if (numberCharSet < 35) {
            imageBufferedImage = generateQRCodeImage57(endBillLines[0]);
        } else {
            imageBufferedImage = generateQRCodeImage(endBillLines[0]);
        }

        BufferedImage imageBarCode = generateCode93BarcodeImage(invoice);
        int hightQ = imageBufferedImage.getHeight() + imageBarCode.getHeight();

        // Example: font height 28, 20 lines, a 450-pixel QR image and a 100-pixel barcode give
        // 28*20+550 = 1110. Add 70 when endBill has more than three lines and 100 for a non-empty
        // footer; the height then loses 7 per line, so 1110-140 = 970.
        int height = fm.getHeight() * lines + hightQ;
        if (endBillLines.length > 3) {
            height = height + 70;
        }

        if (stringBuilder != null && !stringBuilder.toString().isEmpty()) {
            height = height + 100;
        }
        g2d.dispose();

        img = new BufferedImage(width, height - lines * 7, BufferedImage.TYPE_INT_ARGB);
        g2d = img.createGraphics();
        g2d.setFont(font);
        fm = g2d.getFontMetrics();
        g2d.setColor(Color.BLACK);
        int y = 1;
        boolean fisklaniRacun = false;
        // Baselines step by the ascent, not the full font height, so line i sits at ascent*i; this
        // tighter spacing is what the 7-per-line cut in the height allows for.
        for (int i = 1; i <= lines; i++) {
            y = fm.getAscent() * i;
            // A total line is drawn bold at 30 when numberCharSet is 40 or more, else at 25. The
            // next plain line sets the base font back.
            if (text_array[i - 1].contains("Ukupan iznos:")) {
                if (numberCharSet >= 40) {
                    g2d.setFont(new Font("Consolas", Font.BOLD, 30));
                } else {
                    g2d.setFont(new Font("Consolas", Font.BOLD, 25));
                }
                g2d.drawString(text_array[i - 1], 0, y);
            } else {
                if (text_array[i - 1].contains("FISKALNI RAČUN")) {
                    fisklaniRacun = true;
                }
                // i >= 2 keeps a match on the first line in the plain font; the bold size is 26 up
                // to numberCharSet 30 and 27 above.
                if (text_array[i - 1].contains("OVO NIJE FISKALNI RAČUN") && i >= 2) {
                    if (numberCharSet <= 30) {
                        g2d.setFont(new Font("Consolas", Font.BOLD, 26));
                    } else {
                        g2d.setFont(new Font("Consolas", Font.BOLD, 27));
                    }
                    g2d.drawString(text_array[i - 1], 0, y);
                } else {
                    g2d.setFont(font);
                    g2d.drawString(text_array[i - 1], 0, y);
                }
            }
        }
        System.out.println("Vrednost 1.y je " + y);
        RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
        imageWrapper.setJustification(EscPosConst.Justification.Center);

        // x for the QR code and the barcode: 50 pixels in, or -30 for numberCharSet up to 30,
        // which starts them left of the image edge.
        int xValue = 50;
        if (numberCharSet <= 30) {
            xValue = -30;
        }
        //+++++++++++++++++++++++++Dodajem sliku
        g2d.drawImage(imageBufferedImage, xValue, (y - 5), null);
        g2d.drawString(endBillLines[1], 0, y + hightQ - 100);
        // With exactly three lines, the third starts at xValue - 100, so at -50 when xValue is 50.
        if (endBillLines.length == 3) {
            System.out.println("Vrednost niza je 3" + endBillLines[2]);
            g2d.drawString(endBillLines[2], xValue - 100, y + hightQ - 20);
        }
        // With more than three lines, lines from index 2 on are drawn 30 pixels apart and y keeps
        // moving, which shifts the footer, image and barcode below them down.
        if (endBillLines.length > 3) {
            y = y + hightQ - 20;
            for (int i = 2; i < endBillLines.length; i++) {
                g2d.drawString(endBillLines[i], xValue, y);
                y = y + 30;
            }
        }
        System.out.println("Vrednost 2.y je " + y);
        boolean isAvans = false;
        // Kreiram ostatak za avanse
        if (stringBuilder != null && !stringBuilder.toString().isEmpty() && text != null && !text.contains("REFUNDACIJA")) {

            int z = y + hightQ - 60;
            lines = getLineCount(stringBuilder.toString());
            text_array = stringBuilder.toString().split("[\n]");

            // y is reassigned on each pass, so the +30 only carries out of the loop after the last
            // footer line, where it shifts the later drawing.
            for (int i = 1; i <= lines; i++) {
                y = fm.getAscent() * i + z;
                g2d.setFont(font);
                g2d.drawString(text_array[i - 1], 0, y);
                y = y + 30;
            }
            isAvans = true;
            System.out.println("Usao u deo za kreiranje footera " + y);
        }
        //+++++++++++++++++++++++++Dodajem sliku
        int imageX = 85;
        if (numberCharSet <= 30) {
            imageX = 7;
        }
        // Drawn at x 85, or at x 7 for numberCharSet up to 30, at the height y + hightQ - 90.
        BufferedImage image = SliceImage.getImage(SliceImage.sampleImages.big_image_576);
        g2d.drawImage(image, imageX, y + hightQ - 90, null);

        System.out.println("Vrednost 3.y je " + y + hightQ);
        // With a footer the barcode goes 50 pixels below it. Without one, it is drawn only when
        // endBill has at most three lines, so longer endBill text gets no barcode.
        if (isAvans) {
            System.out.println("fiskalni racuni");
            g2d.drawImage(imageBarCode, xValue, (y + 50), null);
        } else if (endBillLines.length <= 3) {
            if (!fisklaniRacun || fisklaniRacun) {
                g2d.drawImage(imageBarCode, xValue, (y + hightQ - 20), null);
            }
        }
        System.out.println("Stampa u toku" + imageX);
        g2d.dispose();
        return img;
    }

    /**
     * Prints one image on its own at the given alignment; the logo uses it with Center.
     */
    private void convertImage(BufferedImage imageBufferedImage, EscPos escPos, EscPosConst.Justification justification) throws IOException {
        RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
        imageWrapper.setJustification(justification);
        Bitonal algorithm = new BitonalThreshold();
        ImageHelper helper = new ImageHelper(imageBufferedImage.getWidth());
        helper.write(escPos, imageBufferedImage, imageWrapper, algorithm);
    }

    private BufferedImage generateQRCodeImage57(String barcodeText) throws WriterException {
        System.out.println("Qr code 57");
        QRCodeWriter barcodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, 444, 444);

        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    /**
     * Renders the text alone. The font is 23 for numberCharSet up to 30 and 24 above, the width is
     * the longest line plus 10, and the height loses 7 per line as in the full layout.
     */
    public BufferedImage convert(String text, int numberCharSet, EscPos escPos) throws Exception {
        String[] text_array = text.split("[\n]");
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        int fontSize = 24;
        if (numberCharSet <= 30) {
            fontSize = 23;
        }
        Font font = new Font("Consolas", Font.PLAIN, fontSize);
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        int width = (int) font.getStringBounds(getLongestLine(text_array), frc).getWidth() + 10;
        int lines = getLineCount(text);
        int height = fm.getHeight() * lines;
        g2d.dispose();
        img = new BufferedImage(width, height - lines * 7, BufferedImage.TYPE_INT_ARGB);
        g2d = img.createGraphics();
        g2d.setFont(font);
        fm = g2d.getFontMetrics();
        g2d.setColor(Color.BLACK);
        int y = 1;
        for (int i = 1; i <= lines; i++) {
            y = fm.getAscent() * i;
            g2d.drawString(text_array[i - 1], 0, y);
        }
        g2d.dispose();
        return img;
    }

    /**
     * String.split drops trailing empty parts, so "a\nb\n\n" counts 2 and "" counts 1; callers
     * index the split array with this count, so both must split the same way.
     */
    public static int getLineCount(String text) {
        return text.split("[\n]").length;
    }

    /**
     * Compares char counts and keeps the earlier line on a tie; arr must have at least one
     * element, or arr[0] throws.
     */
    private static String getLongestLine(String[] arr) {
        String max = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (max.length() < arr[i].length()) {
                max = arr[i];
            }
        }
        return max;
    }

}
