-- Base schema of the master database (MariaDB/MySQL, lower_case_table_names=1).
-- Load into an empty database:  mysql -uroot DB < schema.sql
-- Tables, columns and routines that DatabaseCheck/MasterDbRefresh create or add at program start
-- are left to them; this file holds the state they expect to find, plus the start-up rows.
SET FOREIGN_KEY_CHECKS=0;
SET NAMES utf8mb4;

-- ---------------------------------------------------------------- company, object, tills
CREATE TABLE region (
  RegionID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (RegionID)
);
CREATE TABLE addresstype (
  AddressTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '', Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (AddressTypeID)
);
CREATE TABLE address (
  AddressID BIGINT NOT NULL AUTO_INCREMENT, AddressTypeID INT NULL, PersonID BIGINT NULL,
  Address VARCHAR(200) NULL, City VARCHAR(100) NULL, ZIP VARCHAR(20) NULL, Country VARCHAR(100) NULL,
  PIB VARCHAR(20) NULL, MB VARCHAR(20) NULL, Phone VARCHAR(50) NULL, Email VARCHAR(128) NULL, Name VARCHAR(200) NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (AddressID)
);
CREATE TABLE companyconfig (
  CompanyConfigID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(200) NOT NULL DEFAULT '', AddressID BIGINT NULL,
  PRIMARY KEY (CompanyConfigID)
);
CREATE TABLE personvattype (
  PersonVatTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (PersonVatTypeID)
);
CREATE TABLE `object` (
  ObjectID INT NOT NULL AUTO_INCREMENT, CompanyConfigID INT NULL, DepartmentID INT NULL, Name VARCHAR(200) NOT NULL DEFAULT '',
  PIB VARCHAR(20) NULL, MB VARCHAR(20) NULL, AddressID BIGINT NULL, RegionID INT NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ObjectID)
);
CREATE TABLE department (
  DepartmentID INT NOT NULL AUTO_INCREMENT, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '', Code VARCHAR(20) NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (DepartmentID)
);
CREATE TABLE pointofsale (
  PointOfSaleID INT NOT NULL AUTO_INCREMENT, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '', PosCode VARCHAR(50) NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (PointOfSaleID)
);
CREATE TABLE pointofsaledepartment (
  PointOfSaleDepartmentID INT NOT NULL AUTO_INCREMENT, PointOfSaleID INT NOT NULL, DepartmentID INT NOT NULL,
  PRIMARY KEY (PointOfSaleDepartmentID)
);
CREATE TABLE warehouse (
  WarehouseID INT NOT NULL AUTO_INCREMENT, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '', AddressID BIGINT NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (WarehouseID)
);
CREATE TABLE settings (
  SettingsID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(255) NOT NULL, Actual TEXT NULL, PointOfSaleID INT NULL,
  PRIMARY KEY (SettingsID), KEY settings_name (Name)
);
CREATE TABLE `log` (
  LogID BIGINT NOT NULL AUTO_INCREMENT, `Time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, UserID BIGINT NULL,
  PointOfSaleID INT NULL, Action VARCHAR(255) NULL, Description TEXT NULL,
  PRIMARY KEY (LogID)
);
CREATE TABLE mailinglist (
  MailingListID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NULL, Email VARCHAR(128) NULL, Report VARCHAR(100) NULL,
  ReportFile VARCHAR(255) NULL, MailingListTypeID INT NULL,
  PRIMARY KEY (MailingListID)
);

-- ---------------------------------------------------------------- users, roles, menus
CREATE TABLE `user` (
  UserID BIGINT NOT NULL AUTO_INCREMENT, UserName VARCHAR(100) NOT NULL DEFAULT '', Password VARCHAR(100) NOT NULL DEFAULT '',
  FirstName VARCHAR(100) NULL, LastName VARCHAR(100) NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysUserAddID BIGINT NULL,
  PRIMARY KEY (UserID), KEY user_password (Password)
);
CREATE TABLE role (
  RoleID INT NOT NULL AUTO_INCREMENT, Code VARCHAR(100) NOT NULL DEFAULT '', Name VARCHAR(200) NOT NULL DEFAULT '',
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (RoleID)
);
CREATE TABLE userrole (
  UserRoleID BIGINT NOT NULL AUTO_INCREMENT, UserID BIGINT NOT NULL, RoleID INT NOT NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (UserRoleID)
);
CREATE TABLE userpos (
  UserPosID BIGINT NOT NULL AUTO_INCREMENT, UserID BIGINT NOT NULL, PointOfSaleID INT NOT NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (UserPosID)
);
CREATE TABLE idcard (
  IdCardID BIGINT NOT NULL AUTO_INCREMENT, UserID BIGINT NOT NULL, Code VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (IdCardID)
);
CREATE TABLE posmenu (
  PosMenuID INT NOT NULL AUTO_INCREMENT, ParentID INT NULL, Code VARCHAR(50) NOT NULL DEFAULT '', Title VARCHAR(200) NOT NULL DEFAULT '',
  OrderNo INT NOT NULL DEFAULT 0, Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (PosMenuID)
);
CREATE TABLE posmenuuser (
  PosMenuUserID BIGINT NOT NULL AUTO_INCREMENT, UserID BIGINT NOT NULL, PosMenuID INT NOT NULL,
  PRIMARY KEY (PosMenuUserID)
);
CREATE TABLE printer (
  PrinterID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', ServerName VARCHAR(200) NOT NULL DEFAULT '',
  Copies INT NOT NULL DEFAULT 1, Paperwidth INT NOT NULL DEFAULT 80, Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (PrinterID)
);

-- ---------------------------------------------------------------- products and prices
CREATE TABLE vat (
  VatID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '', Label VARCHAR(10) NOT NULL DEFAULT '',
  Value DECIMAL(18,4) NOT NULL DEFAULT 0, Value2 DECIMAL(18,4) NOT NULL DEFAULT 0, Value3 DECIMAL(18,4) NOT NULL DEFAULT 0,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (VatID)
);
CREATE TABLE unit (
  UnitID INT NOT NULL AUTO_INCREMENT, Code VARCHAR(20) NOT NULL DEFAULT '', Name VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (UnitID)
);
CREATE TABLE netamounttype (
  NetAmountTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (NetAmountTypeID)
);
CREATE TABLE productcategory (
  ProductCategoryID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ProductCategoryID)
);
CREATE TABLE producttype (
  ProductTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (ProductTypeID)
);
CREATE TABLE product (
  ProductID BIGINT NOT NULL AUTO_INCREMENT, Code VARCHAR(50) NOT NULL DEFAULT '', Name VARCHAR(255) NOT NULL DEFAULT '',
  ShortName VARCHAR(100) NULL, UnitID INT NULL, VatID INT NULL, ProductCategoryID INT NULL, ProductTypeID INT NOT NULL DEFAULT 1,
  NetAmountTypeID INT NULL, NetAmount DECIMAL(18,4) NULL, Description VARCHAR(1024) NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (ProductID), KEY product_code (Code)
);
CREATE TABLE barcode (
  BarCodeID BIGINT NOT NULL AUTO_INCREMENT, ProductID BIGINT NOT NULL, BarCode VARCHAR(50) NOT NULL DEFAULT '',
  IsWeight TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (BarCodeID), KEY barcode_product (ProductID), KEY barcode_code (BarCode)
);
CREATE TABLE productdepartment (
  ProductDepartmentID BIGINT NOT NULL AUTO_INCREMENT, ProductID BIGINT NOT NULL, DepartmentID INT NOT NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1, PreparationTime DECIMAL(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (ProductDepartmentID), KEY pd_product (ProductID)
);
CREATE TABLE `group` (
  GroupID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', ParentID INT NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (GroupID)
);
CREATE TABLE productgroup (
  ProductGroupID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', ProductGroupTypeID INT NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ProductGroupID)
);
CREATE TABLE productgroupdetails (
  ProductGroupDetailsID BIGINT NOT NULL AUTO_INCREMENT, ProductGroupID INT NOT NULL, ProductID BIGINT NOT NULL,
  PRIMARY KEY (ProductGroupDetailsID)
);
CREATE TABLE producttoprinter (
  ProductToPrinterID BIGINT NOT NULL AUTO_INCREMENT, ProductID BIGINT NOT NULL, PrinterID INT NOT NULL,
  PRIMARY KEY (ProductToPrinterID)
);
CREATE TABLE pricelisttype (
  TypeID INT NOT NULL, Title VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (TypeID)
);
CREATE TABLE pricelist (
  PriceListID BIGINT NOT NULL AUTO_INCREMENT, PriceListTypeID INT NOT NULL DEFAULT 1, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '',
  DateFrom DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, DateTo DATETIME NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysUserAddID BIGINT NULL,
  PRIMARY KEY (PriceListID)
);
CREATE TABLE pricelistdetails (
  PriceListDetailsID BIGINT NOT NULL AUTO_INCREMENT, PriceListID BIGINT NOT NULL, ProductID BIGINT NOT NULL,
  Price DECIMAL(18,4) NOT NULL DEFAULT 0, Date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  sysUserAddID BIGINT NULL,
  PRIMARY KEY (PriceListDetailsID), KEY pld_product (ProductID, Date)
);
CREATE TABLE aditionalfield (
  AditionalFieldID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', Front TINYINT(1) NOT NULL DEFAULT 0,
  Backoffice TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (AditionalFieldID)
);
CREATE TABLE aditionalfielddetails (
  AditionalFieldDetailsID INT NOT NULL AUTO_INCREMENT, AditionalFieldID INT NOT NULL, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (AditionalFieldDetailsID)
);
CREATE TABLE aditionalfielddetailsproduct (
  AditionalFieldDetailsProductID BIGINT NOT NULL AUTO_INCREMENT, AditionalFieldID INT NOT NULL, AditionalFieldDetailsID INT NOT NULL,
  ProductID BIGINT NOT NULL,
  PRIMARY KEY (AditionalFieldDetailsProductID)
);

-- ---------------------------------------------------------------- partners
CREATE TABLE personcategory (
  PersonCategoryID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', Active TINYINT(1) NOT NULL DEFAULT 1,
  Visible TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (PersonCategoryID)
);
CREATE TABLE persontype (
  PersonTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (PersonTypeID)
);
CREATE TABLE person (
  PersonID BIGINT NOT NULL AUTO_INCREMENT, PersonCategoryID INT NULL, PersonTypeID INT NULL, PersonVatTypeID INT NULL,
  Name VARCHAR(200) NOT NULL DEFAULT '', Address VARCHAR(200) NULL, City VARCHAR(100) NULL, ZIP VARCHAR(20) NULL,
  PIB VARCHAR(20) NULL, MB VARCHAR(20) NULL, AddressID BIGINT NULL, Discount DECIMAL(18,4) NOT NULL DEFAULT 0,
  BuyerOfferPriceID BIGINT NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (PersonID)
);
CREATE TABLE contacttype (
  ContactTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '', Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ContactTypeID)
);
CREATE TABLE contact (
  ContactID BIGINT NOT NULL AUTO_INCREMENT, ContactTypeID INT NOT NULL, PersonID BIGINT NOT NULL, Contact VARCHAR(200) NOT NULL DEFAULT '',
  Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (ContactID)
);
CREATE TABLE giftcard (
  GiftCardID BIGINT NOT NULL AUTO_INCREMENT, Code VARCHAR(100) NOT NULL DEFAULT '', Amount DECIMAL(18,4) NOT NULL DEFAULT 0,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (GiftCardID)
);
-- loyality, offerprice and buyerofferprice: the start-up code refers to them (foreign keys, ALTERs)
-- before its own CREATE TABLE IF NOT EXISTS runs, so they are here in the form that code creates.
CREATE TABLE loyality (
  LoyalityID bigint(20) NOT NULL AUTO_INCREMENT, PersonID bigint(20) NOT NULL, CardNumber varchar(50) DEFAULT NULL,
  Discount decimal(5,2) NOT NULL DEFAULT '0.00', Active bit(1) NOT NULL DEFAULT b'1',
  sysDTCreated datetime NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit datetime DEFAULT NULL,
  sysUserAddID bigint(20) NOT NULL, sysUserEditID bigint(20) DEFAULT NULL,
  Points double NOT NULL DEFAULT '0', BuyingPointsValue double NOT NULL DEFAULT '2000', SellingPointsValue double NOT NULL DEFAULT '100',
  NumberEntry int(11) NOT NULL DEFAULT '0', CurrentNumberEntry int(11) NOT NULL DEFAULT '1', DiscountEntry decimal(5,2) NOT NULL DEFAULT '0.00',
  PRIMARY KEY (LoyalityID), KEY PersonID (PersonID)
);
CREATE TABLE loyalitysettings (
  LoyalitySettingsID bigint(20) NOT NULL AUTO_INCREMENT, LoyalitySettingsActual varchar(255) NOT NULL,
  LoyalitySettingsName varchar(255) NOT NULL, ParentLoyalitySettingsID bigint(20) DEFAULT NULL, PointOfSaleID int(11) DEFAULT NULL,
  PRIMARY KEY (LoyalitySettingsID)
);
CREATE TABLE offerprice (
  OfferPriceID bigint(20) NOT NULL AUTO_INCREMENT, ObjectID int(11) DEFAULT NULL, Name varchar(50) NOT NULL,
  Quantity int(11) NOT NULL DEFAULT '2', DateFrom datetime NOT NULL, DateTo datetime NOT NULL, Active bit(1) NOT NULL,
  FirstPrice bit(1) NOT NULL DEFAULT b'0', RoundActive bit(1) NOT NULL DEFAULT b'0',
  PRIMARY KEY (OfferPriceID)
);
CREATE TABLE buyerofferprice (
  BuyerOfferPriceID bigint(20) NOT NULL AUTO_INCREMENT, ObjectID int(11) DEFAULT NULL, Name varchar(50) NOT NULL,
  Quantity int(11) NOT NULL DEFAULT '0', DateFrom datetime NOT NULL, DateTo datetime NOT NULL, Active bit(1) NOT NULL,
  PRIMARY KEY (BuyerOfferPriceID)
);

-- ---------------------------------------------------------------- documents
CREATE TABLE documenttype (
  DocumentTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', Code VARCHAR(50) NOT NULL DEFAULT '',
  FirstNumber INT NOT NULL DEFAULT 1, Year INT NOT NULL DEFAULT 0, Stock INT NOT NULL DEFAULT 0, Finance INT NOT NULL DEFAULT 0,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (DocumentTypeID)
);
CREATE TABLE documentstatus (
  DocumentStatusID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (DocumentStatusID)
);
CREATE TABLE paymentmethod (
  PaymentMethodID INT NOT NULL AUTO_INCREMENT, Code VARCHAR(50) NOT NULL DEFAULT '', Name VARCHAR(100) NOT NULL DEFAULT '',
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (PaymentMethodID)
);
CREATE TABLE relationshiptype (
  RelationshipTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (RelationshipTypeID)
);
CREATE TABLE workday (
  WorkDayID BIGINT NOT NULL AUTO_INCREMENT, PointOfSaleID INT NOT NULL, Date DATE NOT NULL, DateFrom DATETIME NULL, DateTo DATETIME NULL,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (WorkDayID), KEY workday_date (Date, PointOfSaleID)
);
CREATE TABLE document (
  DocumentID BIGINT NOT NULL AUTO_INCREMENT, DocumentTypeID INT NOT NULL, DocumentStatusID INT NOT NULL DEFAULT 1,
  Number INT NOT NULL DEFAULT 0, Year INT NOT NULL DEFAULT 0, FullNumber VARCHAR(50) NULL, AlternativeFullNumber VARCHAR(100) NULL,
  Date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, DateFrom DATETIME NULL, DeliveryDate DATETIME NULL, PaymentDate DATETIME NULL,
  PersonID BIGINT NULL, DepartmentID INT NULL, PointOfSaleID INT NULL, WarehouseID INT NULL, WorkDayID BIGINT NULL,
  PaymentMethodID INT NULL, Name VARCHAR(50) NULL, JMBG VARCHAR(50) NULL, Sum DECIMAL(18,4) NOT NULL DEFAULT 0, SumWithDiscount DECIMAL(18,4) NOT NULL DEFAULT 0,
  Discount DECIMAL(18,4) NOT NULL DEFAULT 0, Note VARCHAR(1024) NULL,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (DocumentID), KEY doc_type_date (DocumentTypeID, Date), KEY doc_workday (WorkDayID)
);
CREATE TABLE documentdetails (
  DocumentDetailsID BIGINT NOT NULL AUTO_INCREMENT, DocumentID BIGINT NOT NULL, ProductID BIGINT NOT NULL,
  Quantity DECIMAL(18,4) NOT NULL DEFAULT 0, Price DECIMAL(18,4) NOT NULL DEFAULT 0, Discount DECIMAL(18,4) NOT NULL DEFAULT 0,
  PriceWithDiscount DECIMAL(18,4) NOT NULL DEFAULT 0, NewPrice DECIMAL(18,4) NULL, PurchacePrice DECIMAL(18,4) NULL,
  Costs DECIMAL(18,4) NULL, VatID INT NULL, UnitID INT NULL, Date DATETIME NULL, closed TINYINT(1) NOT NULL DEFAULT 0,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (DocumentDetailsID), KEY dd_document (DocumentID), KEY dd_product (ProductID)
);
CREATE TABLE documentpayment (
  DocumentPaymentID BIGINT NOT NULL AUTO_INCREMENT, DocumentID BIGINT NOT NULL, PaymentMethodID INT NOT NULL,
  Paid DECIMAL(18,4) NOT NULL DEFAULT 0,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (DocumentPaymentID), KEY dp_document (DocumentID)
);
CREATE TABLE documentrelationship (
  DocumentRelationshipID BIGINT NOT NULL AUTO_INCREMENT, DocumentParentID BIGINT NOT NULL, DocumentChildID BIGINT NOT NULL,
  RelationshipTypeID INT NULL,
  PRIMARY KEY (DocumentRelationshipID)
);

-- ---------------------------------------------------------------- stored routines called by the SQL
-- (the routines DatabaseCheck/MasterDbRefresh create themselves are not repeated here)
DELIMITER $$
-- Start of the department's working day on i_date: DateFrom of the first work day opened that day
-- on one of the department's points of sale; midnight of i_date when there is none.
CREATE FUNCTION `workday_start_v4`(`i_department_id` INT, `i_date` DATETIME) RETURNS datetime
    READS SQL DATA
BEGIN
	DECLARE result DATETIME DEFAULT NULL;
	SELECT wd.DateFrom FROM workday wd
		WHERE wd.Date = DATE(i_date)
		AND wd.PointOfSaleID IN (SELECT PointOfSaleID FROM pointofsaledepartment WHERE DepartmentID = i_department_id)
		ORDER BY wd.WorkDayID ASC LIMIT 1
	INTO result;
	RETURN COALESCE(result, CAST(DATE(i_date) AS DATETIME));
END$$
-- As v4, but without a work day on i_date the period starts where the last earlier work day ended.
CREATE FUNCTION `workday_start_v5`(`i_department_id` INT, `i_date` DATETIME) RETURNS datetime
    READS SQL DATA
BEGIN
	DECLARE result DATETIME DEFAULT NULL;
	SELECT wd.DateFrom FROM workday wd
		WHERE wd.Date = DATE(i_date)
		AND wd.PointOfSaleID IN (SELECT PointOfSaleID FROM pointofsaledepartment WHERE DepartmentID = i_department_id)
		ORDER BY wd.WorkDayID ASC LIMIT 1
	INTO result;
	IF result IS NULL THEN
		SELECT wd.DateTo FROM workday wd
			WHERE wd.Date < DATE(i_date) AND wd.DateTo IS NOT NULL
			AND wd.PointOfSaleID IN (SELECT PointOfSaleID FROM pointofsaledepartment WHERE DepartmentID = i_department_id)
			ORDER BY wd.Date DESC, wd.WorkDayID DESC LIMIT 1
		INTO result;
	END IF;
	RETURN COALESCE(result, CAST(DATE(i_date) AS DATETIME));
END$$
-- Date of the department's last initial-stock/inventory document (type 11) dated before i_date;
-- 2000-01-01 when there is none.
CREATE FUNCTION `poslednji_popis_department_pre_datuma_v4`(`i_department_id` INT, `i_date` DATETIME) RETURNS datetime
    READS SQL DATA
BEGIN
	DECLARE result DATETIME DEFAULT NULL;
	SELECT MAX(d.Date) FROM document d
		WHERE d.DocumentTypeID = 11 AND d.DepartmentID = i_department_id AND DATE(d.Date) < DATE(i_date)
	INTO result;
	RETURN COALESCE(result, '2000-01-01 00:00:00');
END$$
-- As v4, but counts inventories up to the end of the work day on i_date.
CREATE FUNCTION `poslednji_popis_department_pre_datuma_v5`(`i_department_id` INT, `i_date` DATETIME) RETURNS datetime
    READS SQL DATA
BEGIN
	DECLARE result DATETIME DEFAULT NULL;
	SELECT MAX(d.Date) FROM document d
		WHERE d.DocumentTypeID = 11 AND d.DepartmentID = i_department_id
		AND d.Date <= workday_start_v5(i_department_id, i_date)
	INTO result;
	RETURN COALESCE(result, '2000-01-01 00:00:00');
END$$
-- Last purchase price (price with discount on a goods receipt, type 1) of the product dated on or
-- before i_datetime; 0 when the product was never received.
CREATE FUNCTION `product_last_input_price_before_date`(`i_product_id` BIGINT, `i_datetime` DATETIME, `i_department_id` INT) RETURNS decimal(15,4)
    READS SQL DATA
BEGIN
	DECLARE result DECIMAL(15,4) DEFAULT NULL;
	SELECT dd.PriceWithDiscount FROM documentdetails dd
		INNER JOIN document d ON d.DocumentID = dd.DocumentID
		WHERE dd.ProductID = i_product_id AND d.DocumentTypeID = 1 AND d.DocumentStatusID IN (1,2)
		AND COALESCE(d.DeliveryDate, d.Date) <= i_datetime
		ORDER BY COALESCE(d.DeliveryDate, d.Date) DESC, dd.DocumentDetailsID DESC LIMIT 1
	INTO result;
	RETURN COALESCE(result, 0);
END$$
-- Regular (type 1) selling price of the product valid at i_datetime in the department's object
-- (or in a price list for all objects); 0 when there is none.
CREATE FUNCTION `current_price_before_date`(`i_product_id` BIGINT, `i_datetime` DATETIME, `i_department_id` INT) RETURNS decimal(15,2)
    READS SQL DATA
BEGIN
	DECLARE result DECIMAL(15,2) DEFAULT NULL;
	DECLARE v_object_id INT;
	SELECT dep.ObjectID FROM department dep WHERE dep.DepartmentID = i_department_id INTO v_object_id;
	SELECT pld.Price FROM pricelistdetails pld
		JOIN pricelist pl ON pl.PriceListID = pld.PriceListID AND pl.PriceListTypeID = 1 AND pl.Active = TRUE
			AND (pl.ObjectID = v_object_id OR pl.ObjectID IS NULL)
		WHERE pld.ProductID = i_product_id AND pld.Date <= i_datetime
		ORDER BY pld.Date DESC, pld.PriceListDetailsID DESC LIMIT 1
	INTO result;
	RETURN COALESCE(result, 0);
END$$
-- Stock list with additional fields: one row per product (and per value of the chosen additional
-- fields, i_fields = comma separated AditionalFieldID list): opening stock at i_date_from, inputs,
-- outputs, closing stock, value at purchase price (i_purchase_price true) or at selling price.
-- i_all_products false leaves out products without any movement or stock.
CREATE PROCEDURE `stock_report_aditional_field`(IN `i_date_from` DATE, IN `i_date_to` DATE, IN `i_department_id` INT,
	IN `i_all_products` TINYINT, IN `i_purchase_price` TINYINT, IN `i_fields` VARCHAR(1024))
    READS SQL DATA
BEGIN
	DECLARE v_start DATETIME DEFAULT workday_start_v5(i_department_id, i_date_from);
	DECLARE v_end DATETIME DEFAULT workday_end_v4(i_department_id, i_date_to);
	DECLARE v_popis DATETIME DEFAULT poslednji_popis_department_pre_datuma_v5(i_department_id, i_date_from);
	IF v_end <= CAST(i_date_to AS DATETIME) THEN
		SET v_end = CAST(i_date_to AS DATETIME) + INTERVAL 1 DAY - INTERVAL 1 SECOND;
	END IF;
	SELECT t.Code, t.Name, t.JM, t.FieldValue, t.PocetnoStanje, t.Ulaz, t.Izlaz,
		(t.PocetnoStanje + t.Ulaz - t.Izlaz) AS KrajnjeStanje,
		ROUND((t.PocetnoStanje + t.Ulaz - t.Izlaz) * IF(i_purchase_price,
			product_last_input_price_before_date(t.ProductID, v_end, i_department_id),
			current_price_before_date(t.ProductID, v_end, i_department_id)), 2) AS Vrednost,
		ROUND((t.PocetnoStanje + t.Ulaz - t.Izlaz) * current_price_before_date(t.ProductID, v_end, i_department_id), 2) AS VrednostPoProdajnojCeni
	FROM (SELECT p.ProductID, p.Code, p.Name, u.Name AS JM, afd.Name AS FieldValue,
			COALESCE((SELECT SUM(IF(d.DocumentTypeID = 11, dd.Quantity, dd.Quantity * dt.Stock)) FROM documentdetails dd
				JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID
				WHERE dd.ProductID = p.ProductID AND d.DocumentStatusID IN (1,2) AND d.DepartmentID = i_department_id
				AND COALESCE(d.DeliveryDate, d.Date) >= v_popis AND COALESCE(d.DeliveryDate, d.Date) < v_start), 0) AS PocetnoStanje,
			COALESCE((SELECT SUM(dd.Quantity) FROM documentdetails dd
				JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID
				WHERE dd.ProductID = p.ProductID AND d.DocumentStatusID IN (1,2) AND d.DepartmentID = i_department_id
				AND dt.Stock = 1 AND d.DocumentTypeID <> 11
				AND COALESCE(d.DeliveryDate, d.Date) BETWEEN v_start AND v_end), 0) AS Ulaz,
			COALESCE((SELECT SUM(dd.Quantity) FROM documentdetails dd
				JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID
				WHERE dd.ProductID = p.ProductID AND d.DocumentStatusID IN (1,2) AND dt.Stock = -1
				AND (d.DepartmentID = i_department_id OR d.PointOfSaleID IN
					(SELECT posd.PointOfSaleID FROM pointofsaledepartment posd WHERE posd.DepartmentID = i_department_id))
				AND d.Date BETWEEN v_start AND v_end), 0) AS Izlaz
		FROM product p
		LEFT JOIN unit u ON u.UnitID = p.UnitID
		LEFT JOIN aditionalfielddetailsproduct afdp ON afdp.ProductID = p.ProductID AND FIND_IN_SET(afdp.AditionalFieldID, i_fields)
		LEFT JOIN aditionalfielddetails afd ON afd.AditionalFieldDetailsID = afdp.AditionalFieldDetailsID
		WHERE p.ProductTypeID = 1) t
	WHERE i_all_products OR t.PocetnoStanje <> 0 OR t.Ulaz <> 0 OR t.Izlaz <> 0
	ORDER BY t.Code, t.FieldValue;
END$$
DELIMITER ;

-- ---------------------------------------------------------------- start-up rows
-- One company, object, department, till (posCode POS1), warehouse; the rows the code looks up by
-- id or code. MasterDbRefresh adds the admin user (password 928374), menus under the ones below,
-- the 57 mm printer, further document types, payment methods and settings itself.
INSERT INTO region (RegionID, Name) VALUES (1, 'Srbija');
INSERT INTO addresstype (AddressTypeID, Name) VALUES (1, 'Sedište'), (2, 'Objekat'), (3, 'Isporuka');
INSERT INTO address (AddressID, AddressTypeID, Address, City, ZIP, Country, PIB, MB, Name)
  VALUES (1, 1, 'Glavna 1', 'Beograd', '11000', 'Srbija', '100000001', '10000001', 'Prodavnica d.o.o.');
INSERT INTO companyconfig (CompanyConfigID, Name, AddressID) VALUES (1, 'Prodavnica d.o.o.', 1);
INSERT INTO personvattype (PersonVatTypeID, Name) VALUES (1, 'U sistemu PDV-a'), (2, 'Van sistema PDV-a');
INSERT INTO `object` (ObjectID, CompanyConfigID, DepartmentID, Name, PIB, MB, AddressID, RegionID)
  VALUES (1, 1, 1, 'Prodavnica 1', '100000001', '10000001', 1, 1);
INSERT INTO department (DepartmentID, ObjectID, Name, Code) VALUES (1, 1, 'Maloprodaja', '01');
INSERT INTO pointofsale (PointOfSaleID, ObjectID, Name, PosCode) VALUES (1, 1, 'Kasa 1', 'POS1');
INSERT INTO pointofsaledepartment (PointOfSaleID, DepartmentID) VALUES (1, 1);
INSERT INTO warehouse (WarehouseID, ObjectID, Name, AddressID) VALUES (1, 1, 'Centralni magacin', 1);

-- Users and roles: role codes are the ones the code asks hasRole() about.
INSERT INTO role (RoleID, Code, Name) VALUES
  (1, 'posadmin', 'Administracija kase'), (2, 'storno', 'Storniranje'), (3, 'manager', 'Menadžer'),
  (4, 'discount', 'Popust'), (5, 'loyalty', 'Lojaliti'), (6, 'gift.card', 'Poklon kartice'),
  (7, 'novi.komitent', 'Novi komitent'), (8, 'sell.without.stock', 'Prodaja bez zalihe'),
  (9, 'uplacen.iznos.neophodan', 'Uplaćen iznos neophodan');
INSERT INTO `user` (UserID, UserName, Password, FirstName, LastName) VALUES (1, 'kasir', '1111', 'Kasir', 'Jedan');
INSERT INTO userrole (UserID, RoleID) VALUES (1, 1), (1, 2), (1, 4), (1, 8);
INSERT INTO userpos (UserID, PointOfSaleID) VALUES (1, 1);
-- Top menu entries that MasterDbRefresh hangs its own entries under (by id 1 and 6, by title or code).
INSERT INTO posmenu (PosMenuID, ParentID, Code, Title, OrderNo) VALUES
  (1, NULL, 'DOKU', 'Dokumenti', 1), (2, NULL, 'SIFR', 'Šifarnici', 2), (3, NULL, 'BLAG', 'Blagajna', 3),
  (4, NULL, 'ADMI', 'Administracija', 4), (5, NULL, 'SEOP', 'Servisne operacije', 5), (6, NULL, 'IZVE', 'Izveštaji', 6),
  (7, 1, 'DONA', 'Nalog za ispravku - refundacija', 1), (8, 1, 'DOPROF', 'Predracun - pregled', 2),
  (9, 1, 'DOPRIJT', 'Prijemnice', 3), (10, 2, 'SIAR', 'Artikli', 1), (11, 2, 'SIKU', 'Kupci', 2),
  (12, 2, 'SIDO', 'Dobavljači', 3), (13, 4, 'KORSI', 'Korisnici sistema', 1), (14, 5, 'ZDZD', 'Zatvaranje dana', 1),
  (15, 5, 'SOPOS', 'Podešavanje kasa', 2), (16, 5, 'SOPD', 'Podešavanje odeljenja', 3), (17, 4, 'POCOM', 'Podešavanje firme', 2),
  (18, 6, 'IZSK', 'Izveštaj prodaje', 1);
INSERT INTO posmenuuser (UserID, PosMenuID) VALUES (1, 1), (1, 3), (1, 6);

-- Tax rates with the fiscal labels of the Serbian fiscal system (Đ 20 %, E 10 %, A 0 %).
INSERT INTO vat (VatID, Name, Label, Value, Value2, Value3) VALUES
  (1, 'Opšta stopa 20%', 'Đ', 20, 1.2, 0.1667), (2, 'Posebna stopa 10%', 'E', 10, 1.1, 0.0909),
  (3, 'Bez PDV-a 0%', 'A', 0, 1, 0);
INSERT INTO unit (UnitID, Code, Name) VALUES (1, 'kom', 'kom'), (2, 'l', 'l'), (3, 'kg', 'kg');
INSERT INTO netamounttype (NetAmountTypeID, Name) VALUES (1, 'g'), (2, 'ml'), (3, 'kom');
INSERT INTO producttype (ProductTypeID, Name) VALUES (1, 'Roba'), (2, 'Usluga');
INSERT INTO productcategory (ProductCategoryID, Name) VALUES (1, 'Opšta');
INSERT INTO `group` (GroupID, Name) VALUES (1, 'Opšta grupa');
INSERT INTO pricelisttype (TypeID, Title) VALUES (1, 'Cenovnik'), (5, 'Cenovnik komitenata'), (6, 'Akcija');
INSERT INTO pricelist (PriceListID, PriceListTypeID, ObjectID, Name, DateFrom) VALUES (1, 1, 1, 'Maloprodajni cenovnik', '2000-01-01 00:00:00');

-- Partners
INSERT INTO personcategory (PersonCategoryID, Name, Visible) VALUES
  (1, 'Dobavljač', 1), (2, 'Kupac', 1), (3, 'Lojaliti', 1), (4, 'Fizičko lice', 1);
INSERT INTO persontype (PersonTypeID, Name) VALUES (1, 'Pravno lice'), (2, 'Fizičko lice');
INSERT INTO contacttype (ContactTypeID, Name) VALUES (1, 'Telefon'), (2, 'E-mail'), (3, 'Faks'), (4, 'Mobilni');

-- Documents: type ids that the code names by number (1 receipt, 3 bill, 11 initial stock, 22
-- refund, 28 wholesale invoice, 33/34 refund copy/training, ...), codes it looks up, Stock sign.
INSERT INTO documentstatus (DocumentStatusID, Name) VALUES (1, 'Zaključen'), (2, 'Otvoren'), (3, 'Storniran');
INSERT INTO documenttype (DocumentTypeID, Name, Code, Stock, Finance) VALUES
  (1, 'Prijemnica', 'PR', 1, 1), (2, 'Povratnica dobavljaču', 'POV', -1, -1), (3, 'Račun', 'R', -1, -1),
  (4, 'Faktura', 'F', -1, -1), (5, 'Profaktura', 'PROF', 0, 0), (6, 'Otpremnica', 'OT', -1, -1),
  (7, 'Interna otpremnica', 'IO', -1, -1), (8, 'Interna prijemnica', 'IP', 1, 1), (9, 'Otpis', 'OTP', -1, -1),
  (10, 'Popis', 'POP', 0, 0), (11, 'Početno stanje', 'PS', 1, 1), (12, 'Povrat od kupca', 'PK', 1, 1),
  (13, 'Prijemnica usluga', 'PU', 1, 1), (14, 'Faktura po otpremnici', 'FOT', 0, 0), (15, 'Nivelacija', 'NIV', 0, 0),
  (16, 'Interna prijemnica magacin', 'IPM', 1, 1), (17, 'Dnevni promet', 'DP', -1, -1), (18, 'Gotovinski račun', 'GR', -1, -1),
  (19, 'Prijemnica centralni magacin', 'PCM', 1, 1), (20, 'Avansni račun', 'AR', 0, 0), (21, 'Storno računa', 'SR', 1, 1),
  (22, 'Nalog za ispravku', 'NI', 1, 1), (23, 'AVANS', 'AVANS', 0, 0), (24, 'avans-refundacija', 'avans-refundacija', 0, 0),
  (25, 'Web racun', 'WR', -1, -1), (26, 'Interna prijemnica skladista', 'IPW', 1, 1),
  (27, 'Interna otpremnica skladista', 'IOW', -1, -1), (28, 'Veleprodajna faktura', 'VPF', -1, -1),
  (29, 'Rezervacija', 'RE', -1, 1), (30, 'Porudžbenica', 'POR', 0, 0), (31, 'Račun-kopija', 'RACKOP', 0, 0),
  (32, 'Račun-trening', 'RACTRE', 0, 0), (33, 'Refundacija-kopija', 'REFKOP', 0, 0),
  (34, 'Refundacija-trening', 'REFTRE', 0, 0), (35, 'Refundacija-predračun', 'REFPRED', 0, 0);
UPDATE documenttype SET Year = YEAR(CURDATE());
-- Payment methods: ids 1 cash, 2 card, 3 cheque, 5 invoice, 6 combined are used by number.
INSERT INTO paymentmethod (PaymentMethodID, Code, Name) VALUES
  (1, 'CASH', 'Gotovina'), (2, 'CARD', 'Platna Kartica(K)'), (3, 'CHECK', 'Ček'), (4, 'WireTransfer', 'Prenos na račun'),
  (5, 'F', 'Faktura'), (6, 'COMBINED', 'Kombinovano'), (7, 'OTP', 'Otpremnica'), (8, 'PROF', 'Profaktura');
-- Receipt printer: the print classes take the first active printer row; ServerName is the OS queue.
INSERT INTO printer (PrinterID, Name, ServerName, Copies, Paperwidth) VALUES (1, 'POS', 'POS', 1, 80);

-- Settings read by the code that MasterDbRefresh does not insert.
INSERT INTO settings (Name, Actual) VALUES
  ('company.memorandum', ''), ('kolicina.ceo.broj', 'false'), ('valuta.placanja', '0'), ('napomena.faktura', ''),
  ('napomena.profaktura', ''), ('napomena.otpremnica', ''), ('napomena.gotovinski.kupac', ''),
  ('sell.without.stock', 'true'), ('profaktura.A4', 'true'), ('kontrola.zakljucenja.dana', 'false');
-- Loyalty settings (the code that would create them, createLoyalitySettingsTable, is never called).
INSERT INTO loyalitysettings (LoyalitySettingsID, LoyalitySettingsActual, LoyalitySettingsName, ParentLoyalitySettingsID, PointOfSaleID) VALUES
  (1, '4', 'bill.no.discount.numbers', 3, NULL), (2, '100', 'bill.no.discount.percent', 3, NULL),
  (3, 'false', 'bill.number.discount.active', NULL, NULL), (4, 'true', 'point.value.round', NULL, NULL),
  (5, '100', 'value.loyality.sales.point', 4, NULL), (6, '2000', 'value.loyality.buying.point', 4, NULL),
  (7, 'false', 'point.value.round.bill', NULL, NULL), (8, '1000', 'minimum.value.buying', 4, NULL),
  (9, '10000', 'maximum.value.buying', 4, NULL), (10, 'true', 'loyalty.limit', NULL, NULL),
  (11, '60000', 'loyalty.limit.value', 10, NULL);
