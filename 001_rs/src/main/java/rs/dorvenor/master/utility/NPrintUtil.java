package rs.dorvenor.master.utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Text helpers for fiscal receipts: processor and database times as printed dates, Serbian
 * Cyrillic/Latin letter conversion, and amounts in the receipt number format (1.234,56).
 */
public class NPrintUtil {

    private static final DateTimeFormatter PRINT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss");
    /**
     * Each key is one Cyrillic letter and each value is Latin, so no replacement can feed another
     * and the order of the pairs does not matter.
     */
    private static final String[][] CYRILLIC_LATIN = {
        {"Љ", "Lj"}, {"Њ", "Nj"}, {"Џ", "Dž"}, {"љ", "lj"}, {"њ", "nj"}, {"џ", "dž"},
        {"А", "A"}, {"Б", "B"}, {"В", "V"}, {"Г", "G"}, {"Д", "D"}, {"Ђ", "Đ"}, {"Е", "E"}, {"Ж", "Ž"}, {"З", "Z"},
        {"И", "I"}, {"Ј", "J"}, {"К", "K"}, {"Л", "L"}, {"М", "M"}, {"Н", "N"}, {"О", "O"}, {"П", "P"}, {"Р", "R"},
        {"С", "S"}, {"Т", "T"}, {"Ћ", "Ć"}, {"У", "U"}, {"Ф", "F"}, {"Х", "H"}, {"Ц", "C"}, {"Ч", "Č"}, {"Ш", "Š"},
        {"а", "a"}, {"б", "b"}, {"в", "v"}, {"г", "g"}, {"д", "d"}, {"ђ", "đ"}, {"е", "e"}, {"ж", "ž"}, {"з", "z"},
        {"и", "i"}, {"ј", "j"}, {"к", "k"}, {"л", "l"}, {"м", "m"}, {"н", "n"}, {"о", "o"}, {"п", "p"}, {"р", "r"},
        {"с", "s"}, {"т", "t"}, {"ћ", "ć"}, {"у", "u"}, {"ф", "f"}, {"х", "h"}, {"ц", "c"}, {"ч", "č"}, {"ш", "š"}
    };

    /**
     * Processor time (ISO-8601, e.g. 2024-03-01T10:15:30.123+01:00 or without offset) as
     * "01.03.2024. 10:15:30"; text that is not such a time is returned as it is, null as "".
     */
    public static String textDatefromISO8601(String iso) {
        if (iso == null || iso.isBlank()) {
            return "";
        }
        String s = iso.trim();
        try {
            // The wall time is kept as sent, not moved to the local zone: 10:15:30.123+01:00
            // prints as 10:15:30. The fraction is dropped.
            return OffsetDateTime.parse(s).toLocalDateTime().format(PRINT_DATE);
        } catch (DateTimeParseException e) {
            try {
                // A space between date and time is accepted by turning it into T.
                return LocalDateTime.parse(s.replace(' ', 'T')).format(PRINT_DATE);
            } catch (DateTimeParseException e1) {
                // Unparsable text is returned trimmed, not rejected.
                return s;
            }
        }
    }

    /**
     * Database time text ("2024-03-01 10:15:30" or "2024-03-01 10:15:30.0") as
     * "01.03.2024. 10:15:30"; ISO text is handled too.
     */
    public static String textDatefromSQL(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        String s = sql.trim();
        // Only the exact ending ".0" is cut. Longer fractions are left for the ISO parse.
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return textDatefromISO8601(s);
    }

    /** Serbian Cyrillic letters to Latin (Љ→Lj, Ђ→Đ, …); other characters unchanged, null as "". */
    public static String transliterate(String text) {
        if (text == null) {
            return "";
        }
        String result = text;
        for (String[] pair : CYRILLIC_LATIN) {
            result = result.replace(pair[0], pair[1]);
        }
        return result;
    }

    /**
     * Serbian Latin letters that the Cyrillic code page of the receipt printer lacks (Đ, Ć, Č, Š, Ž)
     * replaced by their Cyrillic counterparts, so e.g. tax label "Đ" prints as "Ђ".
     */
    public static String replaceCyrillicToUnicode(String text) {
        if (text == null) {
            return "";
        }
        // Only these five letter pairs change, so a word can mix scripts: "Čaj" becomes "Чaj".
        return text.replace("Đ", "Ђ").replace("đ", "ђ").replace("Ć", "Ћ").replace("ć", "ћ").replace("Č", "Ч")
                .replace("č", "ч").replace("Š", "Ш").replace("š", "ш").replace("Ž", "Ж").replace("ž", "ж");
    }

    /** Amount with three decimals, e.g. 1234.5 → "1.234,500". */
    public static String decimalFormatOnThree(double value) {
        return format("#,##0.000", value);
    }

    /** Amount with two decimals and a leading zero, e.g. 0.5 → "0,50", 1234.5 → "1.234,50". */
    public static String decimalFormatOnTwoWithZero(double value) {
        return format("#,##0.00", value);
    }

    private static String format(String pattern, double value) {
        // The separators are set here instead of taken from the default locale, so the output is
        // the same on every machine.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        symbols.setMinusSign('-');
        // A new DecimalFormat is made per call, because one instance must not be shared between
        // threads. Rounding is half-even: 0.125 gives "0,12".
        return new DecimalFormat(pattern, symbols).format(value);
    }
}
