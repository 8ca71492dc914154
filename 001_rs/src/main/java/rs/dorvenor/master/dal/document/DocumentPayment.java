package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.WorkDay;

/**
 * One payment of a document (documentpayment table): the amount paid with one payment method. A
 * till bill paid in several ways gets one row per method. Tax holds the VAT of an advance bill, so
 * the final bill can show the VAT already paid in advance.
 */
public class DocumentPayment {

	private long documentID;
	private int paymentMethodID;
	private double paid;
	private double tax;

	public long getDocumentID() { return documentID; }
	public void setDocumentID(long documentID) { this.documentID = documentID; }
	public int getPaymentMethodID() { return paymentMethodID; }
	public void setPaymentMethodID(int paymentMethodID) { this.paymentMethodID = paymentMethodID; }
	public double getPaid() { return paid; }
	public void setPaid(double paid) { this.paid = paid; }
	public double getTax() { return tax; }
	public void setTax(double tax) { this.tax = tax; }

	/**
	 * Writes one payment row for the document. An advance or an advance refund then holds what was
	 * paid with it (the sum of its rows) as its Paid, which the advance look-ups of Document add up.
	 */
	public static void insert(long documentID, int paymentMethodID, double paid, Connection connection) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("insert into documentpayment (DocumentID, PaymentMethodID, Paid) values (?,?,?)")) {
			ps.setLong(1, documentID);
			ps.setInt(2, paymentMethodID);
			ps.setDouble(3, paid);
			ps.executeUpdate();
		}
		// Paid is recomputed as the sum of all rows rather than incremented, so it stays right
		// after several inserts. Other document types are left as they are. A failure here is
		// thrown, and the payment row already inserted is not undone by this method.
		try (PreparedStatement ps = connection.prepareStatement("update document d join documenttype dt on dt.DocumentTypeID = d.DocumentTypeID "
				+ "set d.Paid = (select sum(p.Paid) from documentpayment p where p.DocumentID = d.DocumentID) "
				+ "where d.DocumentID = ? and dt.Code in ('AVANS', 'avans-refundacija')")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
	}

	/** The document's payments summed per payment method, in method order. */
	public static List<DocumentPayment> getCombinedPaymentByDocumentId(long documentID, ScreensController controller) {
		List<DocumentPayment> list = new ArrayList<>();
		// Rows without tax add as 0; a document without payments gives an empty list.
		String query = "select PaymentMethodID, sum(Paid) as Paid, sum(coalesce(Tax,0)) as Tax from documentpayment where DocumentID = ? group by PaymentMethodID order by PaymentMethodID";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setLong(1, documentID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DocumentPayment p = new DocumentPayment();
				p.documentID = documentID;
				p.paymentMethodID = rs.getInt("PaymentMethodID");
				p.paid = rs.getDouble("Paid");
				p.tax = rs.getDouble("Tax");
				list.add(p);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Stores the total VAT of an advance bill on its payment rows. */
	public static void updateTax(long documentID, double tax, ScreensController controller) {
		// The whole tax is written on every payment row of the document, so findByLprf takes it
		// once per document with max.
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("update documentpayment set Tax = ? where DocumentID = ?")) {
			ps.setDouble(1, tax);
			ps.setLong(2, documentID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Payment of the advance bills fiscalised under this referent (fiscal invoice) number, with
	 * Paid and Tax summed over them; an empty payment (0, 0) when there is none.
	 */
	public static DocumentPayment findByLprf(String refNumber, ScreensController controller) {
		DocumentPayment p = new DocumentPayment();
		// The inner query gives one row per matching document, and the outer one sums them. With
		// no group by, exactly one row always comes back; with no match, Paid and Tax are 0 and
		// the method and document, being NULL, read as 0. Method and document are the highest ids,
		// not a list.
		String query = "select coalesce(sum(x.Paid),0) as Paid, coalesce(sum(x.Tax),0) as Tax, max(x.PaymentMethodID) as PaymentMethodID, max(x.DocumentID) as DocumentID "
				+ "from (select sum(dp.Paid) as Paid, max(dp.Tax) as Tax, max(dp.PaymentMethodID) as PaymentMethodID, d.DocumentID "
				+ "from documentpayment dp join document d on d.DocumentID = dp.DocumentID where d.ReferentNumber = ? or d.RefExternalNumber = ? "
				+ "group by d.DocumentID) x";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			// The same number is tried as referent and as external referent number.
			ps.setString(1, refNumber);
			ps.setString(2, refNumber);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				p.paid = rs.getDouble("Paid");
				p.tax = rs.getDouble("Tax");
				p.paymentMethodID = rs.getInt("PaymentMethodID");
				p.documentID = rs.getLong("DocumentID");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return p;
	}

	/** Deletes the payments of documents dated after the work day (same rule as PaymentRecord). */
	public static void deleteAll(WorkDay wDay, ScreensController controller) {
		delete("delete dp from documentpayment dp join document d on d.DocumentID = dp.DocumentID where d.Date > ?", wDay, controller);
	}

	/** Deletes the payments of bills (types 3, 4, 17) dated before the work day. */
	public static void deleteAllBills(WorkDay wDay, ScreensController controller) {
		delete("delete dp from documentpayment dp join document d on d.DocumentID = dp.DocumentID where d.Date < ? and d.DocumentTypeID in (3,4,17)", wDay, controller);
	}

	/** Deletes all payments of one document. */
	public static void deleteByDocumentID(long documentID, Connection connection) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("delete from documentpayment where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
	}

	/**
	 * Shared by the work-day deletes of all three classes. The query must have exactly one
	 * parameter, the work-day date with its time kept. Errors are printed, not thrown.
	 */
	static void delete(String query, WorkDay wDay, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setTimestamp(1, new Timestamp(wDay.getDate().getTime()));
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
