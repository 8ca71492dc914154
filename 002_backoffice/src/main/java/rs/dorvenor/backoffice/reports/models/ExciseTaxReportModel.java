/*
 * Holds one day's revenue figures: a formatted date string, the excise amount, an amount without
 * excise, a tax base, the tax, the total and four payment-method amounts. getExciseTaxRevenue runs
 * one SQL query that returns one row per work day whose date falls between the two bounds,
 * inclusive. It maps each row into a model. Every per-day figure comes from a correlated subquery
 * over that day's documents of type IDs 3 and 18. The method returns an empty list when no work
 * day matches and null when the query fails, so callers must handle both.
 */
package rs.dorvenor.backoffice.reports.models;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.dal.Settings;

public class ExciseTaxReportModel {

	/**
	 * Stored already formatted through Settings.formatLocalDate, not as a date.
	 */
	private String revenueDate;
	private double excise;
	private double noExciseTax;
	private double basis;
	private double tax;
	private double total;
	private double cash;
	private double card;
	private double check;
	private double invoice;

	public String getRevenueDate() {
		return revenueDate;
	}

	public void setRevenueDate(String revenueDate) {
		this.revenueDate = revenueDate;
	}

	public double getExcise() {
		return excise;
	}

	public void setExcise(double excise) {
		this.excise = excise;
	}

	public double getNoExciseTax() {
		return noExciseTax;
	}

	public void setNoExciseTax(double noExciseTax) {
		this.noExciseTax = noExciseTax;
	}

	public double getBasis() {
		return basis;
	}

