/*
 * Stores named string values in the csvimport table, grouped by CsvImportTypeID so that each type
 * holds its own set of name/value pairs. getList reads all pairs of one type, and getByTypeId
 * finds a single pair by type and name. update rewrites a pair's value by its CsvImportID, and
 * insert adds a new pair without returning its key. Errors are printed or mapped to null.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class CsvImport {

	private long csvImportId;
	private String csvName;
	private String csvValue;
	private long csvImportTypeId;
	
	
	public long getCsvImportId() {
		return csvImportId;
	}

	public void setCsvImportId(long csvImportId) {
		this.csvImportId = csvImportId;
	}

	public String getCsvName() {
		return csvName;
	}

	public void setCsvName(String csvName) {
		this.csvName = csvName;
	}

	public String getCsvValue() {
		return csvValue;
	}

	public void setCsvValue(String csvValue) {
		this.csvValue = csvValue;
	}

	public long getCsvImportTypeId() {
		return csvImportTypeId;
	}

	public void setCsvImportTypeId(long csvImportTypeId) {
		this.csvImportTypeId = csvImportTypeId;
	}

	/**
	 * Returns all pairs of the given type in the order the database returns them; an unknown type
	 * gives an empty list.
	 */
	public static ObservableList<CsvImport> getList(ScreensController controller, long CsvImportTypeId){
		ObservableList<CsvImport> list = FXCollections.observableArrayList();
		
		try{
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement("SELECT ci.* FROM csvimport ci WHERE ci.CsvImportTypeID = ?");
			pStatement.setLong(1, CsvImportTypeId);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				CsvImport csvImport = new CsvImport();
				
				csvImport.setCsvImportId(rSet.getLong("CsvImportID"));
				csvImport.setCsvName(rSet.getString("CsvName"));
				csvImport.setCsvValue(rSet.getString("CsvValue"));
				csvImport.setCsvImportTypeId(rSet.getLong("CsvImportTypeID"));
				
				list.add(csvImport);
			}
			
		}catch(SQLException e){
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Only CsvValue changes; name and type stay fixed. csvImportId must come from a loaded row, or
	 * no row matches and nothing is updated.
	 */
	public void update(Connection connection){
		
		String query = "UPDATE `csvimport` SET `CsvValue`= ? WHERE  `CsvImportID` = ?";
		
		  try {
			     
			     PreparedStatement ps = connection.prepareStatement(query);


			     ps.setString(1, this.csvValue);
			     ps.setLong(2, this.csvImportId);

		         ps.executeUpdate();

		         ps.close();

		      } catch (SQLException e) {
		         e.printStackTrace();
		      }
			

			
		
		
	}
	
	/**
	 * Returns null both when no pair has this type and name and when the query fails, so callers
	 * cannot tell the two apart. If several rows share the type and name, the first row returned
	 * wins.
	 */
	public static CsvImport getByTypeId(ScreensController controller, long id, String name){
		CsvImport csvImport = new CsvImport();
		String query = "SELECT * FROM csvimport ci WHERE ci.CsvImportTypeID = ? AND ci.CsvName = ?";
		
		try{
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, id);
			pStatement.setString(2, name);
			ResultSet rSet = pStatement.executeQuery();
			if (!rSet.next()) {
				return null;
			}
			
			csvImport.setCsvImportId(rSet.getLong("CsvImportID"));
			csvImport.setCsvName(rSet.getString("CsvName"));
			csvImport.setCsvValue(rSet.getString("CsvValue"));
			csvImport.setCsvImportTypeId(rSet.getLong("CsvImportTypeID"));
			
		}catch(SQLException e){
			return null;
		}
		
		return csvImport;
	}
	
	/**
	 * Adds a new pair under the given type. This method does not check for an existing pair with
	 * the same type and name, and the new row's key is not read back.
	 */
	public static void insert(ScreensController controller, long id, String name, String value){
		String query = "INSERT INTO `csvimport` (`CsvName`, `CsvValue`, `CsvImportTypeID`) VALUES (?, ?, ?);";
		
		try{
			controller.getSettings().getConnection();
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, name);
			pStatement.setString(2, value);
			pStatement.setLong(3, id);
			pStatement.executeUpdate();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	
	
}
