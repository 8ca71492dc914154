package rs.dorvenor.master.fical;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Present;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;

/**
 * Older fiscal printer driven through the fiscal folder (setup fiscalFolder, ending with a
 * separator). Every request is one XML file <folder><yyyy-MM-dd_HH-mm-ss.SSS>.xml whose root
 * names the job: Izvestaj (Tip 1 state, 2 PLU, 3 daily/Z report), FiskalniRacun / Reklamacija
 * (fiscal bill / refund of a document), IBFM (device number), NefiskalnaStampa (32-column Linija
 * rows), OtvoriFioku (cash drawer), Displej (customer display). Where the printer answers, it
 * writes <folder>fromfp\<same name>.txt with ';'-separated fields: "number;amount" for a daily
 * report, "BI;IBFM" for a bill, the IBFM for an IBFM request.
 */
public class FiscalPrinter {

	/**
	 * Characters per non-fiscal row. twoColumns pads to this width, and printNonFiscal wraps
	 * anything longer.
	 */
	public static final int WIDTH = 32;
	/**
	 * waitAnswer polls every 200 ms, from 0 to 20000 ms inclusive: at most 101 checks.
	 */
	private static final long ANSWER_WAIT_MS = 20000;
	/**
	 * Static and shared by all callers. Each successful daily request overwrites it, and it is ""
	 * until the first one.
	 */
	private static String putanjaDnevnogIzvestaja = "";

	/** File name (without extension) of the last daily report request; its answer has this name. */
	public static String getPutanjaDnevnogIzvestaja() {
		return putanjaDnevnogIzvestaja;
	}

	/** Asks the printer for report type "1" state, "2" PLU or "3" daily (Z); true once the request is handed over. */
	public static boolean printReport(ScreensController controller, String type) {
		Request r = new Request("Izvestaj");
		r.root.appendChild(r.makeElelment("Tip", type));
		String name = r.send(controller.getSettings().getFiscalFolder());
		// Only daily reports are remembered. State and PLU reports leave the last daily name in
		// place.
		if (name != null && "3".equals(type)) {
			putanjaDnevnogIzvestaja = name;
		}
		return name != null;
	}

	/** Identification number of the fiscal module, as the printer reports it; "" without an answer. */
	public static String getIBFM(String fiscalFolder) {
		Request r = new Request("IBFM");
		String name = r.send(fiscalFolder);
		// When the request file could not be written, no answer is awaited.
		String[] answer = name == null ? null : waitAnswer(fiscalFolder, name);
		return answer == null ? "" : answer[0];
	}

