/*
 * Builds the plain-text blocks printed on a bill: the company's identity and seat address from the
 * database, a buyer section, and a supplier header taken from a fiscal invoice response. In the
 * supplier header, Cyrillic fields are converted to Latin script. getInformationCompany loads the
 * company record and stores it in the static field, and fetAddressCompany reads that field, so the
 * two must be called in that order. getSupplier ends with the lines built by aditional. Lines are
 * joined with "\n", except in aditional, which uses "\r\n".
 */
package rs.dorvenor.master.newFiscalization.print;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.utility.FormaterUtil;

public class JasperPrintBill {

	/**
	 * getInformationCompany writes this field and fetAddressCompany reads it; being static, it
	 * holds whichever company record was loaded last by any caller.
	 */
	private static rs.dorvenor.master.dal.Object object;
	private final static Logger LOGGER = Logger.getLogger("global");

	/**
	 * Writes name, PIB, MB and bank account, each followed by a newline, so the result is four
	 * lines ending in "\n"; it also replaces the cached company record.
	 */
	public static String getInformationCompany(ScreensController screensController) {
		rs.dorvenor.master.dal.Object object = rs.dorvenor.master.dal.Object.get(screensController.getSettings().getConnection());
		JasperPrintBill.object = object;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(object.getName());
		stringBuilder.append(addNewLine());
		stringBuilder.append(object.getPIB());
		stringBuilder.append(addNewLine());
		stringBuilder.append(object.getMB());
		stringBuilder.append(addNewLine());
		stringBuilder.append(object.getBankAccount());
		stringBuilder.append(addNewLine());
		return stringBuilder.toString();
	}

	public static String fetAddressCompany(ScreensController screensController) {
		// Uses the address ID of the record cached by getInformationCompany, so that method must
		// have run earlier.
		Address address = Address.getByID(object.getAddressID(), screensController.getSettings().getConnection());
		StringBuilder stringBuilder = new StringBuilder();
		// The result is a single line with no trailing newline: "Adresa sedišta: " followed by
		// address, zip and city, separated by ", ".
		stringBuilder.append("Adresa sedišta: ");
		stringBuilder.append(address.getAddress());
		stringBuilder.append(addNotch());
		stringBuilder.append(address.getZip());
		stringBuilder.append(addNotch());
		stringBuilder.append(address.getCity());
		return stringBuilder.toString();
	}

	/**
	 * The buyer ID line appears only when Bill.getBillBuyer returns a non-empty value; the person
	 * block appears only when buyer is non-null. With neither, the result is an empty string.
	 */
	public static String getCusomer(Long documentId, Person buyer, ScreensController controller) {
		Person person;
		// The buyer argument supplies only the person ID; the full record is loaded again through
		// Person.getById.
		if (buyer != null)
			person = Person.getById(buyer.getPersonID(), controller);
		else
			person = null;

		// The identification is looked up by document ID, not from buyer, so the "ID Kupca" line
		// can appear even when buyer is null.
		String BuyerIdentification = Bill.getBillBuyer(documentId, controller);

		StringBuilder stringBuilder = new StringBuilder();

		if (BuyerIdentification != null && !BuyerIdentification.isEmpty()) {
			stringBuilder.append("ID Kupca: ");
			stringBuilder.append(BuyerIdentification);
			stringBuilder.append(addNewLine());
		}
		if (person != null) {
			// Every line of the person block starts with a space, and the block ends with a
			// newline.
			stringBuilder.append(" " + person.getName());

			stringBuilder.append(addNewLine());
			stringBuilder.append(" PIB: ");
			stringBuilder.append(person.getPIB());
			stringBuilder.append(addNewLine());
			stringBuilder.append(" MB: ");
			stringBuilder.append(person.getMB());
			stringBuilder.append(addNewLine());
			stringBuilder.append(" " + person.getAddress());

			stringBuilder.append(addNotch());
			stringBuilder.append(person.getZIP());
			stringBuilder.append(person.getCity());

			stringBuilder.append(addNewLine());

			return stringBuilder.toString();
		}
		return stringBuilder.toString();
	}

	/**
	 * PIB is printed as received; business name, location, address and district are transliterated
	 * only when FormaterUtil.isCyrillic reports Cyrillic text. The lines from aditional are then
	 * appended, and body may be null there.
	 */
	public static String getSupplier(InvoiceResponse response, InvoiceBody body){

		// Both names are logged at INFO level on every call.
		LOGGER.info("Vrednost biznis name je " + response.getBusinessName());
		LOGGER.info("Mesto prodaje: name je " + response.getLocationName());
		StringBuilder header = new StringBuilder();

		header.append(" PIB: ");
		header.append(response.getTin());
		header.append(addNewLine());
		header.append(" Preduzeće: ");
		if(FormaterUtil.isCyrillic(response.getBusinessName()))
			header.append(transliterate(response.getBusinessName()));
		else
			header.append(response.getBusinessName());
        header.append(addNewLine());
    	header.append(" Mesto prodaje: ");
		if(FormaterUtil.isCyrillic(response.getLocationName()))
			header.append(transliterate(response.getLocationName()));
		else
			header.append(response.getLocationName());
    	header.append(addNewLine());

		header.append(" Adresa: ");
		if(FormaterUtil.isCyrillic(response.getAddress()))
			header.append(transliterate(response.getAddress()));
		else
			header.append(response.getAddress());
		header.append(addNewLine());
    	header.append(" Opština: ");
		if(FormaterUtil.isCyrillic(response.getDistrict()))
			header.append(transliterate(response.getDistrict()));
		else
			header.append(response.getDistrict());
    	header.append(addNewLine());
		header.append(aditional(body));
		return header.toString();
	}

