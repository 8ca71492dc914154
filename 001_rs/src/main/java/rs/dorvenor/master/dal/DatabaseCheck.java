/*
 * Checks and migrates the schema of the application's MySQL database, using the connection and
 * schema name that ScreensController's settings return at the moment of each call. The boolean
 * methods query information_schema or the mysql system tables to report whether a column, table,
 * foreign key, routine, account or unique index is present, so a caller can decide whether to run
 * the matching create, alter or drop method. The other methods each prepare one or a few fixed DDL
 * or DML statements, sometimes with table and column names spliced into the text, and run them; an
 * SQLException is caught and printed or dropped, so one failed step never stops the caller's later
 * steps. Two loader methods run a classpath SQL script through ScriptRunner, and two readers
 * return a stored routine's body so it can be dropped and created again. Apart from two string
 * bean properties, all state comes from the controller argument.
 */
package rs.dorvenor.master.dal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.queries.Queries;
import rs.dorvenor.master.queries.QueryName;

/**
 * Methods that touch the database hold no connection of their own; each one asks
 * controller.getSettings() for it, so the connection and schema current at call time are used.
 */
public class DatabaseCheck {

	private String table_name;
	private String tabel_column;

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public String getTabel_column() {
		return tabel_column;
	}

	public void setTabel_column(String tabel_column) {
		this.tabel_column = tabel_column;
	}

