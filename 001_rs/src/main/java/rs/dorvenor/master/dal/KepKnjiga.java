/*
 * Builds the list of rows behind one day's KepKnjiga view, using SQL queries on the connection
 * held by controller.getSettings(). createKepKnjigas puts the rows in a fixed order. First comes a
 * carry-over row with the opening values, then one row per document of the day from
 * createKepKnjigaByDate. Next come the daily turnover and correction rows from
 * createKepKnjigaByDateDnevniPromet, and last a totals row. The opening values come from
 * getDonosRazduzenjeDoDatuma and a product report, or from getPocetnoStanjeSum when the day is the
 * starting-state day.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.Product;

/**
 * Document rows carry a name, value, number, date and type, with every donos and sum field at 0.
 * The two summary rows that createKepKnjigas adds use -1 as the number and type, a null date and
 * an empty name.
 */
public class KepKnjiga {
	private String nazivDokumenta;
	private double vrednostPoDokumentu;
	private long brojDokumenta;
	private Date datumDokumenta;
	/**
	 * Read from the query; turnover rows always get 17 and summary rows get -1.
	 */
	private long tipDokumenta;
	/**
	 * On document rows this is documenttype.Stock; turnover rows carry 0 or -1 depending on which
	 * query produced them.
	 */
	private long stock;
	/**
	 * Set only on the opening row; the closing row and document rows leave it at 0.
	 */
	private double donosZaduzenja;
	private double donosRazduzenja;
	private double donosSum;
	/**
	 * Set only on the closing row, as the running total of the opening value plus the day's
	 * document values.
	 */
	private double sumZaduzenje;
	private double sumRazduzenje;
	private double sumPrenos;
	private String dobavljac;

	public KepKnjiga() {
		
	}

	public KepKnjiga(String nazivDokumenta, double vrednostPoDokumentu, long brojDokumenta, Date datumDokumenta, long tipDokumenta, long stock, double donosZaduzenja, double donosRazduzenja, double donosSum, double sumZaduzenje, double sumRazduzenje, double sumPrenos, String dobavljac) {
		super();
		this.nazivDokumenta = nazivDokumenta;
		this.vrednostPoDokumentu = vrednostPoDokumentu;
		this.brojDokumenta = brojDokumenta;
		this.datumDokumenta = datumDokumenta;
		this.tipDokumenta = tipDokumenta;
		this.stock = stock;
		this.donosZaduzenja = donosZaduzenja;
		this.donosRazduzenja = donosRazduzenja;
		this.donosSum = donosSum;
		this.sumZaduzenje = sumZaduzenje;
		this.sumRazduzenje = sumRazduzenje;
		this.sumPrenos = sumPrenos;
		this.dobavljac = dobavljac;
	}

	public String getNazivDokumenta() {
		return nazivDokumenta;
	}

	public void setNazivDokumenta(String nazivDokumenta) {
		this.nazivDokumenta = nazivDokumenta;
	}

	public double getVrednostPoDokumentu() {
		return vrednostPoDokumentu;
	}

	public void setVrednostPoDokumentu(double vrednostPoDokumentu) {
		this.vrednostPoDokumentu = vrednostPoDokumentu;
	}

	public long getBrojDokumenta() {
		return brojDokumenta;
	}

	public void setBrojDokumenta(long brojDokumenta) {
		this.brojDokumenta = brojDokumenta;
	}

	public Date getDatumDokumenta() {
		return datumDokumenta;
	}

	public void setDatumDokumenta(Date datumDokumenta) {
		this.datumDokumenta = datumDokumenta;
	}

	public long getTipDokumenta() {
		return tipDokumenta;
	}

	public void setTipDokumenta(long tipDokumenta) {
		this.tipDokumenta = tipDokumenta;
	}

	public long getStock() {
		return stock;
	}

	public void setStock(long stock) {
		this.stock = stock;
	}

	public double getDonosZaduzenja() {
		return donosZaduzenja;
	}

	public void setDonosZaduzenja(double donosZaduzenja) {
		this.donosZaduzenja = donosZaduzenja;
	}

	public double getDonosRazduzenja() {
		return donosRazduzenja;
	}

	public void setDonosRazduzenja(double donosRazduzenja) {
		this.donosRazduzenja = donosRazduzenja;
	}

	public double getDonosSum() {
		return donosSum;
	}

	public void setDonosSum(double donosSum) {
		this.donosSum = donosSum;
	}

	public double getSumZaduzenje() {
		return sumZaduzenje;
	}

