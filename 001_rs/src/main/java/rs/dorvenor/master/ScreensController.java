/*
 * Central object handed to the program's screen and dialog controllers. Screens are named by
 * classpath paths of FXML views: getScreen swaps a view into the root pane, loadFxml returns one
 * for a work pane, and openDialog shows one modally and returns its modal result, all through the
 * private loader, with load failures reported by loadError and alert. The same instance holds
 * session state that controllers read and set through its accessors, such as the bill list with
 * its active index and the details of an authorisation request. It also exports reports to PDF,
 * prints files and writes amounts in Serbian words.
 */
package rs.dorvenor.master;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.IpAddress;
import rs.dorvenor.master.dal.LoyalitySettings;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.document.Document;

/**
 * Hub of a running program: names every screen and dialog by the classpath path of its FXML view,
 * loads screens into the root pane and opens modal dialogs, and holds the session (settings and
 * database connection, user, object, point of sale, open bills, authorisation request).
 */
public class ScreensController {

    /**
     * Values a dialog controller returns from getModalResult; openDialog returns 0 when the view
     * could not be loaded, and 0 matches none of these.
     */
    public static final int MODAL_RESULT_YES = 1;
    public static final int MODAL_RESULT_NO = 2;
    public static final int MODAL_RESULT_OK = 3;
    public static final int MODAL_RESULT_CANCEL = 4;
    public static final int MODAL_RESULT_OK_NEW = 5;

    /** Product filter types, as the stored procedure `filter` (DatabaseCheck) spells i_filter_type; AutoCompleteCBWithoutProducts compares these instances with ==. */
    public static final String FILTER_ALL = "Sve";
    public static final String FILTER_CODE = "Sifra";
    public static final String FILTER_BARCODE = "Barkod";
    public static final String FILTER_NAZIV = "Naziv";

    public static final int COMBOBOX_BARCODE = 1;
    public static final int COMBOBOX_CODE = 2;
    public static final int COMBOBOX_PRODUCT_CODE = 3;
    public static final int COMBOBOX_PRODUCT_CODE_BARCODE = 4;
    public static final int COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF = 5;

    /**
     * Compiled JasperReports files on the class path, named by path like the views below.
     */
    public static final String SCREEN_JASPER_BILL = "rs/dorvenor/master/jasper/Bill.jasper";
    public static final String SCREEN_JASPER_BILL_REF = "rs/dorvenor/master/jasper/BillRef.jasper";
    public static final String SCREEN_JASPER_FISCAL_BILL = "rs/dorvenor/master/jasper/FiscalBill.jasper";
    public static final String SCREEN_JASPER_PRESEK_PERIODIICNI = "rs/dorvenor/master/jasper/PresekPeriodicni.jasper";

