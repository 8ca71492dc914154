/*
 * Builds XML documents from the till's database rows and writes them as files through the
 * inherited document and makeXML. Each writer first checks the export folder, then creates an
 * XmlBill whose constructor adds the root element. It appends the header fields to that root and
 * calls articles and payments, which each run one grouped query and append one list element. Both
 * queries take the same filter text and one key, so a bill is selected by its document ID and a
 * closed day by its work day ID.
 */
package rs.dorvenor.master.fical;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.DailyTurnover;
import rs.dorvenor.master.dal.document.Document;

/**
 * Export of the till's sales to the ERP (Microcer) as XML files in the folder of the setting
 * "excel.microcer.folder": one file per bill (R_<document id>.xml, only when
 * "excel.microcer.bills" is true) and one per closed day (DP_<pos>_<yyyyMMdd>_<number>.xml) with
 * the day's turnover, articles and payments. Nothing is written while the folder is not set.
 */
public class XmlBill extends XMLGenericModel {

	/**
	 * Pattern of every Datum element; each use builds its own SimpleDateFormat from it.
	 */
	private static final String DATE = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Root element of this instance's document; the list elements are appended after the header
	 * fields, so they follow the header in the file.
	 */
	private final Element root;

	private XmlBill(String rootTag) {
		root = document.createElement(rootTag);
		document.appendChild(root);
	}

	@Override
	public void makeContent() {
	}

	/** Writes the bill: number, date, point of sale, total, lines and payments. */
	public static void writeSalePOStoERP(Document bill, ScreensController controller) {
		String folder = folder(controller);
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// bills are written only when that setting is true and a folder is set.
		if (folder == null || !Boolean.parseBoolean(controller.getSettings().getActualByName("excel.microcer.bills"))) {
			return;
		}
		Connection connection = controller.getSettings().getConnection();
		XmlBill xml = new XmlBill("Racun");
		xml.root.appendChild(xml.makeElelment("Broj", bill.getFullNumber()));
		// A bill without a date gets an empty Datum element instead of failing.
		xml.root.appendChild(xml.makeElelment("Datum", bill.getDate() == null ? "" : new SimpleDateFormat(DATE).format(bill.getDate())));
		xml.root.appendChild(xml.makeElelment("Kasa", String.valueOf(bill.getPointOfSaleID())));
		xml.root.appendChild(xml.makeElelment("Iznos", FiscalPrinter.amount(bill.getSumWithDiscount())));
		try {
			// Each filter's placeholder is bound to this document's ID, so only this bill's lines
			// and payments are summed, per product and per payment method.
			xml.articles("WHERE dd.DocumentID = ?", bill.getDocumentID(), connection);
			xml.payments("WHERE dp.DocumentID = ?", bill.getDocumentID(), connection);
		} catch (SQLException e) {
			// On a query error no file is written, so a bill gets either a complete file or none.
			e.printStackTrace();
			return;
		}
		// The file name carries the document ID, e.g. document 4711 gives R_4711.xml.
		xml.makeXML(folder + "R_" + bill.getDocumentID() + ".xml");
	}

	/**
	 * Writes the closed day: turnover number, date, point of sale, value, and the day's bills summed per article and payment.
	 * A failed query or file throws, so the caller can report the missing export.
	 */
	public static void writeCloseDayPOStoERP(DailyTurnover turnover, ScreensController controller) throws SQLException, IOException {
		String folder = folder(controller);
		if (folder == null || turnover == null) {
			return;
		}
		Connection connection = controller.getSettings().getConnection();
		// A turnover without a date uses the current time, and that one date goes into both Datum
		// and the file name.
		Date date = turnover.getDailyTurnoverDate() == null ? new Date() : turnover.getDailyTurnoverDate();
		XmlBill xml = new XmlBill("DnevniPromet");
		xml.root.appendChild(xml.makeElelment("Broj", String.valueOf(turnover.getDailyTurnoverNumber())));
		xml.root.appendChild(xml.makeElelment("Datum", new SimpleDateFormat(DATE).format(date)));
		xml.root.appendChild(xml.makeElelment("Kasa", String.valueOf(turnover.getDailyTurnoverPos())));
		xml.root.appendChild(xml.makeElelment("Iznos", FiscalPrinter.amount(turnover.getDailyTurnoverValue())));
		// Filter shared by both queries: documents of type code 'R' with status 1 in the
		// turnover's work day, using the alias d that both queries join.
		String day = "JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 AND d.WorkDayID = ?";
		xml.articles(day, turnover.getDailyTurnoverWorkDayId(), connection);
		xml.payments(day, turnover.getDailyTurnoverWorkDayId(), connection);
		// For point of sale 2 and turnover number 15 the name is DP_2_<day as yyyyMMdd>_15.xml.
		String path = folder + "DP_" + turnover.getDailyTurnoverPos() + "_" + new SimpleDateFormat("yyyyMMdd").format(date) + "_"
				+ turnover.getDailyTurnoverNumber() + ".xml";
		// Unlike the bill export, a failed write reaches the caller as an IOException.
		if (!xml.makeXML(path)) {
			throw new IOException("Dnevni promet nije upisan u " + path);
		}
	}

