/*
 * Static text helpers: format a double with a DecimalFormat pattern, detect Cyrillic letters, and
 * replace Serbian Latin diacritics with plain letters.
 */
package rs.dorvenor.master.utility;

import java.text.DecimalFormat;

public class FormaterUtil 
{
	
	public static String decimalFormater(String pattern, double number)
	{
		// Separators follow the default locale; for example, "#,##0.00" turns 1234.5 into
		// "1,234.50" under an English locale.
		DecimalFormat decimalFormat = new DecimalFormat(pattern);
		return decimalFormat.format(number);
	}
	
	public static boolean isCyrillic(String text) {
	    for (int i=0; i<text.length(); i++) {
	        final char c = text.charAt(i);
	        // One character in the Cyrillic block 0x400–0x4FF is enough, so empty text yields
	        // false.
	        if (c >= 0x400 && c <= 0x4FF) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static String stripSerbianLatin(String text) 
	{		
		String strippedText = text;
		
		strippedText = strippedText.replaceAll("Č", "C");
		strippedText = strippedText.replaceAll("č", "c");
		
		strippedText = strippedText.replaceAll("Ć", "C");
		strippedText = strippedText.replaceAll("ć", "c");
		
		strippedText = strippedText.replaceAll("Ž", "Z");
		strippedText = strippedText.replaceAll("ž", "z");
		
		strippedText = strippedText.replaceAll("Š", "S");
		strippedText = strippedText.replaceAll("š", "s");
		
		// Đ becomes two letters, so the result can be longer than the input.
		strippedText = strippedText.replaceAll("Đ", "DJ");
		strippedText = strippedText.replaceAll("đ", "dj");
		
		return strippedText;
	}
	

}