    /**
     * Views are looked up through the class loader, so each path starts at the class path root and
     * has no leading slash. Some names share one file, as this one does with SCREEN_LOGIN, so
     * editing that view changes every screen named by either.
     */
    public static final String SCREEN_LOGIN_TRGOVINA = "rs/dorvenor/master/fxml/LoginController.fxml";
    public static final String SCREEN_LOGIN_TRGOVINA1 = "rs/dorvenor/master/fxml/LoginController1.fxml";
    public static final String DIALOG_LICENCE = "rs/dorvenor/master/fxml/LicenceScreenController.fxml";
    public static final String DIALOG_LICENCE_WARNING = "rs/dorvenor/master/fxml/LicenceWarningScreenController.fxml";
    public static final String SCREEN_LOGIN = "rs/dorvenor/master/fxml/LoginController.fxml";
    public static final String SCREEN_TRGOVINA = "rs/dorvenor/trgovina/fxml/TrgovinaController.fxml";
    public static final String SCREEN_PAYMENT_TRGOVINA = "rs/dorvenor/master/fxml/PaymentTrgovinaController.fxml";
    public static final String SCREEN_PEKARA = "rs/dorvenor/master/fxml/SCREEN_PEKARA.fxml";
    public static final String SCREEN_BACKOFFICE = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE.fxml";
    public static final String SCREEN_BACKOFFICE_LIGHT = "rs/dorvenor/backoffice/fxml/BackOfficeLightController.fxml";
    public static final String DIALOG_CHOOSE_IP_ADDRESS = "rs/dorvenor/master/fxml/IpAddressScreenController.fxml";
    public static final String SCREEN_PAYMENT = "rs/dorvenor/master/fxml/SCREEN_PAYMENT.fxml";
    public static final String DIALOG_BACKOFFICE_START_IMAGE = "rs/dorvenor/backoffice/fxml/StartImageController.fxml";
    public static final String SCREEN_BACKOFFICE_BLAGAJNA_KNJIGA_ULAZA_IZLAZA_KOMITENATA = "rs/dorvenor/backoffice/fxml/KnjigaUlazaIzlazaKomitenataController.fxml";
    public static final String SCREEN_BACKOFFICE_BLAGAJNA_KNJIGA_IZLAZA = "rs/dorvenor/backoffice/fxml/KnjigaIzlazaController.fxml";
    public static final String SCREEN_BACKOFFICE_BLAGAJNA_KNJIGA_ULAZA = "rs/dorvenor/backoffice/fxml/KnjigaUlazaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_EVIDENCIJA_ZA_NI = "rs/dorvenor/backoffice/fxml/NalogZaIspravkuController.fxml";
    /**
     * Same view as SCREEN_BACKOFFICE_DOC_EVIDENCIJA_ZA_NI and
     * SCREEN_BACKOFFICE_DOCUMENT_CORRECTION_LIST.
     */
    public static final String SCREEN_BACKOFFICE_FISCAL_CORRECTION = "rs/dorvenor/backoffice/fxml/NalogZaIspravkuController.fxml";
    public static final String SCREEN_BACKOFFICE_FISKALNI_IZVESTAJI = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_FISKALNI_IZVESTAJI.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_RAZLIKA_U_CENI = "rs/dorvenor/backoffice/fxml/RazlikaUCeniController.fxml";
    public static final String SCREEN_BACKOFFICE_FINANSIJSKI_POPUST = "rs/dorvenor/backoffice/fxml/FinancialDiscountController.fxml";
    public static final String SCREEN_BACKOFFICE_LOYALTY_GROUP = "rs/dorvenor/backoffice/fxml/LoyaltyGroupController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_PREGLED_PRODAJE = "rs/dorvenor/backoffice/fxml/SalesReportControllerNew.fxml";
    public static final String SCREEN_BACKOFFICE_IZVESTAJI_PRODAJE_PRODATI_ARTIKLI = "rs/dorvenor/backoffice/fxml/ProdatiArtikliController.fxml";
    public static final String SCREEN_BACKOFFICE_IZVESTAJI_EXCISE_TAX = "rs/dorvenor/backoffice/fxml/ExciseTaxReportController.fxml";
    public static final String DIALOG_BACKOFFICE_REPORTS_LIST_OF_SALE = "rs/dorvenor/backoffice/fxml/ListOfSaleAndReservationsController.fxml";
    public static final String SCREEN_BACKOFFICE_IZVESTAJI_PRODAJE_PO_DANIMA = "rs/dorvenor/backoffice/fxml/SalesReportByDaysController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_PREGLED_PRODAJE_USLUGA = "rs/dorvenor/backoffice/fxml/SalesReportServiceController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_DPU_LIST = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_REPORTS_DPU_LIST.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_STOCK_REPORT = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_REPORTS_STOCK_REPORT.fxml";
    public static final String DIALOG_BACKOFFICE_REPORTS_STOCK_REPORT_BASE = "rs/dorvenor/backoffice/fxml/StockReportBaseTableController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_TRAKA_RADA = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_REPORTS_TRAKA_RADA.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_PREGLED_KOREKCIJA = "rs/dorvenor/master/fxml/PregledStornoController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_KEP = "rs/dorvenor/backoffice/fxml/KepController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_KEPK = "rs/dorvenor/backoffice/fxml/KepKnjigaControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_PAY_CARD = "rs/dorvenor/master/fxml/IzvestajPlatnihKarticaController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_SPECIFIKACIJA_KALKULACIJA = "rs/dorvenor/backoffice/fxml/SpecificationInvoiceController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_LOYALITY_BILL = "rs/dorvenor/backoffice/fxml/LoyalityBillController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_LOYALITY = "rs/dorvenor/backoffice/fxml/LoyalityBillReportController.fxml";
    public static final String SCREEN_BACKOFFICE_REPORTS_NIVELACIJA = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_REPORTS_NIVELACIJA.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PRINT_STICKERS = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_DOC_PRINT_STICKERS.fxml";
    public static final String SCREEN_BACKOFFICE_SO_SETUP = "rs/dorvenor/backoffice/fxml/SetupController.fxml";
    public static final String SCREEN_BACKOFFICE_SO_SYNCHRONIZATION = "rs/dorvenor/backoffice/fxml/SynchronizationController.fxml";
    public static final String SCREEN_BACKOFFICE_SO_PRESENT = "rs/dorvenor/backoffice/fxml/PresentController.fxml";
    public static final String SCREEN_BACKOFFICE_QUICK_GROUP_PRODUCTS = "rs/dorvenor/backoffice/fxml/QuickGroupProductController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_RADNI_POPIS = "rs/dorvenor/backoffice/fxml/PopisRadniControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_POPIS = "rs/dorvenor/backoffice/fxml/PopisControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_OTPIS = "rs/dorvenor/backoffice/fxml/OtpisControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_POVRAT = "rs/dorvenor/backoffice/fxml/PovratDobavljacuControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_PERSONS = "rs/dorvenor/master/fxml/PersonsController.fxml";
    public static final String SCREEN_BACKOFFICE_FIZICKO_LICE = "rs/dorvenor/master/fxml/FizickoLiceController.fxml";
    public static final String SCREEN_BACKOFFICE_PRICE_LIST_PRINT = "rs/dorvenor/master/fxml/PriceListPrintController.fxml";
    public static final String SCREEN_BACKOFFICE_ADMIN_DEFERRED = "rs/dorvenor/master/fxml/DeferredsController.fxml";
    public static final String SCREEN_BACKOFFICE_ADMIN_DATA_DELETE = "rs/dorvenor/master/fxml/DataDeleteController.fxml";
    public static final String SCREEN_BACKOFFICE_ADMIN_PAYCARD = "rs/dorvenor/master/fxml/PayCardsController.fxml";
    public static final String SCREEN_BACKOFFICE_DEFERRED_RECIVE = "rs/dorvenor/master/fxml/DeferredsReciveController.fxml";
    public static final String SCREEN_BACKOFFICE_CASH_BUYER = "rs/dorvenor/master/fxml/CashBuyerController.fxml";
    public static final String SCREEN_BACKOFFICE_EXCISE = "rs/dorvenor/master/fxml/ExciseController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_NALOG_ZA_ISPRAVKU_LPFR = "rs/dorvenor/backoffice/fxml/NalogZaIspravkuControllerLpfr.fxml";
    public static final String SCREEN_BACKOFFICE_PRINTER = "rs/dorvenor/master/fxml/PrinterController.fxml";
    public static final String SCREEN_BACKOFFICE_SIFRARNICI_PRODUCT_GROUP = "rs/dorvenor/backoffice/fxml/ProductGroupControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_GROUP = "rs/dorvenor/master/fxml/GroupController.fxml";
    public static final String SCREEN_BACKOFFICE_KORISNICI_SISTEMA = "rs/dorvenor/master/fxml/KorisniciSistemaController.fxml";
    public static final String SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS = "rs/dorvenor/backoffice/fxml/AditionalFieldsControllerTrgovina.fxml";
    public static final String SCREEN_PRICE_LISTS = "rs/dorvenor/backoffice/fxml/PriceListController.fxml";
    public static final String SCREEN_OFFER_PRICE_LISTS = "rs/dorvenor/backoffice/fxml/OfferPriceListsController.fxml";
    public static final String SCREEN_BUYER_OFFER_PRICE_LISTS = "rs/dorvenor/backoffice/fxml/BuyerOfferPriceListsController.fxml";
    public static final String SCREEN_BACKOFFICE_LOYALITY = "rs/dorvenor/master/fxml/LoyalityController.fxml";
    public static final String SCREEN_BACKOFFICE_LOYALITY_SETTINGS = "rs/dorvenor/master/fxml/LoyalitySettingsController.fxml";
    public static final String SCREEN_BACKOFFICE_GIFT_CARD_SETTINGS = "rs/dorvenor/master/fxml/GiftCardSettingsController.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_DATABASE_BACK_UP = "rs/dorvenor/master/fxml/DatabaseBackUpController.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_EXPORT = "rs/dorvenor/master/fxml/DataExportController.fxml";
    public static final String SCREEN_BACKOFFICE_CHANGE_TIME_ON_FP = "rs/dorvenor/backoffice/fxml/TimeChangeFpController.fxml";
    public static final String SCREEN_BACKOFFICE_CSV_IMPORT = "rs/dorvenor/master/fxml/CsvImportController.fxml";
    public static final String SCREEN_BACKOFFICE_UNIT_IMPORT = "rs/dorvenor/master/fxml/UnitImportController.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_OBJECT_CONFIG_TRGOVINA = "rs/dorvenor/master/fxml/ObjectConfigControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_lOG_RECORD = "rs/dorvenor/master/fxml/LogRecordController.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_DEPARTMENT_CONFIG_TRGOVINA = "rs/dorvenor/master/fxml/DepartmentConfigControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_POINT_OF_SALE_CONFIG_TRGOVINA = "rs/dorvenor/master/fxml/PointOfSaleConfigControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_COMPANY_CONFIG_TRGOVINA = "rs/dorvenor/master/fxml/CompanyConfigControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_WAREHOUSE_CENTRAL_TRGOVINA = "rs/dorvenor/master/fxml/WerehouseCentralControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_PAYMENT_METHOD = "rs/dorvenor/master/fxml/PaymentMethodController.fxml";
    public static final String SCREEN_BACKOFFICE_SERVICE_VAT_CONFIG = "rs/dorvenor/master/fxml/VatConfigController.fxml";
    public static final String SCREEN_BACKOFFICE_PRICE_LIST = "rs/dorvenor/backoffice/fxml/PriceListDetailesController.fxml";
    public static final String SCREEN_BACKOFFICE_PRODUCTS = "rs/dorvenor/backoffice/fxml/ProductsControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_PRODUCTS_TRGOVINA_NEW = "rs/dorvenor/backoffice/fxml/ProductsNewControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_ANALIZA_I_STATISTIKA_PO_SATIMA = "rs/dorvenor/backoffice/fxml/AnalizaIStatistikaPoSatimaController.fxml";
    public static final String SCREEN_BACKOFFICE_ANALIZA_I_STATISTIKA_PO_DANIMA = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_ANALIZA_I_STATISTIKA_PO_DANIMA.fxml";
    public static final String SCREEN_BACKOFFICE_DOCUMENTS = "rs/dorvenor/backoffice/fxml/DocumentsController.fxml";
    public static final String SCREEN_BACKOFFICE_INACTIVE_DOCUMENTS = "rs/dorvenor/backoffice/fxml/InactiveDocumentsController.fxml";
    /**
     * Same view as SCREEN_BACKOFFICE_DOCUMENTS.
     */
    public static final String SCREEN_BACKOFFICE_WEB_DOCUMENTS = "rs/dorvenor/backoffice/fxml/DocumentsController.fxml";
    public static final String SCREEN_BACKOFFICE_DOCUMENT_CORRECTION_LIST = "rs/dorvenor/backoffice/fxml/NalogZaIspravkuController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PRIJEMNCIE = "rs/dorvenor/backoffice/fxml/PrijemniceControllerTrgovina.fxml";
    /**
     * Same view as SCREEN_BACKOFFICE_DOC_PRIJEMNCIE.
     */
    public static final String SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_TRGOVINA = "rs/dorvenor/backoffice/fxml/PrijemniceControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_TRGOVINA = "rs/dorvenor/backoffice/fxml/PregledVeleprodajnihFakturaTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_MAGACIN_TRGOVINA = "rs/dorvenor/backoffice/fxml/PregledVeleprodajnihFakturaMagacinTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_CENTRALNI_MAGACIN_TRGOVINA = "rs/dorvenor/backoffice/fxml/PrijemniceCentralniMagacinControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_POCETNO_STANJE = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_DOC_POCETNO_STANJE.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_SRAVNJENJE_PO_POPISU = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_DOC_SRAVNJENJE_PO_POPISU.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PRESIFRIRANJE = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_DOC_PRESIFRIRANJE.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_PROFAKTURA = "rs/dorvenor/backoffice/fxml/PregledProfakturaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_OTPREMNICA = "rs/dorvenor/backoffice/fxml/PregledOtpremnicaTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_ROBNA_KARTICA = "rs/dorvenor/backoffice/fxml/RobnaKarticaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_OTPREMNICA = "rs/dorvenor/backoffice/fxml/PregledInternihOtpremnicaTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_PRIJEMNICA = "rs/dorvenor/backoffice/fxml/PregledInternihPrijemnicaTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_REZERVACIJA = "rs/dorvenor/backoffice/fxml/PregledRezervacijaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_PORUDZBENICA = "rs/dorvenor/backoffice/fxml/PregledPorudzbenicaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_OTPREMNICA_SKLADISTE = "rs/dorvenor/backoffice/fxml/PregledInternihOtpremnicaWarehouseTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_PRIJEMNICA_SKLADISTE = "rs/dorvenor/backoffice/fxml/PregledInternihPrijemnicaWarehouseTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_POPIS_KONTROLA_EDIT = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_POPIS_KONTROLA_EDIT.fxml";
    public static final String SCREEN_BACKOFFICE_POPIS_KONTROLA_LIST = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_POPIS_KONTROLA_LIST.fxml";
    public static final String SCREEN_BACKOFFICE_REKAPITULACIJA_UTROSAKA_I_NIVELACIJA = "rs/dorvenor/backoffice/fxml/SCREEN_BACKOFFICE_REKAPITULACIJA_UTROSAKA_I_NIVELACIJA.fxml";
    public static final String SCREEN_BACKOFFICE_ADITIONAL_FIELDS_SALES_REPORT = "rs/dorvenor/backoffice/fxml/AdditionaFieldsSalesReportNewController.fxml";
    /**
     * A view opened through showModalDialog needs a DialogController as its FXML controller, while
     * getScreen and loadFxml need a ControlledScreen; a mismatch fails the cast and goes to
     * loadError.
     */
    public static final String DIALOG_ADD_CASH_BUYER = "rs/dorvenor/master/fxml/CashBuyerNewDialogController.fxml";
    public static final String DIALOG_ADD_COMPANY = "rs/dorvenor/master/fxml/CompanyNewDialogTrgovinaController.fxml";
    public static final String DIALOG_ADD_DEFERRED = "rs/dorvenor/master/fxml/DeferredNewDialogController.fxml";
    public static final String DIALOG_ADD_DEFERRED_PAYMENT = "rs/dorvenor/master/fxml/DeferredPaymentNewDialogController.fxml";
    public static final String DIALOG_ADD_DEPARTMENT = "rs/dorvenor/master/fxml/DepartmentNewDialogTrgovinaController.fxml";
    public static final String DIALOG_ADD_EXCISE = "rs/dorvenor/master/fxml/ExciseNewDialogController.fxml";
    public static final String DIALOG_ADD_GIFT_CARD = "rs/dorvenor/master/fxml/GiftCardNewDialogController.fxml";
    public static final String DIALOG_ADD_LOYALITY = "rs/dorvenor/master/fxml/LoyalityNewDialogController.fxml";
    public static final String DIALOG_ADD_NEW_PAYMENT_METHOD = "rs/dorvenor/master/fxml/PaymentMethodNewDialogTrgovinaController.fxml";
    public static final String DIALOG_ADD_NOTE = "rs/dorvenor/master/fxml/NoteController.fxml";
    public static final String DIALOG_ADD_OBJECT = "rs/dorvenor/master/fxml/ObjectNewDialogTrgovinaController.fxml";
    public static final String DIALOG_ADD_PAYCARD = "rs/dorvenor/master/fxml/PayCardNewDialogController.fxml";
    public static final String DIALOG_ADD_PERSON = "rs/dorvenor/master/fxml/PersonNewDialogController.fxml";
    public static final String DIALOG_ADD_PERSON_BUYER = "rs/dorvenor/master/fxml/PersonNewBuyerDialogController.fxml";
    public static final String DIALOG_ADD_PERSON_CASHBUYER = "rs/dorvenor/master/fxml/PersonNewCashBuyerDialogController.fxml";
    public static final String DIALOG_ADD_POINT_OF_SALE = "rs/dorvenor/master/fxml/PointOfSaleNewDialogTrgovinaController.fxml";
    public static final String DIALOG_ADD_WAREHOUSE = "rs/dorvenor/master/fxml/WarehouseNewDialogTrgovinaController.fxml";
    /**
     * The message box view used by alert.
     */
    public static final String DIALOG_ALLERT_TRGOVINA = "rs/dorvenor/master/fxml/AlertDialog.fxml";
    public static final String DIALOG_BACKOFFICE_ADD_PRODUCT = "rs/dorvenor/backoffice/fxml/ProductNewDialogController.fxml";
    /**
     * Same view as DIALOG_BACKOFFICE_ADD_PRODUCT.
     */
    public static final String DIALOG_BACKOFFICE_ADD_PRODUCT_NEW = "rs/dorvenor/backoffice/fxml/ProductNewDialogController.fxml";
    public static final String DIALOG_BACKOFFICE_BUYER_OFFER_PRICE_LIST = "rs/dorvenor/backoffice/fxml/BuyerOfferPriceListDialogController.fxml";
    public static final String DIALOG_BACKOFFICE_PAID_AMOUNT = "rs/dorvenor/backoffice/fxml/PaidAmountDialogController.fxml";
    public static final String DIALOG_BUYER_OFFER_PRICE_LISTS_DETAILES = "rs/dorvenor/backoffice/fxml/BuyerOfferPriceListDetailesController.fxml";
    public static final String DIALOG_CHANGE_PERSON_CATEGORY = "rs/dorvenor/master/fxml/PersonCategoryChangeController.fxml";
    public static final String DIALOG_DATE_TIME_PICKER = "rs/dorvenor/backoffice/fxml/DateTimePickerDialogController.fxml";
    public static final String DIALOG_DOCUMENT_DETAILES_STALNI_KUPAC = "rs/dorvenor/master/fxml/DocumentDetailsStalniKupacController.fxml";
    public static final String DIALOG_FILTER_PRODUCT = "rs/dorvenor/backoffice/fxml/FilterProductController.fxml";
    public static final String DIALOG_FILTER_PRODUCT_NEW = "rs/dorvenor/backoffice/fxml/FilterProductNewController.fxml";
    public static final String DIALOG_GIFT_CARD_AMOUNT = "rs/dorvenor/master/fxml/GiftCardAmountDialogController.fxml";
    public static final String DIALOG_GROUP = "rs/dorvenor/master/fxml/GroupDialogController.fxml";
    public static final String DIALOG_GROUP_PRODUCT = "rs/dorvenor/master/fxml/GroupProductDialogController.fxml";
    public static final String DIALOG_LOYALITY_POINTS = "rs/dorvenor/master/fxml/LoyalityPointsDialogController.fxml";
    public static final String DIALOG_LOYALITY_POINTS_PICK = "rs/dorvenor/master/fxml/LoyalityPointsPickDialogController.fxml";
    public static final String DIALOG_OFFER_PRICE_LISTS_DETAILES = "rs/dorvenor/backoffice/fxml/OfferPriceListDetailesController.fxml";
    public static final String DIALOG_OFFER_PRICE_NEW = "rs/dorvenor/backoffice/fxml/OfferPriceNewController.fxml";
    public static final String DIALOG_PRINT_PREVIEW = "rs/dorvenor/master/fxml/PrintPreviewController.fxml";
    public static final String DIALOG_ROBNA_KARTICA_DETALJI_ARTIKLA = "rs/dorvenor/master/fxml/RobnaKarticaDetaljiArtiklaController.fxml";
    public static final String DIALOG_ROBNA_KARTICA_SKLADISTA_DETALJI_ARTIKLA = "rs/dorvenor/master/fxml/RobnaKarticaWarehouseDetaljiArtiklaController.fxml";
    public static final String DIALOG_SELECT_DEPARTMENT_BACKOFFICE = "rs/dorvenor/backoffice/fxml/DepartmentSelectDialogController.fxml";
    public static final String DIALOG_SELECT_GROUP_BACKOFFICE = "rs/dorvenor/backoffice/fxml/GroupSelectDialogController.fxml";
    public static final String DIALOG_SELECT_PERSON_BUYER = "rs/dorvenor/master/fxml/PersonSelectBuyerDialogController.fxml";
    public static final String DIALOG_SELECT_PERSON_TRGOVINA = "rs/dorvenor/master/fxml/PersonSelectDialogController.fxml";
    public static final String DIALOG_SELECT_PRICELIST = "rs/dorvenor/backoffice/fxml/PriceListSelectDialogController.fxml";
    public static final String DIALOG_SELECT_PRODUCT = "rs/dorvenor/backoffice/fxml/ProductSelectDialogController.fxml";
    public static final String DIALOG_SELECT_RESERVE_PERSON_TRGOVINA = "rs/dorvenor/master/fxml/PersonReserveSelectDialogController.fxml";
    public static final String DIALOG_SLIP_NUMBER_INPUT = "rs/dorvenor/master/fxml/SlipNumberInputDialogController.fxml";
    /**
     * The question view used by yesNoDialog.
     */
    public static final String DIALOG_YES_NO = "rs/dorvenor/master/fxml/YesNoDialog.fxml";
    public static final String SCREEN_AUTHORISATION = "rs/dorvenor/master/fxml/AuthorisationScreenController.fxml";
    /**
     * Same view as SCREEN_AUTHORISATION.
     */
    public static final String SCREEN_AUTHORISATION_TRGOVINA = "rs/dorvenor/master/fxml/AuthorisationScreenController.fxml";
    public static final String SCREEN_BACKOFFICE_DNEVNI_IZVESTAJ = "rs/dorvenor/backoffice/fxml/DnevniIzvestajController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_DETALJI_PORUDZBENICE_PREGLED_TRGOVINA = "rs/dorvenor/backoffice/fxml/DetaljiPorudzbenicePregledTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_DETALJI_PORUDZBENICE_TRGOVINA = "rs/dorvenor/backoffice/fxml/DetaljiPorudzbeniceTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_PREGLED_TRGOVINA = "rs/dorvenor/backoffice/fxml/DetaljiRezervacijePregledTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_TRGOVINA = "rs/dorvenor/backoffice/fxml/DetaljiRezervacijeTrgovinaController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_INTERNA_OTPREMNICA_DETAILES = "rs/dorvenor/backoffice/fxml/InternaOtpremnicaDetailesController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_INTERNA_OTPREMNICA_DETAILES_SKLADISTE = "rs/dorvenor/backoffice/fxml/InternaOtpremnicaDetailesWarehouseController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_INTERNA_PRIJEMNICA_DETAILES = "rs/dorvenor/backoffice/fxml/InternaPrijemnicaDetailesController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_INTERNA_PRIJEMNICA_DETAILES_SKLADISTE = "rs/dorvenor/backoffice/fxml/InternaPrijemnicaDetailesWarehouseController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_DETAILES_TRGOVINA = "rs/dorvenor/backoffice/fxml/VeleprodajnaFakturaDetailesControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_DETAILES_NEW_TRGOVINA = "rs/dorvenor/backoffice/fxml/VeleprodajnaFakturaDetailesNewControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_NALOG_ZA_ISPRAVKU_DETAILES = "rs/dorvenor/backoffice/fxml/NalogZaIspravkuDetailesController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_OTPREMNICA_DETAILES = "rs/dorvenor/backoffice/fxml/OtpremnicaDetailesController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_POPIS_DETAILES = "rs/dorvenor/backoffice/fxml/PopisDetailesControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_POVRAT_DOBAVLJACU_DETAILES_TRGOVINA = "rs/dorvenor/backoffice/fxml/PovratDobavljacuDetailesControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_DETAILES_TRGOVINA = "rs/dorvenor/backoffice/fxml/PrijemnicaDetailesControllerTrgovina.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PROFAKTURA_DETAILES = "rs/dorvenor/backoffice/fxml/ProfakturaDetailesController.fxml";
    public static final String SCREEN_BACKOFFICE_DOC_PROFAKTURA_DETAILES_VIEW = "rs/dorvenor/backoffice/fxml/DetaljiProfakturePregledController.fxml";
    public static final String SCREEN_BACKOFFICE_DODAVANJE_POKLONA_POPUSTA = "rs/dorvenor/backoffice/fxml/PresentAddController.fxml";
    public static final String SCREEN_BACKOFFICE_DODAVANJE_SINHRONIZACIJE = "rs/dorvenor/backoffice/fxml/SynchronizationAddController.fxml";
    public static final String SCREEN_BACKOFFICE_FINANSIJSKI_POPUST_DIALOG = "rs/dorvenor/backoffice/fxml/FinancialDiscountDialogController.fxml";
    public static final String SCREEN_BACKOFFICE_FIXED_DATE = "rs/dorvenor/backoffice/fxml/FixedDateController.fxml";
    public static final String SCREEN_BACKOFFICE_LOYALTY_GROUP_DIALOG = "rs/dorvenor/backoffice/fxml/LoyaltyGroupDialogController.fxml";
    public static final String SCREEN_BACKOFFICE_ODABERI_DATUM_REZERVACIJE = "rs/dorvenor/backoffice/fxml/OdaberiDatumRezervacijeController.fxml";
    public static final String SCREEN_BACKOFFICE_PAYMENT_METHOD_PICKER = "rs/dorvenor/master/fxml/PaymentMethodPickerController.fxml";
    public static final String SCREEN_BACKOFFICE_PERSONS_NEW_CATEGORY_SELECT = "rs/dorvenor/master/fxml/PersonNewCategorySelectController.fxml";
    public static final String SCREEN_BACKOFFICE_PIN_INSERT = "rs/dorvenor/master/fxml/PinInsertController.fxml";
    public static final String SCREEN_BACKOFFICE_PRINTER_INSERT_EDIT = "rs/dorvenor/master/fxml/PrinterInsertEditController.fxml";
    public static final String SCREEN_BACKOFFICE_PROFAKTURA_SELECT_DIALOG = "rs/dorvenor/backoffice/fxml/ProfakturaSelectDialogController.fxml";
    public static final String SCREEN_BACKOFFICE_REFACTION_BUYER_INSERT = "rs/dorvenor/backoffice/fxml/RefactionBuyerInsertController.fxml";
    public static final String SCREEN_BACKOFFICE_REFUND_DETAILS = "rs/dorvenor/backoffice/fxml/RefundDetailsController.fxml";
    public static final String SCREEN_BACKOFFICE_SEARCH_PARAM_INSERT = "rs/dorvenor/backoffice/fxml/SearchParamInsertController.fxml";
    public static final String SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_DIALOG = "rs/dorvenor/backoffice/fxml/AditionalFieldsTrgovinaDialogController.fxml";
    public static final String SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_SUBGROUP_DIALOG = "rs/dorvenor/backoffice/fxml/AditionalFieldsSubgroupTrgovinaDialogController.fxml";
    public static final String SCREEN_BACKOFFICE_TIN_INSERT = "rs/dorvenor/backoffice/fxml/TINInsertController.fxml";
    public static final String SCREEN_BACKOFFICE_TIN_INSERT_AVANS = "rs/dorvenor/backoffice/fxml/TINInsertAvansController.fxml";
    public static final String SCREEN_DISCOUNT_DETAILES = "rs/dorvenor/trgovina/fxml/DiscountDetailesController.fxml";
    public static final String SCREEN_KWS = "rs/dorvenor/trgovina/fxml/KWSTestController.fxml";
    public static final String SCREEN_LOYALTY_POINTS_SPECIFICATION = "rs/dorvenor/trgovina/fxml/PersonPointSpecificationController.fxml";
    public static final String SCREEN_LOYALTY_SPECIFICATION = "rs/dorvenor/trgovina/fxml/PersonSpecificationController.fxml";
    public static final String SCREEN_PAYMENT_METHOD_SELECTION_TRGOVINA = "rs/dorvenor/master/fxml/PaymentMethodSelectionTrgovinaController.fxml";
    public static final String SCREEN_PRICE_LISTS_NEW = "rs/dorvenor/backoffice/fxml/PriceListNewDialogController.fxml";
    public static final String SCREEN_PRICE_LISTS_REDOVAN = "rs/dorvenor/backoffice/fxml/PriceListRedovanController.fxml";
    public static final String SCREEN_PRICE_LISTS_REDOVAN_EDIT = "rs/dorvenor/backoffice/fxml/PriceListEditController.fxml";
    public static final String SCREEN_RESERVATION_DETAILES = "rs/dorvenor/trgovina/fxml/ReservationDetailsController.fxml";
    public static final String USER_SETUP = "rs/dorvenor/master/fxml/PodesavanjeKorisnikaController.fxml";