	public void setSumZaduzenje(double sumZaduzenje) {
		this.sumZaduzenje = sumZaduzenje;
	}

	public double getSumRazduzenje() {
		return sumRazduzenje;
	}

	public void setSumRazduzenje(double sumRazduzenje) {
		this.sumRazduzenje = sumRazduzenje;
	}

	public double getSumPrenos() {
		return sumPrenos;
	}

	public void setSumPrenos(double sumPrenos) {
		this.sumPrenos = sumPrenos;
	}

	public String getDobavljac() {
		return dobavljac;
	}

	public void setDobavljac(String dobavljac) {
		this.dobavljac = dobavljac;
	}

	@Override
	public String toString() {
		return "KepKnjiga [nazivDokumenta=" + nazivDokumenta + ", vrednostPoDokumentu=" + vrednostPoDokumentu
				+ ", brojDokumenta=" + brojDokumenta + ", datumDokumenta=" + datumDokumenta + ", tipDokumenta="
				+ tipDokumenta + ", stock=" + stock + ", donosZaduzenja=" + donosZaduzenja + ", donosRazduzenja="
				+ donosRazduzenja + ", donosSum=" + donosSum + ", sumZaduzenje=" + sumZaduzenje + ", sumRazduzenje="
				+ sumRazduzenje + ", sumPrenos=" + sumPrenos + ", dobavljac=" + dobavljac + "]";
	}
	
	/**
	 * Builds the ordered rows for one day. An opening row is followed by the document rows and the
	 * turnover rows, and a closing row comes last. The opening and closing values come from sums
	 * taken across several queries.
	 */
	public static ObservableList<KepKnjiga> createKepKnjigas (Date date, ScreensController controller) {
		ObservableList<KepKnjiga> list = FXCollections.observableArrayList();

		// The department is derived from the controller's point of sale, and its ID scopes the
		// starting-state date, the day start and the document query.
		int departmentId = Department.getByPOS(controller.getPointOfSale(),
				controller.getSettings().getConnection()).getDepartmentID();
		LocalDateTime datumPocetnogStanja = WorkDay.datumPocetnogStanja(departmentId, date, controller.getSettings().getConnection());
		LocalDateTime pocetakDana = WorkDay.getPocetakDanaZaDatum(date, departmentId, controller);
		WorkDay.getKrajaDanaZaDatum(date, departmentId, controller);
		
		//Donos ukupan iz prethodnog dana, ukupna vrednost
		ObservableList<AditionalField> listaAditionalFields = FXCollections.observableArrayList();
		
		// Asks for the report at one millisecond before date, so a date at midnight reads the
		// state at the end of the previous calendar day.
		ObservableList<Product> donosSumList = Product.getNewReceivingReport("", listaAditionalFields, "",  controller, departmentId, Settings.fromDate(new Date(date.getTime()-1)),false, false, false, false, false, false, false, true, true);
				
		double donosSum = 0;
		double donosZad = 0;
		// Sum of turnover and correction documents from the starting-state date up to, but not
		// including, the start of this day.
		double donosRazduzenje = getDonosRazduzenjeDoDatuma(datumPocetnogStanja, pocetakDana, controller);
		for(Product product: donosSumList) {
			// Opening value is price times stock over every product of that report; an empty
			// report gives 0.
			donosSum += product.getPrice()*product.getStock();
		}

		// Formatting to yyyy-MM-dd and parsing back drops the time of day, so the comparison below
		// matches on calendar day only.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			if(sdf.parse(sdf.format(Settings.DatefromLocalDateTime(datumPocetnogStanja))).compareTo (sdf.parse(sdf.format(date))) == 0) {
				// On the starting-state day itself, the opening value comes from the
				// starting-state documents, and no earlier turnover counts. If parsing fails, the
				// exception is only printed, and the report-based values stay.
				donosSum = getPocetnoStanjeSum(pocetakDana, controller);
				donosRazduzenje = 0;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Example: opening value 1000 plus earlier turnover 250 gives 1250.
		donosZad = donosSum + donosRazduzenje;

		// Opening row, with every amount rounded to 2 decimals.
		KepKnjiga kepKnjiga = new KepKnjiga("", 0, -1, null, -1, 0,
				Settings.round(donosZad,2), 
				Settings.round(donosRazduzenje,2), 
				Settings.round(donosSum,2), 
				0,0,0,"");
		list.add(kepKnjiga);
		double sumDnevnoZaduzenje = 0;
		double sumDnevnoRazduzenje = 0;
		//Zaduzenja 
		for(KepKnjiga knjiga : createKepKnjigaByDate (pocetakDana, departmentId, controller)) {
			list.add(knjiga);
			// Adds up each document row's value, already rounded to 2 decimals, into the day's
			// zaduzenje total.
			sumDnevnoZaduzenje += knjiga.getVrednostPoDokumentu();
		}
		//Razduzenje
		for(KepKnjiga knjigaDnevniPromet: createKepKnjigaByDateDnevniPromet (date, controller)) {
			list.add(knjigaDnevniPromet);
			// Turnover rows are not rounded before summing; correction rows arrive with negative
			// values and reduce this total.
			sumDnevnoRazduzenje += knjigaDnevniPromet.getVrednostPoDokumentu();
		}
		// Closing row. Example: donosZad 1250, daily zaduzenje 300, donosRazduzenje 250 and daily
		// razduzenje 400 give sumZaduzenje 1550, sumRazduzenje 650 and sumPrenos 1550 - 650 = 900.
		KepKnjiga kepKnjigaPrenos = new KepKnjiga("", 0, -1, null, -1, 0,
				0, 
				0, 
				0, 
				Settings.round((donosZad + sumDnevnoZaduzenje),2),
				Settings.round((donosRazduzenje + sumDnevnoRazduzenje),2),
				Settings.round((donosZad + sumDnevnoZaduzenje - (donosRazduzenje + sumDnevnoRazduzenje)),2),"");
		list.add(kepKnjigaPrenos);
		
		return list;
	}
	
