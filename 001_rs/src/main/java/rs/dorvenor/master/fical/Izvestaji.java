package rs.dorvenor.master.fical;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.print.BillFooter;
import rs.dorvenor.master.newFiscalization.print.BillPrint;
import rs.dorvenor.master.newFiscalization.tax.TaxRate;

/**
 * Sales reports of the till read from the database: totals per payment kind and per tax label of
 * a range of work days, sold articles of a day, the tax data of one bill for the A4 print, and the
 * operator and article reports printed through the fiscal printer folder. Bills are documents of
 * type code "R" with status 1 (closed).
 */
public class Izvestaji {

	private static final String BILLS = "FROM document d JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
			+ "WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 ";
	private static final String[] SALE_KEYS = { "Gotovina", "Platna Kartica", "Ček", "Prenos na račun", "Vaučer",
			"Instant plaćanje", "Ostalo", "Ukupno", "Avans", "Predracun", "Refundacija" };

	/**
	 * Report name of a payment method code: the processor's payment kinds, invoices count as
	 * transfers, unknown codes as "Ostalo".
	 */
	private static String saleKey(String code) {
		switch (code == null ? "" : code.toUpperCase()) {
		case "CASH": return "Gotovina";
		case "CARD": return "Platna Kartica";
		case "CHECK": return "Ček";
		case "WIRETRANSFER": case "F": return "Prenos na račun";
		case "VOUCHER": return "Vaučer";
		case "MOBILEMONEY": return "Instant plaćanje";
		default: return "Ostalo";
		}
	}

