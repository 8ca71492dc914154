package rs.dorvenor.master.utility;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Kep;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.Product;

public class KepUtility {

	private ScreensController controller;
	private Connection connection;
	private final int INITIAL_STOCK = 0;
	private final int INITIAL_STOCK_EOY = 11;

	/**
	 * Initializes connection to database. Obtains it from Settings class.
	 * 
	 * @param controller - Instance of class ScreensController
	 */
	public KepUtility(ScreensController controller) {
		this.controller = controller;
		this.connection = controller.getSettings().getConnection();
	}

	/**
	 * List of KEP (Karton evidencije prometa).
	 * This list is result of joined documents "Pocetno Stanje", "Dnevni Pazar",
	 * "Kalkulacija", "Nivelacija","Nalog za ispravku","Otpremnica", "Otpis", 
	 * "Povrat dobavljacu", "Interna prijemnica", "Interna otpremnica", "Veleprodajna faktura"
	 * 
	 * Procedure uses two groups of local variables to communicate with queries.
	 * First is dates @dateFrom and @dateTo for document's date interval. Second is 
	 * @workDayFrom and @workDayTo for range of workDay's ID.
	 * 
	 * DocuemntTypes used here are:
	 *  3 - Poslovni dan
	 *  9 - Povrat Dobavljacu
	 * 13 - Interna Prijemnica
	 * 14 - Interna Otpremnica
	 * 15 - Nivelacija 
	 * 22 - Nalog za ispravku
	 * 28 - Veleprodajna Faktura
	 *  1 - Receiving (Kalkulacija)
	 *  7 - Nalog za otpis (Write-Off) 
     * 11 - Pocetno Stanje - Initial Stock 
	 *  6 - Otpremnica    
	 * @param fromDate 
	 * @param toDate
	 * @param wdIdFrom first working day interval, used to filter querry containing working days
	 * @param wdIdTo - last working day interval
	 * @param sumarizedValues - receives rounded sums "sum_debit", "sum_debitReleaf" and "kepValue".
	 * @return kepList - ObservableList type of Kep (Karton evidencije prometa) object
	 */
	public ObservableList<Kep> getKep(LocalDate fromDate, LocalDate toDate, long wdIdFrom, long wdIdTo,
			Map<String, Double> sumarizedValues) 
	{
		ObservableList<Kep> kepList = FXCollections.observableArrayList();
		Date from = Settings.sqlDateFromLocalDate(fromDate);
		Date to = Settings.sqlDateFromLocalDate(toDate);

		double sum_debit = 0;
		double sum_debitReleaf = 0;
		
		// local parameter variables SET must be separated from Select
		String parameterQuery = "SET @dateFrom = CAST(? AS DATE), @dateTo = CAST(? AS DATE), @workDayFrom = ? , @workDayTo = ? ;";
		
		// The SELECT reads @dateFrom, @dateTo, @workDayFrom and @workDayTo, so it only works on
		// the same connection right after the SET statement; the user variables live in the MySQL
		// session.
		String query = "SELECT * FROM\r\n" + 
				"(\tSELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Početno Stanje: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId , 0 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 11 \r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION \r\n" + 
				"	\r\n" + 
				"	SELECT documentDate, (documentValue  - servicesValue) AS documentValue, description, debit, DocumentId, docType FROM(\r\n" + 
				"	SELECT CAST(d.Date AS DATE) AS documentDate, \r\n" + 
				"	ROUND(SUM(d.SumWithDiscount),2) AS documentValue,\r\n" + 
				"	COALESCE((SELECT ROUND(SUM(dd1.Quantity * dd1.PriceWithDiscount),2) FROM documentdetails dd1\r\n" + 
				"		JOIN document d1 ON dd1.DocumentID = d1.DocumentID\r\n" + 
				"		WHERE d1.DocumentTypeID = 22 AND CAST(d1.Date AS DATE) = CAST(d.Date AS DATE) ),0)AS Ni,\r\n" + 
				"	COALESCE(\r\n" + 
				"	(SELECT ROUND(SUM(dd.Quantity * dd.PriceWithDiscount),2) FROM documentdetails dd \r\n" + 
				"	JOIN document d1 ON dd.DocumentID = d1.DocumentID\r\n" + 
				"	JOIN product p ON dd.ProductID = p.ProductID\r\n" + 
				"		WHERE d1.DocumentTypeID = 3  AND d1.WorkDayID =d.WorkDayID AND p.ProductCategoryID =2),0) AS servicesValue,\r\n" + 
				"	'Dnevni Pazar' AS description, 0 AS debit, d.DocumentId, 1 AS docType\r\n" + 
				"	\r\n" + 
				"	FROM document d \r\n" + 
				"		WHERE d.DocumentTypeID = 3 AND d.DocumentStatusID =1\r\n" + 
				"		AND d.WorkDayID BETWEEN @workDayFrom AND @workDayTo \r\n" + 
				"group BY d.WorkDayID) AS trt\r\n" + 
				"\r\n" + 
				"	UNION\r\n" + 
				"	\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.DeliveryDate AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Kalkulacija: ', d.Number,'/',d.Year,', ', p.Name) AS description, 1 AS debit, d.DocumentId , 2 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		JOIN person p ON d.PersonID = p.PersonID\r\n" + 
				"		WHERE d.DocumentTypeID = 1 \r\n" + 
				"		AND CAST(d.DeliveryDate AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION \r\n" + 
				"\r\n" + 
				"SELECT\r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity*(dd.NewPrice - dd.Price)),2) AS documentValue, \r\n" + 
				"	CONCAT('Nivelacija: ', d.Number , '/',d.Year) AS description, 1 AS debit, d.DocumentId, 3 AS docType\r\n" + 
				"	\r\n" + 
				"	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 15\r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID \r\n" + 
				"\r\n" + 
				"	UNION\r\n" + 
				"\r\n" + 
				"SELECT\r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.Price * -1),2) AS documentValue,\r\n" + 
				"	CONCAT('Nalog za ispravku: ', d.Number , '/',d.Year) AS description, 0 AS debit, d.DocumentId, 4 AS docType\r\n" + 
				"	\r\n" + 
				"	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 22\r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID 	\r\n"+ 
				"\r\n" + 
				"	UNION\r\n" + 
				"\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice * -1),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Povrat dobavljaču: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId, 5 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 9 \r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION \r\n" + 
				"\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice * -1),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Otpis: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId, 6 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 7 \r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN  @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION \r\n" + 
				"\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.PriceWithDiscount * -1),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Otpremnica: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId, 7 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 6\r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION \r\n" + 
				"	\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Interna prijemnica: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId, 8 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 13\r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION\r\n" + 
				"\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice * -1),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Interna otpremnica: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId, 9 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 14\r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				"	UNION\r\n" + 
				"\r\n" + 
				"SELECT \r\n" + 
				"	CAST(d.Date AS DATE) AS documentDate, ROUND(SUM(d.SumWithDiscount),2) AS documentValue,\r\n" + 
				"		CONCAT('Veleprodajna faktura: ', d.Number , '/',d.Year) AS description, 0 AS debit, d.DocumentId, 10 AS docType\r\n" + 
				"	\r\n" + 
				"	FROM document d \r\n" + 
				"		WHERE d.DocumentTypeID = 28\r\n" + 
				"		AND CAST(d.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"group BY d.WorkDayID\r\n" + 
				"\r\n" + 
				"	UNION \r\n" + 
				"\r\n" + 
				"SELECT \r\n" + 
				"	CAST((SUBDATE(d.Date, INTERVAL 1 DAY)) AS DATE) AS documentDate, ROUND(SUM(dd.Quantity * dd.NewPrice),2) 	AS documentValue,\r\n" + 
				"	CONCAT ('Početno Stanje: ', d.Number,'/',d.Year) AS description, 1 AS debit, d.DocumentId , 11 AS docType\r\n" + 
				"	\r\n" + 
				" 	FROM document d\r\n" + 
				"		JOIN documentdetails dd ON d.DocumentID = dd.DocumentID\r\n" + 
				"		WHERE d.DocumentTypeID = 11 \r\n" + 
				"		AND CAST(d.Date AS DATE) = \r\n" +
				"		(SELECT  DATE_ADD(( ADDDATE(@dateFrom, - DAYOFYEAR( @dateFrom)+1))\r\n" + 
				"		,INTERVAL 1 year))\r\n" + 
				"group BY d.DocumentID\r\n" + 
				"\r\n" + 
				") AS trt\r\n" + 
				"order BY documentDate, docType, DocumentId";
		try {
			PreparedStatement ps = connection.prepareStatement(parameterQuery);
			ps.setDate(1, from);
			ps.setDate(2, to);
			ps.setLong(3, wdIdFrom);
			ps.setLong(4, wdIdTo);
			// The SET has to run as its own statement before the SELECT, because the SELECT takes
			// no bind parameters of its own.
			ps.executeUpdate();
			ps = connection.prepareStatement(query);
			ResultSet rs1 = ps.executeQuery();
			Kep kep = null;
			while (rs1.next()) 
			{
				// The first row in date order becomes the "Donos" carry-over line, whatever its
				// real document type is.
				if(rs1.isFirst()) 
				{
					kep = makeFirstKep(rs1);
					sum_debit += kep.getDebit();
					sum_debitReleaf += kep.getDebitReleaf();
				} else
				{
					kep = makeKep(rs1);
					sum_debit += kep.getDebit();
					sum_debitReleaf += kep.getDebitReleaf();
				}
				kepList.add(kep);
			}
			// The balance is taken from the unrounded sums; only the three values put into the map
			// are rounded to 2 decimals.
			double kepValue = sum_debit - sum_debitReleaf;
			Settings.round(sum_debit, 2);
			sumarizedValues.put("sum_debit", Settings.round(sum_debit, 2));
			sumarizedValues.put("sum_debitReleaf", Settings.round(sum_debitReleaf, 2));
			sumarizedValues.put("kepValue", Settings.round(kepValue, 2));
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return kepList;
	}
	

	/**
	 * First Kep entity result, described as "Donos". If the first row is an initial
	 * stock document its value goes to the debit column, otherwise the line
	 * receives amount 0,00 in both columns.
	 * 
	 * @param rs1 - ResultSet of query KEP
	 * @return kep - Kep object 
	 * @throws SQLException
	 */
	private Kep makeFirstKep(ResultSet rs1) throws SQLException 
	{		
		int docType = rs1.getInt("docType");
		String documentDescription = "Donos";
		LocalDate documentDate = rs1.getDate("documentDate").toLocalDate();
		double debit = 0;
		double debitReleaf = 0;
		// The value is carried only when the first row is the in-range initial stock (query
		// docType 0); any other first row gives a zero carry-over.
		if(docType == INITIAL_STOCK) 
		{
			debit = rs1.getDouble("documentValue");
		}

		Kep kep = new Kep();
		kep.setDocumentDate(documentDate);
		kep.setDocumentDescription(documentDescription);
		kep.setDebit(debit);
		kep.setDebitReleaf(debitReleaf);

		return kep;
	}

	/**
	 * Select KEP (Karton evidencije prometa) document object, illustrative
	 * structure having date, description of document, sum in debit and 
	 * sum in release column.
	 * 
	 * @param rs1 - ResultSet of KEP entities
	 * @return kep - Current Kep document object
	 * @throws SQLException
	 */
	private Kep makeKep(ResultSet rs1) throws SQLException 
	{
		int docType = rs1.getInt("docType");
		// The docType values 0 and 11 come from the query's own column literals, not from
		// DocumentTypeID. Both mark initial stock rows, so they become surplus or shortage
		// corrections instead of plain debits.
		if(docType == INITIAL_STOCK || docType == INITIAL_STOCK_EOY) {
			return initialStockKepCorrection(rs1);
		} 

		int isDebit = rs1.getInt("debit");
		String documentDescription = rs1.getString("description");
		LocalDate documentDate = rs1.getDate("documentDate").toLocalDate();
		double debit = 0;
		double debitReleaf = 0;

		// The query sets debit to 1 or 0. Only 1 is a debit, so any other value lands in the
		// release column.
		if (isDebit == 1) 
		{
			debit = rs1.getDouble("documentValue");
			
		} else 
		{
			debitReleaf = rs1.getDouble("documentValue");
		}

		Kep kep = new Kep();
		kep.setDocumentDate(documentDate);
		kep.setDocumentDescription(documentDescription);
		kep.setDebit(debit);
		kep.setDebitReleaf(debitReleaf);

		return kep;
	}

	/**
	 * Income/outcome correction for initial stock document. It gets stock value on the day 
	 * before the document date and compares it to the initial stock value. A positive 
	 * difference goes to debit column, a negative one to release column.
	 *  
	 * @param rs1 - The ResultSet for Kep object (Karton evidencije prometa)
	 * @return kep - The Kep object
	 * @throws SQLException 
	 */
	private Kep initialStockKepCorrection(ResultSet rs1) throws SQLException
	{
		
		double stockValue = 0;
		double initialStockValue = 0;
		double documentValue = 0;
		
		LocalDate documentDate = rs1.getDate("documentDate").toLocalDate();
		// The query already moves the next year's initial stock back by one day, so that row's
		// stock is read on its own date; other rows are read one day before their date, so it
		// reflects the position before the document.
		LocalDate stockDate = rs1.getInt("docType") == INITIAL_STOCK_EOY ? documentDate : documentDate.minusDays(1);
		String documentDescription = rs1.getString("description");
		double debit = 0;
		double debitReleaf = 0;
		ObservableList<AditionalField> listaAditionalFields = FXCollections.observableArrayList();
        
		ObservableList<Product> productStockList = Product.getNewReceivingReport("", listaAditionalFields, "", controller,
        		1, stockDate, false, false, false, false, false, false, false, true, true);
		
		stockValue = stockValue(productStockList);
		initialStockValue = rs1.getDouble("documentValue"); 
		// Example: initial stock 1000.00 against computed stock 950.00 gives +50.00, a surplus in
		// the debit column. With 1100.00 it gives −100.00, stored as 100.00 release. An exact
		// match leaves both columns 0 and keeps the plain description.
		documentValue = initialStockValue - stockValue;
		
		if (documentValue > 0) {
			debit = documentValue;
			documentDescription = "Višak po dokumentu: " + documentDescription;
		} else if(documentValue < 0) {
			debitReleaf = - documentValue;
			documentDescription = "Manjak po dokumentu: " + documentDescription;
		}

		Kep kep = new Kep();
		kep.setDocumentDate(documentDate);
		kep.setDocumentDescription(documentDescription);
		kep.setDebit(debit);
		kep.setDebitReleaf(debitReleaf);
		
		return kep;
	}

	/**
	 * Returns sum of stock values (stock * price) for the given products.
	 * 
	 * @param productStockList observable product list
	 * @return stockValue - double value summed up stock value for the given products.
	 */
	private double stockValue(ObservableList<Product> productStockList) 
	{
		double stockValue = 0.0;
		for(Product p: productStockList)
		{
			// Stock is multiplied by price with no rounding, so the sum can carry float noise
			// before it is compared.
			stockValue = stockValue + p.getStock() * p.getPrice(); 
		}
		return stockValue;
	}

	/**
	 * Returns the year of the first work day.
	 *  
	 * @return year - String value of the year, empty if there are no work days.
	 */
	public String firstKepYear() 
	{
		String year = "";
		
		// Years are ordered by a WorkDayID taken from inside each year group, so the "first" year
		// depends on which id MySQL picks for the group.
		String query = "SELECT YEAR(wd.Date) AS wdYear FROM workday wd group BY wdYear order BY wd.WorkDayID LIMIT 1";
	
		try 
		{
			Statement st = connection.createStatement();
			ResultSet rs1 = st.executeQuery(query);
			// With no work days there are no rows, and the empty string is returned.
			if (rs1.next()) 
			{
				year = rs1.getString("wdYear");
			}
		} catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		return year;
	}

	/**
	 * Returns the year of the last work day.
	 * 
	 * @return year - String value of the year, empty if there are no work days.
	 */
	public String lastKepYear() 
	{
		String year = "";
		
		String query = "SELECT YEAR(wd.Date) AS wdYear FROM workday wd group BY wdYear order BY wd.WorkDayID DESC LIMIT 1";
		try 
		{
			Statement st = connection.createStatement();
			ResultSet rs1 = st.executeQuery(query);
			if (rs1.next()) 
			{
				year = rs1.getString("wdYear");
			}
		} catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		return year;
	}

	/**
	 * Returns observable list of years having KEP records
	 * @return ObservableList of strings : {@code ObservableList<String>}
	 */
	public ObservableList<String> KepYears() 
	{
		ObservableList<String> years = FXCollections.observableArrayList();
		
		String query = "SELECT YEAR(wd.Date) AS wdYear FROM workday wd group BY wdYear\r\n" + 
				"order BY wd.WorkDayID desc";
		try 
		{
			Statement st = connection.createStatement();
			ResultSet rs1 = st.executeQuery(query);
			while(rs1.next()) 
			{
				String year = rs1.getString("wdYear");
				years.add(year);
			}
			return years;
		} catch (SQLException e) 
		{
			e.printStackTrace();
		}
		// This returns null only after an SQL error; with no work days it returns an empty list.
		return null;
	}
	
	
	

}