	/**
	 * Returns one row per document (GROUP BY d.DocumentID) dated on the calendar day of
	 * pocetakDana. Type 1 documents are matched by DeliveryDate and all others by Date, and types
	 * 3, 11, 17, 19 and 22 are left out. Each line's value is quantity times a price chosen by
	 * type. Types 7, 9 and 14 use negated NewPrice and type 1 uses NewPrice. Type 15 uses NewPrice
	 * minus Price, and any other type uses PriceWithDiscount. Each line is rounded to 4 places,
	 * with null counted as 0.
	 */
	public static ObservableList<KepKnjiga> createKepKnjigaByDate (LocalDateTime pocetakDana,int departmentID, ScreensController controller){
		ObservableList<KepKnjiga> list = FXCollections.observableArrayList();
		
		// Types 6 and 17 are matched through the department's points of sale, and others by their
		// own DepartmentID. Dobavljac is the person's name and address for types 1 and 14, and 0
		// otherwise.
		String query = "SELECT\r\n" + 
				"	(SELECT dt.Name\r\n" + 
				"	FROM documenttype dt\r\n" + 
				"	WHERE dt.DocumentTypeID = d.DocumentTypeID) AS NazivDokumenta,\r\n" + 
				"	SUM(ROUND(COALESCE(dd.Quantity *(IF( d.DocumentTypeID = 22, (-1 * dd.Price), if(d.DocumentTypeID = 9, (dd.NewPrice * -1), IF(d.DocumentTypeID = 15,(dd.NewPrice - dd.Price), if(d.DocumentTypeID = 7, (dd.NewPrice * -1),  if(d.DocumentTypeID = 14, (dd.NewPrice * -1), \r\n" + 
				"	IF(d.DocumentTypeID = 1, dd.NewPrice, dd.PriceWithDiscount))))))),0),4)) AS VrednostPoDokumentu,\r\n" + 
				"	(SELECT MIN(d1.Number)\r\n" + 
				"		FROM documentdetails dd1\r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		WHERE d1.DocumentID in (d.DocumentID)) AS BrojDokumenta,\r\n" + 
				"	(SELECT (if(d.DocumentTypeID = 1, d1.DeliveryDate, d1.Date)) \r\n" + 
				"		FROM documentdetails dd1\r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		WHERE d1.DocumentID in (d.DocumentID)\r\n" + 
				"		LIMIT 1) AS DatumDokumenta,\r\n" + 		
				"	(SELECT MIN(d1.DocumentTypeID)\r\n" + 
				"		FROM documentdetails dd1\r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		WHERE d1.DocumentID in (d.DocumentID)) AS TipDokumenta,\r\n" + 
				"	(SELECT dt1.Stock FROM documenttype dt1 WHERE dt1.DocumentTypeID = d.DocumentTypeID) AS Stock,\r\n" + 
				" 	0 AS DonosZaduzenja,\r\n" +
				"	0 AS DonosRazduzenja,\r\n" +
				"	0 AS DonosSum,\r\n" +
				"	0 AS SumZaduzenje,\r\n" + 
				"	0 AS SumRazduzenje,\r\n" + 
				"	0 AS SumPrenos,\r\n" + 
				"	(SELECT (if(d.DocumentTypeID = 1 OR d.DocumentTypeId = 14, (SELECT CONCAT(p.Name, \", \", p.Address, \", \" , p.ZIP, \" \", p.City) FROM person p WHERE p.PersonID = d1.PersonID), 0))\r\n" + 
				"		FROM documentdetails dd1\r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		WHERE d1.DocumentID in (d.DocumentID)\r\n" + 
				"		LIMIT 1) AS Dobavljac\r\n" + 
				"	FROM documentdetails dd\r\n" + 
				"	JOIN document d ON d.DocumentID = dd.DocumentID \r\n" + 
				"	  \t\t\t\t\t\t\t\tAND d.DocumentTypeID IN (SELECT dt1.DocumentTypeID \r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM documenttype dt1\r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHERE dt1.DocumentTypeID <> 3 AND dt1.DocumentTypeID <> 11 AND dt1.DocumentTypeID <> 19 AND dt1.DocumentTypeID <> 17)\r\n" + 
				"\t\t\t\t\t\t\t\t\tAND if(d.DocumentTypeID = 1, CAST(d.DeliveryDate AS Date), CAST(d.Date AS DATE)) = CAST(? AS DATE) \r\n" + 
				"\t\t\t\t\t\t\t\t\tAND if(d.DocumentTypeID IN (6,17), d.PointOfSaleID IN \r\n" + 
				"\t\t\t\t\t\t\t\t\t(SELECT posd.PointOfSaleID FROM pointofsaledepartment posd WHERE posd.DepartmentID = ?), \r\n" + 
				"\t\t\t\t\t\t\t\t\td.DepartmentID =  ?)\r\n" + 
				"where d.DocumentTypeID !=22 GROUP BY d.DocumentID;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			// Only the date part matters, because the query casts this timestamp to DATE.
			pStatement.setTimestamp(1, new Timestamp(Settings.DatefromLocalDateTime(pocetakDana).getTime()));
			// The department ID fills both branches of the IF in the join condition, so parameters
			// 2 and 3 must stay equal.
			pStatement.setInt(2, departmentID);
			pStatement.setInt(3, departmentID);

			System.out.println(pStatement);
			ResultSet rSet = pStatement.executeQuery();
			while(rSet.next()) {
				KepKnjiga kepKnjiga = new KepKnjiga();
				kepKnjiga.setNazivDokumenta(rSet.getString("NazivDokumenta"));
				// The per-line values were rounded to 4 places in SQL, and the document total is
				// rounded again to 2 here.
				kepKnjiga.setVrednostPoDokumentu(Settings.round(rSet.getDouble("VrednostPoDokumentu"),2));
				kepKnjiga.setBrojDokumenta(rSet.getLong("BrojDokumenta"));
				kepKnjiga.setDatumDokumenta((rSet.getDate("DatumDokumenta")));
				kepKnjiga.setTipDokumenta(rSet.getLong("TipDokumenta"));
				kepKnjiga.setStock(rSet.getLong("Stock"));
				kepKnjiga.setDonosZaduzenja(rSet.getDouble("DonosZaduzenja"));
				kepKnjiga.setDonosRazduzenja(rSet.getDouble("DonosRazduzenja"));
				kepKnjiga.setDonosSum(rSet.getDouble("DonosSum"));
				kepKnjiga.setSumZaduzenje(rSet.getDouble("SumZaduzenje"));
				kepKnjiga.setSumRazduzenje(rSet.getDouble("SumRazduzenje"));
				kepKnjiga.setSumPrenos(rSet.getDouble("SumPrenos"));
				kepKnjiga.setDobavljac(rSet.getString("Dobavljac"));
				list.add(kepKnjiga);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// On a query error callers get null, not an empty list.
			return null;
		}
		
		return list;
		
	}

