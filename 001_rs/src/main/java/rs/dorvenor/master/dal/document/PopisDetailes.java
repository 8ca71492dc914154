/*
 * Holds one row of a stock count and moves it between three stores: the documentdetails table
 * through DocumentDetails, the scratch table temp_popisdetailes, and JavaFX observable lists for
 * display. getlist and getListFromTempTable build instances from query rows with only ids,
 * quantities, dates and the user set. refreshPopis or refreshPopisWithRazlika then fill in the
 * product, price, barcode and user name, and derive totals from the counted quantity and Stanje.
 * insert, update and delete write the counted quantity to Quantity and Stanje to Costs of a detail
 * row. The temp-table methods work on the table made by createTempTable, and insertIntoTemp
 * records the generated id that deleteFromTemp later uses.
 */
package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.Product;

public class PopisDetailes  {
	long DocumentID;
	/**
	 * Primary key of the documentdetails row, set by getlist or by the result of insert, and used
	 * by update and delete to find the row.
	 */
	long PopisDetailesID;
	/**
	 * Id of the matching temp_popisdetailes row, set by insertIntoTemp or the temp readers and
	 * used by deleteFromTemp.
	 */
	long tempPopisDetailesID;
	LocalDateTime dateTime;
	long Broj;
	long ProductID;
	String Barcode;
	String ProductName;
	Product product;
	int DepartmentID;
	double PocetnoStanje;
	double Ulazi;
	double Izlazi;
	double Prodaja;
	/**
	 * Expected stock, stored in the Costs column of documentdetails and read back under the alias
	 * Stanje.
	 */
	double Stanje;
	/**
	 * Counted quantity, stored in the Quantity column of both documentdetails and the temp table.
	 */
	double PopisanaKolicina;
	double Cena;
	double RazlikaKolicina;
	double RazlikaFinansije;
	double Total;
	long UserID;
	String UserName;

	public PopisDetailes() {
		super();
		
	}

	/**
	 * The first argument is stored in DocumentID, which insert later writes as the detail's
	 * document id; PopisDetailesID stays 0 until insert or setPopisDetailesID.
	 */
	public PopisDetailes(long popisDetailesID, Product product, double pocetnoStanje, double ulazi, double izlazi, double prodaja,
			double stanje, double popisanaKolicina, double cena, double razlikaKolicina, double razlikaFinansije, double total) {
		super();
		this.DocumentID = popisDetailesID;
		this.product = product;
		this.PocetnoStanje = pocetnoStanje;
		this.Ulazi = ulazi;
		this.Izlazi = izlazi;
		this.Prodaja = prodaja;
		this.Stanje = stanje;
		this.PopisanaKolicina = popisanaKolicina;
		this.Cena = cena;
		this.RazlikaKolicina = razlikaKolicina;
		this.RazlikaFinansije = razlikaFinansije;
		this.Total = total;
	}

	public void setPopisDetailesID(long popisDetailesID) {
		this.PopisDetailesID = popisDetailesID;
	}
	
	public long getPopisDetailesID() {
		return PopisDetailesID;
	}
	