    /**
     * Made in the constructor from the IpAddress; it supplies the local connection, the server
     * connection and setup.cnf values such as the PDF folder.
     */
    private Settings settings;
    /**
     * Session values that screens set and read through this controller; nothing in this class
     * loads them.
     */
    private User user;
    private rs.dorvenor.master.dal.Object object;
    private PointOfSale pointOfSale;
    /**
     * Open bills; activeBill is an index into this list, and getCurrentBill checks that index
     * against its size.
     */
    private ArrayList<Bill> billList = new ArrayList<>();
    /**
     * Starts at 0, which names the first bill only once the list has one.
     */
    private int activeBill;
    private Document reservationDocument;
    /**
     * Starts at 0, which is none of the codes listed at setAuthorizationRequest.
     */
    private int authorizationRequest;
    private int authBill;
    private int authRound;
    // No bill item chosen for storno until the cashier selects one (the whole bill then).
    private int authItem = -1;
    private double authQuantity;
    /**
     * Flags that screens set and read through this controller; no method here reacts to them.
     */
    private boolean stockRefresh;
    private boolean productsAlreadyLoaded;
    private boolean billPrinted;
    /**
     * Pane whose children getScreen replaces; set by setRoot or by the first getScreen call that
     * is given a pane.
     */
    private StackPane root;
    /**
     * Resources handed to each loaded view; loader reads this field directly, so views loaded
     * before setBundle or getBundle get none.
     */
    private ResourceBundle bundle;
    /**
     * Kept for getIpAddress; changing it later does not rebuild the settings, which got it in the
     * constructor.
     */
    private IpAddress ipAddress;
    private int vrstaPrograma;
    /**
     * Cached by getServerConnection and fetched again once closed.
     */
    private Connection serverConnection;
    /**
     * Created lazily by getLoyalitySettings and then kept for the life of this controller.
     */
    private LoyalitySettings loyalitySettings;