	/**
	 * Returns the day's turnover rows using one of two queries. When dailyturnover records exist
	 * for the day's workdays, each point of sale gives one row with its turnover number. The value
	 * is the sum of quantity times PriceWithDiscount over type 3 documents of that workday,
	 * leaving out status 3. Otherwise type 3 and 22 documents dated that day are grouped by point
	 * of sale and type. Type 3 rows get a positive sum and DAYOFYEAR of date as their number. Type
	 * 22 rows get a negated sum and their own number.
	 */
	public static ObservableList<KepKnjiga> createKepKnjigaByDateDnevniPromet (Date date, ScreensController controller){
		ObservableList<KepKnjiga> list = FXCollections.observableArrayList();
		
		String query = "";
		boolean dailyTO = hasDailyTurnover (date, controller);
		if(dailyTO) {
			query = "SELECT CONCAT('Dnevni promet',' (', (SELECT pos.Name FROM pointofsale pos WHERE pos.PointOfSaleID = wd.PointOfSaleID),')'), (SELECT SUM(dd.Quantity * dd.PriceWithDiscount) \r\n" + 
					" 		FROM documentdetails dd \r\n" + 
					" 		LEFT JOIN document d ON d.DocumentID = dd.DocumentID  \r\n" + 
					" 		LEFT JOIN workday wd ON wd.WorkDayID = d.WorkDayID \r\n" + 
					" 		WHERE wd.WorkDayID = dt.DailyTurnoverWorkDayID AND d.DocumentTypeID = 3 and d.DocumentStatusID !=3 ), dt.DailyTurnoverNumber, DATE(dt.DailyTurnoverDate), 17, 0,0,0,0,0,0,0,''\r\n" + 
					"		FROM dailyturnover dt \r\n" + 
					"		LEFT JOIN workday wd ON wd.WorkDayID = dt.DailyTurnoverWorkDayID\r\n" + 
					"		WHERE wd.Date = ? GROUP BY wd.PointOfSaleID;";
		}
		else {
			// Fallback query; lines whose product has category 2 or whose document has status 3
			// are left out.
			query = "SELECT\r\n" + 
					"if(d.DocumentTypeID = 3,\r\n" + 
					" CONCAT('Dnevni promet',' (', (SELECT pos.Name FROM pointofsale pos WHERE pos.PointOfSaleID = wd.PointOfSaleID),')'),'Nalog za ispravku'), \r\n" + 
					
					"if(d.DocumentTypeID = 3, SUM(dd.Quantity * dd.PriceWithDiscount), SUM(dd.Quantity * dd.PriceWithDiscount)*-1),\r\n" + 
					
					"if(d.DocumentTypeID = 3,DAYOFYEAR(?),d.Number) AS Number, \r\n" + 
					" CAST(d.Date AS Date) AS DATE, \r\n" + 
					"17, -1,0,0,0,0,0,0,''\r\n" + 
					"				FROM documentdetails dd \r\n" + 
					" 				LEFT JOIN document d ON d.DocumentID = dd.DocumentID  \r\n" + 
					" 				LEFT JOIN workday wd ON wd.WorkDayID = d.WorkDayID \r\n" +
					"					JOIN product p ON dd.ProductID = p.ProductID \r\n" +
					"				WHERE d.DocumentTypeID IN (3, 22)  and d.DocumentStatusID !=3\r\n" + 
					"				AND CAST(d.Date AS Date) = CAST(? AS DATE) \tAND p.ProductCategoryID != 2 \r\n" +
					"				GROUP BY wd.PointOfSaleID, d.DocumentTypeID;";
		}
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setTimestamp(1, new Timestamp(date.getTime()));
			// The dailyturnover query has one placeholder and the fallback has two, so the second
			// one is bound only for the fallback.
			if(!dailyTO)
				pStatement.setTimestamp(2, new Timestamp(date.getTime()));
			System.out.println(pStatement);
			ResultSet rSet = pStatement.executeQuery();
			while(rSet.next()) {				
				KepKnjiga kepKnjiga = new KepKnjiga();
				// Columns are read by position, so both queries must keep the same 13 columns in
				// this order.
				kepKnjiga.setNazivDokumenta(rSet.getString(1));
				kepKnjiga.setVrednostPoDokumentu(rSet.getDouble(2));
				kepKnjiga.setBrojDokumenta(rSet.getLong(3));
				kepKnjiga.setDatumDokumenta((rSet.getDate(4)));
				kepKnjiga.setTipDokumenta(rSet.getLong(5));
				kepKnjiga.setStock(rSet.getLong(6));
				kepKnjiga.setDonosZaduzenja(rSet.getDouble(7));
				kepKnjiga.setDonosRazduzenja(rSet.getDouble(8));
				kepKnjiga.setDonosSum(rSet.getDouble(9));
				kepKnjiga.setSumZaduzenje(rSet.getDouble(10));
				kepKnjiga.setSumRazduzenje(rSet.getDouble(11));
				kepKnjiga.setSumPrenos(rSet.getDouble(12));
				kepKnjiga.setDobavljac(rSet.getString(13));
				list.add(kepKnjiga);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Returns null on a query error, the same as createKepKnjigaByDate.
			return null;
		}
		
		return list;		
		
	}