	// Returns true when the column does not exist yet.
	public boolean chechTable(String table, String column, ScreensController controller) {
		// The schema name is concatenated into the text while table and column are bound to the
		// two placeholders; a schema, table and column triple names at most one column, so the
		// count is 0 or 1.
		final String query = "SELECT COUNT(*) As brr FROM information_schema.COLUMNS  WHERE TABLE_SCHEMA = '"+controller.getSettings().getDatabase()+"'  AND table_name = ? AND column_name = ?";
		// Starts false and stays false when an SQLException is thrown, so a failed lookup is
		// reported the same way as an existing column.
		boolean check = false;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, table);
            pStatement.setString(2, column);
			final ResultSet rSet = pStatement.executeQuery();
			// COUNT(*) without GROUP BY always yields exactly one row, so next() is called without
			// testing its result before reading column 1.
			rSet.next();
			// Example: table "person" without a column "Email" gives a count of 0, so check
			// becomes true; with the column present the count is 1 and false is returned.
			if(rSet.getInt(1)==0) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return check;
	}
	/**
	 * Shared by checkGrant and grantToDocumentDetails; it is bound to the global logger name, so
	 * its output follows that logger's configuration.
	 */
	private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

	public boolean checkGrant(ScreensController screensController) {
        // The text is only written to the log; it is never executed against the database.
        LOGGER.info("sELECT * FROM `settings` where settings.actual like'%grant%");
		// Reads every account name in mysql.user; the connected account needs read access to that
		// system table, otherwise the SQLException path returns false.
		final String query = "Select user from mysql.user; ";
		boolean grant=false;
		PreparedStatement pStatement;
		try {
			pStatement = screensController.getSettings().getConnection().prepareStatement(query);
			pStatement.execute();
			final ResultSet rs1 = pStatement.executeQuery();
			// The loop visits every row, logging once per row, and never stops early; grant only
			// turns true and never back to false.
			while(rs1.next()){
                LOGGER.info("grant postoji");
                // Compares against the fixed account name that grantToDocumentDetails creates;
                // String.equals is exact and case-sensitive, and host parts are not considered, so
                // any host entry for that name matches.
                if(rs1.getString("user").equals("appuser")) {
                    grant = true;

                }
			}
			// Normal exit: true when at least one row carried the matching user name, false when
			// the table listed none.
			return grant;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached only after an SQLException, so a failed lookup cannot be told apart from a
		// missing account.
		return grant;
	}

	// Returns true when the column already exists.
	public boolean chechTableColumn(String table, String column, ScreensController controller) {
		// Same lookup as the first chechTable overload; only the comparison below is inverted.
		final String query = "SELECT COUNT(*) As brr FROM information_schema.COLUMNS  WHERE TABLE_SCHEMA = '"+controller.getSettings().getDatabase()+"'  AND table_name = ? AND column_name = ?";
		// On an SQLException this default means "column absent", the opposite of chechTable's
		// default, so the same failure leads the two checks to opposite answers.
		boolean check = false;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, table);
            pStatement.setString(2, column);
			final ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			// Example: column "Phone" present in "person" gives a count of 1, so check becomes
			// true.
			if(rSet.getInt(1)!=0) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return check;
	}
	
	public boolean chechConstraintName(ScreensController controller, String table, String constraintName) {	
		// REFERENTIAL_CONSTRAINTS lists only foreign keys, so a unique or primary key with the
		// given name is not counted; the schema is concatenated and table and constraint name are
		// bound.
		final 		String query =  "SELECT COUNT(*) As brr\r\n" + 
				"FROM information_schema.REFERENTIAL_CONSTRAINTS\r\n" + 
				"WHERE CONSTRAINT_SCHEMA = '"+controller.getSettings().getDatabase()+"'\r\n" + 
				"AND TABLE_NAME = ?\r\n" +	 
				"AND CONSTRAINT_NAME = ?";
		// Left false on an SQLException, which reads the same as an existing constraint.
		boolean check = false;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, table);
			pStatement.setString(2, constraintName);
			final ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			// Zero matches means the foreign key is absent. Example: "fk_buyerofferprice_id"
			// missing on "buyerofferpricedetails" gives 0 and true, so
			// createConstraintNameFkBuyyerOfferPriceId can then be run.
			if(rSet.getInt(1)==0) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return check;
	}
	
	
	/**
	 * Adds the link from buyerofferpricedetails to buyerofferprice that
	 * createBuyerOfferPriceDetailsTable does not declare; both tables must exist first.
	 */
	public void createConstraintNameFkBuyyerOfferPriceId(ScreensController controller) {
		// Every existing BuyerOfferPriceID in the details table must match a parent row or the
		// ALTER fails; parent key updates cascade to details, while deleting a referenced parent
		// is blocked by the default rule.
		final String query = "ALTER TABLE `buyerofferpricedetails`\r\n" + 
				"\tADD CONSTRAINT `fk_buyerofferprice_id` FOREIGN KEY (`BuyerOfferPriceID`) REFERENCES `buyerofferprice` (`BuyerOfferPriceID`) ON UPDATE CASCADE;";

		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			// If a constraint of this name already exists the statement fails, and the error is
			// printed and swallowed.
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteFOREIGN(ScreensController controller) {
		// Removes one fixed, named foreign key from document; the empty catch drops any error, so
		// a missing constraint produces no output.
		final String query = "ALTER TABLE document DROP FOREIGN KEY document_ibfk_8;";
		 
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			
		}
	}
	
	public void grantToDocumentDetails(ScreensController controller) {
		// Grants the listed privileges on every object of the configured schema, whose name is
		// spliced in between backticks, to the fixed local account.
		final String sql="GRANT SELECT, INSERT, UPDATE, CREATE, DROP, \n" + 
				"REFERENCES, INDEX, ALTER, CREATE TEMPORARY TABLES, CREATE VIEW, " + 
				"EVENT, TRIGGER, SHOW VIEW, CREATE ROUTINE,execute, ALTER ROUTINE ON `" + controller.getSettings().getDatabase() + "`.* TO 'appuser'@'localhost';\n";
		// The account must exist before the GRANT can target it, so this statement is run first.
		final String sqlDatabase = "CREATE USER 'appuser'@'localhost' IDENTIFIED BY 'CHANGE_ME';";
		// printf with no arguments prints the text as is and adds no line break.
		System.out.printf("pokusaj setovanja granta");
		PreparedStatement pStatement;
		try {

            // Logged before either statement has run, so it appears even when both fail.
            LOGGER.info("dodat grant");

			// If CREATE USER fails, for example because the account already exists, control jumps
			// to the catch and the GRANT below is never attempted.
			pStatement = controller.getSettings().getConnection().prepareStatement(sqlDatabase);
			pStatement.executeUpdate();
			
			// Runs only after the account was created in this same call.
			pStatement = controller.getSettings().getConnection().prepareStatement(sql);
			pStatement.executeUpdate();
		} catch (SQLException e) {
		    // Logs a fixed marker; the stack trace below carries the actual cause.
		    LOGGER.info("GRESKA GRANT");

			e.printStackTrace();
		}
	}
	
	// Returns true when the table does not exist yet.
	public boolean chechTable(String table, ScreensController controller) {
		// Counts the column rows recorded for the table, which is the table's column count; every
		// table has at least one column, so the count is 0 only when the table does not exist in
		// the schema.
		final String query = "SELECT COUNT(*) As brr FROM information_schema.COLUMNS  WHERE TABLE_SCHEMA = '"+controller.getSettings().getDatabase()+"'  AND table_name = ?";
		// An SQLException leaves false, reported like an existing table.
		boolean check = false;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, table);
			
			final ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			// Example: a table with 7 columns gives 7, so false; an absent table gives 0, so true.
			if(rSet.getInt(1)==0) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return check;
	}
	
	// Returns true when the routine does not exist yet.
	public boolean chechFunction(String functionName, ScreensController controller) {
		// mysql.proc holds both procedures and functions, so a name used by either kind counts;
		// the schema is concatenated and the routine name is bound.
		final String query = "SELECT count(*) AS brr FROM mysql.proc WHERE db = '"+ controller.getSettings().getDatabase() +"' AND name = ?";
		boolean check = false;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, functionName);
			// Prints the prepared statement object to standard output for tracing.
			System.out.println(pStatement);
			final ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			// Example: "getFakturaIDDokumenta" not yet created gives 0, so check becomes true and
			// the matching create method can run.
			if(rSet.getInt(1)==0) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Creates a stored function that returns the price of a product at a moment for a department,
	 * resolving the department to its object first.
	 */
	public void createFunctionCurrent_price_before_date_prijemnica(ScreensController controller) {
		// Takes the latest price detail dated at or before i_datetime from an active list of type
		// 1 valid at that moment for the object or for all objects; when none exists it falls back
		// to a matching detail dated after i_datetime. coalesce returns the first result, else the
		// fallback, else 0. Example: details 100 and 120 before the moment give 120; none before
		// but 90 after gives 90; none at all gives 0.
		final String query = "CREATE DEFINER=`root`@`localhost` FUNCTION `current_price_before_date_prijemnica`(" + 
				"\t`i_product_id` BIGINT," + 
				"\t`i_datetime` DATETIME," + 
				"\t`i_department_id` INT) RETURNS decimal(15,2)" + 
				"    READS SQL DATA" + 
				" BEGIN" + 
				"\tDECLARE result DECIMAL (15,2); DECLARE result1 DECIMAL (15,2) DEFAULT 0;" + 
				"\tDECLARE v_object_id INT; select dep.ObjectID" + 
				"\tfrom department dep where dep.DepartmentID = i_department_id" + 
				"\tinto v_object_id; select pld.Price from pricelistdetails pld" + 
				"\tjoin pricelist pl on pl.PriceListID = pld.PriceListID" + 
				"\t\t\t\t\t\t\t\tand pl.PriceListTypeID = 1" + 
				"\t\t\t\t\t\t\t\tand pl.Active = true" + 
				"\t\t\t\t\t\t\t\tand pl.DateFrom <= i_datetime" + 
				"\t\t\t\t\t\t\t\tand (pl.DateTo is null or pl.DateTo >= i_datetime)" + 
				"\t\t\t\t\t\t\t\tand (pl.ObjectID = v_object_id or pl.ObjectID is null)" + 
				" where pld.ProductID = i_product_id and pld.Date <= i_datetime order by pld.Date desc limit 1 " + 
				"\tINTO result; if(result is null)" + 
				"\tthen" + 
				"\t select coalesce(pld.Price,0) from pricelistdetails pld" + 
				"\tjoin pricelist pl on pl.PriceListID = pld.PriceListID" + 
				"\t\t\t\t\t\t\tand pl.PriceListTypeID = 1" + 
				"\t\t\t\t\t\t\tand (pl.Active = true" + 
				"\t\t\t\t\t\t\tand pl.DateFrom <= i_datetime" + 
				"\t\t\t\t\t\t\tand (pl.DateTo is null or pl.DateTo >= i_datetime)" + 
				"\t\t\t\t\t\t\tand (pl.ObjectID = v_object_id or pl.ObjectID is null))" + 
				" \twhere pld.ProductID = i_product_id and pld.Date > i_datetime " + 
				"\torder by pld.Date desc limit 1\t INTO result1;  end if;" + 
				" RETURN coalesce(result,result1);" + 
				" END";
	// The whole routine goes to the server as one statement, so no client DELIMITER change is
	// needed for the semicolons inside its body.
	PreparedStatement pStatement;
	try {
		pStatement = controller.getSettings().getConnection().prepareStatement(query);
		// A function of the same name already existing makes CREATE fail, so chechFunction or
		// dropFunction is used before this call; the DEFINER clause names a fixed account, which
		// the connected user must be allowed to assign.
		pStatement.executeUpdate();
	} catch (SQLException e) {
		e.printStackTrace();
	}
	}

	/**
	 * Recreates productCard_get from a fixed header and a caller-supplied body.
	 */
	public void createFunctionProductCardGet(String body, ScreensController controller) {
		// body must start at BEGIN and close the routine; getProcedureBody returns a stored
		// procedure body in that shape, so read, dropProcedure and this call can rebuild the
		// procedure. An empty body leaves an incomplete statement whose error is printed.
		final String query = "CREATE DEFINER=`root`@`localhost` PROCEDURE `productCard_get`(IN `i_product_id` BIGINT, IN `i_date_from` DATE, IN `i_date_to` DATE, IN `i_department_id` INT\r\n" +
				"\r\n" +
				")\r\n" +
				"    READS SQL DATA\r\n" +
				"    DETERMINISTIC\r\n" +
				body;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates productCard_getWarehouse, which returns a stock card for one product in one
	 * warehouse with a running balance per row.
	 */
	public void createFunctionProductCardGetWarehouse(ScreensController controller) {
		// Two work tables are recreated; temp_productCard gets incoming lines from document types
		// with Stock = 1, dated by DeliveryDate for type 1 and Date otherwise, and outgoing lines
		// from types with Stock = -1 except types 3 and 18, priced through
		// product_last_input_price_before_date and current_price_before_date at each line's
		// creation time. Both selections start at a fixed timestamp and end at now(). The rows are
		// walked in date order, written with the balance into temp_productCard_pom, returned, and
		// both tables are dropped.
		final String query = "CREATE DEFINER=`root`@`localhost` PROCEDURE `productCard_getWarehouse`(IN `i_product_id` BIGINT, IN `i_date_from` DATE, IN `i_date_to` DATE, IN `i_warehouse_id` INT\r\n" +
				")\r\n" +
				"    READS SQL DATA\r\n" +
				"    DETERMINISTIC\r\n" +
				"BEGIN\r\n" +
				"\tDECLARE result DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_Type INT DEFAULT 0;\r\n" +
				"\tDECLARE d_Datum DATETIME DEFAULT NULL;\r\n" +
				"\tDECLARE d_Ulaz DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_Izlaz DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_Stanje DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_NabavnaCena DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_NabavnaVrednost DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_ProdajnaCena DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_ProdajnaVrednost DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE d_Naziv_Dokumenta VARCHAR(256) DEFAULT 0;\r\n" +
				"\tDECLARE d_Stanje_Trenutno DECIMAL(15,4) DEFAULT 0;\r\n" +
				"\tDECLARE v_Count INT DEFAULT 0;\r\n" +
				"\tDECLARE done INT DEFAULT FALSE;\r\n" +
				"\tDECLARE cursor1 CURSOR FOR\r\n" +
				"\t\tSELECT\r\n" +
				"\t\t\tTip,\r\n" +
				"\t\t\tDatum,\r\n" +
				"\t\t\tUlaz,\r\n" +
				"            Izlaz,\r\n" +
				"            Stanje,\r\n" +
				"            NabavnaCena,\r\n" +
				"            NabavnaVrednost,\r\n" +
				"            ProdajnaCena,\r\n" +
				"            ProdajnaVrednost,\r\n" +
				"            NazivDokumenta\r\n" +
				"\t\tFROM temp_productCard\r\n" +
				"        ORDER BY Datum;\r\n" +
				"\tDECLARE CONTINUE HANDLER FOR NOT FOUND SET done = TRUE;\r\n" +
				"\tDROP TABLE IF EXISTS temp_productCard;\r\n" +
				"    CREATE TABLE temp_productCard(\r\n" +
				"    \tTip INT DEFAULT 0,\r\n" +
				"\t\tDatum TIMESTAMP,\r\n" +
				"\t\tUlaz DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tIzlaz DECIMAL(15,4) DEFAULT 0,\r\n" +
				"      Stanje DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tNabavnaCena DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tNabavnaVrednost DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tProdajnaCena DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tProdajnaVrednost DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tNazivDokumenta VARCHAR(255)\r\n" +
				"        );\r\n" +
				"\tDROP TABLE IF EXISTS temp_productCard_pom;\r\n" +
				"    CREATE TABLE temp_productCard_pom(\r\n" +
				"    \tTip INT DEFAULT 0,\r\n" +
				"\t\tDatum TIMESTAMP,\r\n" +
				"\t\tUlaz DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tIzlaz DECIMAL(15,4) DEFAULT 0,\r\n" +
				"      Stanje DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tNabavnaCena DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tNabavnaVrednost DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tProdajnaCena DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tProdajnaVrednost DECIMAL(15,4) DEFAULT 0,\r\n" +
				"\t\tNazivDokumenta VARCHAR(255)\r\n" +
				"\t\t);\r\n" +
				"\tINSERT INTO temp_productCard \r\n" +
				"\t\tSELECT\r\n" +
				"\t\t\t\tdd.DocumentID AS Tip,\r\n" +
				"\t\t\t\tIF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) AS Datum,\r\n" +
				"\t\t\t\tdd.Quantity * dt.Stock AS Ulaz,\r\n" +
				"\t\t\t\t0 AS Izlaz,\r\n" +
				"\t\t\t\t0 AS Stanje,\r\n" +
				"\t\t\t\tdd.PriceWithDiscount AS NabavnaCena,\r\n" +
				"\t\t\t\t(SELECT Ulaz * NabavnaCena) AS NabavnaVrednost,\r\n" +
				"\t\t\t\t0 AS ProdajnaCena,\r\n" +
				"\t\t\t\t0 AS ProdajnaVrednost,\r\n" +
				"\t\t\t\tCONCAT(dt.Name, ' br. ', d.Number, ' od ', DATE_FORMAT(DATE(IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date)),'%d.%m.%Y.')) AS NazivDokumenta\r\n" +
				"\t\t\tFROM documentdetails dd \r\n" +
				"\t\t\t\tINNER JOIN document d\r\n" +
				"\t\t\t\t\tON d.DocumentID = dd.DocumentID \r\n" +
				"\t\t\tINNER JOIN documenttype dt\r\n" +
				"\t\t\t\tON dt.DocumentTypeID = d.DocumentTypeID\r\n" +
				"\t\t\tWHERE dd.ProductID = i_product_id\r\n" +
				"\t\t\t\tAND dt.Stock = 1\r\n" +
				"\t\t\t\tAND IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) >= '2018-01-01 08:00:00'\r\n" +
				"\t\t\t\tAND IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) <= now()\r\n" +
				"\t\t\t\tAND d.WarehouseID = i_warehouse_id\r\n" +
				"\t\tUNION\r\n" +
				"\t\tSELECT\r\n" +
				"\t\t\t\tdd.DocumentID AS Tip,\r\n" +
				"        \t\td.Date AS Datum,\r\n" +
				"\t\t\t\t0 AS Ulaz,\r\n" +
				"\t\t\t\tdd.Quantity AS Izlaz,\r\n" +
				"\t\t\t\t0 AS Stanje,\r\n" +
				"\t\t\t\tproduct_last_input_price_before_date(i_product_id, dd.sysDTCreated, i_warehouse_id) AS NabavnaCena,\r\n" +
				"\t\t\t\t(SELECT + Izlaz * NabavnaCena) AS NabavnaVrednost,\r\n" +
				"\t\t\t\tcurrent_price_before_date(i_product_id, dd.sysDTCreated, i_warehouse_id) AS ProdajnaCena,\r\n" +
				"\t\t\t\t(SELECT + Izlaz * ProdajnaCena) AS ProdajnaVrednost,\r\n" +
				"\t\t\t\tCONCAT(dt.Name, ' za ', DATE_FORMAT(DATE(d.Date),'%d.%m.%Y.')) AS NazivDokumenta\r\n" +
				"\t\t\tFROM documentdetails dd \r\n" +
				"\t\t\t\tINNER JOIN document d\r\n" +
				"\t\t\t\t\tON d.DocumentID = dd.DocumentID \r\n" +
				"\t\t\t\tINNER JOIN workday w \r\n" +
				"\t\t\t\t\tON w.WorkDayID = d.WorkDayID \r\n" +
				"\t\t\t\tINNER JOIN documenttype dt\r\n" +
				"\t\t\t\t\tON dt.DocumentTypeID = d.DocumentTypeID\r\n" +
				"\t\t\tWHERE dd.ProductID = i_product_id\r\n" +
				"\t\t\t\tAND dt.Stock = -1\r\n" +
				"\t\t\t\tAND d.DocumentTypeID NOT IN (3,18)\r\n" +
				"\t\t\t\tAND w.DateFrom >= '2018-01-01 08:00:00'\r\n" +
				"\t\t\t\tAND w.Date <= now()\r\n" +
				"\t\t\t\tAND d.WarehouseID = i_warehouse_id\r\n" +
				"\t\tORDER BY Datum;\r\n" +
				"\tOPEN cursor1;\r\n" +
				"\tread_loop: LOOP\r\n" +
				"\t\tFETCH cursor1\r\n" +
				"\t\t\tINTO d_Type, d_Datum, d_Ulaz, d_Izlaz, d_Stanje, d_NabavnaCena, d_NabavnaVrednost, d_ProdajnaCena, d_ProdajnaVrednost, d_Naziv_Dokumenta;\r\n" +
				"\t\tIF done THEN\r\n" +
				"\t\t\tLEAVE read_loop;\r\n" +
				"\t\tEND IF;\r\n" +
				"\t\tSET d_Stanje_Trenutno = d_Stanje_Trenutno + d_Ulaz - d_Izlaz;\r\n" +
				"\t\t\tINSERT \r\n" +
				"\t\t\t\tINTO temp_productCard_pom \r\n" +
				"\t\t\t\tVALUES (\r\n" +
				"\t\t\t\t\t d_Type,\r\n" +
				"                d_Datum, \r\n" +
				"                d_Ulaz,\r\n" +
				"                d_Izlaz,\r\n" +
				"                d_Stanje_Trenutno,\r\n" +
				"                d_NabavnaCena, \r\n" +
				"                d_NabavnaVrednost,\r\n" +
				"\t\t\t\t\t d_ProdajnaCena,\r\n" +
				"\t\t\t\t\t d_ProdajnaVrednost,\r\n" +
				"                d_Naziv_Dokumenta\r\n" +
				"                );\r\n" +
				"\tEND LOOP;\r\n" +
				"\tCLOSE cursor1;\r\n" +
				"    SELECT * FROM temp_productCard_pom;\r\n" +
				"\tDROP TABLE temp_productCard_pom;\r\n" +
				"\tDROP TABLE temp_productCard;\r\n" +
				"END";
		// In the body above, variables come before the cursor and the cursor before the NOT FOUND
		// handler, the order MySQL requires; the done flag is tested right after FETCH so no row
		// is added once the cursor is empty. Example: rows +10, -3, +5 give balances 10, 7 and 12.
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			// The two price functions are looked up when the procedure runs, not when it is
			// created, so they must exist before the first call rather than before this CREATE.
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pricing rule as createFunctionCurrent_price_before_date_prijemnica, but the function
	 * takes the object id directly instead of resolving it from a department.
	 */
	public void createFunctionCurrent_price_before_date_prijemnica_centralni_magacin(ScreensController controller) {
		// With i_object_id given, only lists for that object or with no object qualify; the
		// fallback to a later-dated detail and the final coalesce to 0 work the same way.
		final String query = "CREATE DEFINER=`root`@`localhost` FUNCTION `current_price_before_date_prijemnica_centralni_magacin`(" + 
				"\t`i_product_id` BIGINT," + 
				"\t`i_datetime` DATETIME," +
				"\t`i_object_id` INT) RETURNS decimal(15,2)" + 
				"    READS SQL DATA" + 
				" BEGIN" + 
				"\tDECLARE result DECIMAL (15,2); DECLARE result1 DECIMAL (15,2) DEFAULT 0; select pld.Price from pricelistdetails pld" +
				"\tjoin pricelist pl on pl.PriceListID = pld.PriceListID" +
				"\t\t\t\t\t\t\t\tand pl.PriceListTypeID = 1" + 
				"\t\t\t\t\t\t\t\tand pl.Active = true" + 
				"\t\t\t\t\t\t\t\tand pl.DateFrom <= i_datetime" + 
				"\t\t\t\t\t\t\t\tand (pl.DateTo is null or pl.DateTo >= i_datetime)" + 
				"\t\t\t\t\t\t\t\tand (pl.ObjectID = i_object_id or pl.ObjectID is null)" + 
				" where pld.ProductID = i_product_id and pld.Date <= i_datetime order by pld.Date desc limit 1 " + 
				"\tINTO result; if(result is null)" + 
				"\tthen" + 
				"\t select coalesce(pld.Price,0) from pricelistdetails pld" + 
				"\tjoin pricelist pl on pl.PriceListID = pld.PriceListID" + 
				"\t\t\t\t\t\t\tand pl.PriceListTypeID = 1" + 
				"\t\t\t\t\t\t\tand (pl.Active = true" + 
				"\t\t\t\t\t\t\tand pl.DateFrom <= i_datetime" + 
				"\t\t\t\t\t\t\tand (pl.DateTo is null or pl.DateTo >= i_datetime)" + 
				"\t\t\t\t\t\t\tand (pl.ObjectID = i_object_id or pl.ObjectID is null))" + 
				" \twhere pld.ProductID = i_product_id and pld.Date > i_datetime " + 
				"\torder by pld.Date desc limit 1\t INTO result1;  end if;" + 
				" RETURN coalesce(result,result1);" + 
				" END";
	PreparedStatement pStatement;
	try {
		pStatement = controller.getSettings().getConnection().prepareStatement(query);
		pStatement.executeUpdate();
	} catch (SQLException e) {
		e.printStackTrace();
	}
	}
	
	/**
	 * Creates getFakturaIDDokumenta without a DEFINER clause, so the connected account becomes its
	 * definer.
	 */
	public void createFunctionGetFakturaIDDokumenta(ScreensController controller) {
		// Returns the id of a child document of type 4 linked to the given parent through
		// documentrelationship. With no such child, SELECT INTO leaves Result NULL and NULL is
		// returned; with several children, SELECT INTO raises a more-than-one-row error at call
		// time.
		final String query = "CREATE FUNCTION `getFakturaIDDokumenta`(`i_DokumentID` BIGINT) RETURNS int(11)\r\n" + 
				"BEGIN\r\n" + 
				"\tDECLARE Result INTEGER;\r\n" + 
				"    \r\n" + 
				"\tSELECT d.DocumentID\r\n" + 
				"\t\tFROM document d\r\n" + 
				"\t\tINNER JOIN documentrelationship dr\r\n" + 
				"\t\t\tON d.DocumentID = dr.DocumentChildID\r\n" + 
				"\t\tWHERE dr.DocumentParentID = i_DokumentID\r\n" + 
				"\t\t\tAND d.DocumentTypeID = 4\r\n" + 
				"\tINTO Result;\r\n" + 
				"\r\n" + 
				"RETURN Result;\r\n" + 
				"END";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates productCard_getInitialStockColumn, the opening stock of a product in a department
	 * for a date.
	 */
	public void createFunctionProductCard_getInitialStockColumn(ScreensController controller) {
		// Both DECLARE defaults call other stored functions on every call, so
		// poslednji_popis_department_pre_datuma_v5 and workday_start_v4 must exist. The result is
		// the sum of type-11 line quantities dated exactly at the first function's timestamp; no
		// lines give NULL, turned into 0. Example: lines of 4 and 6 at that timestamp give 10.
		final String query = "CREATE DEFINER=`root`@`localhost` FUNCTION `productCard_getInitialStockColumn`(`i_product_id` BIGINT, `i_date` DATE, `i_department_id` INT) RETURNS decimal(15,4)\r\n" + 
				"    READS SQL DATA\r\n" + 
				"BEGIN\r\n" + 
				"\tDECLARE result DECIMAL(15,4) DEFAULT 0;\r\n" + 
				" \tDECLARE last_pocetno_stanje DATETIME DEFAULT poslednji_popis_department_pre_datuma_v5(i_department_id, i_date);\r\n" + 
				"\tDECLARE start_of_workday DATETIME DEFAULT workday_start_v4(i_department_id, i_date);\r\n" + 
				"\r\n" + 
				"\tDECLARE umanjenje INT DEFAULT 0;\r\n" + 
				"\r\n" + 
				"\tDECLARE pocetno_stanje DECIMAL(15,4) DEFAULT 0;\r\n" + 
				"\tDECLARE productType INT DEFAULT 0;\r\n" + 
				"\r\n" + 
				"\r\n" + 
				"\t\t-- Pocetno stanje\r\n" + 
				"\t\tSELECT sum(dd.Quantity)\r\n" + 
				"\t\t\tFROM documentdetails dd INNER JOIN document d\r\n" + 
				"\t\t\t\tON d.DocumentID = dd.DocumentID \r\n" + 
				"\t\t\tWHERE dd.ProductID = i_product_id\r\n" + 
				"\t\t\t\tAND d.DocumentTypeID = 11\r\n" + 
				"\t\t\t\tAND d.Date = last_pocetno_stanje\r\n" + 
				"\t\t\t\tAND d.DepartmentID = i_department_id\r\n" + 
				"\t\tINTO pocetno_stanje;\r\n" +  
				"  \r\n" + 
				"\tSET result =  coalesce(pocetno_stanje,0);\r\n" + 
				"\r\n" + 
				"\tRETURN result;\r\n" + 
				"END";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs a stored SQL script instead of a single statement, so a script may hold several
	 * statements.
	 */
	public void createFunctionDonos(ScreensController controller) {
		// The map value is a classpath resource path, not SQL text; the path is printed below
		// before the script runs.
		final String query = Queries.QUERIES.get(QueryName.DONOS);
		ScriptRunner runner = new ScriptRunner(controller.getSettings().getConnection(), false, true);
		System.out.println(query);
		try {
			// getResourceAsStream resolves a path without a leading slash relative to this class's
			// package; if the resource is missing it returns null and the InputStreamReader
			// constructor throws NullPointerException, which the catch does not cover.
			runner.runScript(new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(query), "UTF-8")));
		} catch (SQLException | IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the product search procedure filter, which returns up to 30 matching products with
	 * their unit name and department data.
	 */
	public void createProceduteFilter(ScreensController controller) {
		// Department 0 searches all products, group 0 restricts to the department, any other group
		// also joins groupproduct. Filter type "Sve" matches code or name with LIKE or an exact
		// barcode, "Sifra" code, "Barkod" barcode, "Naziv" name; any other value returns no result
		// set. i_product goes to LIKE as given, so wildcards come from the caller. Ordering by
		// length first puts codes "2", "10", "100" in that order. The double-quoted type names are
		// read as strings only while ANSI_QUOTES is off.
		final String query = "CREATE DEFINER=`root`@`localhost` PROCEDURE `filter`(IN `i_product` VARCHAR(50), IN `i_active` TINYINT, IN `i_department_id` INT, IN `i_group` INT\r\n" + 
				", IN `i_filter_type` VARCHAR(50)\r\n" + 
				")\r\n" + 
				"    READS SQL DATA\r\n" + 
				"BEGIN\r\n" + 
				"IF i_department_id = 0 THEN\r\n" + 
				"\t\tIF i_filter_type = \"Sve\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere (p.Code like i_product or p.Name like i_product or b.BarCode = i_product) and p.Active = i_active\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Code), p.Code ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\r\n" + 
				"\t\tIF i_filter_type = \"Sifra\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere p.Code LIKE i_product and p.Active = i_active\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Code), p.Code ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\r\n" + 
				"\t\tIF i_filter_type = \"Barkod\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere b.BarCode = i_product and p.Active = i_active\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(b.BarCode), b.BarCode ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\r\n" + 
				"\t\tIF i_filter_type = \"Naziv\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere p.Name like i_product and p.Active = i_active\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Name), p.Name ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\t\t\t\r\n" + 
				"ELSE\r\n" + 
				"\t\tIF i_group = 0 THEN\r\n" + 
				"\t\t\tIF i_filter_type = \"Sve\" THEN\r\n" + 
				"\t\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\t\tfrom product p \r\n" + 
				"\t\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\t\twhere (p.Code like i_product or p.Name like i_product or b.BarCode = i_product) and p.Active = i_active and pd.DepartmentID = i_department_id\r\n" + 
				"\t\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\t\torder by LENGTH(p.Code), p.Code ASC\r\n" + 
				"\t\t\t\tlimit 30;\r\n" + 
				"\t\t\tEND IF;\r\n" + 
				"\t\t\tIF i_filter_type = \"Sifra\" THEN\r\n" + 
				"\t\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\t\tfrom product p \r\n" + 
				"\t\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\t\twhere p.Code LIKE i_product and p.Active = i_active and pd.DepartmentID = i_department_id\r\n" + 
				"\t\t\t\torder by LENGTH(p.Code), p.Code ASC\r\n" + 
				"\t\t\t\tlimit 30;\r\n" + 
				"\t\t\tEND IF;\r\n" + 
				"\t\t\tIF i_filter_type = \"Barkod\" THEN\r\n" + 
				"\t\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\t\tfrom product p \r\n" + 
				"\t\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\t\twhere b.BarCode = i_product and p.Active = i_active and pd.DepartmentID = i_department_id\r\n" + 
				"\t\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\t\torder by LENGTH(b.BarCode), b.BarCode ASC\r\n" + 
				"\t\t\t\tlimit 30;\r\n" + 
				"\t\t\tEND IF;\r\n" + 
				"\t\t\tIF i_filter_type = \"Naziv\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere p.Name like i_product and p.Active = i_active and pd.DepartmentID = i_department_id\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Name), p.Name ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\t\r\n" + 
				"ELSE\r\n" + 
				"\t\tIF i_filter_type = \"Sve\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join groupproduct g on g.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere (p.Code like i_product or p.Name like i_product or b.BarCode = i_product) and p.Active = i_active and pd.DepartmentID = i_department_id and g.GroupID = i_group\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Code), p.Code ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\t\r\n" + 
				"\t\tIF i_filter_type = \"Sifra\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join groupproduct g on g.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere p.Code LIKE i_product and p.Active = i_active and pd.DepartmentID = i_department_id and g.GroupID = i_group\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Code), p.Code ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\t\r\n" + 
				"\t\tIF i_filter_type = \"Barkod\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join groupproduct g on g.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere b.BarCode = i_product and p.Active = i_active and pd.DepartmentID = i_department_id and g.GroupID = i_group\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(b.BarCode), b.BarCode ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\r\n" + 
				"\t\tIF i_filter_type = \"Naziv\" THEN\r\n" + 
				"\t\t\tselect distinct p.`*`, u.Name as UnitName, pd.`*`\r\n" + 
				"\t\t\tfrom product p \r\n" + 
				"\t\t\tleft join productdepartment pd on pd.ProductID = p.ProductID\r\n" + 
				"\t\t\tleft join unit u on u.UnitID = p.UnitID \r\n" + 
				"\t\t\tleft join barcode b on b.ProductID = p.ProductID\r\n" + 
				"\t\t\twhere p.Name like i_product and p.Active = i_active and pd.DepartmentID = i_department_id\r\n" + 
				"\t\t\tgroup by pd.ProductID\r\n" + 
				"\t\t\torder by LENGTH(p.Name), p.Name ASC\r\n" + 
				"\t\t\tlimit 30;\r\n" + 
				"\t\tEND IF;\t\r\n" + 
				"\tEND IF;\t\r\n" + 
				"END IF;\r\n" + 
				"END";
		// The body holds one SELECT per branch, so a call returns at most one result set.
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * body is appended after the characteristic clauses and must be the complete routine
	 * body starting with BEGIN.
	 */
	public void createFunctionWorkday_end_v4(ScreensController controller, String body) {
		// Builds workday_end_v4(department, datetime) returning a datetime; getFunctionBody
		// returns text of the required shape, so read, dropFunction and this call can rebuild the
		// function. SQL SECURITY DEFINER runs the body with the rights of the named definer
		// account.
		final String query = "CREATE DEFINER=`root`@`localhost` FUNCTION `workday_end_v4`(\r\n" + 
				"\t`i_department_id` INT,\r\n" + 
				"\t`i_date` DATETIME\r\n" + 
				"\r\n" + 
				"\r\n" + 
				")\r\n" + 
				"RETURNS datetime\r\n" + 
				"LANGUAGE SQL\r\n" + 
				"NOT DETERMINISTIC\r\n" + 
				"READS SQL DATA\r\n" + 
				"SQL SECURITY DEFINER\r\n" + 
				"COMMENT ''\r\n" + 
				 body;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recreates stock_by_product from a fixed header and a caller-supplied body.
	 */
	public void createFunctionStockByProduct(ScreensController controller, String stockString) {
		// stockString must start at the routine body, as getFunctionBody returns it, because it is
		// appended right after the READS SQL DATA clause; the header fixes the four parameter
		// names the body may use.
		final String query = "CREATE DEFINER=`root`@`localhost` FUNCTION `stock_by_product`(`product_id` BIGINT, `department_id` BIGINT, `date_from` TIMESTAMP, `date_to` TIMESTAMP) RETURNS decimal(15,4)\r\n" + 
				"    READS SQL DATA\r\n" + 
				 stockString;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a DECIMAL(15,4) column after PreparationTime, which must already exist in the given
	 * table or the ALTER fails.
	 */
	public void createColumnAverageValueInPD(String table, String column, ScreensController controller) {
		// NOT NULL with default 0 fills every existing row with 0.
		final String query = "ALTER TABLE `" + table + "`\r\n" + 
				"\t\tADD COLUMN `"+ column + "` DECIMAL(15,4) NOT NULL DEFAULT '0' AFTER `PreparationTime`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates sold_items_workday, which sums sold quantities of one workday per product and
	 * discounted price.
	 */
	public void createFunctionSoldItemsWorkday(ScreensController controller) {
		// Only documents of types 3 and 18 inside the given workday count. Documents that are
		// parents in a relationship of type 2 are kept only for products whose ProductTypeID is 1;
		// other documents must be dated after i_workday_date. Example: two lines of one product at
		// price 100 with 2 and 3 pieces give one row with SumQuantity 5.
		final String query = "CREATE DEFINER=`root`@`localhost` PROCEDURE `sold_items_workday`(IN `i_workday_id` BIGINT, IN `i_workday_date` DATE\r\n" + 
				"\t\t\t\t)\r\n" + 
				"\t\t\t\t    READS SQL DATA\r\n" + 
				"\t\t\t\t    DETERMINISTIC\r\n" + 
				"\t\t\t\tBEGIN\r\n" + 
				"\t\t\t\t\tSELECT SUM(dd.Quantity) AS SumQuantity, dd.*  \r\n" + 
				"\t\t\t\t  \t  FROM documentdetails dd\r\n" + 
				"\t\t\t\t  \t  INNER JOIN document d ON d.DocumentID = dd.DocumentID AND d.DocumentTypeID IN (3,18)\r\n" + 
				"\t\t\t\t  \t  INNER JOIN workday w ON w.WorkDayID = d.WorkDayID AND w.WorkDayID = i_workday_id \r\n" + 
				"\t\t\t\t \t WHERE d.Date > i_workday_date\r\n" + 
				"\t\t\t\t \t   AND (d.DocumentID NOT IN (SELECT dr.DocumentParentID \r\n" + 
				"\t\t\t\t \t\t\t\t\t\t\t\t\t\t\t FROM documentrelationship dr \r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t\t  \t\tWHERE dr.RelationshipTypeID = 2))\r\n" + 
				"\t\t\t\t\t\t \t OR\r\n" + 
				"\t\t\t\t\t\t \t (d.DocumentID IN (SELECT dr.DocumentParentID \r\n" + 
				"\t\t\t\t \t\t\t\t\t\t\t\t\t   FROM documentrelationship dr \r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t     WHERE dr.RelationshipTypeID = 2)\r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t  AND (SELECT ProductTypeID \r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t  \t   FROM Product \r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t\t  WHERE ProductID = dd.ProductID) = 1)\r\n" + 
				"\t\t\t\t\t\t\t\t\t\t\t\t\t  GROUP BY dd.ProductID, dd.PriceWithDiscount;\r\n" + 
				"\t\t\t\tEND";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the offerprice table when absent; an existing table is left untouched even if its
	 * definition differs.
	 */
	public void createOfferPriceTable(ScreensController controller) {
		// The foreign key needs the object table to exist; a NULL ObjectID passes the key, and
		// Quantity defaults to 2.
		final String query = "CREATE TABLE IF NOT EXISTS `offerprice` (\r\n" + 
				"  `OfferPriceID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `ObjectID` int(11) DEFAULT NULL,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `Quantity` int(11) NOT NULL DEFAULT '2',\r\n" + 
				"  `DateFrom` datetime NOT NULL,\r\n" + 
				"  `DateTo` datetime NOT NULL,\r\n" + 
				"  `Active` bit(1) NOT NULL,\r\n" + 
				"  `FirstPrice` bit(1) NOT NULL DEFAULT b'0',\r\n" + 
				"  `RoundActive` bit(1) NOT NULL DEFAULT b'0',\r\n" + 
				"  PRIMARY KEY (`OfferPriceID`),\r\n" + 
				"  KEY `FK_offerprice_object` (`ObjectID`),\r\n" + 
				"  CONSTRAINT `FK_offerprice_object` FOREIGN KEY (`ObjectID`) REFERENCES `object` (`ObjectID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates paymentrecord when absent; it needs the document table, and document key updates
	 * cascade into it.
	 */
	public void createPaymentRecordTable(ScreensController controller) {
		// SysCreateDate is filled by the server at insert time, and Realized defaults to 0.
		final String query = "CREATE TABLE IF NOT EXISTS `paymentrecord` (\r\n" + 
				"  `PaymentRecordID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `DocumentID` bigint(20) NOT NULL,\r\n" + 
				"  `SysCreateDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\r\n" + 
				"  `Note` varchar(100) NOT NULL,\r\n" + 
				"  `PaidAmount` double(15,4) NOT NULL,\r\n" + 
				"  `Realized` bit(1) NOT NULL DEFAULT b'0',\r\n" + 
				"  PRIMARY KEY (`PaymentRecordID`),\r\n" + 
				"  KEY `fk_documentID` (`DocumentID`),\r\n" + 
				"  CONSTRAINT `fk_documentID` FOREIGN KEY (`DocumentID`) REFERENCES `document` (`DocumentID`) ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * csvimport rows reference csvimporttype, so createCsvImportType must run first or the CREATE
	 * fails on the foreign key.
	 */
	public void createCsvImport(ScreensController controller) {
		final String query = "CREATE TABLE IF NOT EXISTS `csvimport` (\r\n" + 
				"  `CsvImportID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `CsvName` varchar(50) NOT NULL,\r\n" + 
				"  `CsvValue` varchar(50) NOT NULL,\r\n" + 
				"  `CsvImportTypeID` bigint(20) NOT NULL,\r\n" + 
				"  PRIMARY KEY (`CsvImportID`),\r\n" + 
				"  KEY `fk1_csv_import_type_id` (`CsvImportTypeID`),\r\n" + 
				"  CONSTRAINT `fk1_csv_import_type_id` FOREIGN KEY (`CsvImportTypeID`) REFERENCES `csvimporttype` (`CsvImportTypeID`) ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
			// The seed rows use fixed ids and point at type ids 1 and 2; on a second call the
			// CREATE is skipped, this INSERT fails on duplicate keys, and the existing rows stay
			// as they were.
			String q = "INSERT INTO `csvimport` (`CsvImportID`, `CsvName`, `CsvValue`, `CsvImportTypeID`) VALUES " + 
					"(1, 'Cena', 'price', 1), " + 
					"(2, 'Bar Kod', 'barcode', 1), " + 
					"(3, 'Akcijska Cena', 'offerprice', 1), " + 
					"(4, 'Cena', 'unit_price', 2), " + 
					"(5, 'Bar Kod', 'substitutecode', 2), " + 
					"(6, 'Kolicina', 'qty', 2);";
			pStatement = controller.getSettings().getConnection().prepareStatement(q);
			// Runs only if the CREATE above succeeded, since both share one try block.
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createCsvImportType(ScreensController controller) {
		// Created without a trailing semicolon; the server accepts a single statement either way.
		final String query = "CREATE TABLE IF NOT EXISTS `csvimporttype` (\r\n" + 
				"  `CsvImportTypeID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `Active` bit(1) NOT NULL DEFAULT b'1',\r\n" + 
				"  PRIMARY KEY (`CsvImportTypeID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
			// Seeds the two type rows with fixed ids 1 and 2, which the csvimport seed rows
			// reference.
			String q = "INSERT INTO `csvimporttype` (`CsvImportTypeID`, `Name`, `Active`) VALUES " + 
					" (1, 'Cenovnik', b'1')," + 
					" (2, 'Prijemnica', b'1');";
			pStatement = controller.getSettings().getConnection().prepareStatement(q);
			// A repeated call fails here on duplicate keys and the error is printed.
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createOfferPriceDetailsTable(ScreensController controller) {
		// The primary key spans both OfferPriceDetailsID and OfferPriceID; the only foreign key
		// declared is to product, which must exist first.
		final String query = "CREATE TABLE IF NOT EXISTS `offerpricedetails` (\r\n" + 
				"  `OfferPriceDetailsID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `ProductID` bigint(20) NOT NULL,\r\n" + 
				"  `Price` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `Discount` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `OfferPriceID` bigint(20) NOT NULL,\r\n" + 
				"  `Quantity` decimal(15,0) NOT NULL,\r\n" +
				"  PRIMARY KEY (`OfferPriceDetailsID`,`OfferPriceID`),\r\n" + 
				"  KEY `FK_offerpricedetails_product` (`ProductID`),\r\n" + 
				"  CONSTRAINT `FK_offerpricedetails_product` FOREIGN KEY (`ProductID`) REFERENCES `product` (`ProductID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createBuyerOfferPriceTable(ScreensController controller) {
		// Same shape as offerprice without the price flags; Quantity defaults to 0 and the object
		// table must exist.
		final String query = "CREATE TABLE IF NOT EXISTS `buyerofferprice` (\r\n" + 
				"  `BuyerOfferPriceID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `ObjectID` int(11) DEFAULT NULL,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `Quantity` int(11) NOT NULL DEFAULT '0',\r\n" + 
				"  `DateFrom` datetime NOT NULL,\r\n" + 
				"  `DateTo` datetime NOT NULL,\r\n" + 
				"  `Active` bit(1) NOT NULL,\r\n" + 
				"  PRIMARY KEY (`BuyerOfferPriceID`),\r\n" + 
				"  KEY `FK_buyerofferprice_object` (`ObjectID`),\r\n" + 
				"  CONSTRAINT `FK_buyerofferprice_object` FOREIGN KEY (`ObjectID`) REFERENCES `object` (`ObjectID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createBuyerOfferPriceDetailsTable(ScreensController controller) {
		// Declares only the product link; the link to buyerofferprice is added separately by
		// createConstraintNameFkBuyyerOfferPriceId.
		final String query = "CREATE TABLE IF NOT EXISTS `buyerofferpricedetails` (\r\n" + 
				"  `BuyerOfferPriceDetailsID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `ProductID` bigint(20) NOT NULL,\r\n" + 
				"  `Price` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `Discount` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `BuyerOfferPriceID` bigint(20) NOT NULL,\r\n" + 
				"  `Quantity` decimal(15,0) NOT NULL,\r\n" + 
				"  PRIMARY KEY (`BuyerOfferPriceDetailsID`,`BuyerOfferPriceID`),\r\n" + 
				"  KEY `FK_buyerofferpricedetails_product` (`ProductID`),\r\n" + 
				"  CONSTRAINT `FK_buyerofferpricedetails_product` FOREIGN KEY (`ProductID`) REFERENCES `product` (`ProductID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createQuickGroupTable(ScreensController controller) {
		// The unique key on Name rejects a second group with the same name; ProductID and ParentID
		// may be NULL, and only ProductID has a foreign key.
		final String query = "CREATE TABLE IF NOT EXISTS `quickgroup` (\r\n" + 
				"  `QuickGroupID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `ProductID` bigint(20) DEFAULT NULL,\r\n" + 
				"  `ParentID` bigint(20) DEFAULT NULL,\r\n" + 
				"  PRIMARY KEY (`QuickGroupID`),\r\n" + 
				"  UNIQUE KEY `Index 2` (`Name`),\r\n" + 
				"  KEY `FK_quickgroup_product` (`ProductID`),\r\n" + 
				"  CONSTRAINT `FK_quickgroup_product` FOREIGN KEY (`ProductID`) REFERENCES `product` (`ProductID`) ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createLoyalityTable(ScreensController controller) {
		// The leading "-- " line is an SQL comment the server ignores; the table needs person and
		// user for its three foreign keys, all cascading on key updates.
		final String query = "\t-- Dumping structure for table masterdb.loyality\r\n" + 
				"\tCREATE TABLE IF NOT EXISTS `loyality` (\r\n" + 
				"\t  `LoyalityID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"\t  `PersonID` bigint(20) NOT NULL,\r\n" + 
				"\t  `CardNumber` varchar(50) DEFAULT NULL,\r\n" + 
				"\t  `Discount` decimal(5,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"\t  `Active` bit(1) NOT NULL DEFAULT b'1',\r\n" + 
				"\t  `sysDTCreated` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\r\n" + 
				"\t  `sysDTEdit` datetime DEFAULT NULL,\r\n" + 
				"\t  `sysUserAddID` bigint(20) NOT NULL,\r\n" + 
				"\t  `sysUserEditID` bigint(20) DEFAULT NULL,\r\n" + 
				"\t  `Points` double NOT NULL DEFAULT '0',\r\n" + 
				"\t  `BuyingPointsValue` double NOT NULL DEFAULT '2000',\r\n" + 
				"\t  `SellingPointsValue` double NOT NULL DEFAULT '100',\r\n" + 
				"\t  `NumberEntry` int(11) NOT NULL DEFAULT '0',\r\n" + 
				"\t  `CurrentNumberEntry` int(11) NOT NULL DEFAULT '1',\r\n" + 
				"\t  `DiscountEntry` decimal(5,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"\t  `VIPLoyaltyPrice` bit(1) NOT NULL DEFAULT b'1',\r\n" + 
				"\t  PRIMARY KEY (`LoyalityID`),\r\n" + 
				"\t  KEY `PersonID` (`PersonID`),\r\n" + 
				"\t  KEY `sysUserAddID` (`sysUserAddID`),\r\n" + 
				"\t  KEY `sysUserEditID` (`sysUserEditID`),\r\n" + 
				"\t  CONSTRAINT `loyality_ibfk_1` FOREIGN KEY (`PersonID`) REFERENCES `person` (`PersonID`) ON UPDATE CASCADE,\r\n" + 
				"\t  CONSTRAINT `loyality_ibfk_2` FOREIGN KEY (`sysUserAddID`) REFERENCES `user` (`UserID`) ON UPDATE CASCADE,\r\n" + 
				"\t  CONSTRAINT `loyality_ibfk_3` FOREIGN KEY (`sysUserEditID`) REFERENCES `user` (`UserID`) ON UPDATE CASCADE\r\n" + 
				"\t) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createLoyalitySettingsTable(ScreensController controller) {
		// Deleting a point of sale deletes its settings rows through ON DELETE CASCADE;
		// ParentLoyalitySettingsID has no foreign key, so its links are not checked.
		final String query = "CREATE TABLE IF NOT EXISTS `loyalitysettings` (\r\n" + 
				"  `LoyalitySettingsID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `LoyalitySettingsActual` varchar(255) NOT NULL,\r\n" + 
				"  `LoyalitySettingsName` varchar(255) NOT NULL,\r\n" + 
				"  `ParentLoyalitySettingsID` bigint(20) DEFAULT NULL,\r\n" + 
				"  `PointOfSaleID` int(11) DEFAULT NULL,\r\n" + 
				"  PRIMARY KEY (`LoyalitySettingsID`),\r\n" + 
				"  KEY `fk_pointofsale` (`PointOfSaleID`),\r\n" + 
				"  CONSTRAINT `fk_pointofsale` FOREIGN KEY (`PointOfSaleID`) REFERENCES `pointofsale` (`PointOfSaleID`) ON DELETE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;\r\n";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
			// Seeds eleven rows with fixed ids forming a tree: rows 1 and 2 under 3, rows 5, 6, 8
			// and 9 under 4, and row 11 under 10; a repeated call fails here on duplicate keys.
			final String q = "INSERT INTO `loyalitysettings` (`LoyalitySettingsID`, `LoyalitySettingsActual`, `LoyalitySettingsName`, `ParentLoyalitySettingsID`, `PointOfSaleID`) VALUES" + 
					"\t(1, '4', 'bill.no.discount.numbers', 3, NULL)," + 
					"\t(2, '100', 'bill.no.discount.percent', 3, NULL)," + 
					"\t(3, 'false', 'bill.number.discount.active', NULL, NULL)," + 
					"\t(4, 'true', 'point.value.round', NULL, NULL)," + 
					"\t(5, '100', 'value.loyality.sales.point', 4, NULL)," + 
					"\t(6, '2000', 'value.loyality.buying.point', 4, NULL)," + 
					"\t(7, 'false', 'point.value.round.bill', NULL, NULL)," + 
					"\t(8, '1000', 'minimum.value.buying', 4, NULL)," + 
					"\t(9, '10000', 'maximum.value.buying', 4, NULL)," + 
					"\t(10, 'true', 'loyalty.limit', NULL, NULL)," + 
					"\t(11, '60000', 'loyalty.limit.value', 10, NULL);";
			pStatement = controller.getSettings().getConnection().prepareStatement(q);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumn(String table, String column, ScreensController controller) {
		// Adds a BIT(1) column after IsWeight; NOT NULL with default b'1' sets it to 1 on every
		// existing row.
		final String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` BIT(1) NOT NULL DEFAULT b'1' AFTER `IsWeight`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnWriteOff(String table, String column, ScreensController controller) {
		// DECIMAL(5,2) holds values up to 999.99; with no AFTER clause the column is appended at
		// the end, and existing rows get 0.
		final String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` DECIMAL(5,2) NULL DEFAULT '0'";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnWriteOffTax(String table, String column, ScreensController controller) {
		// Same as createColumnWriteOff but with DECIMAL(15,2), for values up to 13 integer digits.
		final String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` DECIMAL(15,2) NULL DEFAULT '0'";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnCurrencyPaymentDaysInPerson(String table, String column, ScreensController controller) {
		// Adds the fixed column CurrencyPaymentDays after Discount in the given table;
		// createColumnBuyerOfferPriceIDInPerson positions its column after this one, so this runs
		// first.
		final String query = "ALTER TABLE `"+table+"` ADD COLUMN `CurrencyPaymentDays` INT NULL DEFAULT '0' AFTER `Discount`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createColumnBuyerOfferPriceIDInPerson(String table, String column, ScreensController controller) {
		// Column, index and foreign key person_ibfk_5 are added in one ALTER, so either all three
		// apply or none; CurrencyPaymentDays and the buyerofferprice table must exist first, and a
		// new NULL column passes the key on existing rows.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `BuyerOfferPriceID` BIGINT NULL DEFAULT NULL AFTER `CurrencyPaymentDays`," + 
				"\tADD INDEX `BuyerOfferPriceID` (`BuyerOfferPriceID`), " +
				" ADD CONSTRAINT `person_ibfk_5` FOREIGN KEY (`BuyerOfferPriceID`) REFERENCES `buyerofferprice` \t(`BuyerOfferPriceID`) ON UPDATE CASCADE";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnCashBuyersID(String table, String column, ScreensController controller) {
		// Adds the fixed column CashBuyersID after PersonID; no foreign key is declared for it.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `CashBuyersID` BIGINT(20) NULL DEFAULT NULL AFTER `PersonID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnPerson(String table, String column, ScreensController controller) {
		// Adds the fixed nullable efaktura flag at the end of the given table; existing rows get
		// NULL.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `efaktura` bit(1)  DEFAULT NULL ;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnDatum(String table, String column, ScreensController controller) {
		// Adds the fixed column datum as free text of up to 200 characters.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `datum` varchar(200)  DEFAULT NULL ";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnFullNumber1(String table, String column, ScreensController controller) {
		// Adds the fixed column FullNumber1, nullable, at the end of the given table.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `FullNumber1` varchar(200)  DEFAULT NULL ";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnDependentExpenses(String table, String column, ScreensController controller) {
		// The default '0.00' is stored as 0.0000 in DECIMAL(15,4); createColumnName positions its
		// column after this one, so this runs first.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `DependentExpenses` decimal(15,4) NOT NULL DEFAULT '0.00' AFTER `DepartmentID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnName(String table, String column, ScreensController controller) {
		// Depends on DependentExpenses already existing in the same table.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `Name` varchar(50) DEFAULT NULL AFTER `DependentExpenses`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnObject(String table, String column, ScreensController controller) {
		// The column name is spliced in without backticks, so it must be a plain identifier that
		// is not a reserved word.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN "+column+" varchar(50) DEFAULT NULL;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnDocument(String table, String column, ScreensController controller) {
		// Same as createColumnObject but the new column is a nullable BIGINT.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN "+column+" BIGINT DEFAULT NULL;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	public void createColumnJMBG(String table, String column, ScreensController controller) {
		// Adds the fixed column JMBG after Name; createRealized positions its column after JMBG.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `JMBG` varchar(50) DEFAULT NULL AFTER `Name`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnOfferPriceDetailsQuantity(String table, String column, ScreensController controller) {
		// Existing rows get 1 through the NOT NULL default; OfferPriceID must exist in the table.
		final String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` int(11) NOT NULL DEFAULT '1' AFTER `OfferPriceID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteColumnBuyerOfferPriceDetailsQuantity(String table, String column, ScreensController controller) {
		// Neither name is quoted, and the drop fails if the column is missing or still used by an
		// index or foreign key that prevents it.
		final String query = "ALTER TABLE "+table+" DROP COLUMN "+column;
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnObjectBankAndBankAccount(String table, String column, ScreensController controller) {
		// bankAccount is placed after bank, which the same statement adds, so both columns are
		// added in one step; AddressID must already exist.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `bank` VARCHAR(50) NULL AFTER `AddressID`," + 
				"\tADD COLUMN `bankAccount` VARCHAR(30) NULL AFTER `bank`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnObjectVatTypeID(ScreensController controller) {
		// Used only to qualify the UPDATE below; the ALTERs rely on the connection's current
		// schema.
		String dataBase = controller.getSettings().getDatabase();
		// NOT NULL INT without a default gives 0 to every existing row.
		String query = "ALTER TABLE `object` ADD COLUMN `ObjectVatTypeID` INT NOT NULL AFTER `RegionID`;";
		PreparedStatement pStatement;
		// Each of the four steps has its own try, so later steps still run when an earlier one
		// fails.
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Sets the vat type of object 1 to 1; other objects keep the 0 from the ALTER.
		query = "UPDATE `"+dataBase+"`.`object` " + 
				"SET `ObjectVatTypeID`=1 " + 
				"WHERE  `ObjectID`=1;\t";
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Indexes the new column ahead of the foreign key added next.
		query = "ALTER TABLE `object` ADD INDEX `ObjectVatTypeID` (`ObjectVatTypeID`);";
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Every ObjectVatTypeID value must match a personvattype row for this to succeed. Example:
		// objects 1 and 2 hold 1 and 0 after the steps above, so rows with ids 1 and 0 must exist
		// there.
		query = "ALTER TABLE `object` ADD CONSTRAINT `object_vat_fk` FOREIGN KEY (`ObjectVatTypeID`) REFERENCES `personvattype` (`PersonVatTypeID`) ON UPDATE NO ACTION ON DELETE NO ACTION;";
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnMeasurableUnit(String table, String column, ScreensController controller) {
		// Adds a BIT column after Name; existing rows get 0.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` BIT NOT NULL DEFAULT b'0' AFTER `Name`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Always targets the unit table of the configured schema, whatever table was passed, and
		// marks unit 3 with 1.
		query = "UPDATE `"+controller.getSettings().getDatabase()+"`.`unit` SET `Measurable`=b'1' " + 
				"WHERE  `UnitID`=3;";
		try {
			// Runs with its own statement even when the ALTER above failed.
			PreparedStatement pStatement1 = controller.getSettings().getConnection().prepareStatement(query);
			pStatement1.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnDetailsPrintNumberInPerson(String table, String column, ScreensController controller) {
		// Positioned after BuyerOfferPriceID, so createColumnBuyerOfferPriceIDInPerson must run
		// first; existing rows get 0.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` INT NULL DEFAULT '0' AFTER `BuyerOfferPriceID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnPhoneInPerson(String table, String column, ScreensController controller) {
		// Works on person directly, after DetailsPrintNumber, which must exist.
		String query = "ALTER TABLE `person`\r\n" + 
				"\tADD COLUMN `Phone` VARCHAR(50) NULL DEFAULT NULL AFTER `DetailsPrintNumber`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnEmailInPerson(String table, String column, ScreensController controller) {
		// Positioned after Phone, so createColumnPhoneInPerson must run first.
		String query = "ALTER TABLE `person`\r\n" + 
				"\tADD COLUMN `Email` VARCHAR(128) NULL DEFAULT NULL AFTER `Phone`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnTaxExamptInPerson(String table, String column, ScreensController controller) {
		// Positioned after Email; new rows and existing rows get 0.
		String query = "ALTER TABLE `person`\r\n" + 
				"\tADD COLUMN `TaxExempt` BIT NULL DEFAULT b'0' AFTER `Email`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnVIPLoyaltyPriceInLoyality(String table, String column, ScreensController controller) {
		// Positioned after DiscountEntry in the given table; existing rows get 0.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` BIT NOT NULL DEFAULT b'0' AFTER `DiscountEntry`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnNote2InDocument(String table, String column, String after, ScreensController controller) {
		// Example: table "document", column "Note2", after "Note" adds a required VARCHAR(128)
		// filled with an empty string on existing rows.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` VARCHAR(128) NOT NULL DEFAULT '' AFTER `"+after+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnNumOfCharacters(String table, String column, String after, ScreensController controller) {
		// No NOT NULL or default is given, so existing rows get NULL.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` INT(11) AFTER `"+after+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnNoteInLoyality(String table, String column, ScreensController controller) {
		// The SQL default is a two-character string of double quotes, so rows that do not set this
		// column store those two characters.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` VARCHAR(128) NOT NULL DEFAULT '\"\"' AFTER `VIPLoyaltyPrice`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnJBKJSI(String table, String column, ScreensController controller){
		// Adds the fixed column JBKJS to the given table, nullable and at the end.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `JBKJS` VARCHAR(128)";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnLoyaltyGroupIDInLoyality(String table, String column, ScreensController controller) {
		// Needs Note in loyality and the loyaltygroup table first; the column and its foreign key
		// are added together in one ALTER.
		String query = "ALTER TABLE `loyality`\r\n" + 
				"\tADD COLUMN `LoyaltyGroupID` BIGINT NULL DEFAULT NULL AFTER `Note`,\r\n" + 
				"\tADD CONSTRAINT `loyality_ibfk_4` FOREIGN KEY (`LoyaltyGroupID`) REFERENCES `loyaltygroup` (`LoyaltyGroupID`) ON UPDATE CASCADE;\r\n";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnPeriodDaysInLoyality(String table, String column, ScreensController controller) {
		// Positioned after LoyaltyGroupID, so createColumnLoyaltyGroupIDInLoyality must run first.
		String query = "ALTER TABLE `loyality`\r\n" + 
				"\tADD COLUMN `PeriodDays` VARCHAR(30) NULL AFTER `LoyaltyGroupID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	public void createColumnDocumentIdInPriceListDetails(ScreensController controller) {
		// ON DELETE CASCADE removes price list detail rows when the document they point to is
		// deleted; rows with a NULL documentID are not affected.
		final String query = "ALTER TABLE pricelistdetails ADD COLUMN documentID BIGINT,\r\n" + 
				"ADD FOREIGN KEY doc_key(documentID) REFERENCES document(documentID) ON UPDATE CASCADE ON DELETE CASCADE";
		PreparedStatement ps;
		try { 
			ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createDocumentLockedInDocument(ScreensController controller) {
		// Existing documents get 0; execute returns false here because an ALTER yields no result
		// set.
		final String query = "ALTER TABLE document ADD COLUMN documentLocked TINYINT(1) DEFAULT 0 ";
		PreparedStatement ps;
		try {
			ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createDocumenbuyerCostCenterId(ScreensController controller) {
		// ADD without the COLUMN keyword is accepted and appends a nullable text column.
		final String query = "ALTER TABLE document ADD buyerCostCenterId varchar(100) NULL ";
		PreparedStatement ps;
		try {
			ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnDocumentPayCardSlipNumber(String table, String column, ScreensController controller) {
		// Placed after FullNumber, which must exist in the given table.
		final String query = "ALTER TABLE `"+table+"`\r\n" + 
				"\tADD COLUMN `"+column+"` VARCHAR(50) NULL DEFAULT NULL AFTER `FullNumber`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createDiscountAllowed(String table, String column, ScreensController controller) {
		// Adds the fixed column DiscountAllowed; existing rows get 1.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `DiscountAllowed` BIT(1) NULL DEFAULT b'1';";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createRealized(String table, String column, ScreensController controller) {
		// Placed after JMBG, and createReservated positions its column after this one, so
		// createColumnJMBG, this method and createReservated run in that order.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `Realized` BIT(1) NULL DEFAULT b'0' AFTER `JMBG`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createReservated(String table, String column, ScreensController controller) {
		// Depends on Realized existing in the same table.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `Reservated` BIT(1) NULL DEFAULT b'0' AFTER `Realized`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createAddressCashbuyers(String table, String column, ScreensController controller) {
		// NOT NULL without a default fills existing rows with an empty string;
		// createCityCashbuyers positions after a column named address, so column must be "address"
		// for that to work.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `"+column+"` varchar(200) NOT NULL AFTER `PIB`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createCityCashbuyers(String table, String column, ScreensController controller) {
		// Placed after address; createZIPCashbuyers positions its column after city.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `"+column+"` varchar(50) NOT NULL AFTER `address`";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createZIPCashbuyers(String table, String column, ScreensController controller) {
		// Placed after city, completing the address, city, zip chain.
		final String query = "ALTER TABLE `"+table+"`" + 
				"\tADD COLUMN `"+column+"` varchar(10) NOT NULL AFTER `city`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAddressID(ScreensController screensController) {
		// The foreign key must go before the column it uses can be dropped.
		final String query1 = "ALTER TABLE `cashbuyers` DROP FOREIGN KEY `FK_addressId`;";
		final String query = "ALTER TABLE `cashbuyers` DROP COLUMN `addressId`;";
		
		PreparedStatement pStatement;
		try {
			// Both drops share one try, so if the key drop fails the column drop is skipped.
			pStatement = screensController.getSettings().getConnection().prepareStatement(query1);
			pStatement.executeUpdate();
			pStatement = screensController.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createCashBuyersTable(ScreensController controller) {
		// The unique key on PIB rejects a second buyer with the same tax number.
		final String query = "CREATE TABLE IF NOT EXISTS `cashbuyers` (\r\n" + 
				"  `cashBuyerID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `name` varchar(200) DEFAULT NULL,\r\n" + 
				"  `PIB` varchar(20) NOT NULL,\r\n" + 
				"  `MB` varchar(20) NOT NULL,\r\n" + 
				"  `address` varchar(200) NOT NULL,\r\n" + 
				"  `city` varchar(50) NOT NULL,\r\n" + 
				"  `ZIP` varchar(10) NOT NULL,\r\n" + 
				"  `sysDTCreated` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\r\n" + 
				"  `sysUserAddID` bigint(20) NOT NULL,\r\n" + 
				"  PRIMARY KEY (`cashBuyerID`),\r\n" + 
				"  UNIQUE KEY `idxPibUnique` (`PIB`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}	
	
	public void createDeferredTable(ScreensController controller) {
		// Creates the deferred table when absent; amounts are DECIMAL(10,2) with 0 defaults, and
		// MaxDaysDeferred defaults to 1.
		final String query = "CREATE TABLE IF NOT EXISTS `deferred` (\r\n" + 
				"  `DeferredID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `Surname` varchar(50) NOT NULL,\r\n" + 
				"  `Address` varchar(100) NOT NULL,\r\n" + 
				"  `City` varchar(50) NOT NULL,\r\n" + 
				"  `PhoneNumber` varchar(50) NOT NULL,\r\n" + 
				"  `Email` varchar(50) NOT NULL,\r\n" + 
				"  `CurrentAmount` decimal(10,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `MaxAmount` decimal(10,2) NOT NULL DEFAULT '0.00',\r\n" +
				"  `MaxDaysDeferred` int(11) NOT NULL DEFAULT '1',\r\n" + 
				"  `Blocked` bit(1) NOT NULL DEFAULT b'0',\r\n" + 
				"  PRIMARY KEY (`DeferredID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createDeferredRecordTable(ScreensController controller) {
		// Needs the deferred table; deleting a deferred entry removes its records through ON
		// DELETE CASCADE.
		final String query = "CREATE TABLE IF NOT EXISTS `deferredrecord` (\r\n" + 
				"  `DeferredRecordID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `DeferredID` bigint(20) NOT NULL,\r\n" + 
				"  `DateRecive` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\r\n" + 
				"  `Amount` decimal(10,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  PRIMARY KEY (`DeferredRecordID`),\r\n" + 
				"  KEY `fk_deferred_id` (`DeferredID`),\r\n" + 
				"  CONSTRAINT `fk_deferred_id` FOREIGN KEY (`DeferredID`) REFERENCES `deferred` (`DeferredID`) ON DELETE CASCADE ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createExciseTable(ScreensController controller) {
		// Creates the excise table when absent; exciseproduct references it.
		final String query = "CREATE TABLE IF NOT EXISTS `excise` (\r\n" + 
				"  `ExciseID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `Value` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  PRIMARY KEY (`ExciseID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createTablePonistavanjeFiskalnog(ScreensController controller) {
		// quantity is an INT, so only whole quantities can be stored; datetimesys is set by the
		// server at insert time.
		final String query = "CREATE TABLE IF NOT EXISTS billcancellation (\r\n" +
				"\tid BIGINT(20) auto_increment NOT NULL,\n"+
				"\tnameProduct varchar(100) NOT NULL,\n"+
				"\tcode varchar(100) NOT NULL,\n"+
				"\tquantity INT NOT NULL,\n"+
				"\tdiscount decimal(15,2) NOT NULL DEFAULT '0.00',\n" +
				"\tprice decimal(15,2) NOT NULL DEFAULT '0.00',\n"+
				"   datetimesys datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ,\n" +
				" PRIMARY KEY (id)\r\n" +
				")\n ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createExciseProductTable(ScreensController controller) {
		// The unique key on ProductID allows at most one excise row per product; NO ACTION blocks
		// deleting an excise or product that is still referenced.
		final String query = "CREATE TABLE IF NOT EXISTS `exciseproduct` (\r\n" + 
				"  `ExciseProductID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `ExciseID` bigint(20) NOT NULL,\r\n" + 
				"  `ProductID` bigint(20) NOT NULL,\r\n" + 
				"  `Value` decimal(15,2) NOT NULL DEFAULT '0',\r\n" + 
				"  PRIMARY KEY (`ExciseProductID`),\r\n" + 
				"  UNIQUE KEY `unique_product_id` (`ProductID`),\r\n" + 
				"  KEY `fk1_excise_id` (`ExciseID`),\r\n" + 
				"  KEY `fk2_product_id` (`ProductID`),\r\n" + 
				"  CONSTRAINT `fk1_excise_id` FOREIGN KEY (`ExciseID`) REFERENCES `excise` (`ExciseID`) ON DELETE NO ACTION ON UPDATE CASCADE,\r\n" + 
				"  CONSTRAINT `fk2_product_id` FOREIGN KEY (`ProductID`) REFERENCES `product` (`ProductID`) ON DELETE NO ACTION ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnUtrosciPrikaz(String table, String column, ScreensController controller) {
		// Adds a BIT column after Name; existing rows get 1.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` BIT NOT NULL DEFAULT b'1' AFTER `Name`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnColorGroup(String table, String column, ScreensController controller) {
		// Placed after sysUserEditID with a fixed text default that existing rows receive.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` VARCHAR(50) NULL DEFAULT '#A0A0A0' AFTER `sysUserEditID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnColorGroupProduct(String table, String column, ScreensController controller) {
		// Same as createColumnColorGroup but placed after Active.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` VARCHAR(50) NULL DEFAULT '#A0A0A0' AFTER `Active`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnProductNameInDocumentDetail(String table, String column, ScreensController controller) {
		// Placed after ProductID with an empty-string default;
		// fillColumnProductNameInDocumentDetail fills the values afterwards.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` VARCHAR(300) NULL DEFAULT '' AFTER `ProductID`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createStringColumn(String table, String column, String after, int charLimit, ScreensController controller) {
		// Example: table "document", column "Note3", after "Note2" and 64 give a nullable
		// VARCHAR(64) with an empty-string default on existing rows.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` VARCHAR("+charLimit+") NULL DEFAULT '' AFTER `"+after+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * precision is used as the DECIMAL precision with scale 0. For example, 10 stores whole
	 * numbers of up to 10 digits and rounds away any fraction.
	 */
	public void createDoubleColumn(String table, String column, String after, int precision, ScreensController controller) {
		// NOT NULL with default 0 fills existing rows with 0; MySQL rejects a DECIMAL precision
		// above 65.
		String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` DECIMAL("+precision+") NOT NULL DEFAULT 0 AFTER `"+after+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void fillColumnProductNameInDocumentDetail(ScreensController controller) {
		// There is no WHERE clause, so every documentdetails row is overwritten; a row whose
		// product no longer exists gets NULL from the subquery.
		String query = "UPDATE documentdetails dd SET dd.productName = \r\n" + 
				"(SELECT p.name FROM product p WHERE p.ProductID = dd.ProductID)";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createPayCardTable(ScreensController controller) {
		// The unique key on Name rejects a second card with the same name; documentpaycard
		// references this table.
		String query = "CREATE TABLE IF NOT EXISTS `paycard` (\r\n" + 
				"  `PayCardID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL,\r\n" + 
				"  `Percent` decimal(5,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `Active` bit(1) NOT NULL DEFAULT b'1',\r\n" + 
				"  PRIMARY KEY (`PayCardID`),\r\n" + 
				"  UNIQUE KEY `unique` (`Name`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;"; 
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createSynchronizationTable(ScreensController controller) {
		// No charset is given, so the table takes the schema's default character set.
		String query = "CREATE TABLE IF NOT EXISTS `synchronization` (\r\n" + 
				"\t`SynchronizationID` BIGINT(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"\t`DatabaseName` VARCHAR(50) NOT NULL,\r\n" + 
				"\t`IpAddress` VARCHAR(50) NOT NULL,\r\n" + 
				"\t`Active` BIT(1) NOT NULL DEFAULT b'0',\r\n" + 
				"\tPRIMARY KEY (`SynchronizationID`)\r\n" + 
				")\r\n" + 
				"ENGINE=InnoDB\r\n" + 
				";";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createDocumentPayCardTable(ScreensController controller) {
		// Needs document and paycard to exist first, so createPayCardTable runs before this.
		String query = "CREATE TABLE IF NOT EXISTS `documentpaycard` (\r\n" + 
				"  `DocumentPayCardID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `DocumentID` bigint(20) NOT NULL DEFAULT '0',\r\n" + 
				"  `PayCardID` bigint(20) NOT NULL DEFAULT '0',\r\n" + 
				"  `Value` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  PRIMARY KEY (`DocumentPayCardID`),\r\n" + 
				"  KEY `fk_document_id` (`DocumentID`),\r\n" + 
				"  KEY `fk_paycard_id` (`PayCardID`),\r\n" + 
				"  CONSTRAINT `fk_document_id` FOREIGN KEY (`DocumentID`) REFERENCES `document` (`DocumentID`) ON UPDATE CASCADE,\r\n" + 
				"  CONSTRAINT `fk_paycard_id` FOREIGN KEY (`PayCardID`) REFERENCES `paycard` (`PayCardID`) ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;"; 
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createLoyaltyLimitTable(ScreensController controller) {
		// Needs the loyality table; deleting a loyalty row that still has limit rows is blocked by
		// NO ACTION.
		String query = "CREATE TABLE IF NOT EXISTS `loyaltylimit` (\r\n" + 
				"  `LoyaltyLimitID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `LoyaltyID` bigint(20) NOT NULL,\r\n" + 
				"  `CurrentValue` double(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `LimitValue` double(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `DateTo` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\r\n" + 
				"  `NumberOfDates` int(11) NOT NULL DEFAULT '0',\r\n" + 
				"  `Active` bit(1) NOT NULL DEFAULT b'0',\r\n" + 
				"  PRIMARY KEY (`LoyaltyLimitID`),\r\n" + 
				"  KEY `fk_loyalty_id` (`LoyaltyID`),\r\n" + 
				"  CONSTRAINT `fk_loyalty_id` FOREIGN KEY (`LoyaltyID`) REFERENCES `loyality` (`LoyalityID`) ON DELETE NO ACTION ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;"; 
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteColumn(String table, String column, ScreensController controller) {
		// Generic drop with both names backtick-quoted; the statement fails if the column is
		// missing.
		String query = "ALTER TABLE `"+table+"` DROP COLUMN `"+column+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createGroupProductTable(ScreensController controller) {
		// Only ProductID has a foreign key; GroupID is indexed but not checked against any table.
		String query = "CREATE TABLE IF NOT EXISTS `groupproduct` (\r\n" + 
				"  `GroupProductID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `GroupID` int(11) NOT NULL,\r\n" + 
				"  `ProductID` bigint(20) NOT NULL,\r\n" + 
				"  `Active` bit(1) NOT NULL DEFAULT b'1',\r\n" + 
				"  PRIMARY KEY (`GroupProductID`),\r\n" + 
				"  KEY `ProductID` (`ProductID`),\r\n" + 
				"  KEY `groupproduct_ibfk_1_idx` (`GroupID`),\r\n" + 
				"  CONSTRAINT `groupproduct_ibfk_2` FOREIGN KEY (`ProductID`) REFERENCES `product` (`ProductID`) ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createPresentTable(ScreensController controller) {
		// Creates present with an explicit utf8_general_ci collation; both activity flags default
		// to 0.
		String query = "CREATE TABLE IF NOT EXISTS `present` (\r\n" + 
				"\t`PresentID` BIGINT(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"\t`BillSumFrom` DECIMAL(15,2) NOT NULL,\r\n" + 
				"\t`BillSumTo` DECIMAL(15,2) NOT NULL,\r\n" + 
				"\t`DiscountPercent` DECIMAL(15,2) NOT NULL,\r\n" + 
				"\t`DiscountMonay` DECIMAL(15,2) NOT NULL,\r\n" + 
				"\t`Message` VARCHAR(1024) NOT NULL,\r\n" + 
				"\t`ActivePresent` BIT(1) NOT NULL DEFAULT b'0',\r\n" + 
				"\t`ActiveDiscount` BIT(1) NOT NULL DEFAULT b'0',\r\n" + 
				"\tPRIMARY KEY (`PresentID`)\r\n" + 
				")\r\n" + 
				"COLLATE='utf8_general_ci'\r\n" + 
				"ENGINE=InnoDB\r\n" + 
				";";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createImages(ScreensController controller) {
		// Loads the image data script the same way createFunctionDonos loads its script, with the
		// same null-resource behaviour.
		String query = Queries.QUERIES.get(QueryName.INSERT_IMAGES);
		ScriptRunner runner = new ScriptRunner(controller.getSettings().getConnection(), false, true);
		try {
			runner.runScript(new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(query), "UTF-8")));
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void resetDatabase(ScreensController controller) throws SQLException {
	}
	
	public void createDailyTurnoverTable(ScreensController controller) {
		// Needs pointofsale and workday; deleting a referenced point of sale or workday is blocked
		// by NO ACTION.
		String query = "CREATE TABLE IF NOT EXISTS `dailyturnover` (\r\n" + 
				"  `DailyTurnoverID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `DailyTurnoverDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\r\n" + 
				"  `DailyTurnoverWorkDayID` bigint(20) NOT NULL,\r\n" + 
				"  `DailyTurnoverValue` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `DailyTurnoverNumber` int(11) NOT NULL DEFAULT '0',\r\n" + 
				"  `DailyTurnoverPos` int(11) NOT NULL,\r\n" + 
				"  PRIMARY KEY (`DailyTurnoverID`),\r\n" + 
				"  KEY `workday_fk` (`DailyTurnoverWorkDayID`),\r\n" + 
				"  KEY `pointofsale_fk` (`DailyTurnoverPos`),\r\n" + 
				"  CONSTRAINT `pointofsale_fk` FOREIGN KEY (`DailyTurnoverPos`) REFERENCES `pointofsale` (`PointOfSaleID`) ON DELETE NO ACTION ON UPDATE CASCADE,\r\n" + 
				"  CONSTRAINT `workday_fk` FOREIGN KEY (`DailyTurnoverWorkDayID`) REFERENCES `workday` (`WorkDayID`) ON DELETE NO ACTION ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteLoyalityTable(ScreensController controller) {
		// Three statements are sent as one string, which the MySQL driver runs only when the
		// connection allows multiple statements; otherwise the error is printed. The first saves
		// the foreign key check setting in a session variable and disables checks so loyality can
		// be dropped while other tables reference it; the last restores the saved value.
		String query = "SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0;DROP TABLE `loyality`;SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public String getProcedureBody(String procedure,ScreensController controller) {
		final String dataBase = controller.getSettings().getDatabase();
		// ROUTINE_DEFINITION holds the body from BEGIN on, without the header, and is NULL when
		// the connected account may not see the definition.
		final String query = "SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = '"+dataBase+"' AND ROUTINE_TYPE = 'PROCEDURE' AND ROUTINE_NAME = ?";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, procedure);
			final ResultSet rSet = pStatement.executeQuery();
			// With no matching procedure, next() returns false and getString throws an
			// SQLException, which the catch turns into an empty string.
			rSet.next();
			return (rSet.getString("ROUTINE_DEFINITION"));
		} catch (SQLException e) {
			// An empty string here means the procedure was missing or unreadable; the stack trace
			// is not printed.
			return "";
		}
	}
	
	public String getFunctionBody(String procedure,ScreensController controller) {
		final String dataBase = controller.getSettings().getDatabase();
		// Same lookup as getProcedureBody restricted to functions; the result feeds
		// createFunctionWorkday_end_v4 or createFunctionStockByProduct.
		final String query = "SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = '"+dataBase+"' AND ROUTINE_TYPE = 'FUNCTION' AND ROUTINE_NAME = ?";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, procedure);
			final ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			// A missing function also ends in the catch and yields an empty string.
			return (rSet.getString("ROUTINE_DEFINITION"));
		} catch (SQLException e) {
			return "";
		}
	}
	
	public void dropProcedure(String name, ScreensController controller) {
		// No IF EXISTS, so dropping a missing procedure fails; read the body with getProcedureBody
		// before dropping, since it cannot be read afterwards.
		final String query = "DROP PROCEDURE `"+name+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			System.out.println(pStatement);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void dropFunction(String name, ScreensController controller) {
		// Same order rule as dropProcedure: read with getFunctionBody, drop, then create again.
		final String query = "DROP FUNCTION `"+name+"`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createFinancialDiscountTable(ScreensController controller) {
		// Creates financialdiscount when absent; Active defaults to 0, so new discounts start
		// inactive.
		String query = "CREATE TABLE IF NOT EXISTS `financialdiscount` (\r\n" + 
				"  `FinancialDiscountID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL DEFAULT '',\r\n" + 
				"  `Value` decimal(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `Discount` DECIMAL(15,2) NOT NULL DEFAULT '0.00',\r\n" + 
				"  `Active` bit(1) NOT NULL DEFAULT b'0',\r\n" + 
				"  PRIMARY KEY (`FinancialDiscountID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createLoyaltyFinancialDiscountTable(ScreensController controller) {
		// Needs financialdiscount and loyality; deleting a financial discount removes its links
		// through CASCADE, while deleting a linked loyalty row is blocked.
		String query = "CREATE TABLE IF NOT EXISTS `loyaltyfinancialdiscount` (\r\n" + 
				"  `LoyaltyFinancialDiscountID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `FinancialDiscountID` bigint(20) NOT NULL,\r\n" + 
				"  `LoyaltyID` bigint(20) NOT NULL,\r\n" + 
				"  PRIMARY KEY (`LoyaltyFinancialDiscountID`) USING BTREE,\r\n" + 
				"  KEY `fk_1` (`FinancialDiscountID`),\r\n" + 
				"  KEY `fk_2` (`LoyaltyID`),\r\n" + 
				"  CONSTRAINT `fk_1` FOREIGN KEY (`FinancialDiscountID`) REFERENCES `financialdiscount` (`FinancialDiscountID`) ON DELETE CASCADE ON UPDATE CASCADE,\r\n" + 
				"  CONSTRAINT `fk_2` FOREIGN KEY (`LoyaltyID`) REFERENCES `loyality` (`LoyalityID`) ON UPDATE CASCADE\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createLoyaltyGroupTable(ScreensController controller) {
		// MySQL joins adjacent quoted literals, so '0.00' followed by '' gives the default '0.00'.
		String query = "CREATE TABLE IF NOT EXISTS `loyaltygroup` (\r\n" + 
				"  `LoyaltyGroupID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n" + 
				"  `Name` varchar(50) NOT NULL DEFAULT '',\r\n" + 
				"  `DefaultDiscount` decimal(5,2) NOT NULL DEFAULT '0.00' ''" + 
				",\r\n" + 
				"  PRIMARY KEY (`LoyaltyGroupID`)\r\n" + 
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnFirstPriceInOfferPrice(ScreensController controller) {
		// NOT NULL without a default gives existing offers 0.
		String quString = "ALTER TABLE `offerprice`\r\n" + 
				"\tADD COLUMN `FirstPrice` BIT(1) NOT NULL AFTER `Active`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(quString);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnRoundActiveInOfferPrice(ScreensController controller) {
		// Placed after FirstPrice, so createColumnFirstPriceInOfferPrice must run first; existing
		// rows get 0.
		final String quString = "ALTER TABLE `offerprice`\r\n" + 
				"\tADD COLUMN `RoundActive` BIT(1) NOT NULL AFTER `FirstPrice`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(quString);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnOPriceListTypeIDInOfferPrice(ScreensController controller) {
		// Existing offers get type 6, so pricelisttype must already hold a row with TypeID 6 or
		// adding the foreign key fails.
		final String quString = "ALTER TABLE `offerprice`\r\n" + 
				"\tADD COLUMN `PriceListTypeID` INT NOT NULL DEFAULT '6' AFTER `RoundActive`,\r\n" + 
				"\tADD CONSTRAINT `FK_offerprice_pricelisttype` FOREIGN KEY (`PriceListTypeID`) REFERENCES `pricelisttype` (`TypeID`);";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(quString);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void createColumnOPriceListTypeIDInBuyerOfferPrice(ScreensController controller) {
		// Same as the offerprice variant, but existing buyer offers get type 5, which must exist
		// in pricelisttype.
		final String quString = "ALTER TABLE `buyerofferprice`\r\n" + 
				"\tADD COLUMN `PriceListTypeID` INT NOT NULL DEFAULT '5' AFTER `Active`,\r\n" + 
				"\tADD CONSTRAINT `FK_buyerofferprice_pricelisttype` FOREIGN KEY (`PriceListTypeID`) REFERENCES `pricelisttype` (`TypeID`);";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(quString);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createColumnMB(String table, String column, ScreensController controller) {
		// Works on cashbuyers directly, placing MB after PIB; existing rows get an empty string.
		String query = "ALTER TABLE `cashbuyers`\r\n" + 
				"\tADD COLUMN `MB` VARCHAR(20) NOT NULL AFTER `PIB`;";
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean isColumnUnique(String table, String column, ScreensController controller) {
		// SHOW INDEXES filtered by column name and NOT Non_unique returns a row for any unique
		// index containing the column, including the primary key and composite unique keys where
		// it is not the first part.
		String query = "SHOW INDEXES FROM " + table + " WHERE Column_name='" + column + "' AND NOT Non_unique";

		try {
			controller.getSettings().getConnection();
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			System.out.println(pStatement);
			final ResultSet rs1 = pStatement.executeQuery();
			// true when at least one such index row exists, so a column that is only part of a
			// composite unique key also reads as unique.
			return rs1.next();
		} catch (SQLException e) {
			e.printStackTrace();
			// An error, such as a missing table, reads the same as "not unique".
			return false;
		}
	}

	public void makeColumnUnique(String table, String column, ScreensController controller) {
		// Fails if the column already holds duplicate values; isColumnUnique can be checked before
		// calling this.
		String query = "ALTER TABLE " + table + "  ADD UNIQUE (" + column +  ")";

		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	void createColumnInvoice(String table, String column, ScreensController controller) {

	    // Package-private; adds a BIT column after Name, set to 0 on existing rows.
	    String query = "ALTER TABLE `"+table+"` ADD COLUMN `"+column+"` BIT NOT NULL DEFAULT b'0' AFTER `Name`;";
        PreparedStatement pStatement;
        try {
            pStatement = controller.getSettings().getConnection().prepareStatement(query);
            pStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }



    public void alterObject(ScreensController controller) {
        // Widens bankAccount to 250 characters with an explicit utf8 charset and collation; errors
        // are discarded without output.
        String sql = "ALTER TABLE `object` MODIFY COLUMN bankAccount varchar(250) CHARACTER SET utf8 COLLATE utf8_general_ci DEFAULT NULL NULL";
        PreparedStatement pStatement;
        try {
            pStatement = controller.getSettings().getConnection().prepareStatement(sql);
            pStatement.executeUpdate();
        } catch (SQLException e) {
        }
    }

    public void alterRefNumberExternal(ScreensController controller) {
        // Adds RefExternalNumber to document; when the column already exists the error is dropped
        // silently, so repeated calls produce no output.
        String sql = "ALTER TABLE `document` ADD COLUMN RefExternalNumber varchar(250) CHARACTER SET utf8 COLLATE utf8_general_ci DEFAULT NULL NULL";
        PreparedStatement pStatement;
        try {
            pStatement = controller.getSettings().getConnection().prepareStatement(sql);
            pStatement.executeUpdate();
        } catch (SQLException e) {
        }
    }
    public void createColumnLicenca(String table, String licenca, ScreensController controller) {
        // Adds the fixed column licenca to the given table, nullable and at the end.
        String query = "ALTER TABLE `"+table+"`" + "\tADD COLUMN `licenca` varchar(200)  DEFAULT NULL ";
        PreparedStatement pStatement;
        try {
            pStatement = controller.getSettings().getConnection().prepareStatement(query);
            pStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