    /**
     * vrstaPrograma: 0 back office, 4 retail POS, 5 back-office database chooser, 6 bakery. The
     * settings read setup.cnf and open the database connection; a given ipAddress with a server
     * names the database instead.
     */
    public ScreensController(int vrstaPrograma, IpAddress ipAddress) {
        this.vrstaPrograma = vrstaPrograma;
        this.ipAddress = ipAddress;
        // Settings is built here, so the database is opened as soon as the controller exists,
        // before any screen loads.
        this.settings = new Settings(ipAddress);
    }

    public ScreensController(byte vrstaPrograma, IpAddress ipAddress) {
        // Widens the byte, so callers holding a byte code get the same setup as with the int
        // constructor.
        this((int) vrstaPrograma, ipAddress);
    }

    private FXMLLoader loader(String name) throws IOException {
        // Resolved through the class loader, so a view is found in any jar or folder on the class
        // path.
        URL url = ScreensController.class.getClassLoader().getResource(name);
        if (url == null) {
            // A missing view becomes an IOException naming the path, which each caller's catch
            // hands to loadError.
            throw new IOException("Ekran nije pronađen: " + name);
        }
        FXMLLoader loader = new FXMLLoader(url);
        if (bundle != null) {
            // Resources are set only when a bundle is already held; getBundle is not called here.
            loader.setResources(bundle);
        }
        return loader;
    }