	/**
	 * Picks between the two turnover queries by counting dailyturnover records of workdays whose
	 * Date equals date. Any SQL error gives false, which selects the fallback query.
	 */
	private static boolean hasDailyTurnover(Date date, ScreensController controller) {
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection()
					.prepareStatement("SELECT COUNT(*) FROM dailyturnover dt WHERE dt.DailyTurnoverWorkDayID IN (SELECT wd.WorkDayID FROM workday wd WHERE wd.Date = ?)");
			pStatement.setTimestamp(1, new Timestamp(date.getTime()));
			System.out.println(pStatement);
			ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			// A count of 0 means no record exists, and any count above 0 means one does.
			if (rSet.getLong(1) == 0) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * Sums turnover (type 3) and correction (type 22) lines with document time in the half-open
	 * range from datumPocetnogStanja to pocetakDana. Status 3 documents and category 2 products
	 * are left out, as in the fallback turnover query. Type 22 lines count negated Price and
	 * others PriceWithDiscount, rounded to 4 places.
	 */
	public static double getDonosRazduzenjeDoDatuma (LocalDateTime datumPocetnogStanja, LocalDateTime pocetakDana, ScreensController controller) {
		String query = "SELECT COALESCE(ROUND(SUM(dd.Quantity * IF(d.DocumentTypeID = 22, (-1) * dd.Price, dd.PriceWithDiscount)),4),0) AS Razduzenje\r\n" + 
				"			FROM documentdetails dd\r\n" + 
				"			INNER JOIN document d ON d.DocumentID = dd.DocumentID\r\n" + 
				"			JOIN product p ON dd.ProductID = p.ProductID \r\n" + 
				"			WHERE d.DocumentTypeID IN (SELECT dt.DocumentTypeID FROM documenttype dt WHERE dt.DocumentTypeID = 3 OR dt.DocumentTypeID = 22  ) and d.DocumentStatusID !=3  \r\n" + 
				"			AND d.Date >= ?\r\n" + 
				"			AND d.Date < ?\r\n" + 
				"			AND p.ProductCategoryID != 2\t\t\tORDER BY dd.ProductID";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setTimestamp(1, new Timestamp(Settings.DatefromLocalDateTime(datumPocetnogStanja).getTime()));
			pStatement.setTimestamp(2, new Timestamp(Settings.DatefromLocalDateTime(pocetakDana).getTime()));
			ResultSet rSet = pStatement.executeQuery();
			// The aggregate always yields exactly one row, and COALESCE turns an empty range into
			// 0.
			rSet.next();
			return rSet.getDouble("Razduzenje");
		} catch (SQLException e) {
			// Errors give 0, so the opening row then shows no earlier turnover.
			return 0;
		}
	}
	
