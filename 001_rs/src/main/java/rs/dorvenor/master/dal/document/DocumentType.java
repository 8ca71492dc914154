package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * One row of the documenttype table: a kind of document (receipt "PR", invoice "F", bill "R",
 * reservation "RE", ...). Stock is the sign with which the kind's lines move the department stock
 * (1 in, -1 out, 0 none), StockWarehouse the same for the central warehouse. FirstNumber is where
 * numbering starts in the type's Year when no document of the kind exists yet.
 */
public class DocumentType {

	private int documentTypeID;
	private String name;
	private String code;
	private int firstNumber;
	private int year;
	private int stock;
	private int stockWarehouse;

	public int getDocumentTypeID() { return documentTypeID; }
	public void setDocumentTypeID(int documentTypeID) { this.documentTypeID = documentTypeID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public int getFirstNumber() { return firstNumber; }
	public void setFirstNumber(int firstNumber) { this.firstNumber = firstNumber; }
	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
	public int getStock() { return stock; }
	public void setStock(int stock) { this.stock = stock; }
	public int getStockWarehouse() { return stockWarehouse; }
	public void setStockWarehouse(int stockWarehouse) { this.stockWarehouse = stockWarehouse; }

	@Override
	public String toString() { return name; }

	/** The type with this code, or null when none exists (callers test for null to create it). */
	public static DocumentType getByCode(String code, Connection connection) {
		// The code is bound through setObject as a String. With several rows of one code, the
		// first one returned is used.
		return getOne("select * from documenttype where Code = ?", code, connection);
	}

	/**
	 * The type with this id, or null when there is none or the query fails.
	 */
	public static DocumentType getById(int id, Connection connection) {
		return getOne("select * from documenttype where DocumentTypeID = ?", id, connection);
	}

	/** Types whose code is in the comma separated list, in list order, e.g. "PR,IP,OT". */
	public static ObservableList<DocumentType> getListByCodes(String codes, Connection connection) {
		ObservableList<DocumentType> list = FXCollections.observableArrayList();
		// FIND_IN_SET gives the 1-based position of Code in the list and 0 when it is absent, so
		// one call both filters and orders. With "PR,IP,OT", IP comes second. The list must have
		// no spaces after commas, because " IP" does not match "IP".
		try (PreparedStatement ps = connection.prepareStatement("select * from documenttype where FIND_IN_SET(Code, ?) > 0 order by FIND_IN_SET(Code, ?)")) {
			// Both placeholders take the same list, one for the filter and one for the order.
			ps.setString(1, codes);
			ps.setString(2, codes);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) list.add(read(rs));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Creates a document type; the start-up refresh uses it for kinds missing from the database. */
	public static void insert(ScreensController controller, String name, String code, int firstNumber, int year, int stock, int stockWarehouse) {
		String query = "insert into documenttype (Name, Code, FirstNumber, Year, Stock, StockWarehouse) values (?,?,?,?,?,?)";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setString(1, name);
			ps.setString(2, code);
			ps.setInt(3, firstNumber);
			ps.setInt(4, year);
			ps.setInt(5, stock);
			ps.setInt(6, stockWarehouse);
			// Errors are only printed, so the caller gets no sign that the row was not created.
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the first number of the type with this object's code (the object settings screen sets
	 * only code and first number), counted from the current year.
	 */
	public void update(ScreensController controller) {
		// Year is set to the database's current year, not to this object's year field, so
		// FirstNumber applies from this year on. Every row with this code is changed.
		String query = "update documenttype set FirstNumber = ?, Year = YEAR(CURDATE()) where Code = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setInt(1, firstNumber);
			ps.setString(2, code);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key goes through setObject, so this one helper serves both the String code and the
	 * Integer id.
	 */
	private static DocumentType getOne(String query, Object key, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setObject(1, key);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return read(rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * select * must return these seven columns. getInt turns a NULL into 0.
	 */
	private static DocumentType read(ResultSet rs) throws SQLException {
		DocumentType t = new DocumentType();
		t.documentTypeID = rs.getInt("DocumentTypeID");
		t.name = rs.getString("Name");
		t.code = rs.getString("Code");
		t.firstNumber = rs.getInt("FirstNumber");
		t.year = rs.getInt("Year");
		t.stock = rs.getInt("Stock");
		t.stockWarehouse = rs.getInt("StockWarehouse");
		return t;
	}
}