	public void setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}
	
	public LocalDateTime getDateTime() {
		return dateTime;
	}
	
	public void setProduct(Product product) {
		this.product = product;
	}
	
	public Product getProduct() {
		return product;
	}
	
	public String getProductName() {
		return ProductName;
	}

	public void setProductName(String productName) {
		ProductName = productName;
	}
	
	public double getPocetnoStanje() {
		return PocetnoStanje;
	}

	public void setPocetnoStanje(double pocetnoStanje) {
		PocetnoStanje = pocetnoStanje;
	}
	
	public void setBarcode(String barcode) {
		Barcode = barcode;
	}
	
	public String getBarcode() {
		return Barcode;
	}
	
	public void setUlazi(double ulazi) {
		Ulazi = ulazi;
	}
	
	public double getUlazi() {
		return Ulazi;
	}
	
	public void setIzlazi(double izlazi) {
		Izlazi = izlazi;
	}
	
	public double getIzlazi() {
		return Izlazi;
	}
	
	public void setProdaja(double prodaja) {
		Prodaja = prodaja;
	}
	
	public double getProdaja() {
		return Prodaja;
	}
	
	public void setStanje(double stanje) {
		Stanje = stanje;
	}
	
	public double getStanje() {
		return Stanje;
	}
	
	public void setPopisanaKolicina(double popisanaKolicina) {
		PopisanaKolicina = popisanaKolicina;
	}
	
	public double getPopisanaKolicina() {
		return PopisanaKolicina;
	}
	
	public void setCena(double cena) {
		Cena = cena;
	}
	
	public double getCena() {
		return Cena;
	}
	
	public void setRazlikaKolicina(double razlikaKolicina) {
		RazlikaKolicina = razlikaKolicina;
	}
	
	public double getRazlikaKolicina() {
		return RazlikaKolicina;
	}
	
	public void setRazlikaFinansije(double razlikaFinansije) {
		RazlikaFinansije = razlikaFinansije;
	}
	
	public double getRazlikaFinansije() {
		return RazlikaFinansije;
	}

	public void setBroj(long broj) {
		Broj = broj;
	}
	
	public long getBroj() {
		return Broj;
	}
	
	public void setDocumentID(long documentID) {
		DocumentID = documentID;
	}
	
	public long getDocumentID() {
		return DocumentID;
	}
	
	public void setProductID(long productID) {
		ProductID = productID;
	}
	
	public long getProductID() {
		return ProductID;
	}
	
	public int getDepartmentID() {
		return DepartmentID;
	}

	public void setDepartmentID(int departmentID) {
		DepartmentID = departmentID;
	}

	public void setTempPopisDetailesID(long tempPopisDetailesID) {
		this.tempPopisDetailesID = tempPopisDetailesID;
	}
	
	public long getTempPopisDetailesID() {
		return tempPopisDetailesID;
	}
	
	public void setUserID(long userID) {
		UserID = userID;
	}
	
	public long getUserID() {
		return UserID;
	}

	public double getTotal() {
		return Total;
	}

	public void setTotal(double total) {
		this.Total = total;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
	
	public String getUserName() {
		return UserName;
	}
	
	/**
	 * Reloads the product by ProductID and the user by UserID, so both ids must already be set, as
	 * getlist does. The three derived values all come from PopisanaKolicina, Stanje and the
	 * freshly read price.
	 */
	public void refreshPopis(Department department, ScreensController controller) throws SQLException 
	{
				
		Product product = Product.getByID(this.getProductID(), controller);
		// Loads the current price into the product; it has to run before getPrice is read below,
		// or Cena would not reflect that price.
		product.getCurrentPrice(1, controller.getSettings().getConnection());
		this.setProduct(product);
		
		this.setBarcode(product.getBarcodeLast());
		this.setUserName(User.getUserByID(this.getUserID(), controller.getSettings().getConnection()).getUserName());
		this.setCena(product.getPrice());
		this.setProductName(product.getName());
		// Difference is counted minus expected, e.g. counted 8 with Stanje 10 gives -2; at price
		// 150 the financial difference is -300 and the total is 8 * 150 = 1200.
		this.setRazlikaKolicina(this.getPopisanaKolicina() - this.getStanje());
		this.setRazlikaFinansije(this.getRazlikaKolicina()*this.getCena());
		this.setTotal(this.getCena() * this.getPopisanaKolicina());
	}
	
	/**
	 * Performs the same lookups as refreshPopis but leaves RazlikaKolicina and RazlikaFinansije as
	 * they were, recomputing only Total from the new price.
	 */
	public void refreshPopisWithRazlika(ScreensController controller) throws SQLException 
	{
		
		Product product = Product.getByID(this.getProductID(), controller);
		product.getCurrentPrice(1, controller.getSettings().getConnection());
		this.setProduct(product);
		
		this.setBarcode(product.getBarcodeLast());
		this.setUserName(User.getUserByID(this.getUserID(), controller.getSettings().getConnection()).getUserName());
		this.setCena(product.getPrice());
		this.setProductName(product.getName());

		this.setTotal(this.getCena() * this.getPopisanaKolicina());
	}
	
	/**
	 * Loads every detail row of the given document in DocumentDetailsID order. Product name, price
	 * and barcode are left empty for a later refresh. On SQLException it returns null rather than
	 * an empty list, so callers must check for null.
	 */
	public static ObservableList<PopisDetailes> getlist(Popis popis, ScreensController controller) 
	{
		 ObservableList<PopisDetailes> list = FXCollections.observableArrayList();
         
		 // COALESCE falls back to the creation time when Date is empty. The LEFT JOIN on document
		 // means a missing document row yields a NULL DepartmentID, which getInt reads as 0.
		 String query = "SELECT d.DepartmentID,\tdd.DocumentDetailsID, dd.DocumentID, dd.ProductID,\tdd.Quantity AS PopisanaKolicina, COALESCE(dd.Date, dd.sysDTCreated) AS Date, dd.sysUserAddID,"
		 		+ "\tp.Code,\tp.Name, dd.Costs AS Stanje\t\r\n"
		 		+ "FROM documentdetails dd \r\n"
		 		+ "LEFT JOIN document d ON d.DocumentID = dd.DocumentID  \r\n"
		 		+ "LEFT JOIN product p ON p.ProductID = dd.ProductID \r\n"
		 		+ "WHERE dd.DocumentID = ? \r\n"
		 		+ "ORDER BY dd.DocumentDetailsID";
		 
		 ResultSet rs1 = null;
		
		PopisDetailes popisDetailes;
		try 
		{
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.setLong(1, popis.getDocumentID());
			
			System.out.println(ps);
		    rs1 = ps.executeQuery();
		    
			 while(rs1.next())
			 {
				 popisDetailes = new PopisDetailes();
			
				 popisDetailes.setUserID(rs1.getLong("sysUserAddID"));
				 popisDetailes.setDepartmentID(rs1.getInt("DepartmentID"));
				 popisDetailes.setPopisDetailesID(rs1.getLong("DocumentDetailsID"));
				 // If both Date and sysDTCreated are NULL, toLocalDateTime throws
				 // NullPointerException, which the SQLException handler below does not catch.
				 popisDetailes.setDateTime(rs1.getTimestamp("Date").toLocalDateTime());
				 popisDetailes.setProductID(rs1.getLong("ProductID"));
				 popisDetailes.setPopisanaKolicina(rs1.getDouble("PopisanaKolicina"));
				 popisDetailes.setStanje(rs1.getDouble("Stanje"));
				 					 
				 list.add(popisDetailes);
			 }
			 ps.close();
			 rs1.close();
		} catch (SQLException e) {
			list = null;
			e.printStackTrace();
		}
		
		 return list;	
		
	}

	/**
	 * Builds a DocumentDetails carrying only the id and delegates the delete, so PopisDetailesID
	 * must already be set.
	 */
	public void delete(Connection connection) {

		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentDetailsID(this.PopisDetailesID);
		dd.delete(connection);
	}

	
	public void update(ScreensController controller) {
		
		// Re-reads the stored row first so that columns not touched here keep their saved values;
		// only Quantity and Costs are overwritten.
		DocumentDetails dd = DocumentDetails.getByID(this.PopisDetailesID, controller.getSettings().getConnection());
		
		dd.setQuantity(this.PopisanaKolicina);
		dd.setCosts(this.Stanje);
		
		dd.update(controller);	
	}
	
	/**
	 * Requires product to be non-null, because product id, unit and VAT are taken from it rather
	 * than from the ProductID field. The adding user comes from the controller's logged-in user,
	 * not from UserID.
	 */
	public long insert(ScreensController controller) {
		
		DocumentDetails dd = new DocumentDetails();
		
		dd.setDate(this.getDateTime());
		dd.setDocumentID(this.DocumentID);
		dd.setProductID(this.product.getProductID());
		dd.setUnitID(this.product.getUnitID());
		dd.setVatID(this.product.getVatID());
		dd.setQuantity(this.PopisanaKolicina);
		dd.setCosts(this.Stanje);
		dd.setSysUserAddID(controller.getUser().getUserID());
	    dd.setProduct(this.product);
				
		long result = dd.insert(controller.getSettings().getConnection());
		// Keeping the generated key lets a later update or delete on this object reach the newly
		// inserted row.
		this.PopisDetailesID = result;
		return result;
		
	}

	/**
	 * Writes one scratch row for this count. Stock is not set, so it stays NULL, and
	 * Timestamp.valueOf throws NullPointerException if dateTime was never set. The product id
	 * comes from product, not from the ProductID field.
	 */
	public void insertIntoTemp(int popisType, Connection connection) throws SQLException {
		String query="INSERT INTO `temp_popisdetailes` (`ProductID`, `Quantity`, `DepartmentID`, `DateTime`, `PopisTypeID`, `UserID`) VALUES (?, ?, ?, ?, ?, ?);";
		PreparedStatement ps = connection.prepareStatement(query,PreparedStatement.RETURN_GENERATED_KEYS);
		
		ps.setLong(1, this.getProduct().getProductID());
		ps.setDouble(2, this.getPopisanaKolicina());
		ps.setInt(3, this.getDepartmentID());
		ps.setTimestamp(4, Timestamp.valueOf(this.getDateTime()));
		ps.setInt(5, popisType);
		ps.setLong(6, this.getUserID());
		
		ps.executeUpdate();
		ResultSet rs1 = ps.getGeneratedKeys();
		// A single row was inserted, so exactly one generated key is read; it is read as int and
		// widened to long.
		rs1.next();
		this.setTempPopisDetailesID(rs1.getInt(1));
		
		ps.close();
		rs1.close();
		
		
	}

	public void updateTemp(Connection connection) {
		// Matches on ProductID rather than id, so every temp row for that product, in any
		// department or count type, gets the same quantity. SQL errors are printed and swallowed.
		String query="UPDATE `temp_popisdetailes` SET `Quantity` = ? WHERE  `ProductID`= ?;";
		PreparedStatement ps;
		try 
		{
			ps = connection.prepareStatement(query);
			ps.setDouble(1, this.getPopisanaKolicina());
			ps.setLong(2, this.getProductID());
			
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteFromTemp(Connection connection) {
		// Removes a single row by its temp id, which must have been set by insertIntoTemp or one
		// of the temp readers.
		String query="DELETE FROM `temp_popisdetailes` WHERE  `id`=?;";
		PreparedStatement ps;
		try 
		{
			ps = connection.prepareStatement(query);
			ps.setLong(1, this.getTempPopisDetailesID());
			
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * IF NOT EXISTS lets this run on every start without failing. The foreign keys reject a
	 * non-null ProductID or DepartmentID that is missing from product or department, and DateTime
	 * defaults to the insert time.
	 */
	public static void createTempTable(Connection connection) {
		String query = "CREATE TABLE IF NOT EXISTS `temp_popisdetailes`( "
				+ "`id` BIGINT(20) NOT NULL AUTO_INCREMENT, "
				+ "`ProductID` BIGINT(20) NULL DEFAULT NULL, "
				+ "`Quantity` DECIMAL(15,4) NULL DEFAULT NULL, "
				+ "`Stock` DECIMAL(15,4) NULL DEFAULT NULL, "
				+ "`DepartmentID` INT(11) NULL DEFAULT NULL, "
				+ "`DateTime` DATETIME NULL DEFAULT CURRENT_TIMESTAMP, "
				+ "`PopisTypeID` INT(11) NULL DEFAULT NULL, "
				+ "`UserID` BIGINT(20) NULL DEFAULT NULL, "
				+ "PRIMARY KEY (`id`), "
				+ "INDEX `FK_temp_popisdetailes_product` (`ProductID`), "
				+ "INDEX `FK_temp_popisdetailes_department` (`DepartmentID`), "
				+ "CONSTRAINT `FK_temp_popisdetailes_department` FOREIGN KEY (`DepartmentID`) REFERENCES `department` (`DepartmentID`) ON UPDATE CASCADE, "
				+ "CONSTRAINT `FK_temp_popisdetailes_product` FOREIGN KEY (`ProductID`) REFERENCES `product` (`ProductID`) ON UPDATE CASCADE) "
				+ "COLLATE='utf8_general_ci' "
				+ "ENGINE=InnoDB;";
		PreparedStatement ps;
		try {
			ps = connection.prepareStatement(query);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void dropTempTable(Connection connection) {
		// Has no IF EXISTS, so dropping a table that is not there raises SQLException, which is
		// printed and swallowed.
		String query="DROP TABLE `temp_popisdetailes`;";
		PreparedStatement ps;
		try {
			ps = connection.prepareStatement(query);
			 ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	public static void emptyTempTable(int departmentID,int popisTypeID, Connection connection) {
		// Clears only rows of one department and count type, leaving other departments' counts
		// intact.
		String query="DELETE FROM `temp_popisdetailes` WHERE  `DepartmentID`=? and `PopisTypeID`=?";
		PreparedStatement ps;
		try {
			ps = connection.prepareStatement(query);
			ps.setInt(1, departmentID);
			ps.setInt(2, popisTypeID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the first temp row for the product in whatever order the database yields. With no
	 * row, rs1.next() is false and the column read throws SQLException, so null is returned; the
	 * statement is closed on that path too.
	 */
	public static PopisDetailes getProductFromTempTable(Long productID, ScreensController controller) {
		String query = "SELECT tpd.* FROM `temp_popisdetailes` tpd WHERE tpd.ProductID = ?";
		ResultSet rs1 = null;
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setLong(1, productID);

			rs1 = ps.executeQuery();
			 	rs1.next();	
				PopisDetailes pd = new PopisDetailes();
			
				pd.setUserID(rs1.getLong("UserID"));
				pd.setTempPopisDetailesID(rs1.getLong("id"));				
				pd.setProductID(rs1.getLong("ProductID"));			
				// Each row triggers a separate product lookup.
				pd.setProduct(Product.getByID(pd.getProductID(), controller));
				pd.setPopisanaKolicina(rs1.getDouble("Quantity"));
				pd.setDepartmentID(rs1.getInt("DepartmentID"));
				pd.setDateTime(rs1.getTimestamp("DateTime").toLocalDateTime());
				// insertIntoTemp never fills Stock, so for such rows getDouble reads the NULL as
				// 0.
				pd.setStanje(rs1.getDouble("Stock"));
			 
			 ps.close();
			 rs1.close();
			 return pd;
			
		} catch (SQLException e) {
			return null;
			
		}
	}

	/**
	 * With group true, quantities are summed per ProductID, e.g. rows of 3 and 5 for one product
	 * become one entry of 8. The id, DateTime and UserID then come from one of the grouped rows,
	 * chosen by the database. Unlike getlist, SQLException propagates to the caller.
	 */
	public static ObservableList<PopisDetailes> getListFromTempTable(int departmentID, boolean group, ScreensController controller) throws SQLException {
				String query = "SELECT tpd.id, tpd.ProductID, "+ (group?"sum(tpd.Quantity) AS Quantity":"tpd.Quantity") + ", tpd.DepartmentID, tpd.DateTime, tpd.PopisTypeID, tpd.UserID FROM `temp_popisdetailes` tpd WHERE DepartmentID = ? "+(group?"group by tpd.ProductID;":";");
				
				ObservableList<PopisDetailes> list = FXCollections.observableArrayList();
				PreparedStatement ps;
				
			
				ps = controller.getSettings().getConnection().prepareStatement(query);
				ps.setInt(1, departmentID);
				
				System.out.println(ps);
				ResultSet rs1 = ps.executeQuery();
				while(rs1.next())
				 {
					 PopisDetailes pd = new PopisDetailes();
					
					 pd.setUserID(rs1.getLong("UserID"));
					 pd.setTempPopisDetailesID(rs1.getLong("id"));				
					 pd.setProductID(rs1.getLong("ProductID"));			
					 // The product is loaded here and loaded again for the stock calculation
					 // below, each time by a separate lookup.
					 pd.setProduct(Product.getByID(pd.getProductID(), controller));
					 pd.setPopisanaKolicina(rs1.getDouble("Quantity"));
					 pd.setDepartmentID(rs1.getInt("DepartmentID"));
					 pd.setDateTime(rs1.getTimestamp("DateTime").toLocalDateTime());
					 // stock is computed from the opening-balance date instead of the stored Stock column
					 pd.setStanje(Product.getStockByProduct(Product.getByID(pd.getProductID(), controller), WorkDay.datumPocetnogStanja(pd.getDepartmentID(), Settings.DatefromLocalDateTime(pd.getDateTime()),controller.getSettings().getConnection()), controller));
						
					 list.add(pd);
					
				 }
				ps.close();
				 rs1.close();
			
				 
			return list;
	}

	
}