	/**
	 * Values the type 11 documents dated on the same calendar day as date. Each line is quantity
	 * times the latest pricelist price dated on or before date. A product with no such price gives
	 * null, which SUM skips, and no lines at all give 0.
	 */
	public static double getPocetnoStanjeSum (LocalDateTime date, ScreensController controller) {
		String query = "SELECT COALESCE(SUM(dd.Quantity * (SELECT pld.Price FROM pricelistdetails pld WHERE pld.ProductID = dd.ProductID AND pld.Date <= ? ORDER BY pld.Date DESC LIMIT 1)),0) AS Zaduzenje\r\n" + 
				"			FROM documentdetails dd\r\n" + 
				"			LEFT JOIN document d ON d.DocumentID = dd.DocumentID \r\n" + 
				"			WHERE d.DocumentTypeID = 11\r\n" + 
				"			AND DATE(d.Date) = DATE(?)\r\n" + 
				"			ORDER BY dd.ProductID";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setTimestamp(1, new Timestamp(Settings.DatefromLocalDateTime(date).getTime()));
			// The same instant fills both the price cutoff and the day filter.
			pStatement.setTimestamp(2, new Timestamp(Settings.DatefromLocalDateTime(date).getTime()));
			System.out.println(pStatement);
			ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			return rSet.getDouble("Zaduzenje");
		} catch (SQLException e) {
			// Errors give 0 as the opening value.
			return 0;
		}
	}
}