    private void loadError(String name, Exception e) {
        e.printStackTrace();
        // The text names the path and the exception, so a missing view shows the IOException
        // message from loader.
        String text = "Greška pri učitavanju ekrana " + name + ":\n" + e;
        // alert builds a Stage, which JavaFX allows only on the FX application thread, so from any
        // other thread the alert is queued with runLater.
        if (Platform.isFxApplicationThread()) {
            alert("Greška", text, null);
        } else {
            // A queued alert appears after this method has returned.
            Platform.runLater(() -> alert("Greška", text, null));
        }
    }

    /**
     * Loads a full screen and puts it into root in place of what was there. The controller gets
     * setScreenParent, then init, then setParameter(null). Safe off the FX thread before the root
     * is shown (no stage is made).
     */
    public void getScreen(String name, StackPane root, String previous) {
        try {
            // The view is loaded and its controller set up before the root is chosen, so the
            // controller's init runs while the new view is not yet shown.
            FXMLLoader loader = loader(name);
            Parent screen = loader.load();
            // The FXML controller must implement ControlledScreen; otherwise this cast throws and
            // the failure goes to loadError.
            ControlledScreen screenController = loader.getController();
            screenController.setScreenParent(this);
            screenController.init();
            // Full screens get null here, unlike loadFxml, which passes its map.
            screenController.setParameter(null);
            // A null root argument means the remembered root, and the first non-null root passed
            // in is remembered: getScreen(name, pane, null) stores pane, and a later
            // getScreen(name, null, null) reuses it.
            if (root == null) {
                root = this.root;
            }
            if (this.root == null) {
                this.root = root;
            }
            // setAll leaves the new view as root's only child, removing the previous screen's
            // nodes in the same step.
            root.getChildren().setAll(screen);
        } catch (Exception e) {
            loadError(name, e);
        }
    }

