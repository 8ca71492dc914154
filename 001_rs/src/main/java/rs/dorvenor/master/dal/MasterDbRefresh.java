/*
 * Brings the connected MySQL database up to the schema, stored routines and reference rows the
 * application expects, all inside one constructor run. Most steps ask DatabaseCheck or a data
 * class whether a column, table, routine, menu entry, document type, payment method, category or
 * setting already exists, and insert or alter only when it does not. Repeated starts therefore
 * leave a current database mostly unchanged. Three routine bodies are held as SQL text and
 * compared character by character with what the server stores; any difference triggers a drop and
 * re-create. Order matters: the admin user comes before its menu rights, parent menu entries
 * before their children, and columns before the fills and routines that read them.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.logging.Logger;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyGroup;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonVatType;
import rs.dorvenor.removers.CashBuyerRemover;

/**
 * Does all of its work in the constructor. The fields only hold the controller and its connection
 * for the steps that follow.
 */
public class MasterDbRefresh {


    /**
     * Source of the settings store, the database connection and the object passed to helpers such
     * as PointOfSale.getPosList.
     */
    ScreensController controller;
    /**
     * Read once at construction. The default printer insert and the two person steps at the end
     * use it; most other steps fetch the connection again through controller.getSettings().
     */
    Connection connection;
    private static final Logger LOGGER = Logger.getLogger("global");