	/**
	 * Prints the document as a fiscal bill (refund when refund is true) with its lines (name,
	 * price, quantity, tax label) and payments (payment method code, amount), and returns the
	 * bill number (BI) the printer assigns; "" without an answer.
	 */
	public static String printCopy(Document document, String fiscalFolder, User user, boolean refund, Connection connection) {
		Request r = new Request(refund ? "Reklamacija" : "FiskalniRacun");
		// A null user is sent as an empty cashier.
		r.root.appendChild(r.makeElelment("Kasir", user == null ? "" : user.getUserName()));
		r.root.appendChild(r.makeElelment("BrojDokumenta", document.getFullNumber()));
		// A line's own VatID overrides the product's. The LEFT JOIN keeps lines with no vat row,
		// and their Code reads as null.
		String items = "SELECT p.Name, dd.Quantity, dd.PriceWithDiscount, v.Code FROM documentdetails dd JOIN product p ON p.ProductID = dd.ProductID "
				+ "LEFT JOIN vat v ON v.VatID = COALESCE(dd.VatID, p.VatID) WHERE dd.DocumentID = ? ORDER BY dd.DocumentDetailsID";
		// Payments are summed per method code, so cash payments of 500 and 300 go out as one
		// Placanje of 800.00.
		String payments = "SELECT pm.Code, SUM(dp.Paid) AS Paid FROM documentpayment dp JOIN paymentmethod pm ON pm.PaymentMethodID = dp.PaymentMethodID "
				+ "WHERE dp.DocumentID = ? GROUP BY pm.Code";
		try (PreparedStatement ps = connection.prepareStatement(items); PreparedStatement pp = connection.prepareStatement(payments)) {
			ps.setLong(1, document.getDocumentID());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Element item = r.document.createElement("Stavka");
				item.appendChild(r.makeElelment("Naziv", rs.getString("Name")));
				item.appendChild(r.makeElelment("Cena", amount(rs.getDouble("PriceWithDiscount"))));
				// Up to three decimals, with '.' in any locale: 2.0 prints as 2, 1.5 as 1.5, and
				// 0.12345 as 0.123.
				item.appendChild(r.makeElelment("Kolicina", new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(rs.getDouble("Quantity"))));
				item.appendChild(r.makeElelment("Oznaka", rs.getString("Code")));
				r.root.appendChild(item);
			}
			pp.setLong(1, document.getDocumentID());
			rs = pp.executeQuery();
			while (rs.next()) {
				Element payment = r.document.createElement("Placanje");
				payment.appendChild(r.makeElelment("Vrsta", rs.getString("Code")));
				payment.appendChild(r.makeElelment("Iznos", amount(rs.getDouble("Paid"))));
				r.root.appendChild(payment);
			}
		} catch (SQLException e) {
			// Nothing is sent when a query fails, so the printer never gets a partial bill.
			e.printStackTrace();
			return "";
		}
		String name = r.send(fiscalFolder);
		String[] answer = name == null ? null : waitAnswer(fiscalFolder, name);
		// A bill answer is "BI;IBFM", so field 0 is the bill number.
		return answer == null ? "" : answer[0];
	}

	/** Non-fiscal copy of a delivery note: number, date, buyer, lines and total. */
	public static void printNonFiscalOtpremnicaPregled(ScreensController controller, Document document) {
		List<String> lines = new ArrayList<>();
		// Falls back to the plain number when there is no full number.
		lines.add("OTPREMNICA " + (document.getFullNumber() == null ? String.valueOf(document.getNumber()) : document.getFullNumber()));
		if (document.getDate() != null) {
			lines.add(new SimpleDateFormat("dd.MM.yyyy. HH:mm").format(document.getDate()));
		}
		if (document.getPersonName() != null) {
			lines.add("Kupac: " + document.getPersonName());
		}
		lines.add(line('-'));
		for (DocumentDetails detail : DocumentDetails.getList(document.getDocumentID(), controller.getSettings().getConnection())) {
			lines.add(detail.getProductName());
			lines.add(twoColumns("  " + detail.getQuantity() + " x " + amount(detail.getPriceWithDiscount()), detail.getValue()));
		}
		lines.add(line('-'));
		lines.add(twoColumns("Ukupno:", document.getSumWithDiscount()));
		printNonFiscal(controller.getSettings().getFiscalFolder(), lines);
	}

	/** Non-fiscal order slip of the bill: buyer, every item with its quantity, total. */
	public static void printNonFiscalOrder(ScreensController controller, Bill bill) {
		List<String> lines = new ArrayList<>();
		lines.add("PORUDZBINA");
		// The time of printing, not the bill's own time.
		lines.add(new SimpleDateFormat("dd.MM.yyyy. HH:mm").format(new Date()));
		if (bill.getPerson() != null) {
			lines.add("Kupac: " + bill.getPerson().getName());
		}
		lines.add(line('-'));
		for (Round round : bill.getRoundList()) {
			for (RoundItem item : round.getItemList()) {
				lines.add(item.getProductDepartment().getProduct().getName());
				lines.add(twoColumns("  " + item.getQuantity() + " x", item.getSumWithDiscount()));
			}
		}
		lines.add(line('-'));
		lines.add(twoColumns("Ukupno:", bill.getSumWithDiscout()));
		printNonFiscal(controller.getSettings().getFiscalFolder(), lines);
	}

	/** Non-fiscal slip with the message of a present the bill has earned. */
	public static void printNonFiscalPresent(ScreensController controller, Present present) {
		List<String> lines = new ArrayList<>();
		lines.add("POKLON");
		lines.add(line('-'));
		lines.add(present.getMessage());
		printNonFiscal(controller.getSettings().getFiscalFolder(), lines);
	}

	/** Non-fiscal gift card slip; every text is one amount line. */
	public static void printNonFiscalGiftCard(ScreensController controller, String[] texts) {
		List<String> lines = new ArrayList<>();
		lines.add("POKLON KARTICA");
		lines.add(line('-'));
		for (String text : texts) {
			// Each text becomes its own right-aligned amount row.
			lines.add(twoColumns("Iznos:", text));
		}
		printNonFiscal(controller.getSettings().getFiscalFolder(), lines);
	}

	/** Opens the cash drawer attached to the printer. */
	public static void openCassBox(ScreensController controller) {
		new Request("OtvoriFioku").send(controller.getSettings().getFiscalFolder());
	}

	/** Shows the product name and the amount on the customer display of the printer. */
	public static void showProductDisplay(String fiscalFolder, String name, double amount) {
		Request r = new Request("Displej");
		r.root.appendChild(r.makeElelment("Naziv", name));
		r.root.appendChild(r.makeElelment("Iznos", amount(amount)));
		r.send(fiscalFolder);
	}

	/** Prints the lines as a non-fiscal slip; longer lines are split into 31 characters and "-". */
	static void printNonFiscal(String fiscalFolder, List<String> lines) {
		Request r = new Request("NefiskalnaStampa");
		for (String text : lines) {
			// The do/while keeps null and empty texts as one empty row.
			String rest = text == null ? "" : text;
			do {
				// Each row takes 31 characters plus "-". A 70-character text gives rows of 31+"-",
				// 31+"-" and 8, while a text of exactly 32 fits whole.
				String row = rest.length() > WIDTH ? rest.substring(0, WIDTH - 1) + "-" : rest;
				rest = rest.length() > WIDTH ? rest.substring(WIDTH - 1) : "";
				r.root.appendChild(r.makeElelment("Linija", row));
			} while (!rest.isEmpty());
		}
		// The slip ends with a closing row of '*' made WIDTH long.
		r.root.appendChild(r.makeCharLine("Linija", '*', WIDTH));
		r.send(fiscalFolder);
	}

	static String line(char c) {
		return String.valueOf(c).repeat(WIDTH);
	}

	static String twoColumns(String left, double value) {
		return twoColumns(left, amount(value));
	}

	static String twoColumns(String left, String right) {
		// The value is right-aligned: "Ukupno:" (7) and "1234.50" (7) get 18 spaces between them.
		// When both do not fit, one space joins them and printNonFiscal wraps the row.
		int space = WIDTH - left.length() - right.length();
		return space > 0 ? left + " ".repeat(space) + right : left + " " + right;
	}

	static String amount(double value) {
		// Two decimals with '.' in any locale, so 12.5 gives "12.50". DecimalFormat is not
		// thread-safe, so each call builds its own.
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	/**
	 * Waits up to 20 s for the printer's answer to the request name and returns its last line's
	 * fields; null when none came.
	 */
	private static String[] waitAnswer(String fiscalFolder, String name) {
		// Both spellings are tried. On Windows they name the same file; elsewhere the backslash
		// form is a file name inside the folder itself.
		File answer = new File(new File(fiscalFolder, "fromfp"), name + ".txt");
		File literal = new File(fiscalFolder + "fromfp\\" + name + ".txt");
		for (long waited = 0; waited <= ANSWER_WAIT_MS; waited += 200) {
			File found = answer.exists() ? answer : literal.exists() ? literal : null;
			if (found != null) {
				try {
					String last = null;
					// Only the last non-blank line counts. An empty file or a failed read keeps
					// the polling going until the time runs out.
					for (String l : Files.readAllLines(found.toPath(), StandardCharsets.UTF_8)) {
						if (!l.isBlank()) {
							last = l.trim();
						}
					}
					if (last != null) {
						return last.split(";");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait ends with no answer.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	/** One request file; names are timestamps, kept unique within this program. */
	private static class Request extends XMLGenericModel {
		/**
		 * Guarded by Request.class, so names keep increasing across all requests of this program.
		 */
		private static String lastName = "";
		private final Element root;

		Request(String rootTag) {
			root = document.createElement(rootTag);
			document.appendChild(root);
		}

		@Override
		public void makeContent() {
		}

		/** Writes the request into the folder; its file name without extension, or null on failure. */
		String send(String fiscalFolder) {
			String name;
			synchronized (Request.class) {
				// The fixed-width timestamp sorts as text in time order. If the clock gives
				// ...05.123 again, the name becomes ...05.1231, and the printer's answer carries
				// that same name.
				name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS").format(new Date());
				if (name.compareTo(lastName) <= 0) {
					name = lastName + "1";
				}
				lastName = name;
			}
			// The folder must end with a separator, because it is joined by plain concatenation.
			return makeXML(fiscalFolder + name + ".xml") ? name : null;
		}
	}
}