    /** Loads a work-pane screen: setScreenParent, init, setParameter(param); null when it fails. */
    public Parent loadFxml(String name, HashMap<String, java.lang.Object> param) {
        try {
            FXMLLoader loader = loader(name);
            Parent screen = loader.load();
            ControlledScreen screenController = loader.getController();
            screenController.setScreenParent(this);
            screenController.init();
            // Unlike getScreen, the caller's map, possibly null, is passed through, and the view
            // is returned rather than placed, so the caller decides where it goes.
            screenController.setParameter(param);
            return screen;
        } catch (Exception e) {
            loadError(name, e);
            // Null after loadError has already reported the failure.
            return null;
        }
    }

    /**
     * Opens a modal dialog and waits. The controller's setParameter gets the caller's own map after
     * the stage exists and before it is shown, so the dialog may style its stage and write its
     * results back into the map. Returns the dialog's modal result (0 if it could not open). When
     * the owner is in full-screen mode the dialog is shown full screen too.
     */
    public int showModalDialog(String title, String name, HashMap<String, java.lang.Object> map, Window owner) {
        return openDialog(title, name, map, owner, true);
    }

    /** Like showModalDialog, but the dialog never goes full screen. */
    public int showModalDialogWithoutFullScreen(String title, String name, HashMap<String, java.lang.Object> map, Window owner) {
        return openDialog(title, name, map, owner, false);
    }