	private void articles(String where, long key, Connection connection) throws SQLException {
		Element list = document.createElement("Stavke");
		// Sums each product's lines across all matched documents; VAT comes from the line's VatID,
		// else the product's, and the LEFT JOIN keeps products without a VAT row, with a null Vat.
		String query = "SELECT p.Code, p.Name, v.Code AS Vat, SUM(dd.Quantity) AS Quantity, SUM(dd.Quantity * dd.PriceWithDiscount) AS Value "
				+ "FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID JOIN product p ON p.ProductID = dd.ProductID "
				+ "LEFT JOIN vat v ON v.VatID = COALESCE(dd.VatID, p.VatID) " + where + " GROUP BY p.ProductID, p.Code, p.Name, v.Code ORDER BY p.Code";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			// The filter's single placeholder takes the key.
			ps.setLong(1, key);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Element item = document.createElement("Stavka");
				item.appendChild(makeElelment("Sifra", rs.getString("Code")));
				item.appendChild(makeElelment("Naziv", rs.getString("Name")));
				// stripTrailingZeros with toPlainString prints 3.000 as 3 and 1.500 as 1.5, never
				// in exponent form.
				item.appendChild(makeElelment("Kolicina", rs.getBigDecimal("Quantity").stripTrailingZeros().toPlainString()));
				double quantity = rs.getDouble("Quantity");
				// Cena is the average price Value / Quantity, e.g. 195 / 3 = 65; a zero quantity
				// gives 0 instead of a division by zero.
				item.appendChild(makeElelment("Cena", FiscalPrinter.amount(quantity == 0 ? 0 : rs.getDouble("Value") / quantity)));
				item.appendChild(makeElelment("Iznos", FiscalPrinter.amount(rs.getDouble("Value"))));
				item.appendChild(makeElelment("PDV", rs.getString("Vat")));
				list.appendChild(item);
			}
		}
		root.appendChild(list);
	}

	private void payments(String where, long key, Connection connection) throws SQLException {
		Element list = document.createElement("Placanja");
		// One row per payment method, with the amounts paid summed over every matched document.
		String query = "SELECT pm.Code, pm.Name, SUM(dp.Paid) AS Paid FROM documentpayment dp JOIN document d ON d.DocumentID = dp.DocumentID "
				+ "JOIN paymentmethod pm ON pm.PaymentMethodID = dp.PaymentMethodID " + where + " GROUP BY pm.Code, pm.Name";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, key);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Element payment = document.createElement("Placanje");
				payment.appendChild(makeElelment("Vrsta", rs.getString("Code")));
				payment.appendChild(makeElelment("Naziv", rs.getString("Name")));
				payment.appendChild(makeElelment("Iznos", FiscalPrinter.amount(rs.getDouble("Paid"))));
				list.appendChild(payment);
			}
		}
		root.appendChild(list);
	}

	/** The export folder with a trailing separator, created if missing; null when not set. */
	private static String folder(ScreensController controller) {
		String folder = controller.getSettings().getActualByName("excel.microcer.folder");
		// A null or blank setting turns the whole export off.
		if (folder == null || folder.isBlank()) {
			return null;
		}
		// The setting is trimmed first; mkdirs also creates missing parent folders and does
		// nothing when the folder exists.
		File dir = new File(folder.trim());
		dir.mkdirs();
		// File drops a trailing separator, so "/exp/" and "/exp" both give "/exp/", ready for a
		// file name to be appended.
		return dir.getPath() + File.separator;
	}
}