	/**
	 * Payments of the bills of work days fromWd..toWd at the point of sale with this PosCode, per
	 * payment kind (keys of SALE_KEYS, all present), "Ukupno" their sum; "Avans", "Predracun" and
	 * "Refundacija" are the totals of the advance, proforma and refund (NI) documents.
	 */
	public static Map<String, Double> currentSale(Connection connection, long fromWd, long toWd, int posCode) {
		Map<String, Double> result = new LinkedHashMap<>();
		for (String key : SALE_KEYS) {
			result.put(key, 0.0);
		}
		String pos = "AND d.WorkDayID BETWEEN ? AND ? AND d.PointOfSaleID IN (SELECT PointOfSaleID FROM pointofsale WHERE PosCode = ?) ";
		String query = "SELECT pm.Code, SUM(dp.Paid) AS Paid FROM documentpayment dp JOIN paymentmethod pm ON pm.PaymentMethodID = dp.PaymentMethodID "
				+ "JOIN document d ON d.DocumentID = dp.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
				+ "WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 " + pos + "GROUP BY pm.Code";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			setRange(ps, 1, fromWd, toWd, posCode);
			ResultSet rs = ps.executeQuery();
			double total = 0;
			while (rs.next()) {
				result.merge(saleKey(rs.getString("Code")), rs.getDouble("Paid"), Double::sum);
				total += rs.getDouble("Paid");
			}
			result.put("Ukupno", total);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		query = "SELECT dt.Code, SUM(d.SumWithDiscount) AS Total FROM document d JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
				+ "WHERE dt.Code IN ('AVANS', 'PROF', 'NI') " + pos + "GROUP BY dt.Code";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			setRange(ps, 1, fromWd, toWd, posCode);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String code = rs.getString("Code");
				result.put("AVANS".equals(code) ? "Avans" : "PROF".equals(code) ? "Predracun" : "Refundacija", rs.getDouble("Total"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gross sales of the same bills per tax label (vat.Code of the line, else of the product).
	 */
	public static Map<String, Double> vatRateSale(Connection connection, long fromWd, long toWd, int posCode) {
		Map<String, Double> result = new LinkedHashMap<>();
		String query = "SELECT v.Code, SUM(dd.Quantity * dd.PriceWithDiscount) AS Total FROM documentdetails dd "
				+ "JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
				+ "JOIN product p ON p.ProductID = dd.ProductID JOIN vat v ON v.VatID = COALESCE(dd.VatID, p.VatID) "
				+ "WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 AND d.WorkDayID BETWEEN ? AND ? "
				+ "AND d.PointOfSaleID IN (SELECT PointOfSaleID FROM pointofsale WHERE PosCode = ?) GROUP BY v.Code ORDER BY v.Code";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			setRange(ps, 1, fromWd, toWd, posCode);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getString("Code"), Settings.round(rs.getDouble("Total"), 2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Tax share of the gross (vat.Value3, e.g. 0.1667 for 20 %) of each label in the comma list.
	 */
	public static Map<String, Double> vatRatePdv(Connection connection, String vatCodes) {
		Map<String, Double> result = new LinkedHashMap<>();
		try (PreparedStatement ps = connection.prepareStatement("SELECT Code, Value3 FROM vat WHERE FIND_IN_SET(Code, ?) > 0")) {
			ps.setString(1, vatCodes);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getString("Code"), rs.getDouble("Value3"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Bills of work days fromWd..toWd whose payments do not add up to their total: document id →
	 * total minus payments. Each one is written to the console.
	 */
	public static Map<Long, Double> differentCurrentSale(Connection connection, long fromWd, long toWd) {
		Map<Long, Double> result = new LinkedHashMap<>();
		String query = "SELECT d.DocumentID, d.SumWithDiscount - COALESCE((SELECT SUM(dp.Paid) FROM documentpayment dp "
				+ "WHERE dp.DocumentID = d.DocumentID), 0) AS Diff " + BILLS + "AND d.WorkDayID BETWEEN ? AND ? "
				+ "HAVING ABS(Diff) >= 0.01";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, fromWd);
			ps.setLong(2, toWd);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getLong("DocumentID"), Settings.round(rs.getDouble("Diff"), 2));
				System.out.println("Racun " + rs.getLong("DocumentID") + " razlika placanja " + rs.getDouble("Diff"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Articles sold on bills of the work days dated day: product id → {name, quantity, price,
	 * value}, numbers as plain decimal text (e.g. "2.0", "170.0"), ordered by name.
	 */
	public static Map<Long, String[]> currentSaleWithArticles(Connection connection, java.util.Date day) {
		Map<Long, String[]> result = new LinkedHashMap<>();
		String query = "SELECT p.ProductID, p.Name, SUM(dd.Quantity) AS Quantity, SUM(dd.Quantity * dd.PriceWithDiscount) AS Value "
				+ "FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
				+ "JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID JOIN product p ON p.ProductID = dd.ProductID "
				+ "JOIN workday wd ON wd.WorkDayID = d.WorkDayID WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 AND wd.Date = ? "
				+ "GROUP BY p.ProductID, p.Name ORDER BY p.Name";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setDate(1, new java.sql.Date(day.getTime()));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				double quantity = Settings.round(rs.getDouble("Quantity"), 3);
				double value = Settings.round(rs.getDouble("Value"), 2);
				double price = quantity == 0 ? 0 : Settings.round(value / quantity, 2);
				result.put(rs.getLong("ProductID"), new String[] { rs.getString("Name"), String.valueOf(quantity),
						String.valueOf(price), String.valueOf(value) });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Tax data of one bill for the A4 print: one BillFooter with a row per line (tax, base and gross
	 * amount), the rows summed per tax label in the map, the bill total, the tax total (from the
	 * processor's answer when it has tax items), the payments as "name: amount" lines and the
	 * bill's referent number and time. Rates come from the answer, else from vat.Value.
	 */
	public static ObservableList<BillFooter> vatRateDocuemntId(Connection connection, long documentId, InvoiceResponse response) {
		ObservableList<BillFooter> result = FXCollections.observableArrayList();
		Map<String, Double> rates = new LinkedHashMap<>();
		double responseTax = 0;
		if (response != null && response.getTaxItems() != null) {
			for (TaxRate r : response.getTaxItems()) {
				rates.put(r.getLabel(), r.getRate());
				responseTax += r.getAmount();
			}
		}
		ObservableList<BillPrint> rows = FXCollections.observableArrayList();
		Map<String, BillPrint> perLabel = new LinkedHashMap<>();
		BigDecimal sum = BigDecimal.ZERO;
		double tax = 0;
		String query = "SELECT p.Name, dd.Quantity, dd.PriceWithDiscount, v.Code, v.Value, v.Value3 FROM documentdetails dd "
				+ "JOIN product p ON p.ProductID = dd.ProductID LEFT JOIN vat v ON v.VatID = COALESCE(dd.VatID, p.VatID) "
				+ "WHERE dd.DocumentID = ? ORDER BY dd.DocumentDetailsID";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, documentId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String label = rs.getString("Code") == null ? "" : rs.getString("Code");
				double rate = rates.getOrDefault(label, Settings.round((rs.getDouble("Value") - 1) * 100, 2));
				BigDecimal quantity = money(rs.getDouble("Quantity"), 3);
				BigDecimal total = money(rs.getDouble("Quantity") * rs.getDouble("PriceWithDiscount"), 2);
				BigDecimal lineTax = money(total.doubleValue() * rate / (100 + rate), 2);
				BillPrint row = new BillPrint(rs.getString("Name"), quantity, money(rs.getDouble("PriceWithDiscount"), 2), label,
						money(rate, 2), lineTax, total.subtract(lineTax), total);
				rows.add(row);
				BillPrint sumRow = perLabel.computeIfAbsent(label, l -> new BillPrint(l, BigDecimal.ZERO, BigDecimal.ZERO, l,
						money(rate, 2), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
				sumRow.setRateValue(sumRow.getRateValue().add(lineTax));
				sumRow.setBasicPrice(sumRow.getBasicPrice().add(row.getBasicPrice()));
				sumRow.setTotalAmount(sumRow.getTotalAmount().add(total));
				sum = sum.add(total);
				tax += lineTax.doubleValue();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		StringBuilder payments = new StringBuilder();
		String referentNumber = null;
		String referentDateTime = null;
		try (PreparedStatement ps = connection.prepareStatement("SELECT pm.Name, SUM(dp.Paid) AS Paid FROM documentpayment dp "
				+ "JOIN paymentmethod pm ON pm.PaymentMethodID = dp.PaymentMethodID WHERE dp.DocumentID = ? GROUP BY pm.Name")) {
			ps.setLong(1, documentId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				payments.append(payments.length() > 0 ? "\n" : "").append(rs.getString("Name")).append(": ")
						.append(money(rs.getDouble("Paid"), 2).toPlainString());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try (PreparedStatement ps = connection.prepareStatement("SELECT ReferentNumber, ReferentDateTime FROM document WHERE DocumentID = ?")) {
			ps.setLong(1, documentId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				referentNumber = rs.getString("ReferentNumber");
				referentDateTime = rs.getString("ReferentDateTime");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		double sumTax = response != null && response.getTaxItems() != null ? responseTax : tax;
		BillFooter footer = new BillFooter(referentNumber, referentDateTime, sum, Settings.round(sumTax, 2), payments.toString());
		footer.setBillPrints(rows);
		footer.setBillPrintMap(perLabel);
		result.add(footer);
		return result;
	}

	/**
	 * Turnover per operator (payments per kind) of the point of sale's last work day, printed as a
	 * non-fiscal slip through the fiscal folder; userId 0 means all operators.
	 */
	public static void PrometPoOperaterima(String fiscalFolder, Long userId, long posId, Connection connection) {
		List<String> lines = new ArrayList<>();
		lines.add("PROMET PO OPERATERIMA");
		String query = "SELECT u.UserName, pm.Name, SUM(dp.Paid) AS Paid FROM documentpayment dp "
				+ "JOIN document d ON d.DocumentID = dp.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
				+ "JOIN paymentmethod pm ON pm.PaymentMethodID = dp.PaymentMethodID LEFT JOIN `user` u ON u.UserID = d.sysUserAddID "
				+ "WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 AND d.PointOfSaleID = ? "
				+ "AND d.WorkDayID = (SELECT MAX(WorkDayID) FROM workday WHERE PointOfSaleID = ?) AND (? = 0 OR d.sysUserAddID = ?) "
				+ "GROUP BY u.UserName, pm.Name ORDER BY u.UserName, pm.Name";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			long user = userId == null ? 0 : userId;
			ps.setLong(1, posId);
			ps.setLong(2, posId);
			ps.setLong(3, user);
			ps.setLong(4, user);
			ResultSet rs = ps.executeQuery();
			String operator = null;
			double operatorSum = 0;
			while (rs.next()) {
				String name = rs.getString("UserName") == null ? "-" : rs.getString("UserName");
				if (!name.equals(operator)) {
					if (operator != null) {
						lines.add(FiscalPrinter.twoColumns("Ukupno:", operatorSum));
					}
					lines.add(FiscalPrinter.line('-'));
					lines.add("Operater: " + name);
					operator = name;
					operatorSum = 0;
				}
				lines.add(FiscalPrinter.twoColumns(rs.getString("Name") + ":", rs.getDouble("Paid")));
				operatorSum += rs.getDouble("Paid");
			}
			if (operator != null) {
				lines.add(FiscalPrinter.twoColumns("Ukupno:", operatorSum));
			}
		} catch (SQLException e) {
			// A failed query prints no slip, rather than one with no turnover.
			e.printStackTrace();
			return;
		}
		FiscalPrinter.printNonFiscal(fiscalFolder, lines);
	}

	/**
	 * Articles sold (quantity and value) at the point of sale in its last work day, printed as a
	 * non-fiscal slip through the fiscal folder; userId 0 means all operators.
	 */
	public static void ProdatiArtikli(String fiscalFolder, Long userId, PointOfSale pointOfSale, Connection connection) {
		List<String> lines = new ArrayList<>();
		lines.add("PRODATI ARTIKLI");
		lines.add(FiscalPrinter.line('-'));
		String query = "SELECT p.Name, SUM(dd.Quantity) AS Quantity, SUM(dd.Quantity * dd.PriceWithDiscount) AS Value "
				+ "FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
				+ "JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID JOIN product p ON p.ProductID = dd.ProductID "
				+ "WHERE dt.Code = 'R' AND d.DocumentStatusID = 1 AND d.PointOfSaleID = ? "
				+ "AND d.WorkDayID = (SELECT MAX(WorkDayID) FROM workday WHERE PointOfSaleID = ?) AND (? = 0 OR d.sysUserAddID = ?) "
				+ "GROUP BY p.ProductID, p.Name ORDER BY p.Name";
		double total = 0;
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			long user = userId == null ? 0 : userId;
			ps.setLong(1, pointOfSale.getPointOfSaleID());
			ps.setLong(2, pointOfSale.getPointOfSaleID());
			ps.setLong(3, user);
			ps.setLong(4, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				lines.add(rs.getString("Name"));
				lines.add(FiscalPrinter.twoColumns("  " + Settings.round(rs.getDouble("Quantity"), 3) + " x", rs.getDouble("Value")));
				total += rs.getDouble("Value");
			}
		} catch (SQLException e) {
			// A failed query prints no slip, rather than one with missing articles.
			e.printStackTrace();
			return;
		}
		lines.add(FiscalPrinter.line('-'));
		lines.add(FiscalPrinter.twoColumns("Ukupno:", total));
		FiscalPrinter.printNonFiscal(fiscalFolder, lines);
	}

	private static void setRange(PreparedStatement ps, int first, long fromWd, long toWd, int posCode) throws SQLException {
		ps.setLong(first, fromWd);
		ps.setLong(first + 1, toWd);
		ps.setString(first + 2, String.valueOf(posCode));
	}

	private static BigDecimal money(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
	}
}
