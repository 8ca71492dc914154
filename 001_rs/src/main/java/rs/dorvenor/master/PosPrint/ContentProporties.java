/*
 * Lays out fixed-width receipt text. It provides padded two-column lines, centered and
 * right-aligned text, wrapping into rows, separator lines, payment method labels and removal of
 * Serbian diacritics. Most width arguments count printer characters, and several results come out
 * one or two characters shorter than that width. convertTextToGraphic renders finished text into
 * an image.
 */
package rs.dorvenor.master.PosPrint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import rs.dorvenor.master.utility.NPrintUtil;

public class ContentProporties {

    /**
     * Repeats the string numOfCharacters - 1 times, so "-" with 5 gives "----"; a count of 1 or
     * less gives "".
     */
    protected String makeLineWithString(String string, int numOfCharacters){
        StringBuilder sb = new StringBuilder();

        for(int i=0; i < numOfCharacters-1; i++){
            sb.append(string);
        }

        return sb.toString();
    }

    /**
     * The layout width is 15, or 12 when the line holds 30 characters or fewer.
     */
    public String taxMarkNameLineImage(String mark, String name, int numberChar) {
        int value = 15;
        if (numberChar <= 30) {
            value = 12;
        }
        return textWithSpaceBetween(mark, name, value);
    }

    /**
     * The width grows with the rate's length, so the vat always ends at the same distance after
     * the rate. With rate "20%" on a 40-character line the width is 17.
     */
    public String taxRateVatLineImage(String rate, String vat, int numberChar) {
        int value = 14;
        if (numberChar <= 30) {
            value = 10;
        }
        int rLength = rate.length();
        return textWithSpaceBetween(rate, vat, rLength + value);
    }

