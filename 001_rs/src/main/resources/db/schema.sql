-- Base schema of the master database (MariaDB/MySQL, lower_case_table_names=1).
-- Load into an empty database:  mysql -uroot DB < schema.sql   (or db/start.sh DB reset)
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
  AddressID BIGINT NOT NULL AUTO_INCREMENT, AddressTypeID INT NULL, Address VARCHAR(200) NULL, City VARCHAR(100) NULL,
  Zip VARCHAR(20) NULL, State VARCHAR(100) NULL, Municipality VARCHAR(100) NULL,
  IsPrimary TINYINT(1) NOT NULL DEFAULT 1, Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (AddressID)
);
CREATE TABLE companyconfig (
  CompanyConfigID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(200) NOT NULL DEFAULT '', AddressID BIGINT NULL,
  MinWorkHours INT NOT NULL DEFAULT 0, ImagePath VARCHAR(255) NULL,
  PRIMARY KEY (CompanyConfigID)
);
CREATE TABLE personvattype (
  PersonVatTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (PersonVatTypeID)
);
CREATE TABLE `object` (
  ObjectID INT NOT NULL AUTO_INCREMENT, CompanyConfigID INT NULL, DepartmentID INT NULL, Name VARCHAR(200) NOT NULL DEFAULT '',
  Code VARCHAR(50) NULL, PIB VARCHAR(20) NULL, MB VARCHAR(20) NULL, AddressID BIGINT NULL, RegionID INT NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ObjectID)
);
CREATE TABLE department (
  DepartmentID INT NOT NULL AUTO_INCREMENT, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '', ShortName VARCHAR(50) NULL,
  Code VARCHAR(20) NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (DepartmentID)
);
CREATE TABLE pointofsale (
  PointOfSaleID INT NOT NULL AUTO_INCREMENT, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '', PosCode VARCHAR(50) NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1, SysUserAddID BIGINT NULL, SysUserEditID BIGINT NULL,
  PRIMARY KEY (PointOfSaleID)
);
CREATE TABLE pointofsaledepartment (
  PointOfSaleDepartmentID INT NOT NULL AUTO_INCREMENT, PointOfSaleID INT NOT NULL, DepartmentID INT NOT NULL,
  PRIMARY KEY (PointOfSaleDepartmentID)
);
CREATE TABLE warehouse (
  WarehouseID INT NOT NULL AUTO_INCREMENT, Code VARCHAR(20) NULL, ObjectID INT NULL, Name VARCHAR(100) NOT NULL DEFAULT '',
  AddressID BIGINT NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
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
-- Groups (accordion panes) have IsCommand = 0 and no parent; commands hang under a group.
CREATE TABLE posmenu (
  PosMenuID INT NOT NULL AUTO_INCREMENT, ParentPosMenuID INT NULL, Code VARCHAR(50) NOT NULL DEFAULT '',
  Title VARCHAR(200) NOT NULL DEFAULT '', IsCommand TINYINT(1) NOT NULL DEFAULT 1, OrderNo INT NOT NULL DEFAULT 0,
  Active TINYINT(1) NOT NULL DEFAULT 1,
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
-- vat: Code is the fiscal label; Value the multiplier onto the net price (1.2 for 20 %),
-- Value2 = 1 - rate, Value3 the tax share of a gross price (TaxRateValuesUtility).
CREATE TABLE vat (
  VatID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '', Code VARCHAR(10) NOT NULL DEFAULT '',
  Value DECIMAL(18,8) NOT NULL DEFAULT 1, Value2 DECIMAL(18,8) NOT NULL DEFAULT 1, Value3 DECIMAL(18,8) NOT NULL DEFAULT 0,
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
  ProductID BIGINT NOT NULL AUTO_INCREMENT, Code VARCHAR(50) NOT NULL DEFAULT '', PLUCode VARCHAR(50) NULL DEFAULT '',
  Name VARCHAR(255) NOT NULL DEFAULT '', ShortName VARCHAR(100) NULL, UnitID INT NULL, VatID INT NULL, ProductCategoryID INT NULL,
  ProductTypeID INT NOT NULL DEFAULT 1, NetAmountTypeID INT NOT NULL DEFAULT 0, NetAmount DECIMAL(18,4) NOT NULL DEFAULT 0,
  Measurable TINYINT(1) NOT NULL DEFAULT 0, Description VARCHAR(1024) NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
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
  Active TINYINT(1) NOT NULL DEFAULT 1, Favorite TINYINT(1) NOT NULL DEFAULT 0, Sort INT NOT NULL DEFAULT 0,
  Max BIGINT NOT NULL DEFAULT 0, Min BIGINT NOT NULL DEFAULT 0, WarehouseID INT NOT NULL DEFAULT 0, PrinterID INT NOT NULL DEFAULT 0,
  KitchenDisplayID BIGINT NULL, PreparationTime DECIMAL(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (ProductDepartmentID), KEY pd_product (ProductID, DepartmentID)
);
CREATE TABLE `group` (
  GroupID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', ParentID INT NULL, Picture LONGBLOB NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (GroupID)
);
CREATE TABLE grouppointofsale (
  GroupPointOfSaleID BIGINT NOT NULL AUTO_INCREMENT, GroupID INT NOT NULL, PointOfSaleID INT NOT NULL, Sort INT NOT NULL DEFAULT 0,
  ParentGroupID INT NOT NULL DEFAULT 0,
  PRIMARY KEY (GroupPointOfSaleID), KEY gpos_pos (PointOfSaleID, ParentGroupID)
);
CREATE TABLE productgrouptype (
  ProductGroupTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (ProductGroupTypeID)
);
CREATE TABLE productgroup (
  ProductGroupID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', ProductGroupTypeID INT NOT NULL DEFAULT 1,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (ProductGroupID)
);
CREATE TABLE productgroupdetails (
  ProductGroupDetailsID BIGINT NOT NULL AUTO_INCREMENT, ProductGroupID INT NOT NULL, ProductID BIGINT NOT NULL,
  PRIMARY KEY (ProductGroupDetailsID)
);
CREATE TABLE productcomponent (
  ProductComponentID BIGINT NOT NULL AUTO_INCREMENT, ProductID BIGINT NOT NULL, ComponentID BIGINT NOT NULL, DepartmentID INT NOT NULL,
  Quantity DECIMAL(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (ProductComponentID), KEY pc_product (ProductID, DepartmentID)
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
  Price DECIMAL(18,2) NOT NULL DEFAULT 0, Discount DECIMAL(18,4) NOT NULL DEFAULT 0, Date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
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
  PersonCategoryID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  BuyerCol TINYINT(1) NOT NULL DEFAULT 0, SupplierCol TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (PersonCategoryID)
);
CREATE TABLE persontype (
  PersonTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (PersonTypeID)
);
CREATE TABLE person (
  PersonID BIGINT NOT NULL AUTO_INCREMENT, PersonTypeID INT NOT NULL DEFAULT 1, PersonCategoryID INT NOT NULL,
  PersonVatTypeID INT NOT NULL DEFAULT 1, Name VARCHAR(200) NULL DEFAULT '', FirstName VARCHAR(100) NULL, LastName VARCHAR(100) NULL,
  Address VARCHAR(200) NULL, City VARCHAR(100) NULL, ZIP VARCHAR(20) NULL, PIB VARCHAR(20) NULL, MB VARCHAR(20) NULL,
  Code VARCHAR(50) NULL, Discount DECIMAL(18,4) NOT NULL DEFAULT 0, BuyerOfferPriceID BIGINT NULL, Note VARCHAR(1024) NULL,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysDTEdit DATETIME NULL, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (PersonID), KEY person_pib (PIB), KEY person_code (Code)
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
-- documenttype.Stock: sign with which a kind's lines move department stock; StockWarehouse: the
-- same for the central warehouse (DocumentType.insert's last two arguments).
CREATE TABLE documenttype (
  DocumentTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '', Code VARCHAR(50) NOT NULL DEFAULT '',
  FirstNumber INT NOT NULL DEFAULT 1, Year INT NULL, Stock INT NOT NULL DEFAULT 0, StockWarehouse INT NOT NULL DEFAULT 0,
  Active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (DocumentTypeID)
);
CREATE TABLE documentstatus (
  DocumentStatusID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (DocumentStatusID)
);
CREATE TABLE paymentmethod (
  PaymentMethodID INT NOT NULL AUTO_INCREMENT, ParentPaymentMethodID INT NOT NULL DEFAULT 0, Code VARCHAR(50) NOT NULL DEFAULT '',
  Name VARCHAR(100) NOT NULL DEFAULT '', Sort INT NOT NULL DEFAULT 0, Active TINYINT(1) NOT NULL DEFAULT 1,
  IsDefault TINYINT(1) NOT NULL DEFAULT 0, ExactAmountDefault TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (PaymentMethodID)
);
CREATE TABLE relationshiptype (
  RelationshipTypeID INT NOT NULL AUTO_INCREMENT, Name VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (RelationshipTypeID)
);
-- ClosingInProgress: the lock tills wait on while a day is being closed.
CREATE TABLE workday (
  WorkDayID BIGINT NOT NULL AUTO_INCREMENT, PointOfSaleID INT NOT NULL, Date DATE NOT NULL, DateFrom DATETIME NULL, DateTo DATETIME NULL,
  ClosingInProgress TINYINT(1) NOT NULL DEFAULT 0,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysUserAddID BIGINT NULL, sysUserEditID BIGINT NULL,
  PRIMARY KEY (WorkDayID), KEY workday_date (Date, PointOfSaleID)
);
CREATE TABLE document (
  DocumentID BIGINT NOT NULL AUTO_INCREMENT, DocumentTypeID INT NOT NULL, DocumentStatusID INT NOT NULL DEFAULT 1,
  Number INT NOT NULL DEFAULT 0, Year INT NOT NULL DEFAULT 0, FullNumber VARCHAR(50) NULL, AlternativeFullNumber VARCHAR(100) NULL,
  ExternalNumber VARCHAR(100) NULL,
  Date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, DateFrom DATETIME NULL, DeliveryDate DATETIME NULL, PaymentDate DATETIME NULL,
  CurrencyDate DATETIME NULL,
  PersonID BIGINT NULL, DepartmentID INT NULL, PointOfSaleID INT NULL, WarehouseID INT NULL, WorkDayID BIGINT NULL,
  PaymentMethodID INT NULL, Name VARCHAR(50) NULL, JMBG VARCHAR(50) NULL, Place VARCHAR(250) NULL,
  Sum DECIMAL(18,4) NOT NULL DEFAULT 0, SumWithDiscount DECIMAL(18,4) NOT NULL DEFAULT 0,
  Discount DECIMAL(18,4) NOT NULL DEFAULT 0, Paid DECIMAL(18,4) NOT NULL DEFAULT 0, Note VARCHAR(1024) NULL,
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
  RelationshipTypeID INT NULL, Active TINYINT(1) NOT NULL DEFAULT 1,
  sysDTCreated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, sysUserAddID BIGINT NULL,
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
-- Only rows no code inserts itself, with the ids and names the code depends on. MasterDbRefresh adds
-- the admin user (password 928374) with its menus, the menus it hangs under the ones below, the
-- receipt printer (ServerName POS, the CUPS queue of stubs/printer), the document types from AVANS on
-- when missing, payment methods Voucher/MobileMoney/Other, "Poljoprivredno gazdinstvo" and settings.
INSERT INTO region (RegionID, Name) VALUES (1, 'Srbija');
INSERT INTO addresstype (AddressTypeID, Name) VALUES (1, 'Sedište'), (2, 'Objekat'), (3, 'Isporuka');
INSERT INTO address (AddressID, AddressTypeID, Address, City, Zip, State) VALUES (1, 1, 'Glavna 1', 'Beograd', '11000', 'Srbija');
INSERT INTO companyconfig (CompanyConfigID, Name, AddressID) VALUES (1, 'Prodavnica d.o.o.', 1);
-- Names the code switches on (PDV obveznik / Nije PDV obveznik); 1 is the default of persons and objects.
INSERT INTO personvattype (PersonVatTypeID, Name) VALUES (1, 'PDV obveznik'), (2, 'Nije PDV obveznik');
INSERT INTO `object` (ObjectID, CompanyConfigID, DepartmentID, Name, Code, PIB, MB, AddressID, RegionID)
  VALUES (1, 1, 1, 'Prodavnica 1', '01', '100000001', '10000001', 1, 1);
INSERT INTO department (DepartmentID, ObjectID, Name, ShortName, Code) VALUES (1, 1, 'Maloprodaja', 'MP', '01');
-- Till whose code is posCode=POS1 in setup.cnf.
INSERT INTO pointofsale (PointOfSaleID, ObjectID, Name, PosCode) VALUES (1, 1, 'Kasa 1', '1');
INSERT INTO pointofsaledepartment (PointOfSaleID, DepartmentID) VALUES (1, 1);
INSERT INTO warehouse (WarehouseID, Code, ObjectID, Name, AddressID) VALUES (1, 'CM', 1, 'Centralni magacin', 1);

-- Users and roles: role codes are the ones the code asks hasRole() about.
INSERT INTO role (RoleID, Code, Name) VALUES
  (1, 'posadmin', 'Administracija kase'), (2, 'storno', 'Storniranje'), (3, 'manager', 'Menadžer'),
  (4, 'discount', 'Popust'), (5, 'loyalty', 'Lojaliti'), (6, 'gift.card', 'Poklon kartice'),
  (7, 'novi.komitent', 'Novi komitent'), (8, 'sell.without.stock', 'Prodaja bez zalihe'),
  (9, 'uplacen.iznos.neophodan', 'Uplaćen iznos neophodan');
-- Role the till checks before it offers several open bills (TrgovinaController.init).
INSERT INTO role (Code, Name) VALUES ('vise.racuna', 'Više računa');
-- Till login: kasir, code 1111 (admin / 928374 is added by MasterDbRefresh).
INSERT INTO `user` (UserID, UserName, Password, FirstName, LastName) VALUES (1, 'kasir', '1111', 'Kasir', 'Jedan');
INSERT INTO userrole (UserID, RoleID) VALUES (1, 1), (1, 2), (1, 4), (1, 8);
INSERT INTO userpos (UserID, PointOfSaleID) VALUES (1, 1);
-- The till's first work day, open from the moment the database is made (closing a day opens the next).
INSERT INTO workday (PointOfSaleID, Date, DateFrom, sysUserAddID) VALUES (1, CURDATE(), NOW(), 1);
-- Menu groups (IsCommand 0) that MasterDbRefresh hangs its own entries under (by id 1 and 6, by
-- title or code), with a few commands.
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (1, NULL, 'DOKU', 'Dokumenti', 0, 1), (2, NULL, 'SIFR', 'Šifarnici', 0, 2), (3, NULL, 'BLAG', 'Blagajna', 0, 3),
  (4, NULL, 'ADMI', 'Administracija', 0, 4), (5, NULL, 'SEOP', 'Servisne operacije', 0, 5), (6, NULL, 'IZVE', 'Izveštaji', 0, 6),
  (7, 1, 'DONA', 'Nalog za ispravku - refundacija', 1, 1), (8, 1, 'DOPROF', 'Predracun - pregled', 1, 2),
  (9, 1, 'DOPRIJT', 'Prijemnice', 1, 3), (10, 2, 'ARTI', 'Artikli', 1, 1), (11, 2, 'SIKU', 'Kupci', 1, 2),
  (12, 2, 'SIDO', 'Dobavljači', 1, 3), (13, 4, 'KORSI', 'Korisnici sistema', 1, 1), (14, 5, 'ZDZD', 'Zatvaranje dana', 1, 1),
  (15, 5, 'SOPOS', 'Podešavanje kasa', 1, 2), (16, 5, 'SOPD', 'Podešavanje odeljenja', 1, 3), (17, 4, 'POCOM', 'Podešavanje firme', 1, 2),
  (18, 6, 'IZSK', 'Računi stalnih kupaca', 1, 1), (19, NULL, 'KASA', 'Kasa', 0, 7), (20, 19, 'EXIT', 'Kasa', 1, 1);
INSERT INTO posmenuuser (UserID, PosMenuID) VALUES (1, 1), (1, 3), (1, 6), (1, 7), (1, 8), (1, 9), (1, 14), (1, 18), (1, 19), (1, 20);
-- Back-office commands by area, each under ids of its own (the admin gets every row at start-up).

-- Day close, fiscal printouts, corrections and bill lists (ids 100-139).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (100, 1, 'DOIR', 'Računi', 1, 20), (101, 1, 'DONI', 'Dokumenti - nalozi za ispravku', 1, 21),
  (102, 1, 'DLNZI', 'Nalozi za ispravku', 1, 22), (103, 1, 'IN', 'Evidencija naloga za ispravku', 1, 23),
  (104, 1, 'FINI', 'Fiskalni nalozi za ispravku', 1, 24), (105, 5, 'ZDZDBF', 'Zatvaranje dana bez dnevnog izveštaja', 1, 20),
  (106, 6, 'FIPS', 'Presek stanja', 1, 20), (107, 6, 'FIPA', 'Presek prodaje po artiklima', 1, 21),
  (108, 6, 'FIDI', 'Dnevni izveštaj', 1, 22), (109, 6, 'IZPPO', 'Promet operatera', 1, 23),
  (110, 6, 'IZPSO', 'Promet svih operatera', 1, 24), (111, 6, 'IZPAO', 'Prodati artikli operatera', 1, 25),
  (112, 6, 'IZPA', 'Prodati artikli svih operatera', 1, 26), (113, 6, 'IZPKR', 'Pregled korekcija', 1, 27);

-- Code books: products, groups, fields, units, excise, VAT, price lists (ids 140-179).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (140, 2, 'ARTIT', 'Artikli - cene i vage', 1, 4), (141, 2, 'GROUP', 'Grupe artikala', 1, 5),
  (142, 2, 'SIDP', 'Dodatne grupe', 1, 6), (143, 2, 'SIPL', 'Cenovnici', 1, 7), (144, 2, 'PRENO', 'Promena cena', 1, 8),
  (145, 2, 'JRTS', 'Redovan cenovnik - stavke', 1, 9), (146, 2, 'SIPA', 'Akcijski cenovnici', 1, 10);

-- Partners and sales rules (ids 180-219).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (180, NULL, 'LOYAL', 'Lojaliti', 0, 8), (181, 2, 'SIGO', 'Gotovinski kupci', 1, 4), (182, 180, 'SILO', 'Loyalti kupci', 1, 1),
  (183, 180, 'LOYPO', 'Podešavanje lojaliti programa', 1, 2), (184, 180, 'GIFT', 'Poklon kartice', 1, 3),
  (185, 5, 'SOPR', 'Poklon i popust', 1, 4);

-- Documents: receipts, returns, write-offs, stock-takes (ids 220-259).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (220, 1, 'DOPR', 'Prijemnice robe', 1, 20), (221, 1, 'DOPO', 'Povrat dobavljaču', 1, 21), (222, 1, 'DOPOP', 'Popis', 1, 22),
  (223, 1, 'DORPOP', 'Radni popis', 1, 23);

-- Documents: transfers, delivery notes, invoices, proformas, reservations, orders, stock card (ids 260-299).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (260, 1, 'DIOTP', 'Interna otpremnica', 1, 20), (261, 1, 'DOIPR', 'Interna prijemnica', 1, 21);

-- Cash book and reports (ids 300-359).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (300, 6, 'IZPP', 'Pregled prodaje', 1, 2), (301, 6, 'POSAT', 'Analiza prodaje po satima', 1, 3), (302, 6, 'IZKEP', 'KEP knjiga', 1, 4);

-- Administration and service (ids 360-399).
INSERT INTO posmenu (PosMenuID, ParentPosMenuID, Code, Title, IsCommand, OrderNo) VALUES
  (360, 5, 'SOBUP', 'Backup baze', 1, 20), (361, 5, 'SOEX', 'Izvoz prodaje', 1, 21);


-- Tax rates (the fiscal device's Cyrillic labels Ђ 20 %, Е 10 %, А 0 %), values as TaxRateValuesUtility computes them.
INSERT INTO vat (VatID, Name, Code, Value, Value2, Value3) VALUES
  (1, '20%', 'Ђ', 1.2, 0.8, 0.16666667), (2, '10%', 'Е', 1.1, 0.9, 0.09090909), (3, '0%', 'А', 1, 1, 0),
  (4, '0%', 'Г', 1, 1, 0);
INSERT INTO unit (UnitID, Code, Name) VALUES (1, 'kom', 'kom'), (2, 'l', 'l'), (3, 'kg', 'kg');
INSERT INTO producttype (ProductTypeID, Name) VALUES (1, 'Roba'), (2, 'Usluga');
INSERT INTO productcategory (ProductCategoryID, Name) VALUES (1, 'Opšta');
INSERT INTO pricelisttype (TypeID, Title) VALUES (1, 'Cenovnik'), (5, 'Cenovnik komitenata'), (6, 'Akcija');
-- The type PriceListController's "Redovan cenovnik" command asks for by name.
INSERT INTO pricelisttype (TypeID, Title) VALUES (2, 'Redovan');
INSERT INTO pricelist (PriceListID, PriceListTypeID, ObjectID, Name, DateFrom) VALUES (1, 1, 1, 'Maloprodajni cenovnik', '2000-01-01 00:00:00');
-- Two articles the till can sell: barcode, department row and a price in the regular price list.
INSERT INTO product (ProductID, Code, Name, ShortName, UnitID, VatID, ProductCategoryID, ProductTypeID) VALUES
  (1, '1', 'Hleb beli 500g', 'Hleb beli', 1, 2, 1, 1), (2, '2', 'Mleko 1l', 'Mleko', 1, 1, 1, 1);
INSERT INTO barcode (ProductID, BarCode) VALUES (1, '8600000000017'), (2, '8600000000024');
INSERT INTO productdepartment (ProductID, DepartmentID) VALUES (1, 1), (2, 1);
INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Date) VALUES (1, 1, 65, '2000-01-01 00:00:00'), (1, 2, 120, '2000-01-01 00:00:00');

-- Partners: ids and names of PersonCategoryEnum (MasterDbRefresh would add 6 and 7 by name only,
-- under other ids); person types 1 natural / 2 legal person.
INSERT INTO persontype (PersonTypeID, Name) VALUES (1, 'Fizičko lice'), (2, 'Pravno lice');
INSERT INTO personcategory (PersonCategoryID, Name, BuyerCol, SupplierCol) VALUES
  (2, 'Stalni kupac', 1, 0), (3, 'Dobavljač', 1, 1), (4, 'Firma', 1, 0), (6, 'Interna-firma', 1, 0), (7, 'Kupac', 1, 0);
INSERT INTO contacttype (ContactTypeID, Name) VALUES (1, 'Telefon'), (2, 'E-mail'), (3, 'Faks'), (4, 'Mobilni');

-- Documents. Statuses by the names the code looks up (3 Storniran = cancelled; 1 and 2 count).
INSERT INTO documentstatus (DocumentStatusID, Name) VALUES (1, 'U izradi'), (2, 'Overen'), (3, 'Storniran');
-- Types by the ids the code's SQL names (1 receipt, 3 bill, 5 stock-take, 6 delivery note,
-- 7 write-off, 9 return to supplier, 11 opening stock, 13/14 internal receipt/dispatch, 15 levelling,
-- 16 reconciled stock-take, 17 invoice for delivery notes, 18 cash bill, 19 central-warehouse receipt,
-- 20 proforma, 21 working stock-take, 22 refund, 28 wholesale invoice, 33-35 refund copy/training/
-- proforma) and the codes it looks up; 23-35 are the codes MasterDbRefresh would add, at those ids.
INSERT INTO documenttype (DocumentTypeID, Name, Code, Stock, StockWarehouse) VALUES
  (1, 'Prijemnica', 'PR', 1, 0), (3, 'Račun', 'R', -1, 0), (4, 'Faktura', 'F', -1, 0), (5, 'Popis', 'POP', 0, 0),
  (6, 'Otpremnica', 'OT', -1, 0), (7, 'Otpis', 'OTPIS', -1, 0), (9, 'Povrat dobavljaču', 'PD', -1, 0),
  (11, 'Početno stanje', 'PS', 1, 0), (12, 'Povrat od kupca', 'PK', 1, 0), (13, 'Interna prijemnica', 'IP', 1, 0),
  (14, 'Interna otpremnica', 'IO', -1, 0), (15, 'Nivelacija', 'NIV', 0, 0), (16, 'Sravnjenje popisa', 'SP', 1, 0),
  (17, 'Faktura po otpremnici', 'FOT', 0, 0), (18, 'Gotovinski račun', 'GR', 0, 0),
  (19, 'Prijemnica centralni magacin', 'PCM', 0, 1), (20, 'Profaktura', 'PROF', 0, 0), (21, 'Radni popis', 'RP', 0, 0),
  (22, 'Nalog za ispravku', 'NI', 1, 0), (23, 'AVANS', 'AVANS', 0, 0), (24, 'avans-refundacija', 'avans-refundacija', 0, 0),
  (25, 'Web racun', 'WR', -1, -1), (26, 'Interna prijemnica skladista', 'IPW', 1, 1),
  (27, 'Interna otpremnica skladista', 'IOW', -1, -1), (28, 'Veleprodajna faktura', 'VPF', -1, -1),
  (29, 'Rezervacija', 'RE', -1, 1), (30, 'Porudžbenica', 'POR', 0, 0), (31, 'Račun-kopija', 'RACKOP', 0, 0),
  (32, 'Račun-trening', 'RACTRE', 0, 0), (33, 'Refundacija-kopija', 'REFKOP', 0, 0),
  (34, 'Refundacija-trening', 'REFTRE', 0, 0), (35, 'Refundacija-predračun', 'REFPRED', 0, 0);
-- Payment methods: ids 1 cash, 2 card, 3 cheque, 4 transfer, 5 invoice, 6 combined, 7 voucher, 8 instant and
-- 9 other are used by number (the payment screen books payments by these ids).
INSERT INTO paymentmethod (PaymentMethodID, Code, Name, Sort, Active, IsDefault) VALUES
  (1, 'CASH', 'Gotovina', 1, 1, 1), (2, 'CARD', 'Platna Kartica(K)', 2, 1, 0), (3, 'CHECK', 'Ček', 3, 1, 0),
  (4, 'WireTransfer', 'Prenos na račun', 4, 1, 0), (5, 'F', 'Faktura', 5, 1, 0), (6, 'COMBINED', 'Kombinovano', 6, 0, 0),
  (7, 'Voucher', 'Vaučer', 7, 1, 0), (8, 'MobileMoney', 'Instant plaćanje', 8, 1, 0), (9, 'Other', 'Ostalo', 9, 1, 0),
  (10, 'OTP', 'Otpremnica', 10, 0, 0), (11, 'PROF', 'Profaktura', 11, 0, 0);

-- Settings read by the code that MasterDbRefresh does not insert.
INSERT INTO settings (Name, Actual) VALUES
  ('company.memorandum', ''), ('kolicina.ceo.broj', 'false'), ('valuta.placanja', '0'), ('napomena.faktura', ''),
  ('napomena.profaktura', ''), ('napomena.otpremnica', ''), ('napomena.gotovinski.kupac', ''),
  ('sell.without.stock', 'true'), ('profaktura.A4', 'true'), ('kontrola.zakljucenja.dana', 'false'),
  ('tmaster.light', 'true');
-- Loyalty settings (the code that would create them, createLoyalitySettingsTable, is never called).
INSERT INTO loyalitysettings (LoyalitySettingsID, LoyalitySettingsActual, LoyalitySettingsName, ParentLoyalitySettingsID, PointOfSaleID) VALUES
  (1, '4', 'bill.no.discount.numbers', 3, NULL), (2, '100', 'bill.no.discount.percent', 3, NULL),
  (3, 'false', 'bill.number.discount.active', NULL, NULL), (4, 'true', 'point.value.round', NULL, NULL),
  (5, '100', 'value.loyality.sales.point', 4, NULL), (6, '2000', 'value.loyality.buying.point', 4, NULL),
  (7, 'false', 'point.value.round.bill', NULL, NULL), (8, '1000', 'minimum.value.buying', 4, NULL),
  (9, '10000', 'maximum.value.buying', 4, NULL), (10, 'true', 'loyalty.limit', NULL, NULL),
  (11, '60000', 'loyalty.limit.value', 10, NULL);