    /**
     * Expects a controller whose settings already hold an open connection. Every step runs
     * synchronously in this constructor. An unchecked exception escaping any helper ends the
     * constructor, so the steps after it are not run on that start.
     */
    public MasterDbRefresh(ScreensController controller) {

        this.controller = controller;
        // Kept in the field so later steps can pass the same connection without going through the
        // settings again.
        connection = controller.getSettings().getConnection();
        // One DatabaseCheck instance serves every schema, routine and grant check in the
        // constructor.
        DatabaseCheck databaseCheck = new DatabaseCheck();

        // The instance is not kept, so its effect comes from construction alone. It runs before
        // any schema change made below.
        new CashBuyerRemover(controller);

        //master procedure
        String workdayEndBody = "BEGIN\r\n"
                + "\tDECLARE result DATETIME DEFAULT NULL;\r\n"
                + "\r\n"
                + "\tSELECT wd.DateTo\r\n"
                + "\t\tFROM workday wd\r\n"
                + "\t\tWHERE wd.Date in (SELECT MAX(w.Date)\r\n"
                + "\t\t\t\t\t\t\t\tFROM workday w\r\n"
                + "\t\t\t\t\t\t\t\tWHERE w.Date = i_date\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\tAND w.PointOfSaleID in (SELECT PointOfSaleID \r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM pointofsaledepartment\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHERE DepartmentID = i_department_id))\r\n"
                + "\t\tAND wd.PointOfSaleID in (SELECT PointOfSaleID \r\n"
                + "\t\t\t\t\t\t\t\t\t\t\tFROM pointofsaledepartment\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\tWHERE DepartmentID = i_department_id)\r\n"
                + "\t\tORDER BY wd.WorkDayID DESC LIMIT 1\r\n"
                + "\tINTO result;\r\n"
                + "\tRETURN COALESCE(result, i_date);\r\n"
                + "END";

        // Body of productCard_get, a stock card for one product, department and date range. It
        // fills temp_productCard with three kinds of rows. The opening row comes from
        // productCard_getInitialStockColumn: a positive balance goes to Ulaz, and a negative one
        // goes to Izlaz as a positive number. Input rows come from status-1 documents of the
        // listed types, with type 1 dated by DeliveryDate. Output rows come from stock -1 types
        // other than codes RE and F. A cursor then walks the rows by Datum and adds Ulaz minus
        // Izlaz to d_Stanje_Trenutno. Each row goes to temp_productCard_pom with that running
        // balance, which is returned before both tables are dropped.
        String productCard_GetString = "BEGIN\n"
                + "\tDECLARE result DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE PocetnoStanje DECIMAL(15,4) DEFAULT productCard_getInitialStockColumn(i_product_id, i_date_from, i_department_id);\n"
                + "\tDECLARE start_of_period DATETIME DEFAULT workday_start_v5(i_department_id, i_date_from);\n"
                + "\tDECLARE end_of_period DATETIME DEFAULT workday_end_v4(i_department_id, i_date_to);\n"
                + "\tDECLARE d_Type INT DEFAULT 0;\n"
                + "\tDECLARE d_Datum DATETIME DEFAULT NULL;\n"
                + "\tDECLARE d_Ulaz DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_Izlaz DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_Stanje DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_NabavnaCena DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_NabavnaVrednost DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_ProdajnaCena DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_ProdajnaVrednost DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE d_Naziv_Dokumenta VARCHAR(256) DEFAULT 0;\n"
                + "\tDECLARE d_Stanje_Trenutno DECIMAL(15,4) DEFAULT 0;\n"
                + "\tDECLARE v_Count INT DEFAULT 0;\n"
                + "\tDECLARE done INT DEFAULT FALSE;\n"
                + "\tDECLARE cursor1 CURSOR FOR\n"
                + "\t\tSELECT\n"
                + "\t\t\tTip,\n"
                + "\t\t\tDatum,\n"
                + "\t\t\tUlaz,\n"
                + "            Izlaz,\n"
                + "            Stanje,\n"
                + "            NabavnaCena,\n"
                + "            NabavnaVrednost,\n"
                + "            ProdajnaCena,\n"
                + "            ProdajnaVrednost,\n"
                + "            NazivDokumenta\n"
                + "\t\tFROM temp_productCard\n"
                + "        ORDER BY Datum;\n"
                + "\tDECLARE CONTINUE HANDLER FOR NOT FOUND SET done = TRUE;\n"
                + "\tDROP TABLE IF EXISTS temp_productCard;\n"
                + "    CREATE TABLE temp_productCard(\n"
                + "    \tTip INT DEFAULT 0,\n"
                + "\t\tDatum TIMESTAMP,\n"
                + "\t\tUlaz DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tIzlaz DECIMAL(15,4) DEFAULT 0,\n"
                + "      Stanje DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tNabavnaCena DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tNabavnaVrednost DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tProdajnaCena DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tProdajnaVrednost DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tNazivDokumenta VARCHAR(255)\n"
                + "        );\n"
                + "\tDROP TABLE IF EXISTS temp_productCard_pom;\n"
                + "    CREATE TABLE temp_productCard_pom(\n"
                + "    \tTip INT DEFAULT 0,\n"
                + "\t\tDatum TIMESTAMP,\n"
                + "\t\tUlaz DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tIzlaz DECIMAL(15,4) DEFAULT 0,\n"
                + "      Stanje DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tNabavnaCena DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tNabavnaVrednost DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tProdajnaCena DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tProdajnaVrednost DECIMAL(15,4) DEFAULT 0,\n"
                + "\t\tNazivDokumenta VARCHAR(255)\n"
                + "        );\n"
                + "\tINSERT INTO temp_productCard \n"
                + "    SELECT \n"
                + "    \t\t0 AS Tip,\n"
                + "\t\t\tDATE(i_date_from) AS Datum,\n"
                + "\t\t\tCASE\n"
                + "\t\t\t\tWHEN (PocetnoStanje > 0)\n"
                + "\t\t\t\t\tTHEN\n"
                + "\t\t\t\t\t\tPocetnoStanje\n"
                + "\t\t\t\t\tELSE\n"
                + "\t\t\t\t\t\t0\n"
                + "\t\t\t\t\tEND\n"
                + "\t\t\tAS Ulaz,\t\n"
                + "\t\t\tCASE\n"
                + "\t\t\t\tWHEN (PocetnoStanje < 0)\n"
                + "\t\t\t\t\tTHEN\n"
                + "\t\t\t\t\t\tPocetnoStanje*(-1)\n"
                + "\t\t\t\t\tELSE\n"
                + "\t\t\t\t\t\t0\n"
                + "\t\t\t\t\tEND\n"
                + "\t\t\tAS Izlaz,\n"
                + "\t \t\tPocetnoStanje AS Stanje,\n"
                + "\t \t\tproduct_last_input_price_before_date(i_product_id, i_date_from, i_department_id) AS NabavnaCena,\n"
                + "\t \t\t(SELECT (Stanje * NabavnaCena)) AS NabavnaVrednost,\n"
                + "\t \t\t0 As ProdajnaCena,\n"
                + "\t \t\t0 AS ProdajnaVrednost,\n"
                + "\t\t\tCONCAT('Pocetno stanje na dan ', DATE_FORMAT(DATE(i_date_from),'%d.%m.%Y.')) AS NazivDokumenta\n"
                + "\t\tFROM product p\n"
                + "\t\t\tLEFT JOIN unit u \n"
                + "\t\t\t\tON u.UnitID = p.UnitID\n"
                + "\t\t WHERE (p.ProductID = i_product_id);\n"

                + "\tINSERT INTO temp_productCard \n"
                + "\t\tSELECT\n"
                + "\t\t\t\tdd.DocumentID AS Tip,\n"
                + "\t\t\t\tIF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) AS Datum,\n"
                + "\t\t\t\tSUM(dd.Quantity * dt.Stock) AS Ulaz,\n"
                + "\t\t\t\t0 AS Izlaz,\n"
                + "\t\t\t\t0 AS Stanje,\n"
                + "\t\t\t\tdd.PriceWithDiscount AS NabavnaCena,\n"
                + "\t\t\t\t(SELECT SUM(dd.Quantity * dt.Stock * dd.PriceWithDiscount)) AS NabavnaVrednost,\n"
                + "\t\t\t\tCOALESCE(dd.NewPrice, 0) AS ProdajnaCena,\n"
                + "\t\t\t\t(SELECT SUM(dd.Quantity * dt.Stock * ProdajnaCena)) AS ProdajnaVrednost,\n"
                + "\t\t\t\tCONCAT(dt.Name, ' br. ', d.Number, ' od ', DATE_FORMAT(DATE(IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date)),'%d.%m.%Y.')) AS NazivDokumenta\n"
                + "\t\t\tFROM documentdetails dd \n"
                + "\t\t\t\tINNER JOIN document d\n"
                + "\t\t\t\t\tON d.DocumentID = dd.DocumentID \n"
                + "\t\t\tINNER JOIN documenttype dt\n"
                + "\t\t\t\tON dt.DocumentTypeID = d.DocumentTypeID\n"
                + "\t\t\tWHERE dd.ProductID = i_product_id\n"
                + "\t\t\t\tAND d.DocumentTypeID IN (1, 12, 13, 16, 19, 22) \n"
                + "\t\t\t\tAND d.DocumentStatusID=1\n"
                + "\t\t\t\tAND IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) >= start_of_period\n"
                + "\t\t\t\tAND IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) <= end_of_period\n"
                + "\t\t\t\tAND d.DepartmentID = i_department_id\n"
                + " group BY dd.DocumentID"
                + "\t\tUNION\n"
                + "\t\tSELECT\n"
                + "\t\t\t\tdd.DocumentID AS Tip,\n"
                + "        \t\td.Date AS Datum,\n"
                + "\t\t\t\t0 AS Ulaz,\n"
                + "\t\t\t\tif(d.DocumentTypeID = 3, \n"
                + "\t\t\t\t\t(select SUM(dd1.Quantity) \n"
                + "\t\t\t\t\t\tfrom documentdetails dd1 \n"
                + "\t\t\t\t\t\twhere dd1.ProductID = i_product_id\n"
                + "\t\t\t\t\t\tand dd1.DocumentID in (select d1.DocumentID from document d1 where d1.WorkDayID = d.WorkDayID \n"
                + "\t\t\t\t\t\tand d1.DocumentTypeID = 3 and d1.DocumentStatusID =1 )), if(d.DocumentTypeID = 6, \n"
                + "\t\t\t\t\t(select SUM(dd1.Quantity) \n"
                + "\t\t\t\t\t\tfrom documentdetails dd1 \n"
                + "\t\t\t\t\t\twhere dd1.ProductID = i_product_id\n"
                + "\t\t\t\t\t\tand dd1.DocumentID in (select d1.DocumentID from document d1 where d1.WorkDayID = d.WorkDayID \n"
                + "\t\t\t\t\t\tand d1.DocumentTypeID = 6 and d1.DocumentStatusID = 1 )), dd.Quantity)) AS Izlaz,\n"
                + "\t\t\t\t0 AS Stanje,\n"
                + "\t\t\t\t0 AS NabavnaCena,\n"
                + "\t\t\t\t(SELECT + Izlaz * NabavnaCena) AS NabavnaVrednost,\n"
                + "\t\t\t\t(SELECT pld.Price FROM pricelistdetails pld WHERE pld.ProductID = dd.ProductID AND pld.Date <= d.Date ORDER BY pld.ProductID DESC LIMIT 1) AS ProdajnaCena,\n"
                + "\t\t\t\t(SELECT + Izlaz * ProdajnaCena) AS ProdajnaVrednost,\n"
                + "\t\t\t\tCONCAT(IF(dt.DocumentTypeID = 3, CONCAT(\"Dnevni promet\",' (', (SELECT pos.Name FROM pointofsale pos WHERE pos.PointOfSaleID = d.PointOfSaleID), ')'), dt.Name), ' za ', DATE_FORMAT(DATE(d.Date),'%d.%m.%Y.')) AS NazivDokumenta\n"
                + "\t\t\tFROM documentdetails dd \n"
                + "\t\t\t\tLEFT JOIN document d\n"
                + "\t\t\t\t\tON d.DocumentID = dd.DocumentID \n"
                + "\t\t\t\tLEFT JOIN documenttype dt\n"
                + "\t\t\t\t\tON dt.DocumentTypeID = d.DocumentTypeID\n"
                + "\t\t\tWHERE dd.ProductID = i_product_id and d.DocumentStatusID = 1 \n"
                + "\t\t\t\tAND dt.Stock = -1\n"
                + "\t\t\t\tAND dt.DocumentTypeID NOT IN (SELECT dtt.DocumentTypeID FROM documenttype dtt WHERE dtt.Code = 'RE')\n"
                + "\t\t\t\tAND dt.DocumentTypeID NOT IN (SELECT dtt.DocumentTypeID FROM documenttype dtt WHERE dtt.Code = 'F')\n"
                + "\t\t\t\t\n"
                + "\t\t\t\tAND d.Date BETWEEN start_of_period AND end_of_period\n"
                + "\t\t\t\tAND (CASE \n"
                + "\t\t\t\t\t\t\tWHEN COALESCE(d.DepartmentID, 0) = 0\n"
                + "\t\t\t\t\t\t\tTHEN d.PointOfSaleID IN (SELECT PointOfSaleID\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\tFROM pointofsaledepartment\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\tWHERE DepartmentID = i_department_id)\n"
                + "\t\t\t\t\t\t\tELSE d.DepartmentID = i_department_id\n"
                + "\t\t\t\t\t\tEND)\n"
                + "\tGROUP BY d.DocumentTypeID, IF(d.WorkDayID IS NOT NULL, d.WorkDayID, DATE(d.Date))\n"
                + "\tORDER BY Datum;\n"
                + "\tOPEN cursor1;\n"
                + "\tread_loop: LOOP\n"
                + "\t\tFETCH cursor1\n"
                + "\t\t\tINTO d_Type, d_Datum, d_Ulaz, d_Izlaz, d_Stanje, d_NabavnaCena, d_NabavnaVrednost, d_ProdajnaCena, d_ProdajnaVrednost, d_Naziv_Dokumenta;\n"
                + "\t\tIF done THEN\n"
                + "\t\t\tLEAVE read_loop;\n"
                + "\t\tEND IF;\n"
                + "\t\tSET d_Stanje_Trenutno = d_Stanje_Trenutno + d_Ulaz - d_Izlaz;\n"
                + "\t\t\tINSERT \n"
                + "\t\t\t\tINTO temp_productCard_pom \n"
                + "\t\t\t\tVALUES (\n"
                + "\t\t\t\t\t d_Type,\n"
                + "                d_Datum, \n"
                + "                d_Ulaz,\n"
                + "                d_Izlaz,\n"
                + "                d_Stanje_Trenutno,\n"
                + "                d_NabavnaCena, \n"
                + "                d_NabavnaVrednost,\n"
                + "\t\t\t\t\t d_ProdajnaCena,\n"
                + "\t\t\t\t\t d_ProdajnaVrednost,\n"
                + "                d_Naziv_Dokumenta\n"
                + "                );\n"
                + "\tEND LOOP;\n"
                + "\tCLOSE cursor1;\n"
                + "    SELECT * FROM temp_productCard_pom;\n"
                + "\tDROP TABLE temp_productCard_pom;\n"
                + "\tDROP TABLE temp_productCard;\n"
                + "END";

        // Body of donos, a carry-over report for one department and day. It first totals three
        // amounts from the last inventory date, taken from
        // poslednji_popis_department_pre_datuma_v5, up to the workday start. These are charges,
        // discharges from types 3 and 22, and price-level changes from type 15 as
        // Quantity*(NewPrice-Price). When a type-11 document is dated i_date, the charge is that
        // document valued at list prices and the other two are set to 0. Results go into
        // temp_donos as a leading row, per-document rows, daily-turnover rows and a closing totals
        // row. The table is returned, then dropped.
        String donosProcedure = "BEGIN \r\n"
                + "\tDECLARE last_pocetno_stanje DATETIME DEFAULT poslednji_popis_department_pre_datuma_v5(i_department_id, i_date);\r\n"
                + "\tDECLARE end_of_workday DATETIME DEFAULT workday_end_v4(i_department_id, i_date);\r\n"
                + "\tDECLARE datum TIMESTAMP DEFAULT workday_start_v5(i_department_id, i_date);\r\n"
                + "\tDECLARE donos_zaduzenja DECIMAL(15,2) DEFAULT 0;\r\n"
                + "\tDECLARE donos_razduzenja DECIMAL(15,2) DEFAULT 0;\r\n"
                + "\tDECLARE donos_nivelacija DECIMAL(15,2) DEFAULT 0;\r\n"
                + "\tDECLARE donos_sum DECIMAL(15,2) DEFAULT 0;\r\n"
                + "\tDECLARE donos_pocetno_stanje INTEGER;\r\n"
                + "\tDECLARE daily_report INTEGER DEFAULT (SELECT COUNT(*) FROM dailyturnover dt WHERE dt.DailyTurnoverWorkDayID IN (SELECT wd.WorkDayID FROM workday wd WHERE wd.Date = i_date));\r\n"
                + "\tSELECT d.DocumentTypeID FROM document d\r\n"
                + "\tWHERE d.DocumentTypeID = 11\r\n"
                + "\tAND DATE(d.Date) = i_date\r\n"
                + "\tINTO donos_pocetno_stanje;\r\n"
                + "\tCASE \r\n"
                + "      WHEN donos_pocetno_stanje = 11 THEN \r\n"
                + "\t\t\tSELECT COALESCE(SUM(dd.Quantity * (SELECT pld.Price FROM pricelistdetails pld WHERE pld.ProductID = dd.ProductID AND pld.Date <= datum ORDER BY pld.ProductID DESC LIMIT 1)),0) AS Zaduzenje\r\n"
                + "\t\t\tFROM documentdetails dd\r\n"
                + "\t\t\tLEFT JOIN document d ON d.DocumentID = dd.DocumentID \r\n"
                + "\t\t\tWHERE d.DocumentTypeID = 11\r\n"
                + "\t\t\tAND DATE(d.Date) = DATE(i_date)\r\n"
                + "\t\t\tORDER BY dd.ProductID\r\n"
                + "\t\t\tINTO donos_zaduzenja;\r\n"
                + "      ELSE       \t\t\t\t\r\n"
                + "\t\t\tSELECT COALESCE(SUM(dd.Quantity * IF(d.DocumentTypeID = 1, (SELECT pld.Price FROM pricelistdetails pld WHERE pld.ProductID = dd.ProductID AND pld.Date <= datum ORDER BY pld.ProductID DESC LIMIT 1),\r\n"
                + "\t\t\tIF(d.DocumentTypeID = 11, (SELECT pld.Price FROM pricelistdetails pld WHERE pld.ProductID = dd.ProductID AND pld.Date <= datum ORDER BY pld.ProductID DESC LIMIT 1), dd.PriceWithDiscount))),0) AS Zaduzenje\r\n"
                + "\t\t\tFROM documentdetails dd\r\n"
                + "\t\t\tLEFT JOIN document d ON d.DocumentID = dd.DocumentID \r\n"
                + "\t\t\tLEFT JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID\r\n"
                + "\t\t\tWHERE if(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) >= last_pocetno_stanje\r\n"
                + "\t\t\tAND if(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) < datum\r\n"
                + "\t\t\tAND dt.DocumentTypeID NOT IN (3, 15, 17, 20, 22)\r\n"
                + "\t\t\tORDER BY dd.ProductID\r\n"
                + "\t\t\tINTO donos_zaduzenja;\r\n"
                + "    END CASE;\r\n"
                + "    CASE \r\n"
                + "      WHEN donos_pocetno_stanje = 11 THEN \r\n"
                + "\t\t\tSELECT 0\r\n"
                + "\t\t\tINTO donos_razduzenja;\r\n"
                + "      ELSE       \t\t\t\t\r\n"
                + "\t\t\tSELECT COALESCE(ROUND(SUM(dd.Quantity * IF(d.DocumentTypeID = 22, (-1) * dd.Price, dd.PriceWithDiscount)),4),0) AS Razduzenje\r\n"
                + "\t\t\tFROM documentdetails dd\r\n"
                + "\t\t\tINNER JOIN document d ON d.DocumentID = dd.DocumentID\r\n"
                + "\t\t\tWHERE d.DocumentTypeID IN (SELECT dt.DocumentTypeID FROM documenttype dt WHERE dt.DocumentTypeID = 3 OR dt.DocumentTypeID = 22)\r\n"
                + "\t\t\tAND d.Date >= last_pocetno_stanje\r\n"
                + "\t\t\tAND d.Date < datum\r\n"
                + "\t\t\tORDER BY dd.ProductID\r\n"
                + "\t\tINTO donos_razduzenja;\r\n"
                + "    END CASE;\r\n"
                + "\tCASE \r\n"
                + "      WHEN donos_pocetno_stanje = 11 THEN \r\n"
                + "\t\t\tSELECT 0\r\n"
                + "\t\t\tINTO donos_nivelacija;\r\n"
                + "      ELSE       \t\t\t\t\r\n"
                + "\t\t\tSELECT COALESCE(ROUND(SUM(dd.Quantity * (dd.NewPrice - dd.Price)),4),0) AS Nivelacija\r\n"
                + "\t\t\tFROM documentdetails dd\r\n"
                + "\t\t\tINNER JOIN document d ON d.DocumentID = dd.DocumentID\r\n"
                + "\t\t\tAND d.Date >= last_pocetno_stanje\r\n"
                + "\t\t\tWHERE d.Date < datum\r\n"
                + "\t\t\tAND d.DocumentTypeID = 15\r\n"
                + "\t\t\tORDER BY dd.ProductID\r\n"
                + "\t\t\tINTO donos_nivelacija;\r\n"
                + "    END CASE;\t\r\n"
                + "\tDROP TABLE IF EXISTS temp_donos;\r\n"
                + "\tCREATE TABLE temp_donos(\r\n"
                + "\t\tNazivDokumenta\tVARCHAR (50),\t\r\n"
                + "\t\tVrednostPoDokumentu DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tBrojDokumenta INT DEFAULT 0,\r\n"
                + "\t\tDatumDokumenta DATE DEFAULT 0,\r\n"
                + "\t\tTipDokumenta INT Default 0,\r\n"
                + "\t\tStock INT Default 0,\r\n"
                + "\t\tDonosZaduzenja DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tDonosRazduzenja DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tDonosSum DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tSumZaduzenje DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tSumRazduzenje DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tSumPrenos DECIMAL (15,2) DEFAULT 0,\r\n"
                + "\t\tDobavljac VARCHAR (128)\r\n"
                + "\t\t);\r\n"
                + "\tINSERT INTO temp_donos (NazivDokumenta, VrednostPoDokumentu, BrojDokumenta, DatumDokumenta, TipDokumenta, Stock, DonosZaduzenja, DonosRazduzenja, DonosSum, SumRazduzenje, SumZaduzenje, SumPrenos) VALUES (NULL, 0, -1, NULL, -1, 0, donos_zaduzenja + donos_nivelacija, donos_razduzenja, donos_zaduzenja + donos_nivelacija - donos_razduzenja, 0, 0, 0);\r\n"
                + "\tINSERT INTO temp_donos\r\n"
                + "\tSELECT\r\n"
                + "\t(SELECT dt.Name\r\n"
                + "\tFROM documenttype dt\r\n"
                + "\tWHERE dt.DocumentTypeID = d.DocumentTypeID),\r\n"
                + "\tSUM(ROUND(COALESCE(dd.Quantity *(IF( d.DocumentTypeID = 22, (-1 * dd.Price), IF(d.DocumentTypeID = 15,(dd.NewPrice - dd.Price), if(d.DocumentTypeID = 7, dd.NewPrice, \r\n"
                + "\tIF(d.DocumentTypeID = 1, dd.NewPrice, dd.PriceWithDiscount))))),0),4)),\r\n"
                + "\t(SELECT MIN(d1.Number)\r\n"
                + "\t\tFROM documentdetails dd1\r\n"
                + "\t\tJOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n"
                + "\t\tWHERE d1.DocumentID in (d.DocumentID)),\r\n"
                + "\t(SELECT (if(d.DocumentTypeID = 1, d1.DeliveryDate, d1.Date)) \r\n"
                + "\t\tFROM documentdetails dd1\r\n"
                + "\t\tJOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n"
                + "\t\tWHERE d1.DocumentID in (d.DocumentID)\r\n"
                + "\t\tLIMIT 1),\r\n"
                + "\t(SELECT MIN(d1.DocumentTypeID)\r\n"
                + "\t\tFROM documentdetails dd1\r\n"
                + "\t\tJOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n"
                + "\t\tWHERE d1.DocumentID in (d.DocumentID)),\r\n"
                + "\t(SELECT dt1.Stock FROM documenttype dt1 WHERE dt1.DocumentTypeID = d.DocumentTypeID),\r\n"
                + " \t0,\r\n"
                + "\t0,\r\n"
                + "\t0,\r\n"
                + "\t0,\r\n"
                + "\t0,\r\n"
                + "\t0,\r\n"
                + "\t(SELECT (if(d.DocumentTypeID = 1, (SELECT CONCAT(p.Name, \", \", p.Address, \", \" , p.ZIP, \" \", p.City) FROM person p WHERE p.PersonID = d1.PersonID), 0))\r\n"
                + "\t\tFROM documentdetails dd1\r\n"
                + "\t\tJOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n"
                + "\t\tWHERE d1.DocumentID in (d.DocumentID)\r\n"
                + "\t\tLIMIT 1)\r\n"
                + "\tFROM documentdetails dd\r\n"
                + "\tJOIN document d ON d.DocumentID = dd.DocumentID \r\n"
                + "\t  \t\t\t\t\t\t\t\tAND d.DocumentTypeID IN (SELECT dt1.DocumentTypeID \r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM documenttype dt1\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHERE dt1.DocumentTypeID <> 3 AND dt1.DocumentTypeID <> 11 AND dt1.DocumentTypeID <> 19 AND dt1.DocumentTypeID <> 17)\r\n"
                + "\t\t\t\t\t\t\t\t\tAND if(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) > datum\r\n"
                + "\t\t\t\t\t\t\t\t\tAND if(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) <= end_of_workday\r\n"
                + "\t\t\t\t\t\t\t\t\tAND if(d.DocumentTypeID IN (6,17), d.PointOfSaleID IN \r\n"
                + "\t\t\t\t\t\t\t\t\t(SELECT posd.PointOfSaleID FROM pointofsaledepartment posd WHERE posd.DepartmentID = i_department_id), \r\n"
                + "\t\t\t\t\t\t\t\t\td.DepartmentID =  i_department_id)\r\n"
                + "\tGROUP BY d.DocumentID;\r\n"
                + "\tCASE \r\n"
                + "      WHEN daily_report = 0 THEN \r\n"
                + "      INSERT INTO temp_donos (NazivDokumenta, VrednostPoDokumentu, BrojDokumenta, DatumDokumenta, TipDokumenta, Stock, DonosZaduzenja, DonosRazduzenja, DonosSum, SumRazduzenje, SumZaduzenje, SumPrenos)\r\n"
                + "      \tSELECT CONCAT('Dnevni promet',' (', (SELECT pos.Name FROM pointofsale pos WHERE pos.PointOfSaleID = d.PointOfSaleID),')'), SUM(dd.Quantity * dd.PriceWithDiscount), DAYOFYEAR(i_date) AS Number, wd.Date, 17, 0,0,0,0,0,0,0\r\n"
                + "\t\t\t\tFROM documentdetails dd \r\n"
                + " \t\t\t\tLEFT JOIN document d ON d.DocumentID = dd.DocumentID  \r\n"
                + " \t\t\t\tLEFT JOIN workday wd ON wd.WorkDayID = d.WorkDayID \r\n"
                + "\t\t\t\tWHERE d.DocumentTypeID = 3\r\n"
                + "\t\t\t\tAND wd.Date = i_date \r\n"
                + "\t\t\t\tGROUP BY d.PointOfSaleID;\r\n"
                + "      ELSE      \r\n"
                + "\t\t \t\tINSERT INTO temp_donos (NazivDokumenta, VrednostPoDokumentu, BrojDokumenta, DatumDokumenta, TipDokumenta, Stock, DonosZaduzenja, DonosRazduzenja, DonosSum, SumRazduzenje, SumZaduzenje, SumPrenos)\r\n"
                + "\tSELECT CONCAT('Dnevni promet',' (', (SELECT pos.Name FROM pointofsale pos WHERE pos.PointOfSaleID = wd.PointOfSaleID),')'), (SELECT SUM(dd.Quantity * dd.PriceWithDiscount) \r\n"
                + " \t\tFROM documentdetails dd \r\n"
                + " \t\tLEFT JOIN document d ON d.DocumentID = dd.DocumentID  \r\n"
                + " \t\tLEFT JOIN workday wd ON wd.WorkDayID = d.WorkDayID \r\n"
                + " \t\tWHERE wd.WorkDayID = dt.DailyTurnoverWorkDayID AND d.DocumentTypeID = 3), dt.DailyTurnoverNumber, DATE(dt.DailyTurnoverDate), 17, 0,0,0,0,0,0,0\r\n"
                + "\t\tFROM dailyturnover dt \r\n"
                + "\t\tLEFT JOIN workday wd ON wd.WorkDayID = dt.DailyTurnoverWorkDayID\r\n"
                + "\t\tWHERE wd.Date = i_date GROUP BY wd.PointOfSaleID;\t\t\r\n"
                + "    END CASE;\r\n"
                + "\tINSERT INTO temp_donos (NazivDokumenta, VrednostPoDokumentu, BrojDokumenta, DatumDokumenta, TipDokumenta, Stock, DonosZaduzenja, DonosRazduzenja, DonosSum, SumZaduzenje, SumRazduzenje, SumPrenos) \r\n"
                + "\tSELECT NULL, 0, -1, NULL, -1, 0, 0, 0, 0, \r\n"
                + "\tSUM(IF(td.TipDokumenta = 17, 0, IF(td.TipDokumenta IN (22), 0, td.VrednostPoDokumentu))) + DonosZaduzenja, SUM(IF(td.TipDokumenta = 17, td.VrednostPoDokumentu, IF(td.TipDokumenta IN (22), td.VrednostPoDokumentu, 0))) + DonosRazduzenja, 0\r\n"
                + "\tFROM temp_donos td;\r\n"
                + "\tUPDATE temp_donos SET SumPrenos = SumZaduzenje - SumRazduzenje;\r\n"
                + "\tSELECT * FROM temp_donos;\r\n"
                + "\tDROP TABLE IF EXISTS temp_donos; \r\n"
                + "END";

        // Body of stock_by_product: the signed stock of one product over date_from to date_to.
        // Type-11 quantities count as they stand; other lines count as Quantity times the type's
        // Stock sign. Only documents with status 1 or 2, product type 1, and department 1 or its
        // points of sale are included. The barcode condition keeps rows for only one barcode per
        // product. Without it, a product with two barcodes and quantity 5 would sum to 10. A
        // product with no barcode matches no row, and a NULL sum is returned as 0.
        String stock_by_Product = "BEGIN\r\n"
                + "\tDECLARE curren_stock DECIMAL (15,4);\r\n"
                + "\t\r\n"
                + "\tSELECT\r\n"
                + "\tSUM(IF(d.DocumentTypeID=11, dd.Quantity, dd.Quantity * dt.Stock)) AS Stanje \r\n"
                + "\tFROM documentdetails dd \r\n"
                + "\tLEFT JOIN product p ON dd.ProductID = p.ProductID \r\n"
                + "\tLEFT JOIN barcode bc ON bc.ProductID = p.ProductID\r\n"
                + "\tLEFT JOIN document d ON d.DocumentID = dd.DocumentID\r\n"
                + "\tLEFT JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID \r\n"
                + "\tWHERE d.DocumentStatusID IN (1,2) \r\n"
                + "\tAND IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) BETWEEN date_from AND date_to\r\n"
                + "\tAND p.ProductTypeID = 1  \r\n"
                + "\tAND (d.DepartmentID = 1 OR d.PointOfSaleID IN (SELECT posd.PointOfSaleID FROM pointofsaledepartment posd WHERE posd.DepartmentID = 1)) \r\n"
                + "\tAND p.ProductID = product_id \r\n"
                + "\tAND bc.BarCode = (SELECT bc1.BarCode FROM barcode bc1 WHERE bc1.ProductID = p.ProductID GROUP BY p.ProductID)  \r\n"
                + "\tGROUP BY bc.ProductID  \r\n"
                + "\tORDER BY CAST(TRIM(LEADING '0' FROM p.Code) AS DECIMAL(15,0)) ASC\r\n"
                + "\t\r\n"
                + "\tINTO curren_stock;\t\t\r\n"
                + "\t\r\n"
                + "\tRETURN COALESCE(curren_stock, 0);\r\n"
                + "END";

        // Kreiranje admin korisnika ukoliko ne persotji
        if (User.getFromDb("928374", controller.getSettings().getConnection()) == null) {
            // Reached only when no user matches the fixed credential string. The new account is
            // made active, linked to every point of sale returned for the controller's object, and
            // given every role in the role list.
            User admin = new User();
            admin.setActive(true);
            admin.setUserName("admin");
            admin.setPassword("928374");
            // newUser returns the generated key. That key is the id used for the point-of-sale and
            // role links below.
            long id = admin.newUser(controller.getSettings().getConnection());
            for (PointOfSale pos : PointOfSale.getPosList(controller.getObject(), controller.getSettings().getConnection())) {
                User.insertUserIntoUserPOS(id, pos.getPointOfSaleID(), true, controller.getSettings().getConnection());
            }
            for (Role role : Role.getRoleList(controller.getSettings().getConnection())) {
                User.insertUserRole(id, role.getRoleID(), controller.getSettings().getConnection());
            }
        }

        System.out.println("dodavanje kolone update");

        // As used throughout, a true result from the three-argument chechTable leads to creating
        // that column, so true marks the column as missing. The two-argument form is used the same
        // way for whole tables.
        if (databaseCheck.chechTable("document", "RefExternalNumber", controller)) {
            System.out.println("usao u if za dodavanje kolone update RefExternalNumber");
            databaseCheck.alterRefNumberExternal(controller);

        }

        //Brisanje constrainta 
        databaseCheck.deleteFOREIGN(controller);

        // Runs on every start with no existence check around it, after the foreign-key removal
        // just above.
        databaseCheck.alterObject(controller);

        // Update String funkcije
        String stringproductCardGet = databaseCheck.getProcedureBody("productCard_get", controller);
        // The comparison is on exact text. A changed tab, space or line ending in
        // productCard_GetString makes every start drop and re-create the routine until the stored
        // body matches. It is dropped with dropProcedure; a MySQL body that ends in a bare SELECT
        // returning rows can only run as a procedure. Example of the running balance: opening
        // stock 10, then a receipt of 5 and a daily turnover of 3, give Stanje 10, 15 and 12.
        if (!productCard_GetString.equals(stringproductCardGet)) {
            databaseCheck.dropProcedure("productCard_get", controller);
            databaseCheck.createFunctionProductCardGet(productCard_GetString, controller);
        }

        //Davanje privilegija korisniku na bazu
        if (!databaseCheck.checkGrant(controller)) {
            // Applied only when checkGrant reports the grant absent. The console line just records
            // that the grant call was reached.
            databaseCheck.grantToDocumentDetails(controller);
            System.out.println("Grant je setovan");

        }
        //Poziva metodu iz PosMenu i zatim poredi sa listom 
        if (PosMenu.getFullListID(User.getFromDb("928374", controller.getSettings().getConnection()).getUserID(), controller.getSettings().getConnection()).size()
                != PosMenu.getFullPosMenuList(controller.getSettings().getConnection()).size()) {
            // Menu rights are compared by count only. If the admin holds 40 menu ids and the menu
            // table has 42 entries, all the admin's links are deleted and one link per entry is
            // inserted, giving 42. Equal counts skip the rebuild even if the two sets differ. The
            // step needs the admin row, because getUserID is called on each lookup result. It runs
            // before the menu inserts further down, so entries added in this same run reach the
            // admin on the next start.
            PosMenu.deleteAllPosMenuUserByUserID(User.getFromDb("928374", controller.getSettings().getConnection()).getUserID(), controller);
            for (PosMenu posMenu : PosMenu.getFullPosMenuList(controller.getSettings().getConnection())) {
                PosMenu.insertUserIntoPosMenuUser(User.getFromDb("928374", controller.getSettings().getConnection()).getUserID(), posMenu.getPosMenuID(), controller.getSettings().getConnection());
            }
        }

        { //Uklanjanje ONLY_FULL_GROUP_BY iz sql_mode
            // Clears ONLY_FULL_GROUP_BY from the global sql_mode. The closing row of donos reads
            // DonosZaduzenja and DonosRazduzenja outside any aggregate without a GROUP BY. The
            // output rows of productCard_get select columns that are not grouped. MySQL rejects
            // queries of these shapes while that flag is on. SET GLOBAL changes the default only
            // for sessions opened afterwards; the current session keeps its own mode. A failure,
            // such as missing privilege, is printed and startup continues.
            try {
                String sql = "SET GLOBAL sql_mode=(SELECT REPLACE(@@sql_mode,'ONLY_FULL_GROUP_BY',''));";
                PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(sql);
                pStatement.executeUpdate();
                System.out.println("Izvrsen upit");
            } catch (Exception e) {
                System.out.println("Problem sa izvrsenjem upita za group by");
                e.printStackTrace();
            }
        }

        //Kreirala se nova kolona u documentpayment
        if (databaseCheck.chechTable("documentpayment", "tax", controller)) {
            // Adds tax to documentpayment once. When the column already exists, chechTable is
            // false and nothing is altered.
            databaseCheck.createColumnWriteOffTax("documentpayment", "tax", controller);
        }

        //Kreira se nova kolona u companyconfig
        if (databaseCheck.chechTable("companyconfig", "datum", controller)) {
            // The same once-only column pattern is used for companyconfig datum here and licenca
            // further down.
            databaseCheck.createColumnDatum("companyconfig", "datum", controller);
        }

        //Kreira se nova kolona u document
        if (databaseCheck.chechTable("document", "FullNumber1", controller)) {
            // FullNumber1 is added to document only when chechTable reports it missing.
            databaseCheck.createColumnFullNumber1("document", "FullNumber1", controller);
        }

        //Kreira se nova kolona u person
        if (databaseCheck.chechTable("person", "efaktura", controller)) {
            // The efaktura column on person is created with its own helper, separate from the
            // other person columns below.
            databaseCheck.createColumnPerson("person", "efaktura", controller);
        }

        //Kreira se nova kolona u company Config
        if (databaseCheck.chechTable("companyconfig", "licenca", controller)) {
            databaseCheck.createColumnLicenca("companyconfig", "licenca", controller);
        }
        //Kreiranja potrebnih RelationshipType na tabeli
        if (RelationshipType.getByName(controller, "Racun - Gotovisnki racun") == null) {
            RelationshipType.insert(controller, "Racun - Gotovisnki racun");
        }
        if (RelationshipType.getByName(controller, "Racun - Rezervacija") == null) {
            RelationshipType.insert(controller, "Racun - Rezervacija");
        }
        if (RelationshipType.getByName(controller, "Rezervacija - Porudzbenica") == null) {
            RelationshipType.insert(controller, "Rezervacija - Porudzbenica");
        }
        if (RelationshipType.getByName(controller, "Profaktura - Rezervacija") == null) {
            RelationshipType.insert(controller, "Profaktura - Rezervacija");
        }
        //Kreira se cenovnik na tabeli ukoliko ne postoji
        if (!PriceListType.existsByTitle(controller, "Cenovnik")) {
            // Price list types are matched by title. Cenovnik and Akcija are each inserted once.
            PriceListType.insertTitle(controller, "Cenovnik");
        }
        //Kreira se Akcija na tabeli ukoliko ne postoji
        if (!PriceListType.existsByTitle(controller, "Akcija")) {
            PriceListType.insertTitle(controller, "Akcija");
        }
        // Missing payment codes are inserted with a display name and a true flag. Existing rows,
        // even ones later renamed, are left untouched by these three steps.
        if (PaymentMethod.getByCode("Voucher", controller.getSettings().getConnection()) == null) {
            PaymentMethod.insertPM(controller, "Voucher", "Vaučer", true);
        }
        if (PaymentMethod.getByCode("MobileMoney", controller.getSettings().getConnection()) == null) {
            PaymentMethod.insertPM(controller, "MobileMoney", "Instant plaćanje", true);
        }
        if (PaymentMethod.getByCode("Other", controller.getSettings().getConnection()) == null) {
            PaymentMethod.insertPM(controller, "Other", "Ostalo", true);
        }
        // getByCodeOrEmpty must return an object, since getName is called on it directly. A
        // non-null name means the row exists, and only then is it renamed.
        if (PaymentMethod.getByCodeOrEmpty("WireTransfer", controller.getSettings().getConnection()).getName() != null) {
            // The rename runs on every start where the row exists. It rewrites the name even when
            // it already matches.
            PaymentMethod.updateName(controller, "WireTransfer", "Prenos na račun", true);
        }
        if (PaymentMethod.getByCodeOrEmpty("CARD", controller.getSettings().getConnection()).getName() != null) {
            PaymentMethod.updateName(controller, "CARD", "Platna Kartica(K)", true);
        }

        //Insert nove kategorie
        if (PersonCategory.getByName("Interna-firma", controller.getSettings().getConnection()) == null) {
            // Adds the Interna-firma category once, with the flags true and false.
            PersonCategory.insertNewCategory("Interna-firma", true, false, controller);
        }
        //Update nove i stare kategorie i insert U POSEBNOM IF USLOVU
        if (PersonCategory.getByName("Kupac", controller.getSettings().getConnection()) == null) {

            // Reached only when getByName("Kupac") finds nothing. Both branches end in the same
            // updateCategory call. The inner check only makes sure Rezervacija exists first,
            // because getPersonCategoryID is called on its lookup result.
            if (PersonCategory.getByName("Rezervacija", controller.getSettings().getConnection()) == null) {
                PersonCategory.insertNewCategory("Rezervacija", true, false, controller);
                PersonCategory.updateCategory("Kupac", PersonCategory.getByName("Rezervacija", controller.getSettings().getConnection()).getPersonCategoryID(), controller);
            } else {
                PersonCategory.updateCategory("Kupac", PersonCategory.getByName("Rezervacija", controller.getSettings().getConnection()).getPersonCategoryID(), controller);
            }
        }
        //Dodavanje role vise.racuna
        if (Role.getRole("vise.racuna", controller) == null) {
            // The one-argument overload is used for vise.racuna. The role for forbidding receipt
            // edits uses the overload that takes the role name and description.
            Role.insertRoleMasterDB(controller);
        }
        //Dodavanja role Zabrane prijemnice
        if (Role.getRole("zabrani.izmenu.prijemnice", controller) == null) {
            Role.insertRoleMasterDB(controller, "zabrani.izmenu.prijemnice", "Zabrana izmene prijemnice");
        }
        //Kreiranje novog modula za odloženo placanje
        if (PosMenu.getByPosMenuCode("ODPL", controller.getSettings().getConnection()) == null) {
            // ODPL, LOYAL and IZPRO are added with insertMenu and the literal 1. Most other
            // entries use insert, whose last argument is a literal or another entry's PosMenuID.
            PosMenu.insertMenu(controller, "ODPL", "Odloženo plaćanje", 1);
        }
        if (PosMenu.getByPosMenuCode("KEPK", controller.getSettings().getConnection()) == null) {
            // KEPK is passed the literal 6 rather than an id looked up by title or code.
            PosMenu.insert(controller, "KEPK", "KEP", 6);
        }
        if (PosMenu.getByPosMenuName("Kupci", controller.getSettings().getConnection()) != null) {
            // The lookup is by the old title Kupci, but the rename targets the entry coded SIKU.
            // Once no entry is titled Kupci, this step stops firing.
            PosMenu.updateTitle("SIKU", "Kupci (pravna lica)", controller.getSettings().getConnection());
        }
        if (PosMenu.getByPosMenuCode("SIKUF", controller.getSettings().getConnection()) == null) {
            // Needs an entry titled Šifarnici. A null lookup would throw on the PosMenuID access.
            PosMenu.insert(controller, "SIKUF", "Kupci (fizička lica)", PosMenu.getByPosMenuName("Šifarnici", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuName("Dodatna polja", controller.getSettings().getConnection()) != null) {
            // The same title-triggered rename as for SIKU, applied to the entry coded SIDP.
            PosMenu.updateTitle("SIDP", "Dodatne grupe", controller.getSettings().getConnection());
        }
        if (PosMenu.getByPosMenuCode("LOYAL", controller.getSettings().getConnection()) == null) {
            PosMenu.insertMenu(controller, "LOYAL", "Lojaliti", 1);
        }
        if (PosMenu.getByPosMenuCode("IZPRO", controller.getSettings().getConnection()) == null) {
            PosMenu.insertMenu(controller, "IZPRO", "Izveštaji prodaje", 1);
        }
        if (PosMenu.getByPosMenuCode("PROART", controller.getSettings().getConnection()) == null) {
            // IZPRO is created just above when missing, so the lookup by its title Izveštaji
            // prodaje finds it. PROART, EXCTAX and PRODODPO all take its PosMenuID.
            PosMenu.insert(controller, "PROART", "Prodati artikli", PosMenu.getByPosMenuName("Izveštaji prodaje", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("EXCTAX", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "EXCTAX", "Promet po PDV i akcizama", PosMenu.getByPosMenuName("Izveštaji prodaje", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("PRODODPO", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "PRODODPO", "Prodaja po dodatnim poljima", PosMenu.getByPosMenuName("Izveštaji prodaje", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("LOYGR", controller.getSettings().getConnection()) == null) {
            // LOYAL is ensured a few steps earlier. LOYGR and FIPO are looked up through its title
            // Lojaliti, while IZSKR below uses its code.
            PosMenu.insert(controller, "LOYGR", "Loyaliti grupe", PosMenu.getByPosMenuName("Lojaliti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("FIPO", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "FIPO", "Finansijski popust", PosMenu.getByPosMenuName("Lojaliti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SOPO", controller.getSettings().getConnection()) == null) {
            // Looks up Servisne operacije by title, so an entry with that title must already exist
            // when this runs.
            PosMenu.insert(controller, "SOPO", "Podešavanje objekta", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }
        //Akcize na artikle
        if (PosMenu.getByPosMenuCode("AKCZ", controller.getSettings().getConnection()) == null) {
            // AKCZ is placed by the code SIFR rather than by a title, so renaming that entry's
            // title does not affect it.
            PosMenu.insert(controller, "AKCZ", "Akcize", PosMenu.getByPosMenuCode("SIFR", controller.getSettings().getConnection()).PosMenuID);
        }
        //U ODPL Uplate
        if (PosMenu.getByPosMenuCode("ODPLU", controller.getSettings().getConnection()) == null) {
            // ODPL is ensured earlier in this constructor, so its code lookup returns an entry
            // here and for ADMKU below.
            PosMenu.insert(controller, "ODPLU", "Uplate", PosMenu.getByPosMenuCode("ODPL", controller.getSettings().getConnection()).PosMenuID);
        }
        if (DocumentType.getByCode("AVANS", controller.getSettings().getConnection()) == null) {
            // The year argument is the calendar year at the moment of start-up. For AVANS the same
            // literal is passed as both strings.
            DocumentType.insert(controller, "AVANS", "AVANS", 1, Calendar.getInstance().get(Calendar.YEAR), 0, 0);
        }
        if (DocumentType.getByCode("avans-refundacija", controller.getSettings().getConnection()) == null) {
            DocumentType.insert(controller, "avans-refundacija", "avans-refundacija", 1, Calendar.getInstance().get(Calendar.YEAR), 0, 0);
        }

        if (PosMenu.getByPosMenuCode("IZPC", controller.getSettings().getConnection()) == null) {
            // Izveštaji is matched by exact title. IZPC, RUC and IZSPK are all placed through that
            // lookup.
            PosMenu.insert(controller, "IZPC", "Izvestaj platnih kartica", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("RUC", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "RUC", "Razlika u ceni", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("IZSPK", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "IZSPK", "Specifikacija dokumenata", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("NAPL", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "NAPL", "Način plaćanja", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("DNEVNIK", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DNEVNIK", "Pregled dnevnika", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }
        //POmeranje vremena zbog FP
        if (PosMenu.getByPosMenuCode("PVFP", controller.getSettings().getConnection()) == null) {
            // PVFP is passed the literal 1 as its last argument, not an id from a lookup.
            PosMenu.insert(controller, "PVFP", "Promena vremena (FP)", 1);
        }
        if (PosMenu.getByPosMenuCode("GROFR", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "GROFR", "Front grupe artikala", PosMenu.getByPosMenuName("Šifarnici", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SOPK", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "SOPK", "Platne kartice", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("IZSKR", controller.getSettings().getConnection()) == null) {
            // Uses the code LOYAL instead of its title, so a later title change does not break
            // this lookup.
            PosMenu.insert(controller, "IZSKR", "Loyaliti izveštaji", PosMenu.getByPosMenuCode("LOYAL", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("ADMKU", controller.getSettings().getConnection()) == null) {
            // ADMKU and ODPLU both take the PosMenuID of the entry coded ODPL.
            PosMenu.insert(controller, "ADMKU", "Administracija kupaca", PosMenu.getByPosMenuCode("ODPL", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("ADMBP", controller.getSettings().getConnection()) == null) {
            // Servisne operacije is resolved by title for ADMBP, KD and SOJM, each inserted once
            // under that entry.
            PosMenu.insert(controller, "ADMBP", "Cišćenje baze", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("KD", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "KD", "Kraj dana", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SOJM", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "SOJM", "Podešavanje jedinice mere", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DOTP", controller.getSettings().getConnection()) == null) {
            // Dokumenti is matched by title for DOTP and the later document entries such as DOVPF,
            // OTPIS and RESER.
            PosMenu.insert(controller, "DOTP", "Pregled otpremnica", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("STACE", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "STACE", "Štampa cenovnika", PosMenu.getByPosMenuCode("SIFR", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("BLKUIK", controller.getSettings().getConnection()) == null) {
            // Blagajna is matched by title for BLKUIK, BLGKI and BLGKU.
            PosMenu.insert(controller, "BLKUIK", "Kartica komitenata", PosMenu.getByPosMenuName("Blagajna", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SEOP", controller.getSettings().getConnection()) == null) {
            // Creates the entry coded SEOP titled Servisne operacije. SOCI below finds it by code.
            // The earlier steps look up the same title by name, so they need an entry with that
            // title to exist when they run.
            PosMenu.insertMenu(controller, "SEOP", "Servisne operacije", 1);
        }
        if (PosMenu.getByPosMenuCode("IZVPRPODANIMA", controller.getSettings().getConnection()) == null) {
            // IZVPRPODANIMA is passed the literal 6, like KEPK.
            PosMenu.insert(controller, "IZVPRPODANIMA", "Promet po danima", 6);
        }

        if (PosMenu.getByPosMenuCode("SOCI", controller.getSettings().getConnection()) == null) {
            // Resolved through the code SEOP, which the step just above ensures.
            PosMenu.insert(controller, "SOCI", "Import CSV", PosMenu.getByPosMenuCode("SEOP", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SICK", controller.getSettings().getConnection()) == null) {
            // SICK and STACE both take the PosMenuID of the entry coded SIFR.
            PosMenu.insert(controller, "SICK", "Cenovnici komitenata", PosMenu.getByPosMenuCode("SIFR", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SEPS", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "SEPS", "Poreske stope", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("IZPPU", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "IZPPU", "Pregled prometa usluga", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DOVPF", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DOVPF", "VP faktura", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DOVPFCM", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DOVPFCM", "VP faktura magacin", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DOIWR", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DOIWR", "Web racun", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DOPRIJTCM", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DOPRIJTCM", "Prijemnice skladiste", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("SOSKL", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "SOSKL", "Podesavanje skladista", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("OTPIS", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "OTPIS", "Otpis", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("IZSZB", controller.getSettings().getConnection()) == null) {
            // IZSZB is inserted here when missing.
            PosMenu.insert(controller, "IZSZB", "Lager lista", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("PS", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "PS", "Pregled storna", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("IZSZB", controller.getSettings().getConnection()) == null) {
            PosMenu.updateTitle("IZSZB", "Lager lista", controller.getSettings().getConnection());
        }
        if (PosMenu.getByPosMenuCode("IZLLS", controller.getSettings().getConnection()) == null) {
            // IZLLS is inserted here when missing.
            PosMenu.insert(controller, "IZLLS", "Lager lista skladista", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("IZLPR", controller.getSettings().getConnection()) == null) {
            // IZLPR goes under the entry titled Izveštaji, like the other report entries.
            PosMenu.insert(controller, "IZLPR", "Lista Prodaje", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DIOTPW", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DIOTPW", "Interna otpremnica skladista", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DOIPRW", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DOIPRW", "Interna prijemnica skladista", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("RESER", controller.getSettings().getConnection()) == null) {
            // RESER and ORDER go under Dokumenti.
            PosMenu.insert(controller, "RESER", "Rezervacija", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("ORDER", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "ORDER", "Porudžbenica", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("BLGKI", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "BLGKI", "Knjiga izlaza", PosMenu.getByPosMenuName("Blagajna", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("BLGKU", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "BLGKU", "Knjiga ulaza", PosMenu.getByPosMenuName("Blagajna", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("BRART", controller.getSettings().getConnection()) == null) {
            // BRART goes under Šifarnici by title.
            PosMenu.insert(controller, "BRART", "Brzi artikli", PosMenu.getByPosMenuName("Šifarnici", controller.getSettings().getConnection()).PosMenuID);
        }
        if (PosMenu.getByPosMenuCode("DORK", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "DORK", "Robna kartica", PosMenu.getByPosMenuName("Izveštaji", controller.getSettings().getConnection()).PosMenuID);
        }

        // Besides adding SOSU when missing, this step corrects its title. An existing entry is
        // renamed through edit only when its title differs.
        PosMenu terminal = PosMenu.getByPosMenuCode("SOSU", controller.getSettings().getConnection());
        if (terminal == null) {
            PosMenu.insert(controller, "SOSU", "Podesavanje terminala", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        } else if (!"Podesavanje terminala".equals(terminal.getTitle())) {
            PosMenu.edit(controller, "SOSU", "Podesavanje terminala");
        }

        PosMenu NI = PosMenu.getByPosMenuCode("DONA", controller.getSettings().getConnection());
        // DONA is expected to exist, because getTitle is called on the lookup without a null
        // check. Its title is rewritten through edit whenever it differs.
        if (!"Nalog za ispravku - refundacija".equals(NI.getTitle())) {
            PosMenu.edit(controller, "DONA", "Nalog za ispravku - refundacija");
        }
        PosMenu predracun = PosMenu.getByPosMenuCode("DOPROF", controller.getSettings().getConnection());
        // DOPROF is handled the same way: it must exist, and its title is brought back to the
        // fixed text whenever it differs.
        if (!"Predracun - pregled".equals(predracun.getTitle())) {
            PosMenu.edit(controller, "DOPROF", "Predracun - pregled");
        }

        if (PosMenu.getByPosMenuCode("SOSU", controller.getSettings().getConnection()) == null) {
            PosMenu.insert(controller, "SOSU", "Podesavanje setup-a", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("SOSB", controller.getSettings().getConnection()) == null) {
            // SOSB is inserted once under Servisne operacije.
            PosMenu.insert(controller, "SOSB", "Sinhronizacija baza", PosMenu.getByPosMenuName("Servisne operacije", controller.getSettings().getConnection()).PosMenuID);
        }

        if (PosMenu.getByPosMenuCode("SILO", controller.getSettings().getConnection()) != null) {
            // While SILO exists, it is looked up a second time and its title is set and saved on
            // every start, whether or not the title already matches.
            PosMenu posMenu = PosMenu.getByPosMenuCode("SILO", controller.getSettings().getConnection());
            posMenu.setTitle("Loyalti kupci");
            posMenu.update(controller);

        }
        
                if (PosMenu.getByPosMenuCode("INACTIVEDOIR", controller.getSettings().getConnection()) == null) {
            // INACTIVEDOIR goes under Dokumenti by title, like the other document entries.
            PosMenu.insert(controller, "INACTIVEDOIR", "Stornirani računi", PosMenu.getByPosMenuName("Dokumenti", controller.getSettings().getConnection()).PosMenuID);
        }
        
        
        
        // dodavanje kolone 
        if (databaseCheck.chechTable("printer", "numOfCharacters", controller)) {

            // The third argument, Paperwidth, is another printer column name handed to the helper
            // alongside the new column.
            databaseCheck.createColumnNumOfCharacters("printer", "numOfCharacters", "Paperwidth", controller);

        }
        if (databaseCheck.chechTable("person", "JBKJS", controller)) {
            // JBKJS is added to person once, through its own helper.
            databaseCheck.createColumnJBKJSI("person", "JBKJS", controller);

        }
        if (databaseCheck.chechTable("object", "apiKey", controller)) {
            // apiKey and idCompany both go through createColumnObject with the column name as the
            // varying argument.
            databaseCheck.createColumnObject("object", "apiKey", controller);

        }
        if (databaseCheck.chechTable("object", "idCompany", controller)) {
            databaseCheck.createColumnObject("object", "idCompany", controller);

        }

        // novi model za pos 57
        if (PosMenu.getByPosMenuCode("PRINT", controller.getSettings().getConnection()) == null) {
            // The default 57 mm receipt printer has 36 characters per line, one copy and is
            // active. It is inserted only in the run that creates the PRINT menu entry, so it is
            // added once and not restored later while PRINT remains. Administracija must exist as
            // a title for the lookup.
            PosMenu.insert(controller, "PRINT", "Podešavanje štampača", PosMenu.getByPosMenuName("Administracija", controller.getSettings().getConnection()).PosMenuID);
            Printer printer;
            printer = new Printer();
            printer.setName("Pos Printer 57 mm");
            printer.setServerName("POS");
            printer.setNumOfCharacters(36);
            printer.setCopies(1);
            printer.setPaperwidth(57);
            printer.setActive(true);
            // Uses the connection cached in the field rather than fetching it from the settings.
            printer.insertPrinter(connection);
        }
        
          if (PosMenu.getByPosMenuCode("IZLLS", controller.getSettings().getConnection()) != null) {
             // Removes the IZLLS entry whenever it is present.
             PosMenu.delete("IZLLS", controller);  
        }
          
   if (DocumentType.getByCode("WR", controller.getSettings().getConnection()) == null) {
      // From here on, the lookup code matches the second string passed to insert, for example WR
      // for Web racun. The year is the current calendar year at start-up.
      DocumentType.insert(controller, "Web racun", "WR", 1, Calendar.getInstance().get(Calendar.YEAR), -1, -1);
           
        }
   
   
      if (DocumentType.getByCode("GR", controller.getSettings().getConnection()) == null) {
      DocumentType.insert(controller, "Gotovinski racun", "GR", 1, Calendar.getInstance().get(Calendar.YEAR), 0, 0);
           
        }
      
      if (DocumentType.getByCode("IPW", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Interna prijemnica skladista","IPW",1,Calendar.getInstance().get(Calendar.YEAR), 1, 1);
        }
       if (DocumentType.getByCode("IOW", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Interna otpremnica skladista","IOW",1,Calendar.getInstance().get(Calendar.YEAR), -1, -1);
        }
       
       if (DocumentType.getByCode("VPF", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Veleprodajna faktura","VPF",1,Calendar.getInstance().get(Calendar.YEAR), -1, -1);
        }
       
       if (DocumentType.getByCode("RE", controller.getSettings().getConnection()) == null) {
        // RE is also a documenttype Code that productCard_get leaves out of its output rows,
        // together with F.
        DocumentType.insert(controller,"Rezervacija","RE",1,Calendar.getInstance().get(Calendar.YEAR), -1, 1);
        }
       
       if (DocumentType.getByCode("POR", controller.getSettings().getConnection()) == null) {
        // POR and the copy, training and pro-forma refund types below are inserted with the last
        // two literals as 0 and 0.
        DocumentType.insert(controller,"Porudžbenica","POR",1,Calendar.getInstance().get(Calendar.YEAR), 0,0);
        }
        if (DocumentType.getByCode("RACKOP", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Račun-kopija","RACKOP",1,Calendar.getInstance().get(Calendar.YEAR), 0,0);
        }
        if (DocumentType.getByCode("RACTRE", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Račun-trening","RACTRE",1,Calendar.getInstance().get(Calendar.YEAR), 0,0);
        }
        if (DocumentType.getByCode("REFKOP", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Refundacija-kopija","REFKOP",1,Calendar.getInstance().get(Calendar.YEAR), 0,0);
        }
        if (DocumentType.getByCode("REFTRE", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Refundacija-trening","REFTRE",1,Calendar.getInstance().get(Calendar.YEAR), 0,0);
        }
        if (DocumentType.getByCode("REFPRED", controller.getSettings().getConnection()) == null) {
        DocumentType.insert(controller,"Refundacija-predračun","REFPRED",1,Calendar.getInstance().get(Calendar.YEAR), 0,0);
        }    
   
        // As used for every key in this run of settings, a true getRow result leads to inserting
        // the key with a default. True therefore means the key is not yet stored. All values are
        // passed as strings, with booleans written as "true" or "false".
        if(controller.getSettings().getRow("rezervacija.front.vidljivo.dugme")){
            controller.getSettings().insert("rezervacija.front.vidljivo.dugme","false");
            }
   
        if(controller.getSettings().getRow("24h.radno.vreme")){
            controller.getSettings().insert("24h.radno.vreme","false");
        }
         if(controller.getSettings().getRow("scale.button.is.visible")){
            controller.getSettings().insert("scale.button.is.visible","false");
        }
            
        if(controller.getSettings().getRow("barkod.vidljiv.izlazni.dokumenti")){
            controller.getSettings().insert("barkod.vidljiv.izlazni.dokumenti","false");
            }
        if(controller.getSettings().getRow("protel.active")){
            controller.getSettings().insert("protel.active","false");
        }        
        if(controller.getSettings().getRow("documentLock.active")){
            controller.getSettings().insert("documentLock.active","false");
        }
     
        if(controller.getSettings().getRow("protel.connection.path")){
           // The connection path defaults to an empty string rather than "false".
           controller.getSettings().insert("protel.connection.path","");
        }
        
        if(controller.getSettings().getRow("KWS.aktivan")){
           controller.getSettings().insert("KWS.aktivan","false");
        }
 
        if(controller.getSettings().getRow("barcode.front.slova")){
            controller.getSettings().insert("barcode.front.slova", "false");
    }
        
        if(controller.getSettings().getRow("fifo_nabavna_cena")){
            controller.getSettings().insert("fifo_nabavna_cena", "false");
    }
        if(controller.getSettings().getRow("company.memorandum.boolean")){
            // company.memorandum.boolean and the automatic printing keys below default to "true";
            // most other flags default to "false".
            controller.getSettings().insert("company.memorandum.boolean", "true");
    }
        if(controller.getSettings().getRow("napomena.web.racun")){
            controller.getSettings().insert("napomena.web.racun", "");
    }
    
        if(controller.getSettings().getRow("napomena.vp.faktura")){
            controller.getSettings().insert("napomena.vp.faktura", "");
    }

        if(controller.getSettings().getRow("automatska.stampa.faktura")){
    controller.getSettings().insert("automatska.stampa.faktura", "true");
}
        if(controller.getSettings().getRow("broj.kopija.faktura")){
            // Copy counts are stored as text. Most document kinds default to "2", and the
            // gotovinski count below defaults to "1".
            controller.getSettings().insert("broj.kopija.faktura", "2");
}
        if(controller.getSettings().getRow("automatska.stampa.veleprodajnefaktura")){
            controller.getSettings().insert("automatska.stampa.veleprodajnefaktura", "true");
}  
        if(controller.getSettings().getRow("broj.kopija.veleprodajnefaktura")){
            controller.getSettings().insert("broj.kopija.veleprodajnefaktura", "2");
}      
        if(controller.getSettings().getRow("automatska.stampa.profaktura")){
            controller.getSettings().insert("automatska.stampa.profaktura", "true");
}
        if(controller.getSettings().getRow("broj.kopija.profaktura")){
            controller.getSettings().insert("broj.kopija.profaktura", "2");
}
        if(controller.getSettings().getRow("automatska.stampa.otpremnica")){
            controller.getSettings().insert("automatska.stampa.otpremnica", "true");
}
        if(controller.getSettings().getRow("broj.kopija.otpremnica")){
            controller.getSettings().insert("broj.kopija.otpremnica", "2");
}
        if(controller.getSettings().getRow("automatska.stampa.gotovinski")){
            controller.getSettings().insert("automatska.stampa.gotovinski", "true");
}
        if(controller.getSettings().getRow("broj.kopija.gotovinski")){
            controller.getSettings().insert("broj.kopija.gotovinski", "1");
}
        if(controller.getSettings().getRow("automatska.stampa.web.racuna")){
            controller.getSettings().insert("automatska.stampa.web.racuna", "true");
}                
        if(controller.getSettings().getRow("broj.kopija.web.racuna")){
            controller.getSettings().insert("broj.kopija.web.racuna", "2");
}
        if(controller.getSettings().getRow("dnevni.izvestaj.aktivan")){
            controller.getSettings().insert("dnevni.izvestaj.aktivan", "false");
}
        if(controller.getSettings().getRow("otpremnica.uska-stampa.detalji.firme")){
            controller.getSettings().insert("otpremnica.uska-stampa.detalji.firme", "false");
}   
        if(controller.getSettings().getRow("excel.microcer")){
            controller.getSettings().insert("excel.microcer", "false");
}   
       if(controller.getSettings().getRow("excel.microcer.bills")){
            controller.getSettings().insert("excel.microcer.bills", "false");
}
       if(controller.getSettings().getRow("loyalty.point.action")){
           controller.getSettings().insert("loyalty.point.action", "false");
       }
       if(controller.getSettings().getRow("excel.microcer.folder")){
           // The folder key defaults to an empty string, like the note keys above.
           controller.getSettings().insert("excel.microcer.folder", "");
       }
        if(controller.getSettings().getRow("got.bill.print")){
            controller.getSettings().insert("got.bill.print","true");
        }

       if(controller.getSettings().getRow("tmaster.light")){
            controller.getSettings().insert("tmaster.light","false");
       }
       

       if(controller.getSettings().getRow("print.A4")){
            controller.getSettings().insert("print.A4","false");
       }
      if(controller.getSettings().getRow("invoice.A4")){
            controller.getSettings().insert("invoice.A4","true");
       }
      if(controller.getSettings().getRow("zd.automatski")){
            controller.getSettings().insert("zd.automatski","false");
       }

      // Checked with getRowLike on the prefix zd.automatski.vreme, while the key written carries a
      // time suffix, 23:59:59, with the value true. As with getRow, a true result leads to the
      // insert.
      if(controller.getSettings().getRowLike("zd.automatski.vreme")){
            controller.getSettings().insert("zd.automatski.vreme.23:59:59", "true");
       }
      
        if(databaseCheck.chechTable("offerprice", "FirstPrice", controller)){
            // offerprice gets FirstPrice, RoundActive and PriceListTypeID, each added once through
            // its own helper.
            databaseCheck.createColumnFirstPriceInOfferPrice(controller);
        }
        if(databaseCheck.chechTable("offerprice", "RoundActive", controller)){
            databaseCheck.createColumnRoundActiveInOfferPrice(controller);
        }
        if(databaseCheck.chechTable("offerprice", "PriceListTypeID", controller)){
            databaseCheck.createColumnOPriceListTypeIDInOfferPrice(controller);
        }
        if(databaseCheck.chechTable("buyerofferprice", "PriceListTypeID", controller)){
            // buyerofferprice also gets a PriceListTypeID column, through its own helper.
            databaseCheck.createColumnOPriceListTypeIDInBuyerOfferPrice(controller);
        }
        
      if (databaseCheck.chechTable("financialdiscount", controller)) {
            // From here the two-argument chechTable creates whole tables, each only when reported
            // missing.
            databaseCheck.createFinancialDiscountTable(controller);
        }
      
      if (databaseCheck.chechTable("loyaltyfinancialdiscount", controller)) {
            databaseCheck.createLoyaltyFinancialDiscountTable(controller);
        }
      if (databaseCheck.chechTable("loyaltygroup", controller)) {
            // loyaltygroup is ensured here, before the loyality migration further down inserts a
            // LoyaltyGroup row.
            databaseCheck.createLoyaltyGroupTable(controller);
        }
      if (databaseCheck.chechTable("dailyturnover", controller)) {
            // donos reads dailyturnover to choose how it builds its daily-turnover rows, so the
            // table needs to exist before that routine is called.
            databaseCheck.createDailyTurnoverTable(controller);
        }
	
	    if (databaseCheck.chechTable("groupproduct", controller)) {
            databaseCheck.createGroupProductTable(controller);
        }
	
	  if (databaseCheck.chechTable("paycard",controller)) {
            // paycard is created here; documentpaycard is ensured a few steps later.
            databaseCheck.createPayCardTable(controller);
       }
      
      if (databaseCheck.chechTable("synchronization",controller)) {
            databaseCheck.createSynchronizationTable(controller);
       }
      
      if (databaseCheck.chechTable("present",controller)) {
            databaseCheck.createPresentTable(controller);
       }
      
      if(databaseCheck.chechTable("loyaltylimit",controller)) {
           databaseCheck.createLoyaltyLimitTable(controller);
       }

      if(databaseCheck.chechTable("documentpaycard",controller)) {
            databaseCheck.createDocumentPayCardTable(controller);
      }

      if(databaseCheck.chechTable("excise",controller)) {
            // excise is ensured before exciseproduct, which follows a few steps later.
            databaseCheck.createExciseTable(controller);
      }

      if(databaseCheck.chechTable("billcancellation",controller)) {
            // The billcancellation table is created by createTablePonistavanjeFiskalnog.
            databaseCheck.createTablePonistavanjeFiskalnog(controller);
      }

      if(databaseCheck.chechTable("exciseproduct",controller)) {
            databaseCheck.createExciseProductTable(controller);
      }

      if(databaseCheck.chechTable("deferred",controller)) {
            databaseCheck.createDeferredTable(controller);
      }

      if(databaseCheck.chechTable("deferredrecord",controller)) {
            databaseCheck.createDeferredRecordTable(controller);
      }

      if(databaseCheck.chechTable("quickgroup",controller)) {
            databaseCheck.createQuickGroupTable(controller);
      }

      if (databaseCheck.chechTable("person", "DetailsPrintNumber", controller)) {
          // Each person column below is added through its own helper, each only when missing.
          databaseCheck.createColumnDetailsPrintNumberInPerson("person","DetailsPrintNumber",controller);
      }
      
      if (databaseCheck.chechTable("person", "Phone", controller)) {
          databaseCheck.createColumnPhoneInPerson("person", "Phone", controller);
      }
      
      if (databaseCheck.chechTable("person", "Email", controller)) {
          databaseCheck.createColumnEmailInPerson("person","Email",controller);
      }

      if (databaseCheck.chechTable("person", "TaxExempt", controller)) {
          databaseCheck.createColumnTaxExamptInPerson("person","TaxExempt",controller);
      }

      if (databaseCheck.chechTable("loyality", "Points", controller)) {
          // When Points is missing, the loyality table is dropped and created anew instead of
          // altered. The VIPLoyaltyPrice, Note, LoyaltyGroupID and PeriodDays steps that follow
          // then check the new table.
          databaseCheck.deleteLoyalityTable(controller);
          databaseCheck.createLoyalityTable(controller);
      }

      if (databaseCheck.chechTable("loyality","VIPLoyaltyPrice", controller)) {
          databaseCheck.createColumnVIPLoyaltyPriceInLoyality("loyality","VIPLoyaltyPrice", controller);
      }

      if (databaseCheck.chechTable("loyality","Note", controller)) {
          databaseCheck.createColumnNoteInLoyality("loyality","Note", controller);
      }

      if (databaseCheck.chechTable("document", "Note2", controller)) {
          // The fourth argument, Note, is an existing document column handed to the helper
          // alongside the new one.
          databaseCheck.createColumnNote2InDocument("document","Note2","Note", controller);
      }

      if (databaseCheck.chechTable("giftcard", "Name", controller)) {
          // Reuses the helper from the Note2 step, passing giftcard, Name and Code in place of
          // document, Note2 and Note.
          databaseCheck.createColumnNote2InDocument("giftcard","Name","Code", controller);
      }

      if (databaseCheck.chechTable("loyality", "LoyaltyGroupID", controller)) {
          // Runs once, in the pass that adds LoyaltyGroupID. A default group named Stalni kupac
          // with discount 0.0 is created, and every existing loyalty row is pointed at it. On
          // later starts the column exists and this step is skipped.
          databaseCheck.createColumnLoyaltyGroupIDInLoyality("loyality","LoyaltyGroupID", controller);
          LoyaltyGroup loyaltyGroup = new LoyaltyGroup();
          loyaltyGroup.setName("Stalni kupac");
          loyaltyGroup.setDefaultDiscount(0.0);
          // insert returns the new group's key. That key is assigned to each loyalty row.
          long id = loyaltyGroup.insert(controller);
          for (Loyality loyality : Loyality.getLoyList(controller)) {
              loyality.setLoyaltyGroupId(id);
              // Each row is saved separately through update on the settings connection.
              loyality.update(controller.getSettings().getConnection());
          }
      }

      if (databaseCheck.chechTable("loyality", "PeriodDays", controller)) {
          databaseCheck.createColumnPeriodDaysInLoyality("loyality","PeriodDays",controller);
      }

      if (databaseCheck.chechTable("pricelistdetails", "documentId", controller)) {
          // pricelistdetails gets documentId through a helper that takes only the controller.
          databaseCheck.createColumnDocumentIdInPriceListDetails(controller);
      }


      if (databaseCheck.chechTable("document", "documentLocked", controller)) {
          // documentLocked is created here; the ReferentDateTime step below passes its name.
          databaseCheck.createDocumentLockedInDocument(controller);
      }

      if (databaseCheck.chechTable("document", "invoiceId", controller)) {
          // The same createColumnDocument helper adds invoiceId, salesInvoiceId and
          // purchaseInvoiceId, each when missing.
          databaseCheck.createColumnDocument("document","invoiceId", controller);
      }

      if (databaseCheck.chechTable("document", "salesInvoiceId", controller)) {
          databaseCheck.createColumnDocument("document","salesInvoiceId", controller);
      }

      if (databaseCheck.chechTable("document", "purchaseInvoiceId", controller)) {
          databaseCheck.createColumnDocument("document","purchaseInvoiceId", controller);
      }
      
      if (databaseCheck.chechTable("document", "buyerCostCenterId", controller)) {
          // buyerCostCenterId goes through createDocumenbuyerCostCenterId, which takes only the
          // controller.
          databaseCheck.createDocumenbuyerCostCenterId(controller);
      }

      if (databaseCheck.chechTable("unit", "Measurable", controller)) {
          databaseCheck.createColumnMeasurableUnit("unit","Measurable", controller);
      }

      if (databaseCheck.chechTable("object", "bank", controller)) {
          databaseCheck.createColumnObjectBankAndBankAccount("object","bank", controller);
      }

      if (databaseCheck.chechTable("object", "ObjectVatTypeID", controller)) {
          // ObjectVatTypeID goes through a helper that takes only the controller.
          databaseCheck.createColumnObjectVatTypeID(controller);
      }

      if (databaseCheck.chechTable("document", "PayCardSlipNumber", controller)) {
          databaseCheck.createColumnDocumentPayCardSlipNumber("document","PayCardSlipNumber", controller);
      }

      if (databaseCheck.chechTable("productdepartment", "AverageValue", controller)) {
          // AverageValue is added to productdepartment once.
          databaseCheck.createColumnAverageValueInPD("productdepartment","AverageValue", controller);
      }

      if (databaseCheck.chechTable("productcategory", "UtrosciPrikaz", controller)) {
          databaseCheck.createColumnUtrosciPrikaz("productcategory","UtrosciPrikaz", controller);
      }

      // chechTableColumn has the opposite sense to chechTable: true here means the column exists.
      // offerprice.Quantity is therefore dropped once it is found.
      if (databaseCheck.chechTableColumn("offerprice", "Quantity", controller)) {
          databaseCheck.deleteColumn("offerprice", "Quantity", controller);
      }

      if (databaseCheck.chechTable("group", "Color", controller)) {
          // Color is added to group and to groupproduct, each through its own helper.
          databaseCheck.createColumnColorGroup("group", "Color", controller);
      }

      if (databaseCheck.chechTable("groupproduct", "Color", controller)) {
          databaseCheck.createColumnColorGroupProduct("groupproduct", "Color", controller);
      }

      if (!databaseCheck.chechTableColumn("documentdetails", "productName", controller)) {
          // The fill runs right after creation so existing rows get a value. It is not repeated on
          // later starts, because the column then exists.
          databaseCheck.createColumnProductNameInDocumentDetail("documentdetails", "productName", controller);
          databaseCheck.fillColumnProductNameInDocumentDetail(controller);
      }

      if (!databaseCheck.chechTableColumn("document", "ReferentNumber", controller)) {
          // The third argument names a column that an earlier step ensures exists.
          // ReferentDateTime refers to documentLocked, and BuyerIdentification refers to
          // ReferentDateTime. These steps must stay in this order.
          databaseCheck.createStringColumn("document", "ReferentNumber", "fullNumber", 30, controller);
      }
      if (!databaseCheck.chechTableColumn("document", "ReferentDateTime", controller)) {
          databaseCheck.createStringColumn("document", "ReferentDateTime", "documentLocked", 50, controller);
      }

      if (!databaseCheck.chechTableColumn("document", "BuyerIdentification", controller)) {
          // BuyerIdentification is created only after ReferentDateTime, which the step just above
          // adds when missing.
          databaseCheck.createStringColumn("document", "BuyerIdentification", "ReferentDateTime", 50, controller);
      }

      if (!databaseCheck.chechTableColumn("documentdetails", "refundQuantity", controller)) {
          // Everything from here to the end of the constructor lies inside this branch. The
          // routine checks, cash-buyer and offer-price tables, CSV import types and person steps
          // below run only in a pass where documentdetails has no refundQuantity column yet. Once
          // the column exists, later starts skip all of them.
          databaseCheck.createDoubleColumn("documentdetails", "refundQuantity", "Quantity", 7, controller);

          if (databaseCheck.chechFunction("productCard_getWarehouse", controller)) {
                // chechFunction is used like chechTable: a true result leads to creating the
                // routine, so true marks it as missing.
                databaseCheck.createFunctionProductCardGetWarehouse(controller);
            }
            
            if (databaseCheck.chechFunction("productCard_get", controller)) {
                // Output rows of productCard_get are grouped by document type and by workday, or
                // by calendar day when WorkDayID is null. For types 3 and 6, Izlaz is the sum over
                // all status-1 documents of that type in the same workday; other types take the
                // line quantity.
                databaseCheck.createFunctionProductCardGet(productCard_GetString, controller);
            }
            
            if (databaseCheck.chechFunction("sold_items_workday", controller)) {
                // sold_items_workday is created only when reported missing. Its body is not
                // compared here.
                databaseCheck.createFunctionSoldItemsWorkday(controller);
            }
            if (databaseCheck.chechFunction("stock_by_product", controller)) {
                // stock_by_product is created from the stock_by_Product string here, and again
                // below when the stored text differs.
                databaseCheck.createFunctionStockByProduct(controller, stock_by_Product);
            }
            if (databaseCheck.chechFunction("donos", controller)) {
                // Per-document rows in donos value each line as Quantity times -Price for type 22,
                // NewPrice-Price for 15, NewPrice for 7 and 1, and PriceWithDiscount otherwise.
                // Values are rounded to 4 places and summed per document. Only documents after the
                // workday start and up to its end are listed. Types 6 and 17 are matched through
                // the department's points of sale; the rest are matched through DepartmentID.
                databaseCheck.createFunctionDonos(controller);
            }

            // ponovno kreiranje ukoliko se telo u bazi razlikuje
            if (!databaseCheck.getProcedureBody("donos", controller).equals(donosProcedure)) {
                // The stored donos body is compared against donosProcedure, while the re-created
                // body comes from createFunctionDonos itself. In donos, when no dailyturnover
                // record belongs to a workday on i_date, one type-17 row per point of sale is
                // built from its type-3 documents and numbered by DAYOFYEAR(i_date). Otherwise the
                // number and date come from the dailyturnover records, and the value from that
                // workday's type-3 documents.
                databaseCheck.dropProcedure("donos", controller);
                // Example of the donos totals: charges 1000, level changes 50 and discharges 300
                // give a leading row of 1050, 300 and 750. In the closing row, types 17 and 22
                // count toward SumRazduzenje and all others toward SumZaduzenje. SumPrenos is then
                // set to their difference on every row.
                databaseCheck.createFunctionDonos(controller);
            }
            if (!databaseCheck.getFunctionBody("stock_by_product", controller).equals(stock_by_Product)) {
                // stock_by_product and workday_end_v4 return a value, so they are read with
                // getFunctionBody and dropped with dropFunction. productCard_get and donos go
                // through the procedure calls instead.
                databaseCheck.dropFunction("stock_by_product", controller);
                databaseCheck.createFunctionStockByProduct(controller, stock_by_Product);
            }
            // workdayEndBody returns the DateTo of the workday with the highest WorkDayID dated
            // i_date, at any point of sale linked to the department. Workdays 7 and 9 on that
            // date, ending 22:00 and 23:30, give 23:30 from workday 9. With no such workday, the
            // function returns i_date itself. productCard_get and donos call it for their period
            // end.
            if (!databaseCheck.getFunctionBody("workday_end_v4", controller).equals(workdayEndBody)) {
                // Drop comes before create, so between the two calls the function is absent for
                // anything that calls it.
                databaseCheck.dropFunction("workday_end_v4", controller);
                databaseCheck.createFunctionWorkday_end_v4(controller, workdayEndBody);
            }

        if (databaseCheck.chechFunction("filter", controller)) {
                // The filter routine is created by createProceduteFilter, only when reported
                // missing.
                databaseCheck.createProceduteFilter(controller);
            }

        if (databaseCheck.chechTable("cashbuyers", controller)) {
                // cashbuyers is created here; its address, city and ZIP columns are ensured
                // further down.
                databaseCheck.createCashBuyersTable(controller);
            }

        if (databaseCheck.chechTable("cashbuyers", controller)) {
                databaseCheck.createCashBuyersTable(controller);
            }
        if(databaseCheck.chechTable("cashbuyers","MB",controller)){
                databaseCheck.createColumnMB("cashbuyers", "cashbuyers", controller);
            }
        if (databaseCheck.chechTable("buyerofferprice", controller)) {
                databaseCheck.createBuyerOfferPriceTable(controller);
            }
        if (databaseCheck.chechTable("buyerofferpricedetails", controller)) {
                databaseCheck.createBuyerOfferPriceDetailsTable(controller);
            }
        if (databaseCheck.chechConstraintName(controller, "buyerofferpricedetails", "fk_buyerofferprice_id")) {
                // A true result leads to creating fk_buyerofferprice_id. Both buyerofferprice and
                // buyerofferpricedetails are ensured just above, and a foreign key can only be
                // added once both tables exist.
                databaseCheck.createConstraintNameFkBuyyerOfferPriceId(controller);
            }
        if (databaseCheck.chechTable("paymentrecord", controller)) {
                databaseCheck.createPaymentRecordTable(controller);
            }
        if (databaseCheck.chechTable("offerprice", controller)) {
                databaseCheck.createOfferPriceTable(controller);
            }
        if (databaseCheck.chechTable("csvimporttype", controller)) {
                databaseCheck.createCsvImportType(controller);
            }
        if (databaseCheck.chechTable("csvimport", controller)) {
                databaseCheck.createCsvImport(controller);
            }
        if (databaseCheck.chechTable("images", controller)) {
                databaseCheck.createImages(controller);
            }
        if (databaseCheck.chechTable("offerpricedetails", controller)) {
                // offerpricedetails is ensured as a table before its Quantity column is checked
                // just below.
                databaseCheck.createOfferPriceDetailsTable(controller);
            }
        if (databaseCheck.chechTable("offerpricedetails", "Quantity", controller)) {
                databaseCheck.createColumnOfferPriceDetailsQuantity("offerpricedetails", "Quantity", controller);
            }
        if (databaseCheck.chechTable("product", "DiscountAllowed", controller)) {
                databaseCheck.createDiscountAllowed("product", "", controller);
            }
        if (databaseCheck.chechTable("document", "Realized", controller)) {
                databaseCheck.createRealized("document", "", controller);
            }
        if (databaseCheck.chechTable("document", "Reservated", controller)) {
                databaseCheck.createReservated("document", "", controller);
            }
        if (databaseCheck.chechTable("product", "WriteOff", controller)) {
                databaseCheck.createColumnWriteOff("product", "WriteOff", controller);
            }
        if (databaseCheck.chechTable("document", "CashBuyersID", controller)) {
                // CashBuyersID, DependentExpenses, Name and JMBG are each added to document by a
                // dedicated helper. The empty second argument is passed as it stands.
                databaseCheck.createColumnCashBuyersID("document", "", controller);
            }
        if (databaseCheck.chechTable("document", "DependentExpenses", controller)) {
                databaseCheck.createColumnDependentExpenses("document", "", controller);
            }
        if (databaseCheck.chechTable("document", "Name", controller)) {
                databaseCheck.createColumnName("document", "", controller);
            }
        if (databaseCheck.chechTable("document", "JMBG", controller)) {
                databaseCheck.createColumnJMBG("document", "", controller);
            }
        if (!databaseCheck.chechTable("cashbuyers", "addressId", controller)) {
                // The check is negated, so deleteAddressID runs while cashbuyers still has an
                // addressId column.
                databaseCheck.deleteAddressID(controller);
            }
        if (databaseCheck.chechTable("cashbuyers", "address", controller)) {
                databaseCheck.createAddressCashbuyers("cashbuyers", "address", controller);
            }
        if (databaseCheck.chechTable("cashbuyers", "city", controller)) {
                databaseCheck.createCityCashbuyers("cashbuyers", "city", controller);
            }
        if (databaseCheck.chechTable("cashbuyers", "ZIP", controller)) {
                databaseCheck.createZIPCashbuyers("cashbuyers", "ZIP", controller);
            }
        if (!databaseCheck.chechTable("buyerofferpricedetails", "Quantity", controller)) {
                // Also negated: the Quantity column of buyerofferpricedetails is removed while it
                // is present.
                databaseCheck.deleteColumnBuyerOfferPriceDetailsQuantity("buyerofferpricedetails", "Quantity", controller);
            }
        
        if (databaseCheck.chechTable("person", "CurrencyPaymentDays", controller)) {
                // CurrencyPaymentDays and BuyerOfferPriceID are each added to person once.
                databaseCheck.createColumnCurrencyPaymentDaysInPerson("person", "CurrencyPaymentDays", controller);
            }
            if (databaseCheck.chechTable("person", "BuyerOfferPriceID", controller)) {
                databaseCheck.createColumnBuyerOfferPriceIDInPerson("person", "BuyerOfferPriceID", controller);
            }
            
        if (databaseCheck.chechFunction("current_price_before_date_prijemnica", controller)) {    
                // The price lookup functions below are created only when reported missing. Their
                // bodies are not compared against any text.
                databaseCheck.createFunctionCurrent_price_before_date_prijemnica(controller);
            }    
        
        if (databaseCheck.chechFunction("current_price_before_date_prijemnica_centralni_magacin", controller)) {
          databaseCheck.createFunctionCurrent_price_before_date_prijemnica_centralni_magacin(controller);
      }
      
      if (databaseCheck.chechFunction("getFakturaIDDokumenta", controller)) {
       databaseCheck.createFunctionGetFakturaIDDokumenta(controller);
      }   
      
      if (databaseCheck.chechFunction("productCard_getInitialStockColumn", controller)) {
       // productCard_getInitialStockColumn supplies the opening balance that productCard_get
       // writes as its first row.
       databaseCheck.createFunctionProductCard_getInitialStockColumn(controller);
      }

        if (!databaseCheck.isColumnUnique("giftcard", "Code", controller)) {
            // Makes giftcard.Code unique when isColumnUnique reports it is not.
            databaseCheck.makeColumnUnique("giftcard", "Code", controller);
        }
       if (CsvImportType.getByName(controller, "Cenovnik") == null) {
            // Each CSV import type is inserted once, and its column mappings are added with the
            // key that insert returns. Mappings are written only in the pass that creates the
            // type, so a mapping added later to an existing type will not be inserted.
            long id = CsvImportType.insert(controller, "Cenovnik");
            CsvImport.insert(controller, id, "Cena", "price");
            CsvImport.insert(controller, id, "Bar Kod", "barcode");
        }
       if (CsvImportType.getByName(controller, "Cenovnik Akcija") == null) {
            // Cenovnik Akcija gets four mappings: price, barcode, discount and quantity.
            long id = CsvImportType.insert(controller, "Cenovnik Akcija");
            CsvImport.insert(controller, id, "Akcijska Cena", "Akcijska cena");
            CsvImport.insert(controller, id, "Bar Kod", "Bar kod");
            CsvImport.insert(controller, id, "Popust", "Popust");
            CsvImport.insert(controller, id, "Kolicina", "Kolicina");
        }
        if (CsvImportType.getByName(controller, "Prijemnica") == null) {
                // Prijemnica uses the same two mappings as Cenovnik.
                long id = CsvImportType.insert(controller, "Prijemnica");
                CsvImport.insert(controller, id, "Cena", "price");
                CsvImport.insert(controller, id, "Bar Kod", "barcode");
        }
        if (CsvImportType.getByName(controller, "Pocetno stanje") == null) {
                // Pocetno stanje, Popis and Otpis each get a barcode and a quantity mapping, qty.
                long id = CsvImportType.insert(controller, "Pocetno stanje");
                CsvImport.insert(controller, id, "Bar Kod", "barcode");
                CsvImport.insert(controller, id, "Kolicina", "qty");
        }
        if (CsvImportType.getByName(controller, "Popis") == null) {
                long id = CsvImportType.insert(controller, "Popis");
                CsvImport.insert(controller, id, "Bar Kod", "barcode");
                CsvImport.insert(controller, id, "Kolicina", "qty");
        }
        if (CsvImportType.getByName(controller, "Otpis") == null) {
                long id = CsvImportType.insert(controller, "Otpis");
                CsvImport.insert(controller, id, "Bar Kod", "barcode");
                CsvImport.insert(controller, id, "Kolicina", "qty");
        }
          

        // Called with no existence check here, on the cached connection.
        Person.addNoteColumnToPerson(connection);

        // Passes the category name Poljoprivredno gazdinstvo, with the cached connection, to
        // PersonVatType.checkPersonVatType.
        PersonVatType.checkPersonVatType(connection, "Poljoprivredno gazdinstvo");




      }
    }
}
