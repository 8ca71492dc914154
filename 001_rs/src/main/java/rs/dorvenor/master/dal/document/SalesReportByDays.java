/*
 * Produces a sales summary with one row per work day. getRevenues runs a single grouped query over
 * sales documents of type 3 and copies each row into a SalesReportByDays bean. Correlated
 * subqueries split each day's takings by payment method and add the type-22 document total for the
 * same date. The work-day range comes from the two dates passed in, and a database error prints
 * its stack trace and returns null.
 */
package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class SalesReportByDays {
	private Date revenueDate;
	/**
	 * Sum of SumWithDiscount over the work day's type-3 documents.
	 */
	private double Revenue;
	/**
	 * fromCash, fromCard, fromDocCheck and fromInvoice hold the amounts paid with payment methods
	 * 1, 2, 3 and 5 on the day's type-3 documents, read from the columns Cash, Card, docCheck and
	 * Invoice.
	 */
	private double fromCash;
	private double fromCard;
	private double fromDocCheck;
	private double fromInvoice;
	/**
	 * SumWithDiscount of the day's type-3 documents whose own payment method is 6.
	 */
	private double fromCombined;
	/**
	 * cashCombined, cardCombined and checkCombined split the payments on the day's method-6
	 * documents by payment methods 1, 2 and 3.
	 */
	private double cashCombined;
	private double cardCombined;
	private double checkCombined;
	/**
	 * Quantity times Price over type-22 documents dated on the same calendar day as the row,
	 * rounded to two decimals; 0 when there are none.
	 */
	private double NI;

	public Date getRevenueDate() {
		return revenueDate;
	}

	public void setRevenueDate(Date revenueDate) {
		this.revenueDate = revenueDate;
	}

	public double getRevenue() {
		return Revenue;
	}

	public void setRevenue(double revenue) {
		Revenue = revenue;
	}

	public double getFromCash() {
		return fromCash;
	}

	public void setFromCash(double fromCash) {
		this.fromCash = fromCash;
	}

	public double getFromCard() {
		return fromCard;
	}

	public void setFromCard(double fromCard) {
		this.fromCard = fromCard;
	}

	public double getFromDocCheck() {
		return fromDocCheck;
	}

	public void setFromDocCheck(double fromDocCheck) {
		this.fromDocCheck = fromDocCheck;
	}

	public double getFromInvoice() {
		return fromInvoice;
	}

	public void setFromInvoice(double fromInvoice) {
		this.fromInvoice = fromInvoice;
	}

	public double getFromCombined() {
		return fromCombined;
	}

	public void setFromCombined(double fromCombined) {
		this.fromCombined = fromCombined;
	}

	public double getCashCombined() {
		return cashCombined;
	}

	public void setCashCombined(double cashCombined) {
		this.cashCombined = cashCombined;
	}

	public double getCardCombined() {
		return cardCombined;
	}

	public void setCardCombined(double cardCombined) {
		this.cardCombined = cardCombined;
	}

	public double getCheckCombined() {
		return checkCombined;
	}

	public void setCheckCombined(double checkCombined) {
		this.checkCombined = checkCombined;
	}

	public double getNI() {
		return NI;
	}

	public void setNI(double nI) {
		NI = nI;
	}

	/**
	 * The dates choose a range of work day IDs, not timestamps: from the lowest work day on
	 * dateFrom to the highest on dateTo. A date with no work day falls back to the very first or
	 * very last work day, so e.g. a dateTo after the last recorded day still reaches the newest
	 * work day.
	 */
	public static ObservableList<SalesReportByDays> getRevenues(ScreensController controller, Date dateFrom,
			Date dateTo) {
		Connection connection = controller.getSettings().getConnection();

		ObservableList<SalesReportByDays> revenuesList = FXCollections.observableArrayList();
		// Each subquery is correlated on d.WorkDayID, so its total covers the whole work day, and
		// COALESCE turns an empty set into 0. GROUP BY d.Workdayid then yields one row per work
		// day, with Revenue summed over its documents.
		String query = " SELECT d.DocumentID, d.DocumentTypeID, CAST(d.Date AS DATE) AS Date, SUM(d.SumWithDiscount) AS Revenue,\r\n"
				+ "(SELECT coalesce(SUM(dp.Paid),0) \r\n" + "from document d1 \r\n"
				+ "JOIN documentpayment dp ON d1.DocumentID = dp.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 1 AND  d1.DocumentTypeID =3  AND d1.WorkDayID =d.WorkDayID) AS Cash,\r\n"
				+ " (SELECT coalesce(SUM(dp.Paid),0) \r\n" + "from document d1 \r\n"
				+ "JOIN documentpayment dp ON d1.DocumentID = dp.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 2 AND  d1.DocumentTypeID =3  AND d1.WorkDayID =d.WorkDayID) AS Card, \r\n"
				+ "(SELECT coalesce(SUM(dp.Paid),0) \r\n" + "from document d1 \r\n"
				+ "JOIN documentpayment dp ON d1.DocumentID = dp.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 3 AND  d1.DocumentTypeID =3  AND d1.WorkDayID =d.WorkDayID) AS docCheck, \r\n"
				+ " (SELECT coalesce(SUM(dp.Paid),0) \r\n" + "from document d1 \r\n"
				+ "JOIN documentpayment dp ON d1.DocumentID = dp.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 5 AND  d1.DocumentTypeID =3  AND d1.WorkDayID =d.WorkDayID) AS Invoice,"
				+ "(SELECT ROUND((coalesce(SUM(dd2.Quantity * dd2.Price),0) ),2)  FROM document d2 \r\n"
				+"JOIN documentdetails dd2 ON d2.DocumentID = dd2.DocumentID\r\n"
				+"WHERE d2.DocumentTypeID = 22\r\n"
				+"AND CAST(d2.Date AS DATE) = CAST(d.Date AS DATE)) AS NI, \r\n"
				+ "(SELECT COALESCE(SUM(d1.SumWithDiscount),0) from document d1 WHERE d1.PaymentMethodID = 6 AND d1.DocumentTypeID =3  AND d1.WorkDayID = d.WorkDayID ) AS Combined,\r\n"
				+ "(SELECT COALESCE(sum(dp.paid),0)  AS paid FROM  documentpayment dp JOIN document d1 ON dp.DocumentID = d1.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 1 AND d1.WorkDayID = d.WorkDayID AND d1.PaymentMethodID = 6  ) AS cashCombined,\r\n"
				+ "(SELECT COALESCE(sum(dp.paid),0)  AS paid FROM  documentpayment dp JOIN document d1 ON dp.DocumentID = d1.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 2 AND d1.WorkDayID = d.WorkDayID AND d1.PaymentMethodID = 6  ) AS cardCombined,\r\n"
				+ "(SELECT COALESCE(sum(dp.paid),0)  AS paid FROM  documentpayment dp JOIN document d1 ON dp.DocumentID = d1.DocumentID\r\n"
				+ "WHERE dp.PaymentMethodID = 3 AND d1.WorkDayID = d.WorkDayID AND d1.PaymentMethodID = 6  ) AS checkCombined\r\n"
				+ "FROM document d WHERE d.DocumentTypeID = 3 \r\n"
				+ "AND d.workdayId >=(SELECT COALESCE(\r\n"
				+ "	(SELECT MIN(wd.WorkDayID) FROM workday wd WHERE wd.Date = ?),\r\n"
				+ "	(SELECT wd1.WorkdayId FROM workday wd1 order BY wd1.WorkDayID LIMIT 1)) AS idfrom)\r\n"
				+ "AND d.workdayId <= (SELECT COALESCE(\r\n"
				+ "	(SELECT MAX(wd.WorkDayID) FROM workday wd WHERE wd.Date = ?),\r\n"
				+ "	(SELECT wd1.WorkdayId FROM workday wd1 order BY wd1.WorkDayID DESC LIMIT 1)) AS idfrom)\r\n"
				+ "GROUP BY d.Workdayid";

		try {
			PreparedStatement ps = connection.prepareStatement(query);
			// Parameter 1 feeds the lower work-day bound and parameter 2 the upper one.
			ps.setDate(1, new java.sql.Date(dateFrom.getTime()));
			ps.setDate(2, new java.sql.Date(dateTo.getTime()));
			ResultSet rs1 = ps.executeQuery();

			System.out.println(ps);

			while (rs1.next()) {
				SalesReportByDays reportByDays = new SalesReportByDays();
				// The label DATE matches the Date alias because JDBC column labels are matched
				// without regard to case.
				reportByDays.setRevenueDate(rs1.getDate("DATE"));
				reportByDays.setRevenue(rs1.getDouble("Revenue"));
				reportByDays.setFromCash(rs1.getDouble("Cash"));
				reportByDays.setFromCard(rs1.getDouble("Card"));
				reportByDays.setFromDocCheck(rs1.getDouble("docCheck"));
				reportByDays.setFromInvoice(rs1.getDouble("Invoice"));
				reportByDays.setFromCombined(rs1.getDouble("Combined"));
				reportByDays.setCashCombined(rs1.getDouble("cashCombined"));
				reportByDays.setCardCombined(rs1.getDouble("cardCombined"));
				reportByDays.setCheckCombined(rs1.getDouble("checkCombined"));
				reportByDays.setNI(rs1.getDouble("NI"));
				revenuesList.add(reportByDays);
			}

			return revenuesList;

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
}