    /**
     * The line is one character shorter than the printer width; 32 gives 31 characters.
     */
    public String makeLineWithChar(char lineChar, int printerNumOfCharacters) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < printerNumOfCharacters - 1; i++) {
            sb.append(lineChar);
        }

        return sb.toString();
    }

    /**
     * Right-justifies in a field of half the free space plus the content length minus 1, so the
     * text gets padding only on the left. For width 32 and "ABC": 29 / 2 = 14, plus 3, minus 1,
     * gives 16, that is 13 spaces and "ABC".
     */
    public String contentInTheMiddle(String content, int printerNumOfCharacters){
        int numOfChars = ((printerNumOfCharacters - content.length()) / 2) + content.length() -1;
        return String.format("%"+numOfChars+"s", content);
    }

    /**
     * Right-justifies in width - 2; width 32 and "Total" give 25 spaces then "Total". Longer
     * content is not cut.
     */
    public String contentAtTheEnd(String content, int printerNumOfCharacters) {
        int numOfChars = printerNumOfCharacters - 2;
        return String.format("%" + numOfChars + "s", content);
    }

    /**
     * Content longer than the width is cut into chunks of width - 2 characters, each with a
     * leading space, separated by "\n". Width 10 with 20 characters gives chunks of 8, 8 and 4.
     * Empty content returns "", and the width must be above 2 for each pass to shorten the
     * content.
     */
    public String makeMultiRowContent(String content, int printerNumOfCharacters) {
        StringBuilder multiContent = new StringBuilder();

        while(content.length() != 0){
            if(content.length() > printerNumOfCharacters){
                multiContent.append(" ");
                multiContent.append(content.substring(0, printerNumOfCharacters -2));
                multiContent.append(newRow());
                content = content.substring(printerNumOfCharacters -2);
            }else {
                multiContent.append(" ");
                multiContent.append(content);
                content = "";
            }
        }

        return multiContent.toString();
    }

    public String textInTheMiddleWithSigns(String text, char sign, int printerNumOfCharaxters) {

        // An odd remainder puts the extra sign on the left: width 10 and "ABC" give "****ABC***".
        // Text longer than the width gets no signs.
        int rest = printerNumOfCharaxters - text.length();
        int before = rest / 2;
        int after = before;

        if (rest % 2 != 0) {
            before++;
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < before; i++) {
            result.append(sign);
        }
        result.append(text);
        for (int i = 0; i < after; i++) {
            result.append(sign);
        }

        return result.toString();
    }

    /**
     * Leading space plus rest - 2 padding. Example: width 15, "A" and "12" give " A" + 10 spaces +
     * "12", 15 characters in all. Too-long text gets no padding. A missing right value (a buyer
     * without address, PIB or MB) prints as empty.
     */
    public String textWithSpaceBetween(String left, String right, int printerNumOfCharaxters) {
        right = right == null ? "" : right;

        int rest = printerNumOfCharaxters - left.length() - right.length();
        StringBuilder result = new StringBuilder();
        result.append(" ");
        result.append(left);
        // Counting the leading space, the result is printerNumOfCharaxters - 1 characters long
        // whenever rest is at least 2.
        for (int i = 0; i < rest - 2; i++) {
            result.append(" ");
        }
        result.append(right);

        return result.toString();
    }


    /**
     * Same layout as textWithSpaceBetween, built by string concatenation, but a null right value
     * throws here.
     */
    public String textWithSpaceBetween1(String left, String right, int printerNumOfCharaxters) {

        int rest = printerNumOfCharaxters - left.length() - right.length();
        String result = "";
        result = result + " ";
        result = result + left;
        for (int i = 0; i < rest - 2; i++) {
            result = result + " ";
        }
        result = result + right;

        return result;
    }

    /**
     * The line ends 14 characters after its start plus the quantity's length, so the sum is
     * right-aligned just after the quantity. Quantity "2" and sum "150.00" give " 2", 7 spaces,
     * then "150.00".
     */
    public String qunatitySumLine(String quantity, String sum, int numberChar) {
        int qLength = quantity.length();
        return textWithSpaceBetween(quantity, sum, qLength + 15);
    }

    /**
     * A width of 14 right-aligns the price so that the line is 13 characters long.
     */
    public String priceLine(String empty, String price) {
        return textWithSpaceBetween(empty, price, 14);
    }

    public String taxMarkNameLine(String mark, String name) {
        return textWithSpaceBetween(mark, name, 15);
    }

    public String taxRateVatLine(String rate, String vat) {
        int rLength = rate.length();
        // Like taxRateVatLineImage with a fixed offset of 12: the vat ends at the same distance
        // after the rate whatever the rate's length.
        return textWithSpaceBetween(rate, vat, rLength + 12);
    }

    public String formatOnThree(double value) {
        return NPrintUtil.decimalFormatOnThree(value);
    }

    public String formatOnTwo(double value) {
        return NPrintUtil.decimalFormatOnTwoWithZero(value);
    }

    /**
     * Keys match without regard to case; an unknown key gives "", and a null key throws.
     */
    public String methodName(String key) {
        if (key.toLowerCase().equals("cash")) {
            return "Gotovina:";
        } else if (key.toLowerCase().equals("card")) {
            return "Platna Kartica:";
        } else if (key.toLowerCase().equals("check")) {
            return "Cek:";
        } else if (key.toLowerCase().equals("wiretransfer")) {
            return "Prenos na račun:";
        } else if (key.toLowerCase().equals("voucher")) {
            return "Vaucer:";
        } else if (key.toLowerCase().equals("mobilemoney")) {
            return "Instant placanje:";
        } else if (key.toLowerCase().equals("other")) {
            return "Drugo bezgotovinsko plaćanje:";
        } else {
            return "";
        }
    }

    public String newRow() {
        return "\n";
    }

    /**
     * replaceAll takes a regex, but these letters have no special meaning in one. "Đ" and "đ"
     * become two letters, so the result can be longer than the input.
     */
    public String clearFromEasternLatinChars(String input){

        input = input.replaceAll("Č","C");
        input = input.replaceAll("č","c");
        input = input.replaceAll("Ć","C");
        input = input.replaceAll("ć","c");
        input = input.replaceAll("Đ","Dj");
        input = input.replaceAll("đ","dj");
        input = input.replaceAll("Š","S");
        input = input.replaceAll("š","s");
        input = input.replaceAll("Ž","Z");
        input = input.replaceAll("ž","z");

        return input;
    }


    public BufferedImage convertTextToGraphic(String text, Font font) {
        String lines[] = text.split("\n");
        File newFile = new File("./test.jpeg");
        BufferedImage image = null;

        // The throwaway 1x1 image exists only to get FontMetrics for sizing the real image.
        FontRenderContext frc = new FontRenderContext(null, true, true);

        // Create an initial bitmap so we can get some font information
        image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();

        // The height is one font line per text line, but the width comes from the first line
        // alone, so longer later lines are clipped. Empty text gives width 0, and the
        // BufferedImage constructor then throws.
        int h = (fm.getHeight() * lines.length);
        int w = fm.stringWidth(lines[0]);

        // Dispose of the old graphics object
        g.dispose();

        // Need something to draw onto
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        // Create a new grahpics object we can actually draw with...
        g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);

        g.setColor(Color.BLACK);


        g.setFont(font);


        for (int i = 0; i < lines.length; i++) {
            // The baseline sits at ascent plus i line heights, so line i starts at the top of its
            // own row.
            g.drawString(lines[i], 0, fm.getAscent() + i * fm.getHeight());
        }

        g.dispose();

        try {
            // A copy is also saved as test.jpeg in the working directory; a write failure is
            // printed and the image is still returned.
            ImageIO.write(image, "jpg", newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }


    /**
     * Returns spacesCount - 1 spaces, so spaces(4) gives 3.
     */
    public String spaces(int spacesCount) {

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < spacesCount-1; i++){
            result.append(" ");
        }

        return result.toString();
    }
}