    /**
     * Shared body of both showModalDialog variants; fullScreen only permits full screen, which is
     * used when the owner is a Stage in full-screen mode.
     */
    private int openDialog(String title, String name, HashMap<String, java.lang.Object> map, Window owner, boolean fullScreen) {
        try {
            FXMLLoader loader = loader(name);
            Parent dialog = loader.load();
            // The controller must implement DialogController; any other type fails this cast, and
            // the error goes to loadError with result 0.
            DialogController dialogController = loader.getController();
            // A new Stage for each dialog; nothing is reused between calls.
            Stage stage = new Stage();
            // The scene is made from the loaded root with no size given, so the dialog takes the
            // view's preferred size.
            stage.setScene(new Scene(dialog));
            stage.setTitle(title);
            // Application-modal: while showAndWait blocks, no other window of the program takes
            // input.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (owner != null) {
                // Without an owner the dialog is tied to no window, and full screen is not
                // considered.
                stage.initOwner(owner);
            }
            // A null map is replaced by an empty one, so setParameter never gets null, but the
            // caller then holds no map to read results from.
            dialogController.setParameter(map == null ? new HashMap<>() : map);
            // With the main Stage in full-screen mode and fullScreen true, the dialog also fills
            // the screen; through showModalDialogWithoutFullScreen it keeps its own size.
            if (fullScreen && owner instanceof Stage && ((Stage) owner).isFullScreen()) {
                stage.setFullScreen(true);
            }
            // Blocks the calling code until the dialog closes, and must run on the FX application
            // thread.
            stage.showAndWait();
            // Read after the stage has closed, so whatever the dialog set before closing, such as
            // MODAL_RESULT_OK, is what comes back.
            return dialogController.getModalResult();
        } catch (Exception e) {
            loadError(name, e);
            return 0;
        }
    }

    /** Message box with one OK button. */
    public void alert(String title, String text, Window owner) {
        HashMap<String, java.lang.Object> hm = new HashMap<>();
        hm.put("title", title);
        hm.put("text", text);
        hm.put("controller", this);
        // Built here rather than through openDialog, whose failure path calls loadError and so
        // alert again; a broken alert view would otherwise loop.
        try {
            FXMLLoader loader = loader(DIALOG_ALLERT_TRGOVINA);
            Parent dialog = loader.load();
            DialogController dialogController = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(dialog));
            stage.setTitle(title);
            // Never full screen, whatever the owner's mode.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (owner != null) {
                stage.initOwner(owner);
            }
            dialogController.setParameter(hm);
            stage.showAndWait();
        } catch (Exception e) {
            // The alert view itself failed: nothing left to show it with.
            e.printStackTrace();
            // Standard error still carries the message when no dialog can be shown.
            System.err.println(title + ": " + text);
        }
    }

    /** Question with Yes/No; returns MODAL_RESULT_YES or MODAL_RESULT_NO (0 if closed otherwise). */
    public int yesNoDialog(String title, String text, Window owner) {
        HashMap<String, java.lang.Object> hm = new HashMap<>();
        hm.put("title", title);
        hm.put("text", text);
        hm.put("controller", this);
        // Goes through showModalDialog, so unlike alert it turns full screen with a full-screen
        // owner, and a load failure is reported through alert and gives 0.
        return showModalDialog(title, DIALOG_YES_NO, hm, owner);
    }

    /**
     * Connection to the server database used when synchronisation is on: the database of the first
     * active synchronisation row. Falls back to the local connection when there is none.
     */
    public Connection getServerConnection() {
        try {
            // Reused while open; a closed or never opened connection is asked of the settings
            // again on each call.
            if (serverConnection == null || serverConnection.isClosed()) {
                serverConnection = settings.getServerConnection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // When isClosed or the settings throw, the cached value is dropped so the next call
            // tries again.
            serverConnection = null;
        }
        // Callers get the local connection whenever the server one is null, so the result alone
        // does not tell which database they reached.
        return serverConnection != null ? serverConnection : settings.getConnection();
    }

    public LoyalitySettings getLoyalitySettings() {
        // Built once with this controller and kept; replacing the settings does not rebuild it.
        if (loyalitySettings == null) {
            loyalitySettings = new LoyalitySettings(this);
        }
        return loyalitySettings;
    }

    /**
     * Writes the report to a PDF file named fileName in the jasperToPDF folder of setup.cnf (the
     * temporary folder when none is set). Returns null and alerts with title when export fails.
     */
    public File getPdfFromJasper(JasperPrint jasperPrint, String title, String fileName) {
        try {
            String folder = settings.getJasperToPDF();
            // An unset or empty folder falls back to java.io.tmpdir; fileName Racun then gives
            // Racun.pdf in the temporary folder.
            File dir = new File(folder == null || folder.isEmpty() ? System.getProperty("java.io.tmpdir") : folder);
            // Creates the folder with any missing parents; if that is impossible, the export below
            // fails and is reported.
            dir.mkdirs();
            // The extension is added here, so fileName comes without .pdf.
            File file = new File(dir, fileName + ".pdf");
            JasperExportManager.exportReportToPdfFile(jasperPrint, file.getAbsolutePath());
            return file;
        } catch (JRException | RuntimeException e) {
            e.printStackTrace();
            // The alert is owned by the main window once root is in a scene.
            alert(title, "PDF nije napravljen: " + e.getMessage(), root != null && root.getScene() != null ? root.getScene().getWindow() : null);
            return null;
        }
    }

    /**
     * Sends a PDF to the default printer (the print system converts it); other files, or PDFs no
     * printer takes, are opened with the desktop's program for that file type.
     */
    public void printFileFromPDF(File file) {
        // A null file, as getPdfFromJasper returns on failure, is ignored, so the two calls can be
        // chained.
        if (file == null) {
            return;
        }
        // Owner for the alerts below, or none before root is shown.
        Window owner = root != null && root.getScene() != null ? root.getScene().getWindow() : null;
        try {
            // The extension check ignores case, so REPORT.PDF also goes to the printer.
            if (file.getName().toLowerCase().endsWith(".pdf")) {
                // With no default printer, the lookup gives null, and the file is opened on the
                // desktop instead.
                PrintService service = PrintServiceLookup.lookupDefaultPrintService();
                // AUTOSENSE lets the print service detect the format from the data; a printer that
                // does not accept it sends the file down the desktop path.
                if (service != null && service.isDocFlavorSupported(DocFlavor.INPUT_STREAM.AUTOSENSE)) {
                    // The stream is closed when this block ends, after print has been called.
                    try (FileInputStream in = new FileInputStream(file)) {
                        DocPrintJob job = service.createPrintJob();
                        Doc doc = new SimpleDoc(in, DocFlavor.INPUT_STREAM.AUTOSENSE, null);
                        job.print(doc, null);
                    }
                    // Returns only after a print job was made; every other case falls through to
                    // opening the file.
                    return;
                }
            }
            // Without desktop support the file is not shown, and the alert only tells where it was
            // saved.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
            } else {
                alert("Obaveštenje", "Fajl je sačuvan: " + file.getAbsolutePath(), owner);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from reading the file to the print job or the desktop call, ends in one
            // error alert.
            alert("Greška", "Štampa nije uspela: " + e.getMessage(), owner);
        }
    }

    /** Bill being worked on: the active entry of the bill list, or null when there is none. */
    public Bill getCurrentBill() {
        // Covers an empty list, a null list set through setBillList and an index past the end;
        // with two bills and activeBill 2 the result is null.
        if (billList == null || activeBill < 0 || activeBill >= billList.size()) {
            return null;
        }
        return billList.get(activeBill);
    }

    /** Amount in Serbian words, written together as on invoices, e.g. 1250.5 → "hiljadudvestapedeset dinara i 50/100". */
    public static String BrojUSlova(double iznos) {
        // Works in whole para (hundredths); Math.round rather than a cast, so a product that lands
        // just under a whole number after the binary multiplication still counts as that number.
        long para = Math.round(Math.abs(iznos) * 100);
        // Splits into dinars and the two-digit para remainder: 1000.07 gives 100007, then 1000 and
        // 7.
        long dinari = para / 100;
        para = para % 100;
        // Zero dinars need their own word because uSlova(0) returns an empty string.
        String slova = dinari == 0 ? "nula" : uSlova(dinari);
        // The sign is taken from the original amount and para are padded to two digits, so -3.07
        // gives "minus tri dinara i 07/100".
        return (iznos < 0 ? "minus " : "") + slova + " dinara i " + (para < 10 ? "0" : "") + para + "/100";
    }

    /**
     * Indexes 0 to 19 hold whole words because Serbian teens are not built from tens plus units;
     * index 0 is empty so a zero part adds nothing.
     */
    private static final String[] JEDINICE = {"", "jedan", "dva", "tri", "četiri", "pet", "šest", "sedam", "osam", "devet",
        "deset", "jedanaest", "dvanaest", "trinaest", "četrnaest", "petnaest", "šesnaest", "sedamnaest", "osamnaest", "devetnaest"};
    /**
     * Indexed by the tens digit; 0 and 1 stay unused because numbers under 20 come from JEDINICE.
     */
    private static final String[] DESETICE = {"", "", "dvadeset", "trideset", "četrdeset", "pedeset", "šezdeset", "sedamdeset", "osamdeset", "devedeset"};
    /**
     * Indexed by the hundreds digit, so 3 gives "trista".
     */
    private static final String[] STOTINE = {"", "sto", "dvesta", "trista", "četiristo", "petsto", "šesto", "sedamsto", "osamsto", "devetsto"};

    /** 1..999 in words; feminine forms for thousands ("jedna", "dve"). */
    private static String doHiljadu(int n, boolean zenski) {
        // n must lie in 0..999: hundreds first, then tens from 20 up, then the part below 20 from
        // JEDINICE, joined without spaces.
        String s = STOTINE[n / 100];
        n = n % 100;
        if (n >= 20) {
            s += DESETICE[n / 10];
            n = n % 10;
        }
        // Feminine forms change only a final 1 or 2: 21 thousands gives "dvadesetjedna", while 12
        // stays "dvanaest" because a teen never reaches this test as 1 or 2.
        if (zenski && n == 1) {
            return s + "jedna";
        }
        if (zenski && n == 2) {
            return s + "dve";
        }
        // 347 gives "trista" + "četrdeset" + "sedam" = "tristačetrdesetsedam", and 0 gives an
        // empty string.
        return s + JEDINICE[n];
    }

    private static String uSlova(long n) {
        String s = "";
        // Splits n into groups of three digits: 2345678 gives milioni 2, hiljade 345 and ostatak
        // 678.
        int milijarde = (int) (n / 1_000_000_000L);
        int milioni = (int) (n / 1_000_000L % 1000);
        int hiljade = (int) (n / 1000 % 1000);
        int ostatak = (int) (n % 1000);
        if (milijarde > 0) {
            // Billions and thousands are feminine nouns, so their counts use the feminine forms of
            // doHiljadu.
            s += doHiljadu(milijarde, true) + oblik(milijarde, "milijarda", "milijarde", "milijardi");
        }
        if (milioni > 0) {
            s += doHiljadu(milioni, false) + oblik(milioni, "milion", "miliona", "miliona");
        }
        if (hiljade > 0) {
            // Exactly one thousand is the single word "hiljadu"; other counts join number and
            // noun, so 2 gives "dvehiljade", 5 gives "pethiljada" and 21 gives
            // "dvadesetjednahiljada".
            s += hiljade == 1 ? "hiljadu" : doHiljadu(hiljade, true) + oblik(hiljade, "hiljada", "hiljade", "hiljada");
        }
        // The last group is added even when it is zero, where it adds nothing, so 5000 ends as
        // "pethiljada".
        return s + doHiljadu(ostatak, false);
    }

    /** Noun form after a number: 1 (not 11), 2–4 (not 12–14), else. */
    private static String oblik(int n, String jedan, String dvaDoCetiri, String ostalo) {
        // Teens are tested first because 11 to 14 end in 1 to 4 yet take the plural form: 12 and
        // 112 give ostalo, 22 gives dvaDoCetiri and 101 gives jedan.
        int d = n % 100;
        int j = n % 10;
        if (d >= 11 && d <= 14) {
            return ostalo;
        }
        if (j == 1) {
            return jedan;
        }
        if (j >= 2 && j <= 4) {
            return dvaDoCetiri;
        }
        return ostalo;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The cached server connection is kept while it is open, and the loyalty settings object is
     * not rebuilt, when the settings are replaced.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public rs.dorvenor.master.dal.Object getObject() {
        return object;
    }

    public void setObject(rs.dorvenor.master.dal.Object object) {
        this.object = object;
    }

    public PointOfSale getPointOfSale() {
        return pointOfSale;
    }

    public void setPointOfSale(PointOfSale pointOfSale) {
        this.pointOfSale = pointOfSale;
    }

    /**
     * The live list, not a copy, so changes made through it are seen by getCurrentBill.
     */
    public ArrayList<Bill> getBillList() {
        return billList;
    }

    /**
     * Replaces the list itself without adjusting activeBill; getCurrentBill returns null if the
     * index no longer fits.
     */
    public void setBillList(ArrayList<Bill> billList) {
        this.billList = billList;
    }

    public int getActiveBill() {
        return activeBill;
    }

    /**
     * Not checked against the list here; getCurrentBill does the range check.
     */
    public void setActiveBill(int activeBill) {
        this.activeBill = activeBill;
    }

    public Document getReservationDocument() {
        return reservationDocument;
    }

    public void setReservationDocument(Document reservationDocument) {
        this.reservationDocument = reservationDocument;
    }

    public int getAuthorizationRequest() {
        return authorizationRequest;
    }

    /** 1 storno of an item, 6 close the day despite a fiscal/database mismatch, 9 close the day without the daily report. */
    public void setAuthorizationRequest(int authorizationRequest) {
        this.authorizationRequest = authorizationRequest;
    }

    public int getAuthBill() {
        return authBill;
    }

    public void setAuthBill(int authBill) {
        this.authBill = authBill;
    }

    public int getAuthRound() {
        return authRound;
    }

    public void setAuthRound(int authRound) {
        this.authRound = authRound;
    }

    public int getAuthItem() {
        return authItem;
    }

    public void setAuthItem(int authItem) {
        this.authItem = authItem;
    }

    public double getAuthQuantity() {
        return authQuantity;
    }

    public void setAuthQuantity(double authQuantity) {
        this.authQuantity = authQuantity;
    }

    public boolean isStockRefresh() {
        return stockRefresh;
    }

    public void setStockRefresh(boolean stockRefresh) {
        this.stockRefresh = stockRefresh;
    }

    public boolean isProductsAlreadyLoaded() {
        return productsAlreadyLoaded;
    }

    public void setProductsAlreadyLoaded(boolean productsAlreadyLoaded) {
        this.productsAlreadyLoaded = productsAlreadyLoaded;
    }

    public boolean isBillPrinted() {
        return billPrinted;
    }

    public void setBillPrinted(boolean billPrinted) {
        this.billPrinted = billPrinted;
    }

    public StackPane getRoot() {
        return root;
    }

    /**
     * Setting the root here bypasses getScreen's rule of keeping the first root it is given; later
     * getScreen calls with a null root use this one.
     */
    public void setRoot(StackPane root) {
        this.root = root;
    }

    /** The program's texts (locale_sr); the till's start sets none, so the first call loads them. */
    public ResourceBundle getBundle() {
        // Cached after the first call, and loader passes it to the views loaded from then on.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("locale", new java.util.Locale("sr"));
        }
        return bundle;
    }

    /**
     * loader hands this bundle to each view loaded afterwards.
     */
    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Fixed at construction, with the codes listed at the constructor.
     */
    public int getVrstaPrograma() {
        return vrstaPrograma;
    }
}