	public void setBasis(double basis) {
		this.basis = basis;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getCash() {
		return cash;
	}

	public void setCash(double cash) {
		this.cash = cash;
	}

	public double getCard() {
		return card;
	}

	public void setCard(double card) {
		this.card = card;
	}

	public double getCheck() {
		return check;
	}

	public void setCheck(double check) {
		this.check = check;
	}

	public double getInvoice() {
		return invoice;
	}

	public void setInvoice(double invoice) {
		this.invoice = invoice;
	}

	/**
	 * The LocalDate bounds are turned into SQL dates by Settings and bound to the two BETWEEN
	 * placeholders.
	 */
	public static ObservableList<ExciseTaxReportModel> getExciseTaxRevenue(Connection connection, LocalDate dateFrom,
			LocalDate dateTo) {
		Date from = Settings.sqlDateFromLocalDate(dateFrom);
		Date to = Settings.sqlDateFromLocalDate(dateTo);
		ObservableList<ExciseTaxReportModel> reportList = FXCollections.observableArrayList();
		// The inner query emits 0 for bezAkcize and osnovica, and the outer query replaces both
		// from the subquery totals. For example, ukupno 1200, pdv 200 and akciza 50 give osnovica
		// 1000 and bezAkcize 950. The akciza figure sums quantity times the exciseproduct value
		// times the excise value; the LEFT JOINs and COALESCE make products without excise links
		// count as 0. The four payment columns differ only in PaymentMethodID and are COALESCEd to
		// 0. On a day with no documents the SUM-based columns are NULL, which getDouble reads as
		// 0.
		String query = "SELECT datum, akciza, (ukupno - pdv - akciza) AS bezAkcize, (ukupno - pdv) AS osnovica, ukupno,pdv,gotovina, kartica,cek,faktura\r\n"
				+ "\r\n" + "FROM (SELECT wd.Date AS datum,\r\n" + "\r\n"
				+ "(SELECT  ROUND(SUM(dd2.Quantity * COALESCE(ep.Value, 0) * COALESCE(e.Value, 0)),2) FROM documentdetails dd2\r\n"
				+ "LEFT JOIN exciseproduct ep ON dd2.ProductID = ep.ProductID\r\n"
				+ "LEFT JOIN excise e ON e.ExciseID = ep.ExciseID\r\n"
				+ "\t WHERE dd2.DocumentID IN \r\n" + "\t\t(SELECT d2.DocumentID FROM document d2 WHERE d2.WorkDayID = wd.WorkDayID AND d2.DocumentTypeID IN (3,18)) ) AS akciza,\r\n"
				+ "0 AS bezAkcize,0 AS osnovica,\r\n" + "\r\n"
				+ "(SELECT ROUND( SUM(dd1.Quantity * dd1.PriceWithDiscount), 2) FROM documentdetails dd1 \r\n"
				+ "\tWHERE dd1.DocumentID IN \r\n" + "\t\t(SELECT d1.DocumentID FROM document d1 WHERE d1.WorkDayID = wd.WorkDayID AND d1.DocumentTypeID IN (3,18)) ) AS ukupno,\r\n"
				+ "\t\r\n" + "(SELECT ROUND(SUM(dd.Quantity * dd.PriceWithDiscount * v.Value3),2) FROM documentdetails dd\r\n"
				+ "LEFT JOIN vat v ON dd.VatID = v.VatID\r\n" + "\t WHERE dd.DocumentID IN \r\n"
				+ "\t\t(SELECT d.DocumentID FROM document d WHERE d.WorkDayID = wd.WorkDayID  AND d.DocumentTypeID IN (3,18)) ) AS pdv,\r\n"
				+ "(SELECT  COALESCE(SUM(dp.Paid),0) FROM documentpayment dp\r\n"
				+ "LEFT JOIN document d3 ON dp.DocumentID = d3.DocumentID\r\n"
				+ "WHERE d3.WorkDayID = wd.WorkDayID  AND d3.DocumentTypeID IN (3,18) AND dp.PaymentMethodID=1) AS gotovina,\r\n"
				+ " \t\t\r\n"
				+ "(SELECT  COALESCE(SUM(dp.Paid),0) FROM documentpayment dp\r\n"
				+ "LEFT JOIN document d3 ON dp.DocumentID = d3.DocumentID\r\n"
				+ "WHERE d3.WorkDayID = wd.WorkDayID  AND d3.DocumentTypeID IN (3,18) AND dp.PaymentMethodID=2) AS kartica,\r\n"
				+ "\r\n"
				+ "(SELECT  COALESCE(SUM(dp.Paid),0) FROM documentpayment dp\r\n"
				+ "LEFT JOIN document d3 ON dp.DocumentID = d3.DocumentID\r\n"
				+ "WHERE d3.WorkDayID = wd.WorkDayID  AND d3.DocumentTypeID IN (3,18) AND dp.PaymentMethodID=3) AS cek,\r\n"
				+ "\r\n"
				+ "(SELECT  COALESCE(SUM(dp.Paid),0) FROM documentpayment dp\r\n"
				+ "LEFT JOIN document d3 ON dp.DocumentID = d3.DocumentID\r\n"
				+ "WHERE d3.WorkDayID = wd.WorkDayID  AND d3.DocumentTypeID IN (3,18) AND dp.PaymentMethodID=5) AS faktura\r\n"
				+ "\t \r\n" + "FROM workday wd WHERE wd.Date BETWEEN ? AND ?  ) AS trt";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setDate(1, from);
			ps.setDate(2, to);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ExciseTaxReportModel model = new ExciseTaxReportModel();
				// rs.getDate on a NULL date would return null and throw here. The query selects
				// workday dates, which BETWEEN never matches when NULL.
				model.setRevenueDate(Settings.formatLocalDate(rs.getDate("datum").toLocalDate()));
				model.setExcise(rs.getDouble("akciza"));
				model.setNoExciseTax(rs.getDouble("bezAkcize"));
				model.setBasis(rs.getDouble("osnovica"));
				model.setTax(rs.getDouble("pdv"));
				model.setTotal(rs.getDouble("ukupno"));
				model.setCash(rs.getDouble("gotovina"));
				model.setCard(rs.getDouble("kartica"));
				model.setCheck(rs.getDouble("cek"));
				model.setInvoice(rs.getDouble("faktura"));
				reportList.add(model);
			}
			return reportList;

		} catch (SQLException e) {

			e.printStackTrace();
			// Returning null, not an empty list, lets callers tell a failed query from an empty
			// period.
			return null;
		}
	}

}
