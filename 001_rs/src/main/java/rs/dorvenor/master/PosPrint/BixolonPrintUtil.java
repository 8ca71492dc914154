/*
 * Writes text to an ESC/POS printer through EscPos. Each print call first writes any style bytes,
 * then selects the printer character table for the chosen CodePage, then writes the text encoded
 * in the matching Java charset by CodePageConverterUtil. The line variants end with a line feed;
 * the Latin and Cyrillic variants fix the code page.
 */
package rs.dorvenor.master.PosPrint;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.Style;

import java.io.IOException;

public class BixolonPrintUtil {
    public static void printBlankLine(EscPos escPos) throws IOException {
        printBlankLines(escPos, 1);
    }

    /**
     * Feeds lineCount blank lines; printBlankLine passes 1.
     */
    public static void printBlankLines(EscPos escPos, int lineCount) throws IOException {
        escPos.feed(lineCount);
    }

    public static void print(EscPos escPos, String value, CodePage codePage) throws IOException {
        printWithStyle(escPos, value, codePage, null);
    }

    /**
     * Style bytes go out first so that they apply to the text that follows. A null style leaves
     * the printer's current style in place.
     */
    public static void printWithStyle(EscPos escPos, String value, CodePage codePage, Style style) throws IOException {
        if (style != null) {
            byte[] configBytes = style.getConfigBytes();
            escPos.write(configBytes, 0, configBytes.length);
        }
        // The table is chosen again on every call, so Latin and Cyrillic calls can alternate
        // within one receipt.
        escPos.setPrinterCharacterTable(codePage.value);
        // Writes value.length() bytes, one per character, which matches the single-byte charsets
        // used here.
        escPos.write(CodePageConverterUtil.convertToBytes(value, codePage.charsetName), 0, value.length());
    }

    public static void printLatin(EscPos escPos, String value) throws IOException {
        print(escPos, value, CodePage.CP852_Latin2);
    }

    public static void printCyrillic(EscPos escPos, String value) throws IOException {
        print(escPos, value, CodePage.WCP1251_Cyrillic);
    }

    public static void printLine(EscPos escPos, String value, CodePage codePage) throws IOException {
        print(escPos, value, codePage);
        // writeLF with an empty string adds only the line feed after the text.
        escPos.writeLF("");
    }

    public static void printLineWithStyle(EscPos escPos, String value, CodePage codePage, Style style) throws IOException {
        printWithStyle(escPos, value, codePage, style);
        escPos.writeLF("");
    }

    public static void printLineLatinWithStyle(EscPos escPos, String value, Style style) throws IOException {
        printWithStyle(escPos, value, CodePage.CP852_Latin2, style);
        escPos.writeLF("");
    }

    public static void printLineLatin(EscPos escPos, String value) throws IOException {
        printLine(escPos, value, CodePage.CP852_Latin2);
    }

    public static void printLineCyrillic(EscPos escPos, String value) throws IOException {
        printLine(escPos, value, CodePage.WCP1251_Cyrillic);
    }

    /**
     * value is the table number sent to setPrinterCharacterTable, and charsetName is the Java
     * charset used to encode the text. Both must describe the same table or the printed glyphs
     * will not match the text.
     */
    public enum CodePage {

        CP852_Latin2(18, "cp852"),
        WCP1251_Cyrillic(28, "cp1251");

        public int value;
        public String charsetName;

        /**
         * With this constructor the charset defaults to cp852; both constants use the two-argument
         * form.
         */
        CodePage(int value) {
            this.value = value;
            this.charsetName = "cp852";
        }

        CodePage(int value, String charsetName) {
            this.value = value;
            this.charsetName = charsetName;
        }
    }
}
