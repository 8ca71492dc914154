/*
 * Maps rows of the pricelisttype table (TypeID, Title) to objects and reads and writes that table
 * over JDBC. getList takes a Connection directly, while the other static methods take it from the
 * controller's settings. insertTitle relies on getMaxID to pick the next TypeID, and
 * existsByTitle, getByName and getById look rows up by title or by id. SQL errors never reach
 * callers: each method prints them or turns them into a fallback such as null, false, 1 or a
 * partly filled list.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class PriceListType {
	
	private int Type;
	private String Name;

	public PriceListType(int Type, String Name){
		this.Type = Type;
		this.Name = Name;
	}
	
	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
	
	/**
	 * Returns only the title, so any list or control that renders these objects through toString
	 * shows the name.
	 */
	@Override
	public String toString(){
		return this.Name;
	}
	
	 /**
	  * Returns every type ordered by TypeID. On a SQL error the rows read before the failure stay
	  * in the returned list, which is empty if nothing was read.
	  */
	 public static ObservableList<PriceListType> getList(Connection connection) {
		 ObservableList<PriceListType> list = FXCollections.observableArrayList();
	       String query =" select * from pricelisttype order by TypeID";
	        try{
	        	PreparedStatement ps = connection.prepareStatement(query);
	        	ResultSet rs1 = ps.executeQuery();
	        	while(rs1.next()){
	            	PriceListType plt = new PriceListType(rs1.getInt("TypeID"), rs1.getString("Title"));
	            	list.add(plt);
	            }
	        	rs1.close();
	        	ps.close();
	        }
	        catch (SQLException e){
	            e.printStackTrace();
	        }
	        return list;
	 }
	 
	 /**
	  * Returns the current highest TypeID; callers add 1 themselves. An
	  * empty table gives MAX = NULL, which getInt reads as 0, and a SQL error returns 1.
	  */
	 public static int getMaxID(ScreensController controller){
		String queryString = "SELECT MAX(plt.TypeID) AS Broj FROM pricelisttype plt";
		try{
		PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(queryString);
		ResultSet rsSet= pStatement.executeQuery();
		rsSet.next();
		return rsSet.getInt("Broj");
		}
		catch(SQLException e){
		return 1;
		}
	 }
	 
	 /**
	  * True when at least one row has exactly this title. A SQL error is reported as false, the
	  * same as no match.
	  */
	 public static Boolean existsByTitle(ScreensController controller, String title){
		 String queryString = "SELECT * FROM pricelisttype plt WHERE plt.Title = ?";
		 try{
			 PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(queryString);
			 pStatement.setString(1, title);
			 ResultSet rsSet = pStatement.executeQuery();
			 return rsSet.next();
		} catch (SQLException e){
			return false;
		}
	 }
	 
	 /**
	  * The new TypeID is getMaxID plus one. With a highest id of 4 the row gets 5, an empty table
	  * gives 1, and a failed max query gives 2. The title is bound as a parameter.
	  */
	 public static void insertTitle(ScreensController controller, String title){
		 String queryString = "INSERT INTO `pricelisttype` (`TypeID`, `Title`) VALUES ('" 
		+ String.valueOf(getMaxID(controller) + 1) + "', ?);" ;
		 try{
			 PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(queryString);
			 pStatement.setString(1, title);
			 pStatement.executeUpdate();
		} 
		 catch (SQLException e){
			e.printStackTrace();
		}
	 }
	 
	 /**
	  * Returns a row with this title. When no row matches, next() is false and reading a column
	  * then raises SQLException, so the method returns null.
	  */
	 public static PriceListType getByName(ScreensController controller, String name){
		 PriceListType plt;
		 String queryString = "SELECT * FROM pricelisttype plt WHERE plt.Title = ?";
		 try{
			 PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(queryString);
			 pStatement.setString(1, name);
			 ResultSet rs1 = pStatement.executeQuery();
	        	rs1.next();
	        	plt = new PriceListType(rs1.getInt("TypeID"), rs1.getString("Title"));
	        	rs1.close();
	        	pStatement.close();
			 	return plt;
		} catch (SQLException e){
			return null;
		}
	 }
	 
	 /**
	  * Does the same lookup by TypeID. It returns null when no row exists or the query fails.
	  */
	 public static PriceListType getById(ScreensController controller, int priceListTypeID){
		 PriceListType plt;
			 String queryString = "SELECT * FROM pricelisttype plt WHERE plt.TypeID = '" + priceListTypeID + "'";
			 try{
				 PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(queryString);
				 ResultSet rs1 = pStatement.executeQuery();
		        	rs1.next();
		        	plt = new PriceListType(rs1.getInt("TypeID"), rs1.getString("Title"));
		        	rs1.close();
		        	pStatement.close();
				 	return plt;
			} catch (SQLException e){
				return null;
			}
	 }

}
