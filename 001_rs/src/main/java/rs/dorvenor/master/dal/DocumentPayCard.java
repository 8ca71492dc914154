/*
 * Models a payment made with a pay card against a document, and reads and writes the
 * documentpaycard rows behind it. insert stores one link built from the document and card objects
 * held in the fields. getList rolls those rows up into one summary object per card for a date
 * window, and getListByPayCardID loads the documents paid with one card. Every method takes its
 * connection from the controller's settings and prints SQL errors instead of throwing them, so
 * callers get no signal of failure.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;

public class DocumentPayCard {
	private long documentPayCardId;
	private Document document;
	private PayCard payCard;
	private double value;
	/**
	 * documentSum, differentSum and payCardName are filled only by getList; rows built elsewhere
	 * leave them at 0 and null.
	 */
	private double documentSum;
	private double differentSum;
	private String payCardName;

	public long getDocumentPayCardId() {
		return documentPayCardId;
	}

	public void setDocumentPayCardId(long documentPayCardId) {
		this.documentPayCardId = documentPayCardId;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public PayCard getPayCard() {
		return payCard;
	}

	public void setPayCard(PayCard payCard) {
		this.payCard = payCard;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getDocumentSum() {
		return documentSum;
	}

	public void setDocumentSum(double documentSum) {
		this.documentSum = documentSum;
	}

	public double getDifferentSum() {
		return differentSum;
	}

	public void setDifferentSum(double differentSum) {
		this.differentSum = differentSum;
	}

	public String getPayCardName() {
		return payCardName;
	}

	public void setPayCardName(String payCardName) {
		this.payCardName = payCardName;
	}

	public void insert(ScreensController controller) {
		String query = "INSERT INTO `" + controller.getSettings().getDatabase()
				+ "`.`documentpaycard` (`DocumentID`, `PayCardID`, `Value`) VALUES (?, ?, ?);";
		try {
			// Both document and payCard must be set before calling, because their ids are read
			// here; documentPayCardId is not updated after the insert.
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, this.document.getDocumentID());
			pStatement.setLong(2, this.payCard.getPayCardId());
			pStatement.setDouble(3, this.value);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static ObservableList<DocumentPayCard> getList(ScreensController controller, LocalDateTime from,
			LocalDateTime to, String payCards) {
		ObservableList<DocumentPayCard> list = FXCollections.observableArrayList();
		// Gives one row per card. Value sums the card amounts and DocumentSum sums SumWithDiscount
		// of the joined documents, so a document linked twice to the same card counts twice. The
		// date filter on d drops links whose document is missing, and BETWEEN includes both ends.
		String query = " SELECT \r\n"
				+ " dpc.PayCardID, \r\n"
				+ " SUM(dpc.Value) AS Value, \r\n"
				+ " SUM(d.SumWithDiscount) AS DocumentSum \r\n"
				+ "FROM documentpaycard dpc\r\n"
				+ "LEFT JOIN document d ON d.DocumentID = dpc.DocumentID\r\n"
				+ "WHERE FIND_IN_SET(dpc.PayCardID, ?)\r\n"
				+ "AND d.Date BETWEEN ? AND ? GROUP BY dpc.PayCardID";

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			// payCards is a comma-separated id list for MySQL FIND_IN_SET, for example "1,4,7"; a
			// card id absent from it gives 0, and that row is skipped.
			pStatement.setString(1, payCards);
			pStatement.setTimestamp(2, Timestamp.valueOf(from));
			pStatement.setTimestamp(3, Timestamp.valueOf(to));
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				DocumentPayCard documentPayCard = new DocumentPayCard();
				documentPayCard.setPayCard(PayCard.getById(rSet.getLong("PayCardID"), controller));
				documentPayCard.setValue(rSet.getDouble("Value"));
				documentPayCard.setDocumentSum(rSet.getDouble("DocumentSum"));
				// For DocumentSum 1500.00 and Value 1200.00, differentSum is 300.00; it goes
				// negative when the card amounts exceed the documents' discounted totals.
				documentPayCard.setDifferentSum(documentPayCard.getDocumentSum() - documentPayCard.getValue());
				documentPayCard.setPayCardName(documentPayCard.getPayCard().getName());
				list.add(documentPayCard);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static ObservableList<DocumentPayCard> getListByPayCardID(ScreensController controller, long id) {
		ObservableList<DocumentPayCard> list = FXCollections.observableArrayList();
		String query = "SELECT dpc.DocumentID FROM documentpaycard dpc WHERE dpc.PayCardID = ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, id);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				DocumentPayCard documentPayCard = new DocumentPayCard();
				// Only the document is filled here, and each row costs one more query through
				// Document.getByID.
				documentPayCard.setDocument(
						Document.getByID(rSet.getLong("DocumentID"), controller.getSettings().getConnection()));
				list.add(documentPayCard);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