	/**
	 * The map is rebuilt on every call, and the message is scanned one char at a time: mapped
	 * chars are replaced by their string, others are copied unchanged. Some keys map to two
	 * letters, so output can be longer than input; for example, a three-char message starting with
	 * (char) 1033 becomes "Lj" plus the other two chars, four in all.
	 */
	public static String transliterate(String message) {
		Map<Character, String> translate = new HashMap<Character, String>();

		// Punctuation and space map to themselves; without these entries they would still be
		// copied, but each would also be printed to standard output.
		translate.put((char) 44, ",");
		translate.put((char) 46, ".");
		translate.put((char) 47, "/");
		translate.put((char) 45, "-");
		translate.put((char) 32, " ");
	
		/* Mala slova */
		translate.put((char) 1072, "a");
		translate.put((char) 1073, "b");
		translate.put((char) 1074, "v");
		translate.put((char) 1075, "g");
		translate.put((char) 1076, "d");
		translate.put((char) 1106, "đ");
		translate.put((char) 1077, "e");
		translate.put((char) 1078, "ž");
		translate.put((char) 1079, "z");
		translate.put((char) 1080, "i");
		translate.put((char) 1112, "j");
		translate.put((char) 1082, "k");
		translate.put((char) 1083, "l");
		translate.put((char) 1113, "lj");
		translate.put((char) 1084, "m");
		translate.put((char) 1085, "n");
		translate.put((char) 1114, "nj");
		translate.put((char) 1086, "o");
		translate.put((char) 1087, "p");
		translate.put((char) 1088, "r");
		translate.put((char) 1089, "s");
		translate.put((char) 1090, "t");
		translate.put((char) 1115, "ć");
		translate.put((char) 1091, "u");
		translate.put((char) 1092, "f");
		translate.put((char) 1093, "h");
		translate.put((char) 1094, "c");
		translate.put((char) 1095, "č");
		translate.put((char) 1119, "dž");
		translate.put((char) 1096, "š");
		/*Velika slova*/
		translate.put((char) 1040, "A");
		translate.put((char) 1041, "B");
		translate.put((char) 1042, "V");
		translate.put((char) 1043, "G");
		translate.put((char) 1044, "D");
		translate.put((char) 1026, "Đ");
		translate.put((char) 1045, "E");
		translate.put((char) 1046, "Ž");
		translate.put((char) 1047, "Z");
		translate.put((char) 1048, "I");
		translate.put((char) 1032, "J");
		translate.put((char) 1050, "K");
		translate.put((char) 1051, "L");
		translate.put((char) 1033, "Lj");
		translate.put((char) 1052, "M");
		translate.put((char) 1053, "N");
		translate.put((char) 1034, "Nj");
		translate.put((char) 1054, "O");
		translate.put((char) 1055, "P");
		translate.put((char) 1056, "R");
		translate.put((char) 1057, "S");
		translate.put((char) 1058, "T");
		translate.put((char) 1035, "Ć");
		translate.put((char) 1059, "U");
		translate.put((char) 1060, "F");
		translate.put((char) 1061, "H");
		translate.put((char) 1062, "C");
		translate.put((char) 1063, "Č");
		translate.put((char) 1039, "Dž");
		translate.put((char) 1064, "Š");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < message.length(); i++) {
			if (translate.containsKey(message.charAt(i))) {
				builder.append(translate.get(message.charAt(i)));
			} else {
				// Every unmapped char, digits included, is written to standard output before being
				// copied.
				System.out.println("vrednost cirilica " + message.charAt(i));
				builder.append(message.charAt(i));
			}
		}
		return builder.toString();

	}
	
	/**
	 * The cashier line appears only when body is non-null and its cashier is non-empty. The ESIR
	 * number line is always written, with an empty value for a null body, so the shortest result
	 * is " Esir Broj: \r\n".
	 */
	public static String aditional(InvoiceBody body){
		StringBuilder aditional = new StringBuilder();
		String cashier = body != null ? body.getCashier() : null;
		if(cashier != null && !cashier.isEmpty()) {
			aditional.append(" Kasir: ");
			aditional.append(cashier);
			aditional.append("\r\n");
		}
		aditional.append(" Esir Broj: ");
		aditional.append(body != null ? body.getInvoiceNumber(): "");
		aditional.append("\r\n");

		return aditional.toString();
	}

	private static String addVerticalline(){
		return " | ";

	}

	private static String addNewLine(){
		return "\n";
	}

	private static String addNotch(){
		return ", ";

	}

}
