/*
 * Drives the retail payment screen. It gathers the amount tendered for one bill, either under a
 * single payment method or split across seven amount columns in combined mode, and then posts the
 * bill. Keyboard keys and on-screen buttons feed a shared text buffer, which is parsed with the
 * locale number format into the per-column amount fields, while ostatak tracks what is still
 * unpaid and labelKusur shows change. postButtonClick validates those fields, runs the tin,
 * advance and buyer dialogs, writes the bill through Bill.writeBill, requests a fiscal invoice
 * when the driver is Lpfr, prints A4 reports or hands thermal printing to a worker thread, and
 * records payments, loyalty, gift card and reservation changes. setScreenParent has to run before
 * init, and init resets every amount field and picks the bill that posting later reads.
 */
package rs.dorvenor.master.controller.trgovina;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_ITEMS_LINE;
import functions.rfc.sap.document.sap_com.client.SaleClient;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.print.PrintService;
import javax.xml.rpc.holders.StringHolder;

import rs.dorvenor.enums.FiscalPrinterDriver;
import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.PosPrint.ESCPosPrint;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.CustomerDispaly;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.DocumentPayCard;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.PayCard;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Present;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.Protel;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.TaxExampt;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.document.ReportMapModel;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyLimit;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonVatType;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.fical.FiscalPrintFLink;
import rs.dorvenor.master.fical.FiscalPrinter;
import rs.dorvenor.master.fical.Izvestaji;
import rs.dorvenor.master.fical.XmlBill;
import rs.dorvenor.master.invoice.dto.Invoice;
import rs.dorvenor.master.invoice.dto.InvoiceApi;
import rs.dorvenor.master.invoice.dto.InvoiceDto;
import rs.dorvenor.master.newFiscalization.badrequest.BadRequestHandler;
import rs.dorvenor.master.newFiscalization.badrequest.ModelState;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceRequest;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.Payment;
import rs.dorvenor.master.newFiscalization.print.A4PrintUtils;
import rs.dorvenor.master.newFiscalization.print.BillFooter;
import rs.dorvenor.master.newFiscalization.print.BillPrint;
import rs.dorvenor.master.newFiscalization.print.JasperPrintBill;
import rs.dorvenor.master.newFiscalization.print.JasperStarter;
import rs.dorvenor.master.utility.NPrintUtil;

public class PaymentTrgovinaController implements ControlledScreen {

    /**
     * Writes to the shared "global" java.util.logging logger, so these messages reach whatever
     * handlers that logger has; a good part of the diagnostic output in this class goes to
     * System.out instead.
     */
    private static final Logger LOGGER = java.util.logging.Logger.getLogger("global");

    /**
     * Set once in setScreenParent and dereferenced by nearly every method here for settings, the
     * database connection, the bill list and screen switching, so setScreenParent must be called
     * before init or any handler.
     */
    private ScreensController controller;

    /**
     * Entry buffer holding the amount as typed, in the default locale's number format. The numpad
     * and keyboard handlers append to it and parse it with numberFormat after every key.
     * combinedButtonClick seeds it with the placeholder "0" plus separator plus "00", and the
     * combined column handlers overwrite it with the formatted amount they assign, so typing
     * continues from that value.
     */
    private String stringValue = "";

    private Timeline timerSat;

    /**
     * Default-locale number format cast to DecimalFormat so its separator symbols can be read.
     * init fixes it to exactly two fraction digits with grouping. It both parses typed text and
     * formats every label, so the locale's decimal separator decides which character the numpad
     * inserts; in a locale with comma decimals and period grouping, 1234.5 is shown as 1.234,50.
     */
    private DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getNumberInstance();

    private final SimpleDateFormat formatClock = new SimpleDateFormat("HH:mm:ss");

    /**
     * Amount due for the bill. init loads it from the bill's final discounted sum. Posting may
     * replace it with a sum recomputed after a buyer discount, with the amount typed in the
     * advance dialog, or with the sum returned by Document.findByAvans for a final bill, and it is
     * zeroed once posting finishes.
     */
    private double ukupno = 0;
    /**
     * Amount tendered. In single-method mode it is the parsed buffer, and labelKusur shows
     * uplaceno minus ukupno, so tendering 2000 against 1350 shows 650. Selecting any method other
     * than cash sets it equal to ukupno. Posting stores it as the bill's paid amount.
     */
    private double uplaceno = 0;
    /**
     * Ratio of item discounts to the bill's discounted sum, computed in init; getDiscountInRSD
     * first writes the summed item discount into this same field before init divides it. For 150
     * of item discounts on a discounted sum of 1350 the field ends near 0.111, and a zero sum
     * gives an infinite or NaN result because the division is on doubles. insertPrijemnice copies
     * it into the receipt document.
     */
    private double discount = 0;
    /**
     * Amounts entered per payment column, chosen by selectedPaymentMethod: 0 gotovina (CASH), 1
     * kartica (CARD), 2 cek (CHECK), 3 vaucer (Voucher), 4 instant (MobileMoney), 5 ostalo (Other)
     * and 6 prenos (WireTransfer), matching the codes mapped in toggleButtonClick. In combined
     * mode ostatak is recomputed from these on every keystroke, and posting turns the non-zero
     * ones into separate payment rows.
     */
    private double gotovina = 0;
    private double kartica = 0;
    private double cek = 0;
    /**
     * Sent under the WireTransfer key by getPayments when positive; posting zeroes it for every
     * single-method code except CASH.
     */
    private double faktura = 0;
    private double vaucer = 0;
    private double instant = 0;
    private double ostalo = 0;
    private double virman = 0;
    /**
     * Unpaid remainder in combined mode: ukupno minus every column amount, recomputed by the
     * keypad handlers. Clicking a column while other columns hold amounts moves the current
     * remainder into that column and zeroes it. postButtonClick refuses a combined payment while
     * it is non-zero, so a total of 1000 with 600 cash and 300 card leaves 100 and blocks posting.
     */
    private double ostatak = 0;
    /**
     * Column 6 amount. Besides the column role it also feeds the FLink payment map and overrides
     * faktura under the WireTransfer key in getPayments; runTask zeroes it when the progress
     * window opens.
     */
    private double prenos = 0;
    String BI = "";// broj internog dokumenta
    /**
     * Slip number typed in the dialog opened by a pay card button. The dialog appears only while
     * this is empty, so later pay card clicks reuse it until init clears it; when non-empty, the
     * print worker stores it on the document and inserts a DocumentPayCard row.
     */
    String payCardSlipNumber = "";
    /**
     * Cash amount reported to getPayments under the "Cash" key. A single CASH payment sets it to
     * the larger of tendered and due, a COMBINED payment to the cash column, and posting clears it
     * right after copying it for the print worker.
     */
    double cashPayment;
    /**
     * Index of the amount column the keypad writes to, with -1 meaning none. toggleButtonClick
     * sets it from the method code, the column click handlers set their own index, init sets 0
     * when paymentButton0 is selected, and the thermal print path resets it to -1.
     */
    private int selectedPaymentMethod = -1;

    /**
     * The bill being paid, taken from controller's bill list at the active index in init, falling
     * back to the first bill when that index is out of range. Several posting steps read the same
     * kind of data through controller.getCurrentBill().
     */
    private Bill currentActiveBill;
    /**
     * Maps positions 0 to 9 onto paymentButton0 to paymentButton9 for keyboard selection; it is
     * rebuilt by insertToggleButtonForSelection on every init, and selectToggleButton walks all of
     * its entries for each letter key.
     */
    private HashMap<Integer, Object> hm;
    /**
     * Set when the chosen payment method has code ODPL; in that case the bill is given the CHECK
     * method instead of the ODPL one.
     */
    boolean odpl = false;
    private ArrayList<RoundItem> averageListItems = new ArrayList<>();//stavke poslednje ture, koriste se za racunanje srednje nabavne cene ako je podesavanjem to zahtevano

    /**
     * Client for the external sale call made in saleInSAP, which posting uses only when KWSActive
     * is true.
     */
    private SaleClient saleClient = new SaleClient();
    /**
     * Products of the bill's first round, rebuilt at each post when KWSActive is true; the
     * external sale call sends them, and insertDetaljaPrijemnice turns each one into a receipt
     * line with quantity 1.
     */
    ArrayList<Product> productsForSAP = new ArrayList<>();
    /**
     * Receipt document value returned by the external sale call; insertPrijemnice saves it as the
     * receipt's external number. It is not reset between posts, so a failed call leaves the
     * previous value in place.
     */
    String receiptDocumentFromSAP = "";
    /**
     * While false, posting sends the Lpfr invoice request and the thermal print step in the worker
     * runs; the posting paths set it back to false when they finish.
     */
    private Boolean efaktura = false;

    /**
     * Holds only the buttons whose methods are WireTransfer or PROF, plus stampaGotovinskog,
     * making those mutually exclusive; the other payment buttons stay outside any group and are
     * deselected by hand in toggleButtonClick and selectToggleButton.
     */
    private ToggleGroup paymentMethodToggleGroup = new ToggleGroup();
    /**
     * Makes the pay card buttons filled by fillPayCardButtons mutually exclusive.
     */
    private ToggleGroup payCardToggleGroup = new ToggleGroup();
    /**
     * Fiscal printer driver read from settings in init. Lpfr sends an InvoiceRequest and prints
     * from the returned data, FLink hands the amounts to FiscalPrintFLink in the print worker, and
     * any other value skips both.
     */
    private FiscalPrinterDriver fpd;
    /**
     * Last Lpfr request, its response and its body. postButtonClick fills them, and getBillFooter,
     * the A4 reports, Bill.updateDocument and the print worker read them afterwards, so they must
     * be set before those steps run.
     */
    private InvoiceRequest request;
    private InvoiceResponse response;
    private InvoiceBody body;
    /**
     * Invoice type for the Lpfr request. init sets SALE_TRAINING or SALE_NORMAL from training
     * mode, and postButtonClick switches it to SALE_PROFORMA, AVANS, REFUND_AVANS or back to
     * SALE_NORMAL according to the option toggles, later checks overriding earlier ones. The A4
     * reports compare its name with "Predračun" to decide banners and whether amounts are blanked.
     */
    private InvoiceType invoiceType;
    /**
     * Value returned by the buyer dialogs opened for stampaGotovinskog or avans; cleared at the
     * start of each post and sent as the request's buyer id unless a passport number replaces it.
     */
    private String tin;
    /**
     * Amount typed in the advance dialog, kept as text and parsed with Double.valueOf where used.
     * For a final bill it is replaced with the reference sum; together with refNumber it replaces
     * ukupno, and together with avanstin it replaces every amount in the payment map sent with the
     * Lpfr request.
     */
    private String ukupanIznosAvansa;
    /**
     * Reference from the advance dialog. Posting checks it with the Document.findByRefNumber
     * lookups, passes it to setLprfBroj on the request, and for a refund stores it with
     * Bill.updateDocumentRef.
     */
    private String refNumber;
    /**
     * Marker returned by the tin dialog. The value "predracun" turns the request into a proforma,
     * and any non-null value skips buyer selection for WireTransfer; it is cleared at several
     * points during posting.
     */
    private String predracun;
    /**
     * Advance mode from the advance dialog: "avanstin" selects the AVANS invoice type,
     * "refundacija" REFUND_AVANS, and "konacniracun" SALE_NORMAL with the reference attached; null
     * when no advance is involved. It is passed to Bill.writeBill and Bill.updateDocument and
     * cleared after posting.
     */
    String avanstin;
    /**
     * Filled from the refaction dialog, identification also from the tin dialog; passport becomes
     * the buyer id, overriding tin, and identification becomes the buyer cost center id.
     */
    private String passport;
    private String identification;
    /**
     * Flags from the print.A4, invoice.A4 and profaktura.A4 settings, read in init; they pick
     * which A4 report posting prints and whether the print worker skips the thermal receipt.
     */
    private boolean printA4;
    private boolean inoiceA4;
    private boolean profakturaA4;
    /**
     * Read from "KWS.aktivan" in setScreenParent only; when true, posting makes the external sale
     * call first and afterwards inserts a Prijemnica with one detail line per product.
     */
    private boolean KWSActive;
    /**
     * Both read in init; brojKopijaRacuna comes from "broj.kopija.otpremnica" and sets how many A4
     * copies a WireTransfer invoice prints, one when it is empty.
     */
    private String napomenaSettings;
    private String brojKopijaRacuna;

    /**
     * Mirror the proforma and avans toggles. Before the bill is written, selectedAvans rewrites
     * the in-memory payment method code to AVANS and selectedPredracun rewrites it to PROF.
     */
    boolean selectedPredracun;
    boolean selectedAvans = false;

    /**
     * Root of the scene; every dialog and alert here uses its window as owner, so the screen must
     * already be shown when any handler runs.
     */
    @FXML
    BorderPane rootPane;
    //toggle dugmici
    @FXML
    ToggleButton paymentButton0;
    /**
     * paymentButton0 to paymentButton9 show payment methods in a rotated order: fillPaymentButton
     * puts list entry 0 on paymentButton9 and entries 1 to 9 on paymentButton0 to paymentButton8,
     * so paymentButton0 shows the second method from PaymentMethod.getList.
     */
    @FXML
    ToggleButton paymentButton1;
    @FXML
    ToggleButton paymentButton2;
    @FXML
    ToggleButton paymentButton3;
    @FXML
    ToggleButton paymentButton4;
    @FXML
    ToggleButton paymentButton5;
    @FXML
    ToggleButton paymentButton6;
    @FXML
    ToggleButton paymentButton7;
    @FXML
    ToggleButton paymentButton8;
    @FXML
    ToggleButton paymentButton9;
    /**
     * The pay card buttons, including refaction, show the active pay cards, up to eight of them.
     * cPaymentButton7 selected with text marks the bill in Bill.writeBill, and cPaymentButton6 or
     * cPaymentButton7 selected keeps the print worker from starting.
     */
    @FXML
    ToggleButton cPaymentButton0;
    @FXML
    ToggleButton cPaymentButton1;
    @FXML
    ToggleButton cPaymentButton2;
    @FXML
    ToggleButton cPaymentButton3;
    /**
     * Occupies the fifth pay card slot, so its text is the fifth active pay card's name; when it
     * is selected at posting, the passport dialog opens.
     */
    @FXML
    ToggleButton refaction;
    @FXML
    ToggleButton cPaymentButton5;
    @FXML
    ToggleButton cPaymentButton6;
    @FXML
    ToggleButton cPaymentButton7;
    @FXML
    ToggleButton cPaymentButton8;
    @FXML
    ToggleButton cPaymentButton9;
    //kraj toggle dugmica
    @FXML
    ToggleButton combinedButton;
    /**
     * stampaGotovinskog, proforma, avans and refaction are option toggles whose handlers clear
     * each other. When selected, stampaGotovinskog asks for tin if the bill has no buyer, lets
     * WireTransfer posting continue without one, and makes the tendered amount equal the due
     * amount in those paths.
     */
    @FXML
    ToggleButton stampaGotovinskog;
    /**
     * When selected at posting, the Lpfr request becomes SALE_PROFORMA and the bill's method
     * becomes PROF; posting deselects it afterwards.
     */
    @FXML
    ToggleButton proforma;
    /**
     * When selected at posting, opens the advance dialog and, unless the mode is "konacniracun",
     * makes the request AVANS or REFUND_AVANS.
     */
    @FXML
    ToggleButton avans;
    //numpad
    @FXML
    Button numpad0;
    @FXML
    Button numpad1;
    @FXML
    Button numpad2;
    @FXML
    Button numpad3;
    @FXML
    Button numpad4;
    @FXML
    Button numpad5;
    @FXML
    Button numpad6;
    @FXML
    Button numpad7;
    @FXML
    Button numpad8;
    @FXML
    Button numpad9;
    /**
     * Inserts the locale's decimal separator taken from numberFormat, not a fixed character.
     */
    @FXML
    Button numpadDecimal;
    /**
     * The only numpad key exempt from the two-decimal limit in numButtonClick, so digits can still
     * be deleted once two decimals are typed.
     */
    @FXML
    Button numpadDel;
    @FXML
    Button cancelButton;
    @FXML
    Button postButton;
    /**
     * Holds the seven column amount labels; combinedButtonClick shows it when combined mode is on,
     * and at posting its visibility decides whether the single-method switch fills the columns
     * from ukupno.
     */
    @FXML
    VBox combinedPane;
    @FXML
    Label clockLabel;
    @FXML
    Label lokacijaLabel;
    @FXML
    Label userLabel;
    @FXML
    Label labelUplaceno;
    /**
     * Shows uplaceno minus ukupno after each keystroke, so it is negative while the tendered
     * amount is short; toggleButtonClick shows zero here for non-cash methods and the full total
     * for cash.
     */
    @FXML
    Label labelKusur;
    @FXML
    Label labelUkupno;
    @FXML
    Label labelPerson;
    @FXML
    Label labelDiscount;
    @FXML
    Label labelGotovina;
    @FXML
    Label labelGotovinaValue;
    @FXML
    Label labelPrenosValue;
    @FXML
    Label Value;
    @FXML
    Label labelKarticaValue;
    @FXML
    Label labelCek;
    @FXML
    Label labelCekValue;
    @FXML
    Label labelVirman;
    @FXML
    Label labelVoucherValue;
    @FXML
    Label labelInstantValue;
    @FXML
    Label labelOtherValue;
    @FXML
    Label labelOstatak;
    /**
     * Remaining unpaid amount in combined mode; the keypad handlers refresh it only when the
     * selected column index is above zero.
     */
    @FXML
    Label labelOstatakValue;
    @FXML
    Label printBillLabel;

    @FXML
    GridPane gridPane;
    @FXML
    GridPane gridPaneToggleButton;
    @FXML
    GridPane cToggleButtonGridPane;
    @FXML
    ProgressIndicator billProgressIndicator;

    /**
     * Stores the screen controller and reads the "KWS.aktivan" flag once; init does not re-read
     * it, so a changed setting takes effect only when this is called again.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
        KWSActive = Boolean.parseBoolean(controller.getSettings().getActualByName("KWS.aktivan"));
    }

    /**
     * Accepts no parameter; the bill to pay comes from controller's bill list in init instead.
     */
    @Override
    public void setParameter(Object parameter) {}

    /**
     * Returns null; the screen passes no result back through this interface method.
     */
    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Prepares the screen for a new payment: resets every amount and the buffer, selects the
     * active bill, fills the method and pay card buttons, shows totals, defaults the method to
     * cash when none is set and registers the keyboard handler. Settings and button texts are read
     * again on every call.
     */
    @Override
    public void init() {
        selectedToggleButton = 0;
        BI = "";
        payCardSlipNumber = "";
        cashPayment = 0;
        timerSat = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                clockLabel.setText(formatClock.format(new Date()));
            }
        }));
        timerSat.setCycleCount(Animation.INDEFINITE);//Clock ide bez prekida
        timerSat.play();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(true);
        //u trening modu se koristi InvoiceType za obuku
        if (controller.getSettings().isTrainingMode()){
            invoiceType = InvoiceType.SALE_TRAINING;
        }else {
            invoiceType = InvoiceType.SALE_NORMAL;
        }

        fpd = controller.getSettings().getFpDriver();
        ukupno = 0;
        uplaceno = 0;
        discount = 0;
        gotovina = 0;
        kartica = 0;
        cek = 0;
        faktura = 0;
        vaucer = 0;
        instant = 0;
        ostalo = 0;
        virman = 0;
        ostatak = 0;
        stringValue = "";
        prenos = 0;

        LOGGER.info("Prenos je "+prenos);
        // Falls back to the first bill when the active index is out of range; with an empty bill
        // list the fallback get(0) throws as well and init stops.
        try {
            currentActiveBill = controller.getBillList().get(controller.getActiveBill());
        } catch (IndexOutOfBoundsException e) {
            currentActiveBill = controller.getBillList().get(0);
        }

        printA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("print.A4"));
        inoiceA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("invoice.A4"));
        profakturaA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("profaktura.A4"));
        napomenaSettings = Settings.getValue(controller, "napomena.faktura");
        brojKopijaRacuna = Settings.getValue(controller, "broj.kopija.otpremnica");
        // Buttons are filled before the default-method check below, because a method flagged as
        // default makes fillPaymentMethodButtons select its button and assign it to the bill, so
        // the CASH fallback applies only when the bill still has no method after that.
        fillPaymentMethodButtons();
        fillPayCardButtons();

        // Only the first round's items enter the numerator, while the divisor is the whole bill's
        // discounted sum.
        discount = getDiscountInRSD(currentActiveBill.getRoundList().get(0).getItemList()) / currentActiveBill.getSumWithDiscout();
        ukupno = currentActiveBill.getFinalSumWithDiscout();
        labelUkupno.setText(numberFormat.format(ukupno));
        labelKusur.setText(numberFormat.format(ostatak));
        if ("true".equals(controller.getSettings().getLCD())) {//Ukoliko je podesenjem odabrano da se racuni prikazuju na Lcd
            CustomerDispaly customerDispaly = new CustomerDispaly();
            customerDispaly.setName("Ukupno: " + labelUkupno.getText());
            customerDispaly.setChange("Kusur: " + labelKusur.getText());
            CustomerDispaly.call(customerDispaly);
        }
        labelUplaceno.setText(numberFormat.format(uplaceno));
        labelGotovinaValue.setText(numberFormat.format(gotovina));
        labelKarticaValue.setText(numberFormat.format(kartica));
        labelCekValue.setText(numberFormat.format(cek));
        labelVoucherValue.setText(numberFormat.format(vaucer));
        labelInstantValue.setText(numberFormat.format(instant));
        labelOtherValue.setText(numberFormat.format(ostalo));
        labelPrenosValue.setText(numberFormat.format(prenos));
        // A bill without a buyer throws NullPointerException on the name lookup, which is caught
        // to leave the buyer label empty.
        try {
            labelPerson.setText(currentActiveBill.getPerson().getFirstLastName());//dohvata ime i prezime kupca
        } catch (NullPointerException e) {
            labelPerson.setText("");
        }
        labelDiscount.setText(numberFormat.format(currentActiveBill.getDiscountBillPercent()) + " %");
        userLabel.setText(controller.getUser().getUserName()); //dohvata username
        lokacijaLabel.setText(controller.getPointOfSale().getName()); //dohvata maticnu lokaciju
        clockLabel.setText(formatClock.format(new Date()));//postavlja trenutno vreme
        if (currentActiveBill.getPaymentMethod() == null) {
            currentActiveBill.setPaymentMethod(PaymentMethod.getByCode("CASH", controller.getSettings().getConnection()));//Postavlja Gotovinu kao default
            paymentButton0.setSelected(true);
        }

        // Cash becomes the keypad column only when paymentButton0 is selected, which happens when
        // the second method in the list is flagged default or when the line above assigned CASH.
        if (paymentButton0.isSelected()) {
            selectedPaymentMethod = 0;
            labelGotovinaValue.getStyleClass().add("backGroundGreen"); //i dodeli zeleni background odabranom
        }
        combinedButton.setSelected(false);
        combinedPane.setVisible(false);
        insertToggleButtonForSelection();
        // Removing before adding keeps a single registration of eventHandlerPayment on gridPane,
        // since init runs again for each payment and the same handler instance would otherwise
        // fire once for every earlier call.
        gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandlerPayment);
        gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandlerPayment);
    }

    /**
     * Rebuilds the key-navigation map on each init; UP and DOWN in selectToggleButton move through
     * it by position, and letter keys scan all ten entries.
     */
    private void insertToggleButtonForSelection() {
        hm = new HashMap<>();

        hm.put(0,paymentButton0);
        hm.put(1,paymentButton1);
        hm.put(2,paymentButton2);
        hm.put(3,paymentButton3);
        hm.put(4,paymentButton4);
        hm.put(5,paymentButton5);
        hm.put(6,paymentButton6);
        hm.put(7,paymentButton7);
        hm.put(8,paymentButton8);
        hm.put(9,paymentButton9);

    }

    //Ukupan popust stavki u dinarima
    private double getDiscountInRSD (ArrayList<RoundItem> ri){
        // Sums price times discount percentage times quantity over the given items and rounds to
        // two decimals with Settings.round: items priced 200 at 10 percent with quantity 3 add 200
        // × 0.10 × 3 = 60, and an empty list gives 0. The unrounded total is left in the discount
        // field, which init then overwrites with the ratio.
        discount = 0;
        for (int i = 0; i < ri.size(); i++) {
            double pPrice = ri.get(i).getProductDepartment().getProduct().getPrice();
            double pDiscount = ri.get(i).getProductDepartment().getProduct().getDiscount() / 100;
            double pQuantity = ri.get(i).getQuantity();
            discount += pPrice * pDiscount * pQuantity;
        }
        return Settings.round(discount,2);
    }
    /**
     * Position in hm of the button reached with UP and DOWN; it starts at 0 on init and stays
     * between 0 and hm.size() minus 1, which is 9 with ten buttons. Letter keys do not move it.
     */
    int selectedToggleButton=0;
    /**
     * Routes keys pressed on gridPane: the letters P, G, C, O, F, K and the UP and DOWN arrows go
     * to selectToggleButton; digits, BACK_SPACE, DECIMAL, PERIOD and COMMA go to keyboardNumClick;
     * ENTER and every other key are ignored. Only the letter and arrow path consumes the event.
     */
    EventHandler<KeyEvent> eventHandlerPayment = new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent key) {
            switch (key.getCode()) {
                case ENTER:
                    break;
                case P:
                    selectToggleButton(key);
                    break;
                case G:
                    selectToggleButton(key);
                    break;
                case C:
                    selectToggleButton(key);
                    break;
                case O:
                    selectToggleButton(key);
                    break;
                case F:
                    selectToggleButton(key);
                    break;
                case K:
                    selectToggleButton(key);
                    break;
                case UP:
                    selectToggleButton(key);
                    break;
                case DOWN:
                    selectToggleButton(key);
                    break;
                case BACK_SPACE:
                    keyboardNumClick(key);
                    break;
                case DECIMAL:
                    keyboardNumClick(key);
                    break;
                case PERIOD:
                    keyboardNumClick(key);
                    break;
                case COMMA:
                    keyboardNumClick(key);
                    break;
                default:
                    if (key.getCode().isDigitKey()) {
                        keyboardNumClick(key);
                    }
                    break;
            }
        }
    };
    /**
     * Id returned by Bill.writeBill for the current post; the payment rows, reports, loyalty
     * update and the print worker all use it, and the worker reads this field after the FX thread
     * has moved on.
     */
    private long documentId;
    /**
     * Pay card chosen last in toggleButtonPayCardClick; the print worker uses its percent for the
     * DocumentPayCard value and then clears it.
     */
    private PayCard payCard;
    Stage taskUpdateStage;

    /**
     * Handles letter and arrow keys. Each letter maps to one method code: K CARD, G CASH, F
     * WireTransfer, P PROF, C CHECK, O OTP. For every button in hm it looks that method up again,
     * assigns it to the current bill, and selects the button only when its trimmed text equals the
     * method's trimmed name. K and F set uplaceno to ukupno; P and C do so only on a matching
     * button. selectedPaymentMethod is not changed, so typed amounts still go to the previous
     * column.
     */
    public void selectToggleButton(KeyEvent key){
        for(Integer inter: hm.keySet()){
            boolean selectPM = false;
            ToggleButton tb=(ToggleButton) hm.get(inter);

            if(key.getCode().equals(KeyCode.K)){
                // The lookup runs inside the loop, so one K press performs a
                // PaymentMethod.getByCode query for each of the ten buttons.
                PaymentMethod pm=PaymentMethod.getByCode("CARD",controller.getSettings().getConnection());
                controller.getCurrentBill().setPaymentMethod(pm);
                if(tb.getText().trim().equals(pm.getName().trim())){
                    selectPM=true;
                }
                uplaceno = ukupno;
                labelUplaceno.setText(numberFormat.format(uplaceno));
            }
            if(key.getCode().equals(KeyCode.G)){
                PaymentMethod pm=PaymentMethod.getByCode("CASH",controller.getSettings().getConnection());
                controller.getCurrentBill().setPaymentMethod(pm);
                if(tb.getText().trim().equals(pm.getName().trim())){
                    selectPM=true;
                }
            }
            if(key.getCode().equals(KeyCode.F)){
                PaymentMethod pm=PaymentMethod.getByCode("WireTransfer",controller.getSettings().getConnection());
                controller.getCurrentBill().setPaymentMethod(pm);
                if(tb.getText().trim().equals(pm.getName().trim())){
                    selectPM=true;
                }
                uplaceno = ukupno;
                labelUplaceno.setText(numberFormat.format(uplaceno));
            }
            if(key.getCode().equals(KeyCode.P)){
                PaymentMethod pm=PaymentMethod.getByCode("PROF",controller.getSettings().getConnection());
                controller.getCurrentBill().setPaymentMethod(pm);
                if(tb.getText().trim().equals(pm.getName().trim())){
                    selectPM=true;
                    uplaceno = ukupno;
                    labelUplaceno.setText(numberFormat.format(uplaceno));
                }
            }
            if(key.getCode().equals(KeyCode.C)){
                PaymentMethod pm=PaymentMethod.getByCode("CHECK",controller.getSettings().getConnection());
                controller.getCurrentBill().setPaymentMethod(pm);
                if(tb.getText().trim().equals(pm.getName().trim())){
                    selectPM=true;
                    uplaceno = ukupno;
                    labelUplaceno.setText(numberFormat.format(uplaceno));
                }
            }
            if(key.getCode().equals(KeyCode.O)){
                PaymentMethod pm=PaymentMethod.getByCode("OTP",controller.getSettings().getConnection());
                controller.getCurrentBill().setPaymentMethod(pm);
                if(tb.getText().trim().equals(pm.getName().trim())){
                    selectPM=true;
                }
            }

            // Buttons that do not match are switched off here, including ones left selected by an
            // earlier key, so after a letter key only buttons whose text matches the method stay
            // selected.
            tb.setSelected(selectPM);
        }
        // UP moves to the next position and stops at the last one; with ten buttons, UP at
        // position 9 does nothing. The method is found by the button's text, and an ODPL method is
        // swapped for CHECK as in toggleButtonClick.
        if(key.getCode().equals(KeyCode.UP)) {

            if (selectedToggleButton < hm.size()-1){
                selectedToggleButton++;

                ToggleButton tb=(ToggleButton) hm.get(selectedToggleButton);
                PaymentMethod pm = PaymentMethod.getByName(tb.getText(), controller.getSettings().getConnection());

                if (pm.getCode().equals("ODPL")) {
                    odpl = true;
                    PaymentMethod pm1 = PaymentMethod.getByCode("CHECK", controller.getSettings().getConnection());
                    controller.getCurrentBill().setPaymentMethod(pm1);
                } else {
                    controller.getCurrentBill().setPaymentMethod(pm);
                    odpl = false;
                }
                tb.setSelected(true);
            }
        }
        // DOWN moves back one position and stops at 0; unlike UP it assigns the looked-up method
        // directly and leaves odpl unchanged.
        if(key.getCode().equals(KeyCode.DOWN)) {
            if (selectedToggleButton > 0){
                selectedToggleButton--;
                ToggleButton tb=(ToggleButton) hm.get(selectedToggleButton);

                PaymentMethod pm = PaymentMethod.getByName(tb.getText(), controller.getSettings().getConnection());

                controller.getCurrentBill().setPaymentMethod(pm);
                tb.setSelected(true);

            }
        }
        // Consuming stops the key from reaching further handlers, and focus returns to gridPane,
        // where eventHandlerPayment is registered.
        key.consume();
        gridPane.requestFocus();
    }

    /**
     * Keyboard counterpart of numButtonClick. It splits the buffer on the locale decimal separator
     * to see whether a fraction is present, appends the pressed digit or separator, handles
     * BACK_SPACE, then parses the buffer into uplaceno in single-method mode and into the selected
     * column's amount. DECIMAL, PERIOD and COMMA all insert the locale separator, whatever
     * character the key itself produces.
     */
    private void keyboardNumClick(KeyEvent key) {
        String[] red;
        String decSep = numberFormat.getDecimalFormatSymbols().getDecimalSeparator() + "";
        if (decSep.equals(".")) {
            red = stringValue.split("\\" + decSep); // Ako je decimalni separator tacka, mora se escape-ovati sa \\ (tacka je specijalni znak u regex-u)
        } else {
            red = stringValue.split(decSep);
        }
        boolean isDecimalTyped = key.getCode().equals(KeyCode.DECIMAL)
                || key.getCode().equals(KeyCode.PERIOD)
                || key.getCode().equals(KeyCode.COMMA);
        if (red.length == 1 || red.length > 1) {  // Ako je duzine 1 broj nije decimalan; ako je duzine 2 broj je decimalan; ako je duzine vece od 2, razbio je string na vise delova
            // The placeholder left by combinedButtonClick is cleared before the two-decimal check;
            // red was split from the placeholder and already has a two-digit fraction, so the
            // check's stringValue.isEmpty() test is what lets the first digit typed in combined
            // mode through.
            if (stringValue.equals("0" + decSep + "00")) {
                stringValue = "";
            }
            // za kombinovano je potrebno da je odnekuda izabran tip placanja
            if ((key.getCode().isDigitKey() || isDecimalTyped) && combinedButton.isSelected() && selectedPaymentMethod >= 0 || !combinedButton.isSelected()) {
                // Ako su u decimalnom delu stringa vec upisana 2 broja, nece se upisati novi
                if (red.length > 1 && red[1].length() >= 2 && !stringValue.isEmpty()) {
                    // Leaving here skips the parse and label updates below, so amounts stay as
                    // they were; with two decimals already in the buffer, such as 12.34 in a
                    // point-decimal locale, a further digit is ignored.
                    return;
                }
                // A separator is added only when the buffer does not already end with one, so
                // pressing comma twice after "12" leaves "12" followed by a single separator.
                if (isDecimalTyped) {
                    // decimalni separator se dodaje samo ako string vec ne zavrsava njime
                    if (!stringValue.endsWith(decSep)) {
                        stringValue = stringValue + decSep;
                    }
                } else {
                    // For digit keys KeyEvent.getText() returns the typed digit, which is appended
                    // as is.
                    stringValue = stringValue + key.getText();
                }
            }
        }
        System.out.println("stringValue.length() " + stringValue.length());
        System.out.println("stringValue " + stringValue);
        if (key.getCode() == KeyCode.BACK_SPACE) {
            if (stringValue.length() > 0) {
                // Provera decimalnog dela
                if (red.length > 1 && red[1].length() >= 2) {
                    if (red[1].equals("00")) {
                        stringValue = stringValue.substring(0, stringValue.length() - 4);
                    } else {
                        stringValue = stringValue.substring(0, stringValue.length() - 1);
                    }
                } else {
                    if (stringValue.endsWith(".")) {
                        stringValue = stringValue.substring(0, stringValue.length() - 2);
                    } else {
                        stringValue = stringValue.substring(0, stringValue.length() - 1);
                    }
                }
                // Trimming a trailing separator after a delete leaves a plain integer such as "12"
                // instead of "12" followed by the separator; both parse to the same value.
                if (stringValue.endsWith(decSep)) {
                    stringValue = stringValue.substring(0, stringValue.length() - 1);
                }
            }
        }
        // In single-method mode the buffer always drives uplaceno. An empty or unparseable buffer
        // falls back to parsing the literal "0,00", which yields zero whether the locale uses the
        // comma for decimals or for grouping.
        if (!combinedButton.isSelected()) {
            try {
                uplaceno = numberFormat.parse(stringValue).doubleValue();
            } catch (ParseException e1) {
                try {
                    uplaceno = numberFormat.parse("0,00").doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            labelUplaceno.setText(numberFormat.format(uplaceno));
            labelKusur.setText(numberFormat.format(uplaceno - ukupno));
        }
        if (selectedPaymentMethod == 0) {
            try {
                if(stringValue.equals("")){
                    gotovina = numberFormat.parse("0,00").doubleValue();
                } else {
                    gotovina = numberFormat.parse(stringValue).doubleValue();
                }
                try{
                    if (controller.getCurrentBill().getGiftCard().getAmount() != new BigDecimal(0)){
                        ostatak = uplaceno - ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
                    } else {
                        ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
                    }

                }catch (NullPointerException e){
                    // A bill with no gift card throws NullPointerException on getGiftCard(), and
                    // this fallback computes the plain remainder: ukupno 1000 with 400 cash and
                    // 500 card gives 100.
                    ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
                }
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            // Column labels change only in combined mode, because in single-method mode the amount
            // is shown in labelUplaceno instead.
            if (combinedButton.isSelected()) {
                labelGotovinaValue.setText(numberFormat.format(gotovina));
            }
        }

        if (selectedPaymentMethod == 1) {
            try {
                if(stringValue.equals("")){
                    kartica = numberFormat.parse("0,00").doubleValue();
                }else{
                    kartica = numberFormat.parse(stringValue).doubleValue();
                }
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelKarticaValue.setText(numberFormat.format(kartica));
            }
        }

        // Column 6 is tested before columns 2 to 5 here, but only one branch can run because each
        // compares the same index.
        if (selectedPaymentMethod == 6) {
            try {
                if(stringValue.equals("")){
                    prenos = numberFormat.parse("0,00").doubleValue();
                }else{
                    prenos = numberFormat.parse(stringValue).doubleValue();
                }
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;

            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelPrenosValue.setText(numberFormat.format(prenos));
            }
            LOGGER.info("U selectedPaymentMethod");
        }

        if (selectedPaymentMethod == 2) {
            try {
                if(stringValue.equals("")){
                    cek = numberFormat.parse("0,00").doubleValue();
                }else{
                    cek = numberFormat.parse(stringValue).doubleValue();
                }
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelCekValue.setText(numberFormat.format(cek));
            }
        }
        if (selectedPaymentMethod == 3) {
            try {
                if(stringValue.equals("")){
                    vaucer = numberFormat.parse("0,00").doubleValue();
                } else {
                    vaucer = numberFormat.parse(stringValue).doubleValue();
                }
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelVoucherValue.setText(numberFormat.format(vaucer));
            }
        }
        if (selectedPaymentMethod == 4) {
            try {
                if(stringValue.equals("")){
                    instant = numberFormat.parse("0,00").doubleValue();
                } else {
                    instant = numberFormat.parse(stringValue).doubleValue();
                }
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelInstantValue.setText(numberFormat.format(instant));
            }
        }
        if (selectedPaymentMethod == 5) {
            try {
                if(stringValue.equals("")){
                    ostalo = numberFormat.parse("0,00").doubleValue();
                } else {
                    ostalo = numberFormat.parse(stringValue).doubleValue();
                }
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelOtherValue.setText(numberFormat.format(ostalo));
            }
        }
        if (selectedPaymentMethod > 0) {
            labelOstatakValue.setText(numberFormat.format(ostatak));
        }
    }

    /**
     * On-screen numpad handler following keyboardNumClick, with three differences: numpadDel is
     * exempt from the two-decimal limit, an empty buffer becomes "0" before parsing, and the card
     * label is refreshed even outside combined mode. The pressed button is identified by comparing
     * event.getSource() with each numpad field.
     */
    @FXML
    private void numButtonClick(ActionEvent event) {
        String[] red;
        String decSep = String.valueOf(numberFormat.getDecimalFormatSymbols().getDecimalSeparator());
        if (decSep.equals(".")) {
            red = stringValue.split("\\" + decSep); // Ako je decimalni separator tacka, mora se escape-ovati sa \\ (tacka je specijalni znak u regex-u)
        } else {
            red = stringValue.split(decSep);
        }
        if (red.length == 1 || red.length > 1) {  // Ako je duzine 1 broj nije decimalan; ako je duzine 2 broj je decimalan; ako je duzine vece od 2, razbio je string na vise delova
            if (stringValue.equals("0" + decSep + "00")) {
                stringValue = "";
            }
            // za kombinovano je potrebno da je odnekuda izabran tip placanja
            if (combinedButton.isSelected() && selectedPaymentMethod >= 0 || !combinedButton.isSelected()) {
                // Ako su u decimalnom delu stringa vec upisana 2 broja, nece se upisati novi
                if (event.getSource() != numpadDel && red.length > 1 && red[1].length() >= 2 && !stringValue.isEmpty()) {
                    return;
                }
                // Each comparison is by identity with the injected button, so a source that is
                // none of these adds nothing to the buffer but still triggers the parse and label
                // refresh below.
                if (event.getSource() == numpad0) {
                    stringValue = stringValue + "0";
                }
                if (event.getSource() == numpad1) {
                    stringValue = stringValue + "1";
                }
                if (event.getSource() == numpad2) {
                    stringValue = stringValue + "2";
                }
                if (event.getSource() == numpad3) {
                    stringValue = stringValue + "3";
                }
                if (event.getSource() == numpad4) {
                    stringValue = stringValue + "4";
                }
                if (event.getSource() == numpad5) {
                    stringValue = stringValue + "5";
                }
                if (event.getSource() == numpad6) {
                    stringValue = stringValue + "6";
                }
                if (event.getSource() == numpad7) {
                    stringValue = stringValue + "7";
                }
                if (event.getSource() == numpad8) {
                    stringValue = stringValue + "8";
                }
                if (event.getSource() == numpad9) {
                    stringValue = stringValue + "9";
                }
                if (event.getSource() == numpadDecimal) {
                    stringValue = stringValue + decSep;
                }
            }
        }
        if (event.getSource() == numpadDel) {
            if (stringValue.length() > 0) {
                // Provera decimalnog dela
                if (red.length > 1 && red[1].length() >= 2) {
                    if (red[1].equals("00")) {
                        stringValue = stringValue.substring(0, stringValue.length() - 4);
                    } else {
                        stringValue = stringValue.substring(0, stringValue.length() - 1);
                    }
                } else {
                    if (stringValue.endsWith(".")) {
                        stringValue = stringValue.substring(0, stringValue.length() - 2);
                    } else {
                        stringValue = stringValue.substring(0, stringValue.length() - 1);
                    }
                }
                if (stringValue.endsWith(decSep)) {
                    stringValue = stringValue.substring(0, stringValue.length() - 1);
                }
            }
        }
        // Replacing an empty buffer with "0" means deleting the last digit shows zero tendered,
        // and the next digit appends to it: typing 5 then gives "05", which parses as 5.
        if (stringValue.equals("")) {
            stringValue = "0";
        }
        if (!combinedButton.isSelected()) {
            try {
                uplaceno = numberFormat.parse(stringValue).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            labelUplaceno.setText(numberFormat.format(uplaceno));
            labelKusur.setText(numberFormat.format(uplaceno - ukupno));
        }

        if (selectedPaymentMethod == 0) {

            try {
                gotovina = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelGotovinaValue.setText(numberFormat.format(gotovina));
            }
        }

        if (selectedPaymentMethod == 1) {
            try {
                kartica = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            labelKarticaValue.setText(numberFormat.format(kartica));
        }

        if (selectedPaymentMethod == 2) {
            try {
                cek = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelCekValue.setText(numberFormat.format(cek));
            }
        }
        if (selectedPaymentMethod == 3) {
            try {
                vaucer = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelVoucherValue.setText(numberFormat.format(vaucer));
            }
        }
        if (selectedPaymentMethod == 4) {
            try {
                instant = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelInstantValue.setText(numberFormat.format(instant));
            }
        }
        if (selectedPaymentMethod == 5) {
            try {
                ostalo = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelOtherValue.setText(numberFormat.format(ostalo));
            }
        }
        if (selectedPaymentMethod == 6) {
            try {
                prenos = numberFormat.parse(stringValue).doubleValue();
                ostatak = ukupno - gotovina - kartica - cek - vaucer - instant - ostalo - prenos;
            } catch (ParseException e) {
                Log.writeLog(controller.getUser(), "Error: " + e.getMessage(), controller.getSettings().getConnection());
                LOGGER.severe(e.getMessage());
            }
            if (combinedButton.isSelected()) {
                labelPrenosValue.setText(numberFormat.format(prenos));
            }
        }
        if (selectedPaymentMethod > 0) {
            labelOstatakValue.setText(numberFormat.format(ostatak));
        }
    }

    /**
     * Cash column click. While card, check, voucher, instant and other are all zero it only makes
     * cash the keypad column. Otherwise a non-zero remainder replaces the cash amount, ostatak
     * drops to zero and the formatted cash value goes into the buffer: with 1000 due and 600 on
     * card, the remainder is 400, so clicking cash sets gotovina to 400.
     */
    @FXML
    private void gotovinaClicked() {
        if (kartica == 0 && cek == 0 && vaucer == 0 && instant == 0 && ostalo == 0) {
            selectedPaymentMethod = 0;
            unselectCombined();
            labelGotovinaValue.getStyleClass().add("backGroundGreen");
            labelGotovinaValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                gotovina = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelGotovinaValue.setText(numberFormat.format(gotovina));
            selectedPaymentMethod = 0;
            // The buffer now holds a formatted amount with two decimals, so further digits are
            // refused until the operator deletes back into the number.
            stringValue = numberFormat.format(gotovina);
            unselectCombined();
            labelGotovinaValue.getStyleClass().add("backGroundGreen");
            labelGotovinaValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Card column click with the same pattern as gotovinaClicked; its check leaves out kartica
     * itself and prenos, so existing card or transfer amounts alone never trigger the remainder
     * branch.
     */
    @FXML
    private void karticaClicked() {
        if (gotovina == 0 && cek == 0 && vaucer == 0 && instant == 0 && ostalo == 0) {
            selectedPaymentMethod = 1;
            unselectCombined();
            labelKarticaValue.getStyleClass().add("backGroundGreen");
            labelKarticaValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                kartica = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelKarticaValue.setText(numberFormat.format(kartica));
            selectedPaymentMethod = 1;
            stringValue = numberFormat.format(kartica);
            unselectCombined();
            labelKarticaValue.getStyleClass().add("backGroundGreen");
            labelKarticaValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Check column click with the same pattern; the buffer is loaded from labelCekValue, which
     * holds the text numberFormat produced for cek just above.
     */
    @FXML
    private void cekClicked() {
        if (kartica == 0 && gotovina == 0 && vaucer == 0 && instant == 0 && ostalo == 0) {
            selectedPaymentMethod = 2;
            unselectCombined();
            labelCekValue.getStyleClass().add("backGroundGreen");
            labelCekValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                cek = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelCekValue.setText(numberFormat.format(cek));
            selectedPaymentMethod = 2;
            stringValue = labelCekValue.getText();
            unselectCombined();
            labelCekValue.getStyleClass().add("backGroundGreen");
            labelCekValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Voucher column click with the same pattern for column index 3; its check leaves out vaucer
     * and prenos.
     */
    @FXML
    private void voucherClicked() {
        if (kartica == 0 && cek == 0 && gotovina == 0 && instant == 0 && ostalo == 0) {
            selectedPaymentMethod = 3;
            unselectCombined();
            labelVoucherValue.getStyleClass().add("backGroundGreen");
            labelVoucherValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                vaucer = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelVoucherValue.setText(numberFormat.format(vaucer));
            selectedPaymentMethod = 3;
            stringValue = labelVoucherValue.getText();
            unselectCombined();
            labelVoucherValue.getStyleClass().add("backGroundGreen");
            labelVoucherValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Column index 4 click with the same pattern; its check leaves out instant and prenos.
     */
    @FXML
    private void instantClicked() {
        if (kartica == 0 && cek == 0 && gotovina == 0 && vaucer == 0 && ostalo == 0) {
            selectedPaymentMethod = 4;
            unselectCombined();
            labelInstantValue.getStyleClass().add("backGroundGreen");
            labelInstantValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                instant = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelInstantValue.setText(numberFormat.format(instant));
            selectedPaymentMethod = 4;
            stringValue = labelInstantValue.getText();
            unselectCombined();
            labelInstantValue.getStyleClass().add("backGroundGreen");
            labelInstantValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Column index 5 click with the same pattern; its check leaves out ostalo and prenos.
     */
    @FXML
    private void otherClicked() {
        if (kartica == 0 && cek == 0 && gotovina == 0 && vaucer == 0 && instant == 0) {
            selectedPaymentMethod = 5;
            unselectCombined();
            labelOtherValue.getStyleClass().add("backGroundGreen");
            labelOtherValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                ostalo = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelOtherValue.setText(numberFormat.format(ostalo));
            selectedPaymentMethod = 5;
            stringValue = labelOtherValue.getText();
            unselectCombined();
            labelOtherValue.getStyleClass().add("backGroundGreen");
            labelOtherValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Clears the green highlight from all seven column labels and marks them transparent; each
     * column click handler calls it before re-highlighting its own label, so after such a click
     * only that label is green.
     */
    private void unselectCombined() {
        labelGotovinaValue.getStyleClass().remove("backGroundGreen");
        labelPrenosValue.getStyleClass().remove("backGroundGreen");
        labelKarticaValue.getStyleClass().remove("backGroundGreen");
        labelCekValue.getStyleClass().remove("backGroundGreen");
        labelVoucherValue.getStyleClass().remove("backGroundGreen");
        labelInstantValue.getStyleClass().remove("backGroundGreen");
        labelOtherValue.getStyleClass().remove("backGroundGreen");
        labelPrenosValue.getStyleClass().add("backGroundTransparent");
        labelGotovinaValue.getStyleClass().add("backGroundTransparent");
        labelKarticaValue.getStyleClass().add("backGroundTransparent");
        labelCekValue.getStyleClass().add("backGroundTransparent");
        labelVoucherValue.getStyleClass().add("backGroundTransparent");
        labelInstantValue.getStyleClass().add("backGroundTransparent");
        labelOtherValue.getStyleClass().add("backGroundTransparent");
    }

    /**
     * Records the logout, clears the grouped method selection and highlights, drops the user and
     * replaces the bill list with an empty one, so unpaid bills are discarded before the login
     * screen is shown.
     */
    @FXML
    public void logout() {
        Log.logOut(controller.getUser().getUserID(), controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());
        if (paymentMethodToggleGroup.getSelectedToggle() != null) {
            paymentMethodToggleGroup.getSelectedToggle().setSelected(false);
        }
        unselectCombined();
        controller.setUser(null);
        controller.setBillList(new ArrayList<Bill>());
        controller.getScreen(ScreensController.SCREEN_LOGIN, controller.getRoot(), ScreensController.SCREEN_PAYMENT);
    }

    /**
     * Pay card button handler: looks the PayCard up by the button's trimmed text and asks for a
     * slip number only while none is stored. Confirming stores the dialog's "slipNumber" entry;
     * cancelling deselects the button, but payCard keeps the looked-up card.
     */
    @FXML
    public void toggleButtonPayCardClick(ActionEvent event) {
        ToggleButton button = (ToggleButton) event.getSource();
        button.setSelected(true);
        payCard = PayCard.getByName(controller, button.getText().trim());
        HashMap<String, Object> hMap = new HashMap<>();
        if (payCardSlipNumber == null || payCardSlipNumber.equals("")) {
            hMap.put("controller", controller);
            hMap.put("title", "Broj slipa");
            hMap.put("notice", "Unesite broj slipa: ");
            int result = controller.showModalDialog("payCardSlipNumber",
                    ScreensController.DIALOG_SLIP_NUMBER_INPUT, hMap, rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK) {
                payCardSlipNumber = (String) hMap.get("slipNumber");
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Payment method button handler. The method is found by the button text, and its code picks
     * the keypad column and highlights that label. Non-cash codes set tendered equal to due, show
     * zero change, clear the buffer and enable the pay card grid, while CASH resets tendered to
     * zero. A NullPointerException anywhere in here is swallowed, leaving whatever changes were
     * already made.
     */
    @FXML
    public void toggleButtonClick(ActionEvent event) {
        ToggleButton button = (ToggleButton) event.getSource();
        button.setSelected(true);

        try {
            if (!button.getText().equals("")) {
                PaymentMethod pm = PaymentMethod.getByName(button.getText(), controller.getSettings().getConnection());
                System.out.println("pm.getCode() " + pm.getCode());
                switch (pm.getCode()) {
                    case "CASH":
                        selectedPaymentMethod = 0;
                        labelGotovinaValue.getStyleClass().add("backGroundGreen");
                        break;
                    case "CARD":
                        selectedPaymentMethod = 1;
                        labelKarticaValue.getStyleClass().add("backGroundGreen");
                        break;
                    case "CHECK":
                        selectedPaymentMethod = 2;
                        labelCekValue.getStyleClass().add("backGroundGreen");
                        break;
                    case "WireTransfer":
                        selectedPaymentMethod = 6;
                        labelPrenosValue.getStyleClass().add("backGroundGreen");
                        break;
                    case "Voucher":
                        selectedPaymentMethod = 3;
                        labelVoucherValue.getStyleClass().add("backGroundGreen");
                        proforma.setSelected(false);
                        break;
                    case "MobileMoney":
                        selectedPaymentMethod = 4;
                        labelInstantValue.getStyleClass().add("backGroundGreen");
                        proforma.setSelected(false);
                        break;
                    case "Other":
                        selectedPaymentMethod = 5;
                        labelOtherValue.getStyleClass().add("backGroundGreen");
                        proforma.setSelected(false);
                        break;
                }

                // With 1350 due, choosing CARD shows 1350 tendered and 0 change, while choosing
                // CASH shows 0 tendered and 1350 in the change label until an amount is typed.
                if (!pm.getCode().equals("CASH")) {
                    uplaceno = ukupno;
                    labelUplaceno.setText(numberFormat.format(uplaceno));
                    labelKusur.setText(numberFormat.format(0));
                    stringValue = "";
                    cToggleButtonGridPane.setDisable(false);
                } else {
                    uplaceno = 0;
                    labelUplaceno.setText(numberFormat.format(0));
                    labelKusur.setText(numberFormat.format(ukupno));
                }
                // An ODPL method puts CHECK on the bill and sets odpl; every other code is
                // assigned as looked up.
                if (pm.getCode().trim().equals("ODPL")) {
                    odpl = true;
                    PaymentMethod pm1 = PaymentMethod.getByCode("CHECK", controller.getSettings().getConnection());
                    controller.getCurrentBill().setPaymentMethod(pm1);
                } else {
                    odpl = false;
                    controller.getCurrentBill().setPaymentMethod(pm);
                }

                if (pm.getCode().trim().equals("PON")) {
                    controller.getCurrentBill().setPaymentMethod(pm);
                }
                // WireTransfer and PROF deselect the loose payment buttons by hand, since those
                // sit outside the toggle group; other codes clear whatever the group has selected,
                // which can only be a WireTransfer, PROF or stampaGotovinskog button.
                if (pm.getCode().equals("WireTransfer") || pm.getCode().equals("PROF")) {
                    paymentButton0.setSelected(false);
                    paymentButton1.setSelected(false);
                    paymentButton3.setSelected(false);
                    paymentButton4.setSelected(false);
                    paymentButton5.setSelected(false);
                    paymentButton6.setSelected(false);
                    paymentButton7.setSelected(false);
                    paymentButton8.setSelected(false);
                    paymentButton9.setSelected(false);
                }else if (paymentMethodToggleGroup.getSelectedToggle() != null) {
                    paymentMethodToggleGroup.getSelectedToggle().setSelected(false);
                }

                // The selection dialog receives controller in its map, and its return value is not
                // used here.
                if (pm.isComplex()) {
                    HashMap<String, Object> hm = new HashMap<>();
                    hm.put("controller", controller);
                    controller.showModalDialog("Izbor načina plaćanja",
                        ScreensController.SCREEN_PAYMENT_METHOD_SELECTION_TRGOVINA, hm, rootPane.getScene().getWindow());
                }
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Clears the other three option toggles so refaction is the only one selected.
     */
    @FXML
    void refactionClicked(ActionEvent event) {
        stampaGotovinskog.setSelected(false);
        proforma.setSelected(false);
        avans.setSelected(false);
    }

    /**
     * Clears the other option toggles and mirrors the proforma toggle into selectedPredracun,
     * which posting reads to set the PROF code before writing.
     */
    @FXML
    void proformaSelected(ActionEvent event) {
        stampaGotovinskog.setSelected(false);
        refaction.setSelected(false);
        avans.setSelected(false);
        if(proforma.isSelected()){

            selectedPredracun = true;
        }else{
            selectedPredracun = false;
        }

    }

    /**
     * Clears the other option toggles; the stampaGotovinskog state itself is read only when
     * posting.
     */
    @FXML
    public void stampaGotovinskogClicked() {
        proforma.setSelected(false);
        refaction.setSelected(false);
        avans.setSelected(false);
        if (stampaGotovinskog.isSelected()) {
        }
    }

    /**
     * Showing the combined pane restarts the split: the remainder becomes the full due amount, the
     * cash, card, check and transfer amounts are zeroed, every column label shows 0, the buffer
     * gets the two-decimal placeholder and the bill's method becomes COMBINED. Turning combined
     * off only resets the buffer.
     */
    @FXML
    public void combinedButtonClick() {
        combinedPane.setVisible(combinedButton.isSelected());
        if (combinedButton.isSelected()) {
            ostatak = ukupno;
            gotovina = 0;
            kartica = 0;
            cek = 0;
            virman = 0;
            prenos = 0;
            stringValue = "0" + numberFormat.getDecimalFormatSymbols().getDecimalSeparator() + "00";
            labelGotovinaValue.setText(numberFormat.format(0));
            labelPrenosValue.setText(numberFormat.format(0));
            labelKarticaValue.setText(numberFormat.format(0));
            labelCekValue.setText(numberFormat.format(0));
            labelVoucherValue.setText(numberFormat.format(0));
            labelInstantValue.setText(numberFormat.format(0));
            labelOtherValue.setText(numberFormat.format(0));
            labelOstatakValue.setText(numberFormat.format(ostatak));
            controller.getCurrentBill().setPaymentMethod(PaymentMethod.getByCode("COMBINED", controller.getSettings().getConnection()));
        } else {
            stringValue = "0" + numberFormat.getDecimalFormatSymbols().getDecimalSeparator() + "00";
        }
    }

    /**
     * Leaves without posting: highlights and the grouped selection are cleared and the sales
     * screen is shown again, with the bill still in the list.
     */
    @FXML
    public void cancelButton() {
        unselectCombined();
        if (paymentMethodToggleGroup.getSelectedToggle() != null) {
            paymentMethodToggleGroup.getSelectedToggle().setSelected(false);
        }
        controller.getScreen(ScreensController.SCREEN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_PAYMENT);
    }

    /**
     * Posts the bill. It checks combined and minimum amounts, runs the tin, advance and buyer
     * dialogs, writes the bill, requests the fiscal invoice, prints, records payments, loyalty,
     * gift card and reservation changes, and ends on SCREEN_TRGOVINA or SCREEN_PEKARA. Many checks
     * return early and leave the bill in the list, and a payment method with a non-zero parent id
     * skips writing and only switches screens.
     */
    @FXML
    public void postButtonClick() {
        // person holds the buyer reloaded by PIB for the invoice submission, hmTemp keeps the
        // WireTransfer dialog map so its "addEFaktura" entry can be read later, and personTemp is
        // the buyer picked in the WireTransfer path without a predracun marker.
        Person person = null;
        Boolean eInvoice = false;
        HashMap<String, Object> hmTemp = null;
        Person personTemp = null;
        tin = null;
        long personID = -1;
        // Combined payments must leave no remainder: 1000 due split as 600 cash and 300 card
        // leaves ostatak at 100 and posting stops with an alert. The comparison is exact, so any
        // non-zero double remainder blocks it.
        if (combinedButton.isSelected() && ostatak != 0) {
            controller.alert("Neispravan unos kombinovanog plaćanja.",
                    "Izabrano je kombinovano plaćanje, a suma načina plaćanja nije jednaka sumi računa.", rootPane.getScene().getWindow());
            return;
        }

        // Minimum-tender rule, applied only when the uplacen iznos setting is 1, the user has role
        // "uplacen.iznos.neophodan", the method is not exact-amount by default and combined is
        // off; under it, tendering 1000 against 1350 is refused.
        if (controller.getSettings().getUplacenIznos() == 1) {
            if (controller.getUser().hasRole("uplacen.iznos.neophodan")) {
                if (!controller.getCurrentBill().getPaymentMethod().isExactAmountDefault()) {
                    if (!combinedButton.isSelected()) {
                        if (ukupno > uplaceno) {
                            controller.alert("Neispravan uneti naplaćeni iznos.", "Ukupan naplaćeni iznos NE MOŽE biti manji od ukupnog iznosa računa", rootPane.getScene().getWindow());
                            return;
                        }
                    }
                }
            }
        }

        // The tin dialog appears only when the bill has no buyer; cancelling it aborts posting,
        // and confirming returns tin, predracun and identification through the map.
        if (stampaGotovinskog.isSelected()) {
            String note = "";
            String taxExamptMessage = "";
            String message = "";
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("controller", controller);
            hashMap.put("headLine", "Unesite PIB");
            if (controller.getCurrentBill().getPerson() == null) {
                int res = controller.showModalDialog("Izbor gotovinskog kupca", ScreensController.SCREEN_BACKOFFICE_TIN_INSERT, hashMap, rootPane.getScene().getWindow());
                if (res == ScreensController.MODAL_RESULT_OK) {
                    tin = (String) hashMap.get("tin");
                    predracun = (String) hashMap.get("predracun");
                    identification = (String) hashMap.get("identification");
                }else {
                    return;
                }
            }
        }

        // The advance dialog returns the mode under "avanstin", the amount text under "tfSum" and
        // the reference under "tfRefNumber"; cancelling it aborts posting.
        if (avans.isSelected()) {
            String note = "";
            String taxExamptMessage = "";
            String message = "";
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("controller", controller);
            hashMap.put("headLine", "Unesite PIB");
            if (controller.getCurrentBill().getPerson() == null) {
                int res = controller.showModalDialog("Izbor gotovinskog kupca", ScreensController.SCREEN_BACKOFFICE_TIN_INSERT_AVANS, hashMap, rootPane.getScene().getWindow());
                if (res == ScreensController.MODAL_RESULT_OK) {
                    tin = (String) hashMap.get("tin");
                    avanstin = (String) hashMap.get("avanstin");
                    ukupanIznosAvansa = (String) hashMap.get("tfSum");
                    refNumber = (String) hashMap.get("tfRefNumber");
                    // Rejects a missing mode, an advance without an amount, and a refund missing
                    // its amount or reference; && binds tighter than ||, so each mode's test is
                    // grouped with its own field checks.
                    if(avanstin == null || "avanstin".equals(avanstin) && (ukupanIznosAvansa == null || ukupanIznosAvansa.isEmpty()) ||
                            "refundacija".equals(avanstin) && (ukupanIznosAvansa == null || refNumber == null || refNumber.isEmpty()) ){
                        controller.alert("Greska","Morate izabrati avans, refundaciju ili konacni racun ili niste upisali iznos i referentni broj!!!",rootPane.getScene().getWindow());
                        avanstin = null;
                        avans.setSelected(false);
                        return;
                    }
                    System.out.println("refundacija provera"+avanstin+" iznos avansa"+ukupanIznosAvansa);
                    if("refundacija".equals(avanstin) && (ukupanIznosAvansa == null || ukupanIznosAvansa.isEmpty() || refNumber == null || refNumber.isEmpty())){
                        controller.alert("Greska","Ukupan iznos kod refundacije nije unet!!!",rootPane.getScene().getWindow());
                        avanstin = null;
                        avans.setSelected(false);
                        return;
                    }
                    System.out.println("refundacija nakon provera");
                    // A final bill needs the reference of an earlier advance.
                    if("konacniracun".equals(avanstin) && (refNumber == null || refNumber.isEmpty())){
                        avanstin = null;
                        avans.setSelected(false);
                        controller.alert("Greska","Morate uneti referent number sa prethnog avansa ili niste unesli iznos konacnog  racuna",rootPane.getScene().getWindow());
                        return;
                    }

                    boolean refNumberExists = false;
                    // With a reference, four lookups run: whether documents exist for it, the
                    // total already paid, an informational text shown when non-empty, and the
                    // discounted sum.
                    if(refNumber != null && !refNumber.isEmpty()) {

                        //da li postoji
                        refNumberExists = Document.findByRefNumber(avanstin, refNumber,controller);
                        //koliki je ukupan placeni iznos
                        Double paid = Document.findByRefNumberSumFull(avanstin, refNumber,controller);

                        String text = Document.findByRefNumberSumFullText(avanstin, refNumber,controller);
                        if (!text.isEmpty()) {
                            controller.alert("Obavestenje",text,rootPane.getScene().getWindow());
                        }

                        System.out.println("Paid j e"+paid);
                        Double sumWithDiscount = Document.findByRefNumberSumFullWithDiscount(avanstin, refNumber,controller);
                        // Difference between the typed amount and what was paid on the reference,
                        // forced to 0 for a final bill. Refunds must match within 0.2, so 3000
                        // paid with 3000.1 typed passes while 3000.5 is refused. Non-numeric
                        // amount text makes Double.valueOf throw NumberFormatException, which this
                        // method does not catch.
                        Double razlika = "konacniracun".equals(avanstin) ? 0.0 : Double.valueOf(ukupanIznosAvansa)- paid;
                        System.out.println("Razlika je "+razlika);

                        if ("refundacija".equals(avanstin) && (razlika > 0.2 || razlika < -0.2)) {
                            avans.setSelected(false);
                            controller.alert("Greska", "Iznos za refundaciju nije unet dobar morate uneti zbir svih avansa do sada!!!", rootPane.getScene().getWindow());
                            return;
                        }
                        // An advance may not take the paid total past the discounted sum: with
                        // 10000 due, 6000 already paid and 5000 typed, the overpayment is 1000 and
                        // posting stops.
                        if ("avanstin".equals(avanstin)) {
                            double pretplata = (paid + Double.valueOf(ukupanIznosAvansa)) - sumWithDiscount;
                            if (pretplata > 0) {
                                avans.setSelected(false);
                                controller.alert("Greska", "Pokusavate da uplatite iznos koji je veci od ukupnog iznosa racuna!!!", rootPane.getScene().getWindow());
                                return;
                            }
                        }

                        double sumKonacni = 0;
                        // For a final bill the reference sum replaces the typed amount; a sum
                        // below -0.2 is refused.
                        if ("konacniracun".equals(avanstin)) {
                            sumKonacni = Document.findByRefNumberSum(refNumber,controller);
                            System.out.println("Sum konacni "+sumKonacni);
                            if (sumKonacni < -0.2) {
                                avanstin = null;
                                avans.setSelected(false);
                                controller.alert("Greska", "Morate uneti referent number sa prethnog avansa ili nije iznos konacnog  racuna dobar", rootPane.getScene().getWindow());
                                return;
                            }
                            ukupanIznosAvansa = String.valueOf(sumKonacni);

                        }
                        // The existence check runs after the amount checks, so a reference with no
                        // documents reaches this alert only when the earlier checks passed.
                        if (!refNumberExists) {
                            avans.setSelected(false);
                            controller.alert("Greska", "Morate uneti ispravan referentni number sa prethodnog avansa", rootPane.getScene().getWindow());
                            return;
                        }
                    }
                    // The reference, possibly null, is stored on the shared settings object once
                    // the advance dialog has succeeded.
                    controller.getSettings().setRefNumberTemp(refNumber);

                } else {
                    return;
                }
            }
        }

        // Wire transfer posting needs a buyer. A bill whose person is a buyer is confirmed or
        // replaced; otherwise, with no predracun marker the operator picks a buyer or confirms
        // going without one, and with the marker set, selection is skipped.
        if (currentActiveBill.getPaymentMethod().getCode().equals("WireTransfer")) {
            String note = "";
            HashMap<String, Object> hm = new HashMap<>();
            hmTemp = hm;
            hm.put("controller", controller);
            hm.put("personCategory", PersonCategory.BUYER);
            hm.put("title", "Obaveštenje");
            hm.put("saNaplate", true);
            if (controller.getCurrentBill().getPerson() != null && controller.getCurrentBill().getPerson().isBuyer(controller.getSettings().getConnection())) {
                BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(controller.getCurrentBill().getPerson().getBuyerOfferPriceID(), controller.getSettings().getConnection());
                // Without an offer price the attached buyer is confirmed with a yes/no dialog
                // showing the discount percent; a buyer that has an offer price goes to buyer
                // selection in the else branch below.
                if (buyerOfferPrice.getBuyerOfferPriceID() == null) {
                    hm.put("text", "Da li ste sigurni da komitenta, "
                            + controller.getCurrentBill().getPerson().getName()
                            + " (" + controller.getCurrentBill().getPerson().getFirstLastName() + "), koji ima " + Settings.getNumberFormat(2, true).format(controller.getCurrentBill().getPerson().getDiscount()) + "% popusta želite da vežete za račun. ");
                    int resultYesNo = controller.showModalDialog("", ScreensController.DIALOG_YES_NO, hm, rootPane.getScene().getWindow());
                    // Declining the attached buyer opens buyer selection; a picked buyer brings an
                    // optional note, tax-exempt handling, its discount and a recomputed due
                    // amount. Cancelling the selection aborts unless stampaGotovinskog is on, in
                    // which case posting continues with tendered equal to due.
                    if (resultYesNo == ScreensController.MODAL_RESULT_NO) {
                        int result = controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_PERSON_BUYER, hm, rootPane.getScene().getWindow());
                        if (result == ScreensController.MODAL_RESULT_OK) {
                            note = addNoteToDocument(controller, hm, false);
                            Person p = (Person) hm.get("person");
                            if (p.isTaxExempt()) {
                                TaxExampt.getTaxExamptBill(currentActiveBill, controller.getSettings().getConnection());
                            }
                            personID = p.getPersonID();
                            currentActiveBill.setNapomena(note);
                            currentActiveBill.setPerson((Person) hm.get("person"));
                            currentActiveBill.setDiscountIfNotZero(((Person) hm.get("person")).getDiscount());
                            ukupno = controller.getCurrentBill().getFinalSumWithDiscout();
                            if (stampaGotovinskog.isSelected()) {
                                uplaceno = ukupno;
                            }
                        } else {
                            if (!stampaGotovinskog.isSelected()) {
                                controller.alert("Obaveštenje", "Morate uneti komitenta ili promenite naèin plaæanja", rootPane.getScene().getWindow());
                                return;
                            } else {
                                ukupno = controller.getCurrentBill().getFinalSumWithDiscout();
                                uplaceno = ukupno;
                            }
                        }
                    } else if (resultYesNo == ScreensController.MODAL_RESULT_YES) {
                        // Accepting the attached buyer offers a note dialog; without a note the
                        // bill's note becomes an empty string.
                        int NoteYesNo = controller.yesNoDialog("Dodavanje napomene u dokument","Da li želite da dodate napomenu za dokument koji kreirate",rootPane.getScene().getWindow());
                        if(NoteYesNo == ScreensController.MODAL_RESULT_YES){
                            hm.put("profaktura", false);
                            controller.showModalDialog("Dodavanje napomene", ScreensController.DIALOG_ADD_NOTE, hm, rootPane.getScene().getWindow());
                            note = (String) hm.get("noteText");
                        }
                        currentActiveBill.setNapomena(note);
                        Person p = controller.getCurrentBill().getPerson();
                        personID = p.getPersonID();
                        if (p.isTaxExempt()) {
                            TaxExampt.getTaxExamptBill(currentActiveBill, controller.getSettings().getConnection());
                        }
                        // This path and the predracun path round the recomputed total to two
                        // decimals with Settings.roundOnTwo; the other recomputations in this
                        // block keep the unrounded sum.
                        ukupno = Settings.roundOnTwo(controller.getCurrentBill().getFinalSumWithDiscout());

                    }
                } else {
                    // A buyer with an offer price: the operator picks a buyer again and must
                    // confirm it, anything but YES aborts, and cancelling the selection aborts
                    // unless stampaGotovinskog is on.
                    int result = controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_PERSON_BUYER, hm, rootPane.getScene().getWindow());
                    if (result == ScreensController.MODAL_RESULT_OK) {
                        hm.put("text", "Da li ste sigurni da komitenta, "
                                + ((Person) hm.get("person")).getName()
                                + " (" + ((Person) hm.get("person")).getFirstLastName() + "), koji ima " + Settings.getNumberFormat(2, true).format(((Person) hm.get("person")).getDiscount()) + "% popusta želite da vežete za raèun. ");
                        int resultYesNo = controller.showModalDialog("", ScreensController.DIALOG_YES_NO, hm, rootPane.getScene().getWindow());
                        if (resultYesNo != ScreensController.MODAL_RESULT_YES) {
                            return;
                        } else {
                            personID = ((Person) hm.get("person")).getPersonID();
                            currentActiveBill.setPerson((Person) hm.get("person"));
                            currentActiveBill.setDiscountIfNotZero(((Person) hm.get("person")).getDiscount());
                            ukupno = controller.getCurrentBill().getFinalSumWithDiscout();
                            if (stampaGotovinskog.isSelected()) {
                                uplaceno = ukupno;
                            }
                        }
                    } else {
                        if (!stampaGotovinskog.isSelected()) {
                            controller.alert("Obaveštenje", "Morate uneti komitenta ili promenite naèin plaæanja", rootPane.getScene().getWindow());
                            return;
                        } else {
                            ukupno = controller.getCurrentBill().getFinalSumWithDiscout();
                            uplaceno = ukupno;
                        }
                    }
                }
            } else {
                // No buyer and no predracun marker: the operator picks a buyer or confirms going
                // without one. The chosen person is kept in personTemp for the invoice submission,
                // and tax-exempt handling applies only when its VAT type id is 2.
                if (predracun==null) {
                    int result = controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_PERSON_BUYER, hm, rootPane.getScene().getWindow());
                    if (result == ScreensController.MODAL_RESULT_OK) {
                        if (hm.get("person") != null) {
                            hm.put("text", "Da li ste sigurni da komitenta, "
                                    + ((Person) hm.get("person")).getName()
                                    + " (" + ((Person) hm.get("person")).getFirstLastName() + "), koji ima " + Settings.getNumberFormat(2, true).format(((Person) hm.get("person")).getDiscount()) + "% popusta želite da vežete za račun. ");
                        } else {
                            hm.put("text", "Da li ste sigurni da ne zelite da izaberete komtenta");
                        }
                        int resultYesNo = controller.showModalDialog("", ScreensController.DIALOG_YES_NO, hm, rootPane.getScene().getWindow());
                        if (resultYesNo != ScreensController.MODAL_RESULT_YES) {
                            return;
                        } else {
                            note = addNoteToDocument(controller, hm, false);
                            Person p = (Person) hm.get("person");
                            personTemp=p;
                            currentActiveBill.setPerson(p);
                            currentActiveBill.setNapomena(note);
                            if (hm.get("person") != null) {
                                currentActiveBill.setDiscountIfNotZero(((Person) hm.get("person")).getDiscount());
                            }
                            if (p != null && p.isTaxExempt() && p.getPersonVatTypeID() == 2) {
                                TaxExampt.getTaxExamptBill(currentActiveBill, controller.getSettings().getConnection());
                            }
                            if (stampaGotovinskog.isSelected()) {
                                uplaceno = ukupno;
                            }
                        }
                    } else {
                        if (!stampaGotovinskog.isSelected()) {
                            controller.alert("Obaveštenje", "Morate uneti komitenta ili promenite način plaćanja", rootPane.getScene().getWindow());
                            return;
                        } else {
                            ukupno = controller.getCurrentBill().getFinalSumWithDiscout();
                            uplaceno = ukupno;
                        }
                    }
                }else {
                    // The predracun marker set by the tin dialog skips buyer selection and is
                    // cleared once used.
                    ukupno = Settings.roundOnTwo(controller.getCurrentBill().getFinalSumWithDiscout());
                    if (stampaGotovinskog.isSelected()) {
                        uplaceno = ukupno;
                    }
                    predracun=null;
                }
            }
        }

        // With KWSActive, the products of the first round are collected and sent through saleInSAP
        // before anything is written; a failure only shows an alert and posting continues.
        if (KWSActive) {
            productsForSAP = new ArrayList<>();
            ArrayList<RoundItem> itemList = currentActiveBill.getRoundList().get(0).getItemList();
            for (RoundItem ri : itemList) {
                Product product = ri.getProductDepartment().getProduct();
                LOGGER.info(product.toString());
                productsForSAP.add(product);
            }
            try {
                receiptDocumentFromSAP = saleInSAP(productsForSAP);
            } catch (Exception e) {
                controller.alert("Obaveštenje", "GreŠka prilikom pokušaja komunikacije sa SAPOM!", rootPane.getScene().getWindow());
            }
        }
        // Writing happens only for top-level methods with parent id 0; the combined part repeats
        // the remainder check made at the start. A method with another parent id writes nothing
        // and falls through to the screen switch.
        if (currentActiveBill.getPaymentMethod().getParentPaymentMethodID() == 0 && (!combinedButton.isSelected() || (combinedButton.isSelected() && ostatak == 0))) {
            PaymentMethod otpr = PaymentMethod.getByCode("OTP", controller.getSettings().getConnection());
            // The OTP method is created when it is missing and then looked up again, so otpr is
            // available for the comparison below.
            if (otpr == null) {
                PaymentMethod.createOtpPaymentmethod(controller.getSettings().getConnection());
            }
            try {
                otpr = PaymentMethod.getByCode("OTP", controller.getSettings().getConnection());
                // OTP bills take the else branch near the end: one WireTransfer payment of the
                // full sum, SALE_PROFORMA type or SALE_TRAINING in training mode, and the bill is
                // written only after the fiscal response.
                if (currentActiveBill.getPaymentMethod().getPaymentMethodID() != otpr.getPaymentMethodID()) {
                    //uplaceno belezi koliko je uneto
                    currentActiveBill.setPaid(uplaceno);
                    // With an advance amount and a reference the typed amount becomes the due
                    // amount; unparseable text keeps the previous ukupno.
                    if(ukupanIznosAvansa != null && !ukupanIznosAvansa.isEmpty() && refNumber !=null) {
                        try {
                            ukupno = Double.valueOf(ukupanIznosAvansa);
                        } catch (Exception e) {
                            System.out.println("vrednost racuna");
                        }
                    }
                    // A final bill takes its due amount from Document.findByAvans for the
                    // reference, overriding the line above.
                    if ("konacniracun".equals(avanstin)) {
                        ukupno = Document.findByAvans(refNumber, controller);
                    }
                    //'CASH', 'CARD', 'CHECK', 'WireTransfer', 'Voucher', 'MobileMoney', 'Other'
                    if(!combinedPane.isVisible()) {
                        // In single-method mode the due amount is copied into the one column that
                        // matches the code and the others are zeroed. CASH and WireTransfer report
                        // the larger of tendered and due, so tendering 2000 against 1350 reports
                        // 2000 as cash; the other codes report exactly the due amount. Codes not
                        // listed leave the columns as they are.
                        switch (controller.getCurrentBill().getPaymentMethod().getCode()) {
                            case "CASH":
                                cashPayment = uplaceno <= ukupno ? ukupno : uplaceno;
                                kartica = 0;
                                cek = 0;
                                virman = 0;
                                break;
                            case "CARD":
                                cashPayment = 0;
                                kartica = ukupno;
                                cek = 0;
                                virman = 0;
                                faktura = 0;
                                vaucer = 0;
                                instant = 0;
                                ostalo = 0;
                                break;
                            case "CHECK":
                                cashPayment = 0;
                                kartica = 0;
                                cek = ukupno;
                                virman = 0;
                                faktura = 0;
                                vaucer = 0;
                                instant = 0;
                                ostalo = 0;
                                break;
                            case "WireTransfer":
                                cashPayment = 0;
                                kartica = 0;
                                cek = 0;
                                faktura = 0;
                                vaucer = 0;
                                instant = 0;
                                ostalo = 0;
                                prenos = uplaceno <= ukupno ? ukupno : uplaceno;
                                break;
                            case "Voucher":
                                cashPayment = 0;
                                kartica = 0;
                                cek = 0;
                                faktura = 0;
                                vaucer = ukupno;
                                instant = 0;
                                ostalo = 0;
                                break;
                            case "MobileMoney":
                                cashPayment = 0;
                                kartica = 0;
                                cek = 0;
                                faktura = 0;
                                vaucer = 0;
                                instant = ukupno;
                                ostalo = 0;
                                break;
                            case "Other":
                                cashPayment = 0;
                                kartica = 0;
                                cek = 0;
                                faktura = 0;
                                vaucer = 0;
                                instant = 0;
                                ostalo = ukupno;
                                break;
                        }
                    }

                    // Combined payments report the cash column as the cash amount; the other
                    // columns keep what was typed.
                    if (controller.getCurrentBill().getPaymentMethod().getCode().equals("COMBINED")) {
                        cashPayment = gotovina;
                    }
                    try {
                        // These rewrite the code on the PaymentMethod object the bill holds in
                        // memory, before it is written; AVANS also records whether a reference was
                        // given.
                        if (selectedAvans) {
                            controller.getBillList().get(controller.getActiveBill()).getPaymentMethod().setCode("AVANS");
                            if(refNumber !=null && !refNumber.isEmpty()){
                                controller.getBillList().get(controller.getActiveBill()).getPaymentMethod().setRefBrojAvans(true);
                                System.out.println("dosao sam u if ref peayment");
                            }else {
                                controller.getBillList().get(controller.getActiveBill()).getPaymentMethod().setRefBrojAvans(false);
                            }
                        }
                        if (selectedPredracun) {
                            controller.getBillList().get(controller.getActiveBill()).getPaymentMethod().setCode("PROF");
                        }

                        LOGGER.info("Unos racuna");

                        // Returns the new document id. The fourth argument is true only when
                        // cPaymentButton7 is selected and has text; response and body are passed
                        // as the fields hold them at this point.
                        documentId = Bill.writeBill(avanstin, controller.getBillList().get(controller.getActiveBill()), controller.getPointOfSale(),
                                cPaymentButton7.isSelected() ? !cPaymentButton7.getText().equals("") : false, "",
                                stampaGotovinskog.isSelected(), controller,response,body);

                        LOGGER.info("Zavrsen unos racuna");
                        selectedPredracun=false;

                    } catch (Exception e) {
                        // Any failure while writing aborts posting with an alert and a log entry,
                        // and the bill stays in the list.
                        LOGGER.info(e.getMessage());
                        Log.writeLog(controller.getUser(), "Racun u problemu : " + documentId, controller.getSettings().getConnection());
                        controller.alert("Greska", "Nije doslo do upisa racuna", rootPane.getScene().getWindow());
                        return;
                    }

                    // Built from the column amounts after the single-method switch above, so it
                    // reflects the final split; only positive amounts appear.
                    Map<String, Double> payments = getPayments();

                    if (fpd == FiscalPrinterDriver.Lpfr) {
                        request = new InvoiceRequest(currentActiveBill, payments, controller);
                        // For advance documents every entry in the payment map is overwritten with
                        // the typed advance amount, and the request total is set to it: a Card
                        // entry of 10000 with a 3000 advance becomes Card 3000. Non-numeric text
                        // ends the handler here.
                        if (ukupanIznosAvansa != null && avanstin != null) {

                            for (Map.Entry<String, Double> entry : payments.entrySet()) {
                                try {
                                    Payment p = new Payment();
                                    p.setPaymentType(entry.getKey());
                                    p.setAmount(Double.valueOf(ukupanIznosAvansa));
                                    entry.setValue(Double.valueOf(ukupanIznosAvansa));
                                } catch (Exception e) {
                                    return;
                                }

                            }
                            request.setAmountSum(Double.valueOf(ukupanIznosAvansa));
                            request.setAvans(avanstin);
                        }
                        // The invoice type checks run in this order and later ones win: predracun
                        // marker, final bill, advance toggle, proforma toggle. A proforma also
                        // switches the bill to the PROF method.
                        if ("predracun".equals(predracun)) {
                            invoiceType = InvoiceType.SALE_PROFORMA;
                            PaymentMethod pm = PaymentMethod.getByCode("PROF", controller.getSettings().getConnection());
                            currentActiveBill.setPaymentMethod(pm);
                            proforma.setSelected(false);

                        }
                        if (("konacniracun").equals(avanstin)) {
                            invoiceType = InvoiceType.SALE_NORMAL;
                            request.setAvans(avanstin);
                            request.setLprfBroj(refNumber);
                            avans.setSelected(false);

                        }
                        // Mode "refundacija" gives REFUND_AVANS and any other non-final mode
                        // AVANS; both pass the reference to setLprfBroj.
                        if (avans.isSelected() && !"konacniracun".equals(avanstin)) {
                            invoiceType = InvoiceType.AVANS;
                            if ("refundacija".equals(avanstin)) {
                                System.out.println("refundacija");
                                invoiceType = InvoiceType.REFUND_AVANS;
                                request.setLprfBroj(refNumber);
                            } else {
                                request.setLprfBroj(refNumber);
                            }

                            avans.setSelected(false);
                        }
                        if (proforma.isSelected()) {
                            invoiceType = InvoiceType.SALE_PROFORMA;
                            PaymentMethod pm = PaymentMethod.getByCode("PROF", controller.getSettings().getConnection());
                            currentActiveBill.setPaymentMethod(pm);
                            proforma.setSelected(false);

                        }
                        // A selected refaction toggle opens the passport dialog; its passport and
                        // identification entries feed the buyer fields just below.
                        if (refaction.isSelected()) {
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put("controller", controller);
                            hm.put("headLine", "Unesite broj pasoša:");
                            controller.showModalDialog("Unos podataka kupca", ScreensController.SCREEN_BACKOFFICE_REFACTION_BUYER_INSERT, hm, rootPane.getScene().getWindow());
                            refaction.setSelected(false);
                            passport = (String) hm.get("passport");
                            identification = (String) hm.get("identification");
                        }

                        if (tin != null && !tin.isEmpty()) {
                            request.getBody().setBuyerId(tin);
                        }
                        if (tin != null && !tin.isEmpty()) {
                            request.getBody().setBuyerId(tin);
                        }
                        // Passport is applied after tin, so when both are present the request
                        // carries the passport as buyer id.
                        if (passport != null && !passport.isEmpty()) {
                            request.getBody().setBuyerId(passport);
                        }
                        if (identification != null && !identification.isEmpty()) {
                            request.getBody().setBuyerCostCenterId(identification);
                        }
                        /* ******** EINVOICE **********/
                        if (!efaktura) {
                            // Sends the request with the chosen type. A null response is replaced
                            // by an empty one so the model-state and invoice-number checks below
                            // can run.
                            response = request.getInvoiceResponse(invoiceType);

                            if (request == null) {
                                body = new InvoiceBody();
                            } else {
                                body = request.getBody();
                            }
                            if (response == null) {
                                response = new InvoiceResponse();
                            }

                            ModelState[] modelStates = response.getModelState();

                            // Model-state errors mean the request was rejected: the handler shows
                            // them, the document number is updated, the advance state is reset,
                            // the entire bill list is cleared and any reservation is marked
                            // realized before the sales screen is shown.
                            if (modelStates != null) {
                                System.out.println("Dogodila se greska obrisi ekran");
                                BadRequestHandler handler = new BadRequestHandler(controller, modelStates, rootPane.getScene().getWindow());
                                handler.handleBadRequest();
                                Bill.updateDocumentNumber(documentId,controller);
                                avanstin = null;
                                ukupno = 0;
                                ukupanIznosAvansa = null;
                                avans.setSelected(false);
                                selectedAvans = false;
                                efaktura = false;
                                System.out.println("Stigao sam ObservableList<Present>");
                                Present.getPresentList(controller);
                                controller.alert("Greska", "Dogodila se greska ka poreskoj pokusajte ponovo sa kucanjem", rootPane.getScene().getWindow());
                                avanstin = null;
                                avans.setSelected(false);
                                controller.getBillList().remove(controller.getActiveBill());
                                controller.getBillList().clear();
                                controller.setStockRefresh(true);
                                controller.setBillPrinted(true);
                                if (controller.getReservationDocument() != null) {

                                    controller.getReservationDocument().setRealized(true);
                                    controller.getReservationDocument().update(controller);
                                    controller.setReservationDocument(null);
                                }
                                controller.getScreen(ScreensController.SCREEN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_PAYMENT_TRGOVINA);
                                return;
                            }

                            // personTemp is set only in the WireTransfer path without a predracun
                            // marker, so the invoice submission below can happen only on that
                            // path; the buyer is reloaded by PIB.
                            if (personTemp != null) {
                                if (personTemp.getPIB() != null) {
                                    person = Person.getByPIB(personTemp.getPIB(), controller.getSettings().getConnection());
                                    eInvoice = (Boolean) hmTemp.get("addEFaktura");
                                    LOGGER.info("PERSON JE - efaktura " + person.geteFaktura());
                                    LOGGER.info("JBKJS " + person.getTfJBKJ());
                                    LOGGER.info("Einvoice " + eInvoice);
                                }
                            }

                            // Submission needs an api key, a company id and a buyer whose eFaktura
                            // flag is true, and is skipped for any advance mode.
                            if(avanstin == null) {
                                if (controller.getObject() != null
                                        && controller.getObject().getApiKey()!=null
                                        && !controller.getObject().getApiKey().isEmpty()
                                        && person != null
                                        && person.geteFaktura() != null
                                        && person.geteFaktura()
                                        && controller.getObject().getIdCompany() != null
                                        && !controller.getObject().getIdCompany().isEmpty()) {

                                    Invoice invoice = new Invoice();
                                    InvoiceDto invoiceDto;
                                    InvoiceApi invoiceApi = new InvoiceApi();
                                    String response;

                                    // this.response is named explicitly because the local String
                                    // response declared above shadows the field inside this block;
                                    // the invoice carries the fiscal invoice number.
                                    invoiceDto = invoice.createInvoice(controller, personTemp, this.response.getInvoiceNumber());

                                    ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                                    try {
                                        String json = ow.writeValueAsString(invoiceDto);
                                        System.out.println(json);
                                    } catch (Exception e) {

                                    }

                                    // The returned text decides the outcome: empty aborts posting
                                    // after clearing the first bill's items, while text containing
                                    // "Upozorenje" or "Greska" is shown and the items are cleared,
                                    // but posting continues.
                                    response = invoiceApi.response(controller, invoiceDto);
                                    System.out.println("response " + response);
                                    if (response.isEmpty()) {
                                        efaktura = false;
                                        controller.alert("Upozorenje nije kreirana e-faktura" + response, response, rootPane.getScene().getWindow());
                                        controller.getBillList().get(0).getRoundList().get(0).getItemList().clear();

                                        return;
                                    } else if (response.contains("Upozorenje")) {
                                        controller.alert("Upozorenje " + response, response, rootPane.getScene().getWindow());
                                        controller.getBillList().get(0).getRoundList().get(0).getItemList().clear();

                                    } else if (response.contains("Greska")) {
                                        controller.getBillList().get(0).getRoundList().get(0).getItemList().clear();
                                        controller.alert(response, response, rootPane.getScene().getWindow());

                                    } else {
                                        efaktura = false;
                                    }
                                    System.out.println("Efaktura je " + efaktura);
                                }
                            }
                            // No invoice number means no fiscal answer: the document number is
                            // updated, the case is logged and posting stops with the bill still in
                            // the list.
                            if (this.response.getInvoiceNumber() == null) {
                                LOGGER.info("Nema odgovora od lprf-a");
                                Bill.updateDocumentNumber(documentId,controller);
                                Log.writeLog(controller.getUser(), "Poreska Uprava : Response od poreske uprave je null " + documentId, controller.getSettings().getConnection());
                                controller.alert("Greska", "Nema odgovora odlprf-a, proverite da li je lprf pokrenut i da li je kartica ubacena, pokusajte ponovo da izdate racun ako postoji problem kontaktirajte tehnicku podrsku 000-00-00-000. ", rootPane.getScene().getWindow());
                                return;
                            }

                            LOGGER.info("Update Document id " + documentId);
                            // Stores the fiscal result on the written document: reference, advance
                            // mode, method code, buyer id and cost center (empty strings when
                            // absent), invoice number and the getSdcDateTime value.
                            Bill.updateDocument(refNumber, avanstin, currentActiveBill.getPaymentMethod().getCode(), body.getBuyerId() != null ? body.getBuyerId() : "",
                                    body.getBuyerCostCenterId() != null ? body.getBuyerCostCenterId() : "", documentId,
                                    this.response.getInvoiceNumber() != null ? this.response.getInvoiceNumber() : null,
                                    this.response.getSdcDateTime() != null ? this.response.getSdcDateTime() : "", controller);

                            if ("refundacija".equals(avanstin)) {
                                String refExternalNumber = refNumber;
                                Bill.updateDocumentRef(refExternalNumber, documentId,controller);
                            }

                            // At most one A4 layout prints, tested in this order: invoice.A4 for
                            // WireTransfer without predracun (fiscal copies, or one training copy
                            // in training mode), profaktura.A4 for a proforma, then print.A4 for
                            // anything but PROF. When none matches, nothing prints here and the
                            // print worker decides about thermal printing.
                            if (inoiceA4 && !controller.getSettings().isTrainingMode() && "WireTransfer".equals(controller.getCurrentBill().getPaymentMethod().getCode()) && predracun == null) {
                                // Copy count from the "broj.kopija.otpremnica" setting: "3" prints
                                // three identical reports and empty prints one, while non-numeric
                                // text makes Integer.parseInt throw.
                                int broj = 1;
                                if (brojKopijaRacuna != null && !brojKopijaRacuna.isEmpty()) {
                                    broj = Integer.parseInt(brojKopijaRacuna);
                                }
                                for (int i = 0; i < broj; i++) {
                                    String path = ScreensController.SCREEN_JASPER_BILL;
                                    Map<String, Object> reportResources = new HashMap<>();
                                    // Footer data is read from the database for this document, and
                                    // the report uses the first footer entry.
                                    ObservableList<BillFooter> billFooters = Izvestaji.vatRateDocuemntId(controller.getSettings().getConnection(), documentId, response);
                                    reportResources.put("datas", billFooters.get(0).getBillPrints());
                                    reportResources.put("datasTax", getBillTax(billFooters.get(0).getBillPrintMap()));
                                    reportResources.put("adtionalFooter", getBillFooter(billFooters.get(0)));
                                    reportResources.put("adtionalFooterName", getBillFooterNameFild());
                                    reportResources.put("qrUrl", response.getVerificationUrl());
                                    reportResources.put("controller", controller);
                                    reportResources.put("poptpisKupca", "");
                                    // The buyer is reloaded by id so the report can show its note
                                    // and payment days.
                                    Person person1 = controller.getBillList().get(controller.getActiveBill()).getPerson() != null ? Person.getById(controller.getBillList().get(controller.getActiveBill()).getPerson().getPersonID(), controller) : null;
                                    ObservableList<Images> images = Images.getImagesList(controller);
                                    // Note assembly: bill note "X" with buyer note "Y" becomes
                                    // "Napomena:X. Y"; without a bill note the buyer note alone
                                    // gets the prefix.
                                    String napomena = Bill.getBillNote(documentId, controller);
                                    if(!napomena.isEmpty()){
                                        napomena = "Napomena:"+napomena+". ";
                                    }
                                    if (person1 != null){
                                        if(!napomena.isEmpty()){
                                            napomena = napomena+person1.getNote();
                                        }else{
                                            napomena = "Napomena:"+person1.getNote();
                                        }
                                    }
                                    if (!images.isEmpty()) {
                                        reportResources.put("image", images.get(0).getImage());
                                    }
                                    // With a buyer, a line with its payment days is placed above
                                    // the note.
                                    if (person1 != null){
                                        reportResources.put("napomena", "Valuta plaćanja: "+person1.getCurrencyPaymentDays() +"\n"+napomena );
                                    } else if (person1 == null){
                                        reportResources.put("napomena", napomena );
                                    }
                                    // Print time is the local clock when the report is built,
                                    // formatted day-month-year with seconds, not the fiscal
                                    // response time.
                                    LocalDateTime localDateTime = LocalDateTime.now();
                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                                    String formatDateTime = localDateTime.format(formatter);
                                    reportResources.put("dateTime", formatDateTime);
                                    reportResources.put("infoCompany", JasperPrintBill.getInformationCompany(controller));
                                    reportResources.put("addressCompany", JasperPrintBill.fetAddressCompany(controller));
                                    reportResources.put("typeBill", "====================================================FISKALNI RAČUN===================================================");
                                    reportResources.put("krajRacuna", "==============================================KRAJ FISKALNOG RAČUNA===============================================");
                                    reportResources.put("supplier", JasperPrintBill.getSupplier(this.response, body));
                                    reportResources.put("customer", JasperPrintBill.getCusomer(documentId, controller.getBillList().get(controller.getActiveBill()).getPerson(), controller));
                                    reportResources.put("nameBill", "PROMET PRODAJA\n" + this.response.getInvoiceNumber());
                                    JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
                                    starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
                                }
                            } else if (inoiceA4 && controller.getSettings().isTrainingMode() && "WireTransfer".equals(controller.getCurrentBill().getPaymentMethod().getCode()) && predracun == null) {
                                // Training mode prints one copy with the not-fiscal layout and
                                // banners, without using the copy count.
                                String path = ScreensController.SCREEN_JASPER_BILL_REF;
                                Map<String, Object> reportResources = new HashMap<>();
                                ObservableList<BillFooter> billFooters = Izvestaji.vatRateDocuemntId(controller.getSettings().getConnection(), documentId, response);
                                reportResources.put("datasTax", getBillTax(billFooters.get(0).getBillPrintMap()));
                                reportResources.put("adtionalFooter", getBillFooter(billFooters.get(0)));
                                reportResources.put("adtionalFooterName", getBillFooterNameFild());
                                reportResources.put("qrUrl", response.getVerificationUrl());
                                reportResources.put("datas", billFooters.get(0).getBillPrints());
                                reportResources.put("poptpisKupca", "");
                                reportResources.put("controller", controller);
                                ObservableList<Images> images = Images.getImagesList(controller);
                                if (!images.isEmpty()) {
                                    reportResources.put("image", images.get(0).getImage());
                                }
                                reportResources.put("napomena", Bill.getBillNote(documentId, controller));
                                LocalDateTime localDateTime = LocalDateTime.now();
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                                String formatDateTime = localDateTime.format(formatter);
                                reportResources.put("dateTime", formatDateTime);
                                reportResources.put("infoCompany", JasperPrintBill.getInformationCompany(controller));
                                reportResources.put("addressCompany", JasperPrintBill.fetAddressCompany(controller));
                                reportResources.put("typeBill", "=============================================OVO NIJE FISKALNI RAČUN=================================================");
                                reportResources.put("krajRacuna", "==============================================OVO NIJE FISKALNI RAČUN===============================================");
                                reportResources.put("krajRacunaRefund", "OVO NIJE FISKALNI RAČUN");
                                reportResources.put("supplier", JasperPrintBill.getSupplier(this.response, body));
                                reportResources.put("customer", JasperPrintBill.getCusomer(documentId, controller.getBillList().get(controller.getActiveBill()).getPerson(), controller));
                                reportResources.put("nameBill", "OBUKA PRODAJA\n" + this.response.getInvoiceNumber());
                                JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
                                starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
                            } else if (profakturaA4 && !controller.getSettings().isTrainingMode() && ("predracun".equals(predracun) || "PROF".equals(controller.getCurrentBill().getPaymentMethod().getCode()))) {
                                // Proforma A4: when invoiceType's name is "Predračun" the banners
                                // say the print is not fiscal, and every print line's rate, base
                                // price and total are set to zero, so no line amounts appear.
                                String path = ScreensController.SCREEN_JASPER_BILL;
                                Map<String, Object> reportResources = new HashMap<>();
                                ObservableList<BillFooter> billFooters = Izvestaji.vatRateDocuemntId(controller.getSettings().getConnection(), documentId, response);
                                reportResources.put("poptpisKupca", "");
                                reportResources.put("datas", billFooters.get(0).getBillPrints());
                                reportResources.put("datasTax", getBillTax(billFooters.get(0).getBillPrintMap()));
                                reportResources.put("adtionalFooter", getBillFooter(billFooters.get(0)));
                                reportResources.put("adtionalFooterName", getBillFooterNameFild());
                                reportResources.put("qrUrl", response.getVerificationUrl());
                                reportResources.put("controller", controller);
                                ObservableList<Images> images = Images.getImagesList(controller);
                                if (!images.isEmpty()) {
                                    reportResources.put("image", images.get(0).getImage());
                                }
                                reportResources.put("napomena", Bill.getBillNote(documentId, controller));
                                LocalDateTime localDateTime = LocalDateTime.now();
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                                String formatDateTime = localDateTime.format(formatter);
                                reportResources.put("dateTime", formatDateTime);
                                reportResources.put("infoCompany", JasperPrintBill.getInformationCompany(controller));
                                reportResources.put("addressCompany", JasperPrintBill.fetAddressCompany(controller));
                                if ("Predračun".equals(invoiceType.getName())) {
                                    reportResources.put("typeBill", "=============================================OVO NIJE FISKALNI RAČUN=================================================");
                                    reportResources.put("krajRacuna", "==============================================OVO NIJE FISKALNI RAČUN===============================================");
                                }else{
                                    reportResources.put("typeBill", "====================================================FISKALNI RAČUN===================================================");
                                    reportResources.put("krajRacuna", "=================================================KRAJ FISKALNOG RAČUNA=================================================");
                                }
                                reportResources.put("supplier", JasperPrintBill.getSupplier(this.response, body));
                                reportResources.put("customer", JasperPrintBill.getCusomer(documentId, controller.getBillList().get(controller.getActiveBill()).getPerson(), controller));
                                if ("Predračun".equals(invoiceType.getName())) {
                                    reportResources.put("nameBill", "PREDRAČUN PRODAJA\n" + this.response.getInvoiceNumber());
                                }else{
                                    reportResources.put("nameBill", "PROMET PRODAJA\n" + this.response.getInvoiceNumber());
                                }
                                if ("Predračun".equals(invoiceType.getName())) {
                                    for (BillPrint billPrint : billFooters.get(0).getBillPrints()) {
                                        billPrint.setRateValue(BigDecimal.valueOf(0.0));
                                        billPrint.setBasicPrice(BigDecimal.valueOf(0.0));
                                        billPrint.setTotalAmount(BigDecimal.valueOf(0.0));
                                    }
                                }
                                JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
                                starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
                                predracun = null;
                            } else if (printA4 && !"PROF".equals(controller.getCurrentBill().getPaymentMethod().getCode())) {
                                // print.A4 prints the fiscal layout outside training mode when
                                // there is no advance; in training mode the not-fiscal layout
                                // prints, and advance documents get no A4 print in either mode.
                                if (!controller.getSettings().isTrainingMode() && !selectedAvans) {
                                    String path = ScreensController.SCREEN_JASPER_BILL;
                                    Map<String, Object> reportResources = new HashMap<>();
                                    ObservableList<BillFooter> billFooters = Izvestaji.vatRateDocuemntId(controller.getSettings().getConnection(), documentId, response);
                                    reportResources.put("datas", billFooters.get(0).getBillPrints());
                                    reportResources.put("datasTax", getBillTax(billFooters.get(0).getBillPrintMap()));
                                    reportResources.put("adtionalFooter", getBillFooter(billFooters.get(0)));
                                    reportResources.put("adtionalFooterName", getBillFooterNameFild());
                                    reportResources.put("qrUrl", response.getVerificationUrl());
                                    reportResources.put("controller", controller);
                                    ObservableList<Images> images = Images.getImagesList(controller);
                                    if (!images.isEmpty()) {
                                        reportResources.put("image", images.get(0).getImage());
                                    }
                                    reportResources.put("napomena", Bill.getBillNote(documentId, controller));
                                    LocalDateTime localDateTime = LocalDateTime.now();
                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                                    String formatDateTime = localDateTime.format(formatter);
                                    reportResources.put("dateTime", formatDateTime);
                                    reportResources.put("infoCompany", JasperPrintBill.getInformationCompany(controller));
                                    reportResources.put("addressCompany", JasperPrintBill.fetAddressCompany(controller));
                                    reportResources.put("typeBill", "====================================================FISKALNI RAČUN===================================================");
                                    reportResources.put("krajRacuna", "================================================KRAJ FISKALNOG RAČUNA=================================================");
                                    reportResources.put("supplier", JasperPrintBill.getSupplier(this.response, body));
                                    reportResources.put("customer", JasperPrintBill.getCusomer(documentId, controller.getBillList().get(controller.getActiveBill()).getPerson(), controller));
                                    if ("Predračun".equals(invoiceType.getName())) {
                                        reportResources.put("nameBill", "PREDRAČUN PRODAJA\n" + this.response.getInvoiceNumber());
                                    }else{
                                        reportResources.put("nameBill", "PROMET PRODAJA\n" + this.response.getInvoiceNumber());
                                    }
                                    if ("Predračun".equals(invoiceType.getName())) {
                                        for (BillPrint billPrint : billFooters.get(0).getBillPrints()) {
                                            billPrint.setRateValue(BigDecimal.valueOf(0.0));
                                            billPrint.setBasicPrice(BigDecimal.valueOf(0.0));
                                            billPrint.setTotalAmount(BigDecimal.valueOf(0.0));
                                        }
                                    }
                                    reportResources.put("poptpisKupca", "");
                                    JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
                                    starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
                                } else {

                                    if (!selectedAvans) {
                                        String path = ScreensController.SCREEN_JASPER_BILL_REF;
                                        Map<String, Object> reportResources = new HashMap<>();
                                        ObservableList<BillFooter> billFooters = Izvestaji.vatRateDocuemntId(controller.getSettings().getConnection(), documentId, response);
                                        reportResources.put("datasTax", getBillTax(billFooters.get(0).getBillPrintMap()));
                                        reportResources.put("adtionalFooter", getBillFooter(billFooters.get(0)));
                                        reportResources.put("adtionalFooterName", getBillFooterNameFild());
                                        reportResources.put("qrUrl", response.getVerificationUrl());
                                        reportResources.put("datas", billFooters.get(0).getBillPrints());
                                        reportResources.put("poptpisKupca", "");
                                        reportResources.put("controller", controller);
                                        ObservableList<Images> images = Images.getImagesList(controller);
                                        if (!images.isEmpty()) {
                                            reportResources.put("image", images.get(0).getImage());
                                        }
                                        reportResources.put("napomena", Bill.getBillNote(documentId, controller));
                                        LocalDateTime localDateTime = LocalDateTime.now();
                                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                                        String formatDateTime = localDateTime.format(formatter);
                                        reportResources.put("dateTime", formatDateTime);
                                        reportResources.put("infoCompany", JasperPrintBill.getInformationCompany(controller));
                                        reportResources.put("addressCompany", JasperPrintBill.fetAddressCompany(controller));
                                        reportResources.put("typeBill", "=============================================OVO NIJE FISKALNI RAČUN=================================================");
                                        reportResources.put("krajRacuna", "==============================================OVO NIJE FISKALNI RAČUN===============================================");
                                        reportResources.put("krajRacunaRefund", "OVO NIJE FISKALNI RAČUN");
                                        reportResources.put("supplier", JasperPrintBill.getSupplier(this.response, body));
                                        reportResources.put("customer", JasperPrintBill.getCusomer(documentId, controller.getBillList().get(controller.getActiveBill()).getPerson(), controller));
                                        reportResources.put("nameBill", "OBUKA PRODAJA\n" + this.response.getInvoiceNumber());
                                        JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
                                        starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
                                    }
                                }
                            }
                        }
                    }

                    // After printing, the receipt document and its lines are inserted from
                    // productsForSAP; insertPrijemnice catches its own errors, so the details use
                    // whatever id the returned document holds.
                    if (KWSActive) {
                        Prijemnica doc = insertPrijemnice();
                        LOGGER.info("\nInsertovana prijemnica " + doc);
                        insertDetaljaPrijemnice(doc.getDocumentID());
                        LOGGER.info("\nInsert detalja prijemnice" + doc);
                    }

                    // loyalty poeni kupca
                    try {
                        // Loyalty update: new points are the discounted document sum divided by
                        // the point value and truncated to an integer, and the stored balance
                        // becomes points minus usedPoints plus new points. A sum of 2500 with
                        // value 100, balance 40 and 10 used gives 55. A NullPointerException, such
                        // as a bill without a buyer or loyalty record, skips the whole update.
                        Loyality loyality = Loyality.getByPerson(currentActiveBill.getPerson(), controller);
                        Document doc1 = Document.getByID(documentId, controller.getSettings().getConnection());
                        int currentNumberEntry = loyality.getCurrentNumberEntry();
                        double usedPoints = currentActiveBill.getPerson().getLoyality().getPoints();
                        double sumWithDiscount = doc1.getSumWithDiscount();
                        int newPoints = (int) (sumWithDiscount / loyality.getBuyingPointsValue());
                        double points = loyality.getPoints();
                        double result = 0;
                        if (usedPoints > 0) {
                            result = points - usedPoints + newPoints;
                        } else {
                            result = points + newPoints;
                        }
                        loyality.setPoints(result);
                        loyality.setLoyalityID(loyality.getLoyalityID());
                        loyality.updatePoints(controller.getSettings().getConnection());
                        // The visit counter cycles from 1 up to getNumberEntry and back; with 5 it
                        // goes 1, 2, 3, 4, 5, 1.
                        if (controller.getLoyalitySettings().getActualByName(controller, "bill.number.discount.active").equals("true")) {
                            if (loyality.getNumberEntry() > currentNumberEntry) {
                                loyality.setCurrentNumberEntry(currentNumberEntry + 1);
                            } else {
                                loyality.setCurrentNumberEntry(1);
                            }
                            loyality.updateCurrentNumberEntry(controller.getSettings().getConnection());
                        }
                        // An active loyalty limit accumulates the document's discounted sum; a
                        // missing limit is ignored.
                        if (controller.getLoyalitySettings().getActualByName(controller, "loyalty.limit").equals("true")) {
                            LoyaltyLimit loyaltyLimit = LoyaltyLimit.getLoyaltyLimitByLoyaltyID(loyality.getLoyalityID(), controller);
                            try {
                                if (loyaltyLimit.isActive()) {
                                    loyaltyLimit.setCurrentValue(doc1.getSumWithDiscount() + loyaltyLimit.getCurrentValue());
                                    loyaltyLimit.updateCurrentValue(controller);
                                }
                            } catch (NullPointerException e1) {
                            }
                        }
                    } catch (NullPointerException e1) {
                    }

                    LOGGER.info("DOCUMENT PAYMENT documentid " + documentId
                            + ", controller.getCurrentBill().getPaymentMethod() "
                            + controller.getCurrentBill().getPaymentMethod().getPaymentMethodID()
                            + ", controller.getCurrentBill().getPaymentMethod().getParentPaymentMethodID()"
                            + controller.getCurrentBill().getPaymentMethod().getParentPaymentMethodID());
                    // Payment rows are keyed by payment method ID. Methods 5 and 6 (COMBINED) are split into one row
                    // per non-zero component, using the component IDs 1 (cash), 2 (card), 3
                    // (check), 4 (transfer), 7 (voucher), 8 (mobile money) and 9 (other). Every
                    // other listed ID gets a single row for the whole ukupno. IDs not listed write
                    // no payment row.
                    if (controller.getCurrentBill().getPaymentMethod().getParentPaymentMethodID() < 1) {
                        switch (controller.getCurrentBill().getPaymentMethod().getPaymentMethodID()) {
                            // An id of -1 is recorded as a row for method 1.
                            case -1:
                            case 1:
                                DocumentPayment.insert(documentId, 1, ukupno, controller.getSettings().getConnection());
                                break;
                            case 2:
                                DocumentPayment.insert(documentId, 2, ukupno, controller.getSettings().getConnection());
                                break;
                            case 3:
                                DocumentPayment.insert(documentId, 3, ukupno, controller.getSettings().getConnection());
                                break;
                            case 4:
                                DocumentPayment.insert(documentId, 4, ukupno, controller.getSettings().getConnection());
                                break;
                            // For example 600 cash and 400 card produce the rows (1, 600) and (2,
                            // 400).
                            case 5:
                            case 6:
                                if (gotovina > 0) {
                                    DocumentPayment.insert(documentId, 1, gotovina, controller.getSettings().getConnection());
                                }
                                if (kartica > 0) {
                                    DocumentPayment.insert(documentId, 2, kartica, controller.getSettings().getConnection());
                                }
                                if (cek > 0) {
                                    DocumentPayment.insert(documentId, 3, cek, controller.getSettings().getConnection());
                                }
                                if (prenos > 0) {
                                    DocumentPayment.insert(documentId, 4, prenos, controller.getSettings().getConnection());
                                }
                                if (vaucer > 0) {
                                    DocumentPayment.insert(documentId, 7, vaucer, controller.getSettings().getConnection());
                                }
                                if (instant > 0) {
                                    DocumentPayment.insert(documentId, 8, instant, controller.getSettings().getConnection());
                                }
                                if (ostalo > 0) {
                                    DocumentPayment.insert(documentId, 9, ostalo, controller.getSettings().getConnection());
                                }
                                break;
                            case 7:
                                DocumentPayment.insert(documentId, 7, ukupno, controller.getSettings().getConnection());
                                break;
                            case 8:
                                DocumentPayment.insert(documentId, 8, ukupno, controller.getSettings().getConnection());
                                break;
                            case 9:
                                DocumentPayment.insert(documentId, 9, ukupno, controller.getSettings().getConnection());
                                break;
                            case 12:
                                DocumentPayment.insert(documentId, 12, ukupno, controller.getSettings().getConnection());
                                break;
                            default:
                                break;
                        }
                    }

                    // The print worker starts only for top-level methods and when neither
                    // cPaymentButton6 nor cPaymentButton7 is selected.
                    if (controller.getCurrentBill().getPaymentMethod().getParentPaymentMethodID() == 0
                            && !cPaymentButton7.isSelected() && !cPaymentButton6.isSelected()) {
                        final double printCash = cashPayment;
                        final double printPrenos = prenos;
                        final String printAvansTin = avanstin;
                        final String printRefNumber = refNumber;
                        final String printPredracun = predracun;
                        final Bill printBill = controller.getCurrentBill();
                        cashPayment = 0;
                        // runTask opens the progress window and zeroes prenos, so the worker takes
                        // its transfer amount from printPrenos.
                        runTask();
                        // This work runs off the FX thread, so the SQL error alert goes through
                        // Platform.runLater. It reads copies of the fields that the FX thread
                        // resets right after start.
                        new Thread() {
                            public void run() {
                                try {
                                    System.out.println("Jovan");
                                    // FLink gets a code-to-amount map: cash from the cash column
                                    // for COMBINED or from the copied cash amount otherwise, plus
                                    // card, check and the copied transfer amount.
                                    switch (fpd) {
                                        case FLink: {
                                            Map<String, Double> paymentMethods = new HashMap<>();
                                            if (printBill.getPaymentMethod().getCode().equals("COMBINED")) {
                                                paymentMethods.put("CASH", gotovina);
                                            } else {
                                                paymentMethods.put("CASH", printCash);
                                            }
                                            paymentMethods.put("CARD", kartica);
                                            paymentMethods.put("CHECK", cek);
                                            paymentMethods.put("WireTransfer", printPrenos);
                                            FiscalPrintFLink fLink = new FiscalPrintFLink(controller, paymentMethods);
                                            fLink.printBill();
                                            break;
                                        }
                                        case Lpfr:

                                            // Lpfr prints a thermal receipt only when the A4 step
                                            // did not already cover the document: WireTransfer
                                            // with invoice.A4 and no predracun, PROF with
                                            // profaktura.A4, or a true print.A4 setting skip it.
                                            // After printing, the advance state and amounts are
                                            // reset from this thread.
                                            if (!efaktura) {
                                                Document document = Document.getByID(documentId, controller.getSettings().getConnection());
                                                System.out.println("Vrednost invocieA4" + inoiceA4 + " i " + "racun".equals(predracun));
                                                if (inoiceA4 && printBill != null && printBill.getPaymentMethod() != null && "WireTransfer".equals(printBill.getPaymentMethod().getCode()) && printPredracun == null) {
                                                    System.out.println("Posle a4 da ne stampa fiskal");
                                                } else if (profakturaA4 && printBill.getPaymentMethod() != null && "PROF".equals(printBill.getPaymentMethod().getCode())) {
                                                    System.out.println("Posle a4 da ne stampa fiskal");
                                                } else if (!printA4) {
                                                    predracun = null;
                                                    ESCPosPrint pPrint = new ESCPosPrint(body, response, document, controller, payments);
                                                    pPrint.setAvansTin(printAvansTin);
                                                    pPrint.setRefNumber(printRefNumber);
                                                    pPrint.printFiscalBill(invoiceType, currentActiveBill);
                                                    System.out.println("Avanstin je "+avanstin);
                                                    avanstin =null;
                                                    ukupno = 0.0;
                                                    prenos = 0.0;
                                                    ukupanIznosAvansa = null;
                                                    refNumber = null;
                                                    selectedPaymentMethod = -1;
                                                    // The toggle is a JavaFX control, so it is changed
                                                    // through Platform.runLater rather than from this
                                                    // worker thread.
                                                    Platform.runLater(() -> avans.setSelected(false));
                                                    System.out.println("Avanstin je "+avanstin);
                                                }
                                            }
                                            break;
                                    }
                                    // Document bookkeeping runs after printing for every driver:
                                    // full number, optional pay card slip, alternative number,
                                    // external notifications and average prices.
                                    Document d = Document.getByID(documentId, controller.getSettings().getConnection());
                                    // BI stays empty unless the "excel.microcer" setting is true,
                                    // in which case it becomes the highest full number plus one;
                                    // the document's full number is set to BI either way.
                                    if (BI.equals("")) {
                                        if (Boolean.parseBoolean(controller.getSettings().getActualByName("excel.microcer"))) {
                                            BI = String.valueOf(Document.getMaxFullNumber(controller, d) + 1);
                                        }
                                    }
                                    d.setFullNumber(BI);
                                    if (!payCardSlipNumber.equals("")) {
                                        d.setPayCardSlipNumber(payCardSlipNumber);
                                        DocumentPayCard documentPayCard = new DocumentPayCard();
                                        documentPayCard.setDocument(d);
                                        documentPayCard.setPayCard(payCard);
                                        // Pay card commission: a discounted sum of 5000 with a
                                        // card percent of 1.5 stores 75.
                                        documentPayCard.setValue((d.getSumWithDiscount() * payCard.getPercent()) / 100);
                                        documentPayCard.insert(controller);
                                        payCard = null;
                                    }
                                    // The alternative full number comes from FiscalPrinter.getIBFM
                                    // reading the configured fiscal folder.
                                    d.setAlternativeFullNumber(FiscalPrinter.getIBFM(controller.getSettings().getFiscalFolder()));
                                    d.update(controller);

                                    // Sent only when "protel.active" is true and
                                    // "protel.connection.path" is non-empty; that path becomes the
                                    // address used by sendPOSTCloseInvoiceFromTMaster.
                                    if (Boolean.parseBoolean(controller.getSettings().getActualByName("protel.active")) && !controller.getSettings().getActualByName("protel.connection.path").equals("")) {
                                        Protel protel = new Protel();
                                        protel.setIpAddress(controller.getSettings().getActualByName("protel.connection.path"));
                                        protel.sendPOSTCloseInvoiceFromTMaster(d, controller);
                                    }
                                    if (Boolean.parseBoolean(controller.getSettings().getActualByName("excel.microcer"))) {
                                        XmlBill.writeSalePOStoERP(d, controller);
                                    }

                                    // azuriranje srednje nabavne cene za stavke prethodnog racuna
                                    if (controller.getSettings().isSrednjaNabavnaCena()) {
                                        // averageListItems holds a last round's items stored near
                                        // the end of posting when this setting is on; each item's
                                        // average value is recomputed from the FIFO purchase price
                                        // at today's date and saved.
                                        for (RoundItem roundItem : averageListItems) {
                                            roundItem.getProductDepartment().setAverageValue(Settings.getFifoPurchasePrice(roundItem.getProductDepartment().getProduct(), Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()), LocalDate.now(), controller));
                                            roundItem.getProductDepartment().updateAverageValue(controller);
                                        }
                                    }
                                } catch (SQLException e) {
                                    LOGGER.severe(e.getMessage());
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            controller.alert("Greška prilikom snimanja računa!", "Došlo je do greške prilikom snimanja računa. \nPoruka greške: \n" + e.getMessage(), rootPane.getScene().getWindow());
                                        }
                                    });
                                    Log.writeLog(controller.getUser(), "PointOfSale: " + controller.getPointOfSale().getName() + " " + e.getLocalizedMessage(), controller.getSettings().getConnection());
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A buyer with a loyalty record gets getDetailsPrintNumber
                                // non-fiscal order prints; a count of zero prints none.
                                if (currentActiveBill.getPerson() != null) {
                                    if (currentActiveBill.getPerson().getLoyality() != null) {
                                        for (int i = 0; i < currentActiveBill.getPerson().getDetailsPrintNumber(); i++) {
                                            FiscalPrinter.printNonFiscalOrder(controller, currentActiveBill);
                                        }
                                    }
                                }
                            }
                        }.start();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (controller.getCurrentBill().getGiftCard() != null) {//umanjenje iznosa gift kartice za iznos racuna
                        // The gift card balance is compared with the bill's discounted sum: equal
                        // or smaller leaves zero and larger is reduced, so a 5000 balance on a
                        // 3200 bill keeps 1800. The card is then detached from the bill.
                        int res = controller.getCurrentBill().getGiftCard().getAmount().compareTo(new BigDecimal(controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout()));
                        if (res == 0) {//RAVNO
                            controller.getCurrentBill().getGiftCard().setAmount(new BigDecimal(0));
                            controller.getCurrentBill().getGiftCard().updateAmount(controller);
                        } else if (res == 1) {//VECE
                            controller.getCurrentBill().getGiftCard().setAmount(controller.getCurrentBill().getGiftCard().getAmount().subtract(new BigDecimal(controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout())));
                            controller.getCurrentBill().getGiftCard().updateAmount(controller);
                        } else if (res == -1) {//Manje
                            controller.getCurrentBill().getGiftCard().setAmount(new BigDecimal(0));
                            controller.getCurrentBill().getGiftCard().updateAmount(controller);
                        }
                        controller.getCurrentBill().setGiftCard(null);
                    }

                    // Posting state is reset for the next bill: stampaGotovinskog, predracun, the
                    // advance fields and efaktura return to their neutral values.
                    stampaGotovinskog.setSelected(false);
                    predracun = null;
                    if (controller.getSettings().isSrednjaNabavnaCena()) {
                        averageListItems = controller.getBillList().get(controller.getActiveBill()).getLastRound().getItemList();
                    }
                    avanstin = null;
                    ukupno = 0.0;
                    ukupanIznosAvansa = null;
                    avans.setSelected(false);
                    selectedAvans = false;
                    efaktura = false;
                    System.out.println("Stigao sam ObservableList<Present>");
                    // Each active present whose inclusive sum range contains the bill's discounted
                    // sum prints a non-fiscal slip; a range of 1000 to 5000 prints for a 3200
                    // bill.
                    ObservableList<Present> presentList = Present.getPresentList(controller);
                    if (presentList != null) {
                        for (Present present : presentList) {
                            if (present.isActivePresent()) {
                                if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout() && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {

                                    FiscalPrinter.printNonFiscalPresent(controller, present);
                                }
                            }
                            if (present.isActiveDiscount()) {

                            }
                        }
                    }
                    // Reservation matching: for each open reserved line and each sold item with
                    // the same product id, a fully covered line is closed at the sold quantity;
                    // otherwise it is closed at the sold quantity and a new open line holds the
                    // rest, so 10 reserved and 4 sold gives a closed line of 4 and an open line of
                    // 6.
                    if (controller.getReservationDocument() != null) {
                        boolean realized = true;
                        for (DocumentDetails ddDetails : DocumentDetails.getObeservableList(controller.getReservationDocument().getDocumentID(), controller.getSettings().getConnection())) {
                            for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getLastRound().getItemList()) {
                                if (!ddDetails.isClosed() && roundItem.getProductDepartment().getProduct().getProductID() == ddDetails.getProductID()) {

                                    if (roundItem.getQuantity() >= ddDetails.getQuantity()) {

                                        ddDetails.setClosed(true);
                                        ddDetails.setQuantity(roundItem.getQuantity());
                                        ddDetails.update(controller);

                                    } else {
                                        // zatvara realizovanu kolicinu i upisuje novu stavku sa ostatkom
                                        double broj = ddDetails.getQuantity();
                                        ddDetails.setClosed(true);
                                        ddDetails.setQuantity(roundItem.getQuantity());
                                        ddDetails.update(controller);
                                        ddDetails.setQuantity(broj - roundItem.getQuantity());
                                        ddDetails.setClosed(false);
                                        // The same DocumentDetails object is reused: after the
                                        // closed part is updated, its quantity and closed flag are
                                        // changed and it is inserted as a new line.
                                        ddDetails.insert(controller.getSettings().getConnection());
                                    }
                                }
                            }
                            // realized turns false at the first line still open after matching and
                            // stays false, so the reservation is marked realized only when every
                            // line is closed.
                            if (!ddDetails.isClosed() && realized == true) {
                                realized = false;
                            }
                        }

                        if (realized) {

                            controller.getReservationDocument().setRealized(realized);
                            controller.getReservationDocument().update(controller);
                            controller.setReservationDocument(null);

                        }
                    }
                    System.out.println("Obavestenje fronta, brisanje racuna");
                    controller.getBillList().remove(controller.getActiveBill());
                    controller.setStockRefresh(true);
                    controller.setBillPrinted(true);

                } else {
                    // OTP bills send the full final sum as one WireTransfer payment and request
                    // the invoice before writing, so a missing or rejected response stops posting
                    // with nothing written.
                    boolean isTrainingMode = controller.getSettings().isTrainingMode();
                    currentActiveBill.getPaymentMethod();
                    double amount = currentActiveBill.getFinalSumWithDiscout();
                    Map<String, Double> payments = new HashMap<>();
                    payments.put("WireTransfer", amount);
                    InvoiceType proformaType = InvoiceType.SALE_PROFORMA;
                    if (isTrainingMode) {
                        proformaType = InvoiceType.SALE_TRAINING;
                    }
                    if (fpd == FiscalPrinterDriver.Lpfr && !efaktura) {
                        request = new InvoiceRequest(currentActiveBill, payments, controller);
                        response = request.getInvoiceResponse(proformaType);
                        // Here a null response stops posting, whereas the main path replaces it
                        // with an empty response.
                        if (response == null) {
                            controller.alert("Greska", "Nema odgovora odlprf-a, proverite da li je lprf pokrenut i da li je kartica ubacena, pokusajte ponovo da izdate racun ako postoji problem kontaktirajte tehnicku podrsku 000-00-00-000. ", rootPane.getScene().getWindow());
                            return;
                        }

                        if (request == null){
                            body = new InvoiceBody();
                        }else {
                            body = request.getBody();
                        }

                        ModelState[] modelStates = response.getModelState();

                        // PREKID AKO SE DOGODILA GRESKA

                        if (modelStates != null) {
                            BadRequestHandler handler = new BadRequestHandler(controller, modelStates, rootPane.getScene().getWindow());
                            handler.handleBadRequest();
                            return;
                        }
                    }
                    // The bill is marked with cPaymentButton7's selection alone, without the text
                    // check used in the main path.
                    long documentId = Bill.writeBill(avanstin, controller.getBillList().get(controller.getActiveBill()), controller.getPointOfSale(),
                            cPaymentButton7.isSelected(), "", stampaGotovinskog.isSelected(), controller,response,body);

                    if (fpd == FiscalPrinterDriver.Lpfr && !efaktura) {

                        Document document = Document.getByID(documentId, controller.getSettings().getConnection());

                        // print.A4 prints the fiscal A4 layout built from the request body and
                        // response; otherwise a thermal receipt prints with proformaType.
                        if (printA4) {
                            String path = ScreensController.SCREEN_JASPER_FISCAL_BILL;
                            Map<String, Object> reportResources = ReportMapModel.getReportMap(controller);
                            reportResources.put("datas", A4PrintUtils.getItemsList(body));
                            reportResources.put("rates", A4PrintUtils.getRatesList(response));
                            reportResources.put("pfrDate", NPrintUtil.textDatefromISO8601(response.getSdcDateTime()));
                            reportResources.put("person", currentActiveBill.getPerson());
                            reportResources.put("payments", A4PrintUtils.getPaymentsList(body));
                            reportResources.put("controller", controller);
                            reportResources.put("header", A4PrintUtils.a4PrintHeader(response));
                            reportResources.put("adtionalHeader", A4PrintUtils.a4PrintHeaderAditional(response, body, invoiceType));
                            reportResources.put("invoiceType", invoiceType);
                            reportResources.put("response", response);
                            reportResources.put("body", body);
                            JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
                            starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
                        } else {
                            ESCPosPrint pPrint = new ESCPosPrint(body, response, document, controller, payments);
                            pPrint.setAvansTin(avanstin);
                            pPrint.printFiscalBill(proformaType, currentActiveBill);
                        }
                    }
                    System.out.println("Efktura kraj " + efaktura);
                    efaktura = false;
                    ObservableList<Present> presentList = Present.getPresentList(controller);
                    if (presentList != null) {
                        for (Present present : presentList) {
                            if (present.isActivePresent()) {
                                if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout() && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {

                                    FiscalPrinter.printNonFiscalPresent(controller, present);
                                }
                            }
                            if (present.isActiveDiscount()) {

                            }
                        }
                    }
                    controller.getBillList().remove(controller.getActiveBill());
                    controller.setStockRefresh(true);
                    // Any attached reservation is marked realized here without comparing
                    // quantities.
                    if (controller.getReservationDocument() != null) {

                        controller.getReservationDocument().setRealized(true);
                        controller.getReservationDocument().update(controller);
                        controller.setReservationDocument(null);

                    }
                }
            } catch (SQLException e1) {
                // A database error in either branch shows an alert and is logged, and the screen
                // still switches back below.
                LOGGER.severe(e1.getMessage());
                controller.alert("Greška prilikom snimanja računa!", "Došlo je do greške prilikom snimanja računa. \nPoruka greške: \n" + e1.getMessage(), rootPane.getScene().getWindow());
                Log.writeLog(controller.getUser(), "PointOfSale: " + controller.getPointOfSale().getName() + " " + e1.getLocalizedMessage(), controller.getSettings().getConnection());
            }
        }

        postButton.setDisable(false);
        //za PEKARU se vraca na SCREEN_PEKARA, inace na SCREEN_TRGOVINA
        if(controller.getVrstaPrograma() == 6){
            controller.getScreen(ScreensController.SCREEN_PEKARA, controller.getRoot(), ScreensController.SCREEN_PAYMENT_TRGOVINA);
        }else{
            controller.getScreen(ScreensController.SCREEN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_PAYMENT_TRGOVINA);
        }

    }

    /**
     * Collects the map's values into a list in the map's iteration order, for the report's tax
     * section.
     */
    private List<BillPrint> getBillTax(Map<String, BillPrint> billPrintMap) {
        List<BillPrint> billPrints = new ArrayList<>();
        for (Map.Entry<String, BillPrint> hm: billPrintMap.entrySet()
        ) {
            billPrints.add(hm.getValue());
        }
        return  billPrints;
    }

    /**
     * Builds the value column of the A4 footer, six lines matching getBillFooterNameFild row for
     * row: sum, total tax, payment, fiscal time, reference number and invoice counter. It reads
     * the response field, so it must run after an Lpfr response has been stored.
     */
    private String getBillFooter(BillFooter billFooter) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" " + billFooter.getSum());
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getSumTax());
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getPayment());
        stringBuilder.append("\n");
        stringBuilder.append(" " + NPrintUtil.textDatefromISO8601(response.getSdcDateTime()));
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getReferentNumber());
        stringBuilder.append("\n");
        stringBuilder.append(" " + response.getInvoiceCounter());
        return stringBuilder.toString();
    }
    /**
     * Label column for getBillFooter with six labels in the same order; the two columns go to the
     * report separately, so reordering one needs the same change in the other.
     */
    private String getBillFooterNameFild() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" Za uplatu: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Porez ukupno: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Načina placanja: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Prf vreme: ");
        stringBuilder.append("\n");
        stringBuilder.append(" PFR broj računa: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Brojač računa: ");
        return stringBuilder.toString();
    }
    /**
     * Creates a receipt document for the posted bill with the next number for document type 3,
     * department 1, the bill's note, sums, the discount field and the external number from the
     * sale call. The supplier taken from the bill is replaced by a Person with id 1 before the
     * insert. Any exception is logged and the document is still returned.
     */
    private Prijemnica insertPrijemnice() {
        Prijemnica document = new Prijemnica();
        try {
            Bill bill = controller.getBillList().get(controller.getActiveBill());
            document.setDeliveryDate(new Date());
            document.setPaymentDate(new Date());
            document.setNumber(Document.getNextNumberForType(3, controller));
            document.setDepartmentID(1);
            document.setComment(bill.getNapomena());
            document.setDobavljac(bill.getPerson() == null ? new Person() : bill.getPerson());
            document.setExternalNumber(receiptDocumentFromSAP);
            document.setDependentExpenses(0);
            document.setSum(bill.getFinalSumWithDiscout());
            document.setSumWithDiscount(bill.getSumWithDiscout());
            document.setDiscount(discount);
            document.setRealized(false);

            Person pers = new Person();
            pers.setPersonID(1L);
            document.setDobavljac(pers);
            document.insert(controller,new Date());
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
        return document;
    }
    /**
     * Builds one receipt line per product in productsForSAP and inserts them in a second pass, so
     * a line that fails while being built is skipped and a failed insert does not stop the rest.
     * Each line reloads the product, uses its price as old and new selling price, takes VAT from
     * getVatForPrijemnica(1), falls back to unit "KG" and gets quantity 1.
     */
    private void insertDetaljaPrijemnice(long documentId) {
        Bill bill = controller.getBillList().get(controller.getActiveBill());
        List<PrijemnicaDetailes> detaljiPrijemnice = new ArrayList<>();
        for (Product p : productsForSAP) {
            try {
                LOGGER.info("\nDetlji prijemnice: ");
                PrijemnicaDetailes pd = new PrijemnicaDetailes();
                pd.setDocumentID(documentId);
                pd.setProduct(Product.getByID(p.getProductID(), controller));
                pd.setProductID(p.getProductID());
                pd.setProductCode(pd.getProduct().getCode());
                pd.setProductName(pd.getProduct().getName());

                pd.setSellPrice(p.getPrice());
                pd.setNewSellPrice(p.getPrice());
                LOGGER.info("\nDetlji prijemnice: " + pd);
                try {
                    Vat vat = getVatForPrijemnica(1);
                    // For GRUPA_DJ the product's own VAT value is kept, with 0 turned into 1; any
                    // other group copies the group's value and VAT id onto the product.
                    if (vat.getCode().equals("GRUPA_DJ")) {
                        pd.setVat(p.getVatValue() == 0 ? 1 : p.getVatValue());
                        LOGGER.info("\nDetlji prijemnice: " + pd);
                    } else {
                        pd.getProduct().setVatID(vat.getVatID());
                        pd.setVat(vat.getValue());
                        LOGGER.info("\nDetlji prijemnice: " + pd);
                    }
                } catch (Exception e) {
                    LOGGER.info("greska kod poreza");
                    pd.setVat(p.getVatValue());
                }
                LOGGER.info("\nDetlji prijemnice: " + pd + "sledi jedinica mere");
                try {
                    pd.setJedinicaMere(Unit.getUnitById(p.getUnitID(), controller.getSettings().getConnection()).getCode());
                } catch(Exception e) {
                    pd.setJedinicaMere("KG");
                    LOGGER.info("greska kg");
                }
                LOGGER.info("\nDetlji prijemnice: " + pd);
                // With a purchase price, the price is the purchase price times the stored VAT
                // value, and the discounted price takes off the line's discount percent.
                if(p.getPurchacePrice() != 0) {
                    pd.setPurchasePriceWithoutRabat(p.getPurchacePrice());
                    pd.setPurchasePrice(p.getPurchacePrice());
                    pd.setPrice(p.getPurchacePrice() * pd.getVat());
                    pd.setPriceWithDiscount(pd.getPrice() - pd.getPrice() * pd.getDiscount() / 100);
                }
                LOGGER.info("\nDetlji prijemnice: " + pd);
                // Margin is the percentage of selling price over discounted price, so selling at
                // 150 over 120 gives 25; without a discounted price it is measured against
                // getNabavnaCena instead.
                pd.setMargin(pd.getPriceWithDiscount() > 0 ? ((pd.getNewSellPrice() - pd.getPriceWithDiscount()) / pd.getPriceWithDiscount()) * 100 : ((pd.getNewSellPrice() - p.getNabavnaCena()) / p.getNabavnaCena()) * 100);
                pd.setProductName(p.getName());
                pd.setQuantity(1);
                detaljiPrijemnice.add(pd);
            } catch (Exception e) {
                LOGGER.info(e.getMessage());
                LOGGER.info("\nGreska pri kreiranju detalja prijemnnice za product " + e.getMessage());
            }
        }
        for (PrijemnicaDetailes pd : detaljiPrijemnice) {
            LOGGER.info("Insert detalja prijemnice" + pd.toString());
            try {
                pd.insert(controller);
            } catch (Exception e) {
                LOGGER.info("Pokušaj inserta detalja prijemnice" + e.getMessage());
            }
        }
    }

    /**
     * Picks the VAT group from the VAT type's name: "Poljoprivredno gazdinstvo" gives GRUPA_P,
     * "Nije PDV obveznik" GRUPA_A, and "PDV obveznik" or any other name GRUPA_DJ; that Vat is then
     * loaded by code.
     */
    private Vat getVatForPrijemnica(int pvtId) {
        Connection connection = controller.getSettings().getConnection();
        PersonVatType pvt = PersonVatType.getById(connection, pvtId);
        String codeString = "GRUPA_DJ";
        switch (pvt.getName()) {
            case "Poljoprivredno gazdinstvo":
                codeString = "GRUPA_P";
                break;
            case "PDV obveznik":
                codeString = "GRUPA_DJ";
                break;
            case "Nije PDV obveznik":
                codeString = "GRUPA_A";
                break;
        }
        return Vat.getByCode(codeString, connection);
    }

    @FXML
    private void gotovinskiClick() {
    }

    /**
     * Fills the method buttons from PaymentMethod.getList in list order. A default method selects
     * its button and becomes the bill's method, and WireTransfer and PROF buttons join the toggle
     * group. Entries past the tenth get fresh unattached buttons from fillPaymentButton, so extra
     * methods are not shown.
     */
    private void fillPaymentMethodButtons() {
        ArrayList<PaymentMethod> list = PaymentMethod.getList(controller.getSettings().getConnection());
        for (int i = 0; i < list.size(); i++) {
            try {
                //setSelected se podesava u fillPaymentButton
                ToggleButton btn = fillPaymentButton(i, list.get(i).getName(), list.get(i).isIsDefault());
                if(btn.isSelected()){
                    currentActiveBill.setPaymentMethod(list.get(i));
                }
                if (list.get(i).getCode().equals("WireTransfer") || list.get(i).getCode().equals("PROF")) {
                    btn.setToggleGroup(paymentMethodToggleGroup);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // stampaGotovinskog is put into the group on every pass; after the first pass this
            // changes nothing.
            stampaGotovinskog.setToggleGroup(paymentMethodToggleGroup);
        }
    }

    /**
     * Shows the active pay cards in list order on the pay card buttons and groups them; cards past
     * the eighth get unattached buttons and are not shown.
     */
    private void fillPayCardButtons() {
        ObservableList<PayCard> list = PayCard.getListActive(controller);
        for (int i = 0; i < list.size(); i++) {
            try {
                ToggleButton btn = fillPayCardButton(i, list.get(i).getName());
                btn.setToggleGroup(payCardToggleGroup);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Position 0 goes to paymentButton9 and positions 1 to 9 to paymentButton0 to paymentButton8;
     * an index past 9 returns the unattached button created above, with nothing set on it.
     */
    private ToggleButton fillPaymentButton(int index, String name, boolean isDefault) {
        ToggleButton btnForList = new ToggleButton();
        switch (index) {
            case 0:
                btnForList = paymentButton9;
                paymentButton9.setText(name);
                paymentButton9.setSelected(isDefault);
                break;
            case 1:
                btnForList = paymentButton0;
                paymentButton0.setText(name);
                paymentButton0.setSelected(isDefault);
                break;
            case 2:
                btnForList = paymentButton1;
                paymentButton1.setText(name);
                paymentButton1.setSelected(isDefault);
                break;
            case 3:
                btnForList = paymentButton2;
                paymentButton2.setText(name);
                paymentButton2.setSelected(isDefault);
                break;
            case 4:
                btnForList = paymentButton3;
                paymentButton3.setText(name);
                paymentButton3.setSelected(isDefault);
                break;
            case 5:
                btnForList = paymentButton4;
                paymentButton4.setText(name);
                paymentButton4.setSelected(isDefault);
                break;
            case 6:
                btnForList = paymentButton5;
                paymentButton5.setText(name);
                paymentButton5.setSelected(isDefault);
                break;
            case 7:
                btnForList = paymentButton6;
                paymentButton6.setText(name);
                paymentButton6.setSelected(isDefault);
                break;
            case 8:
                btnForList = paymentButton7;
                paymentButton7.setText(name);
                paymentButton7.setSelected(isDefault);
                break;
            case 9:
                btnForList = paymentButton8;
                paymentButton8.setText(name);
                paymentButton8.setSelected(isDefault);
                break;
        }
        return btnForList;
    }

    /**
     * Positions 0 to 7 map to cPaymentButton0 to cPaymentButton3, refaction, and cPaymentButton5
     * to cPaymentButton7; only the first is explicitly deselected.
     */
    private ToggleButton fillPayCardButton(int index, String name) {
        ToggleButton btnForPayCard = new ToggleButton();
        switch (index) {
            case 0:
                btnForPayCard = cPaymentButton0;
                cPaymentButton0.setText(name);
                cPaymentButton0.setSelected(false);
                break;
            case 1:
                btnForPayCard = cPaymentButton1;
                cPaymentButton1.setText(name);
                break;
            case 2:
                btnForPayCard = cPaymentButton2;
                cPaymentButton2.setText(name);
                break;
            case 3:
                btnForPayCard = cPaymentButton3;
                cPaymentButton3.setText(name);
                break;
            case 4:
                btnForPayCard = refaction;
                refaction.setText(name);
                break;
            case 5:
                btnForPayCard = cPaymentButton5;
                cPaymentButton5.setText(name);
                break;
            case 6:
                btnForPayCard = cPaymentButton6;
                cPaymentButton6.setText(name);
                break;
            case 7:
                btnForPayCard = cPaymentButton7;
                cPaymentButton7.setText(name);
                break;
        }
        return btnForPayCard;
    }

    /**
     * Opens a small utility window owned by the screen, with a label and progress indicator bound
     * to a Task that counts 50 steps on its own thread; the window hides when the count succeeds.
     * The count is not tied to any printing work, and the method also zeroes prenos.
     */
    public void runTask() {
        double wndwWidth = 300.0d;
        prenos = 0;
        Label updateLabel = new Label("Stampa računa u toku...");
        updateLabel.setStyle("-fx-text-fill: white;  -fx-font-size: 20px; -fx-alignment: CENTER;");
        updateLabel.setPrefWidth(wndwWidth);
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefWidth(wndwWidth);
        VBox updatePane = new VBox();
        updatePane.setPadding(new Insets(10));
        updatePane.setSpacing(5);
        updatePane.setStyle("-fx-background-color: #21252e;\t-fx-border-width: 1px; -fx-border-color: #7CB72A;");
        updatePane.getChildren().addAll(new Node[]{updateLabel, progress});
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        Stage taskUpdateStage = new Stage();
        taskUpdateStage.setScene(new Scene(updatePane));
        taskUpdateStage.initOwner(rootPane.getScene().getWindow());
        taskUpdateStage.initStyle(StageStyle.UTILITY);
        taskUpdateStage.show();
        Task<Void> longTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                int max = 50;
                for (int i = 1; i <= max && !isCancelled(); i++) {
                    updateProgress(i, max);
                    updateMessage("Task part " + String.valueOf(i) + " complete");
                }
                return null;
            }
        };
        longTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                taskUpdateStage.hide();
            }
        });
        progress.progressProperty().bind(longTask.progressProperty());
        updateLabel.textProperty().bind(longTask.messageProperty());
        taskUpdateStage.show();
        new Thread(longTask).start();
    }

    /**
     * Same window and 50-step task as runTask, differing only in the starting label text.
     */
    public void runTask1() {
        double wndwWidth = 300.0d;
        prenos = 0;
        Label updateLabel = new Label("Krenite sa kucanjem...");
        updateLabel.setStyle("-fx-text-fill: white;  -fx-font-size: 20px; -fx-alignment: CENTER;");
        updateLabel.setPrefWidth(wndwWidth);
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefWidth(wndwWidth);
        VBox updatePane = new VBox();
        updatePane.setPadding(new Insets(10));
        updatePane.setSpacing(5);
        updatePane.setStyle("-fx-background-color: #21252e;\t-fx-border-width: 1px; -fx-border-color: #7CB72A;");
        updatePane.getChildren().addAll(new Node[]{updateLabel, progress});
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        Stage taskUpdateStage = new Stage();
        taskUpdateStage.setScene(new Scene(updatePane));
        taskUpdateStage.initOwner(rootPane.getScene().getWindow());
        taskUpdateStage.initStyle(StageStyle.UTILITY);
        taskUpdateStage.show();
        Task<Void> longTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                int max = 50;
                for (int i = 1; i <= max && !isCancelled(); i++) {
                    updateProgress(i, max);
                    updateMessage("Task part " + String.valueOf(i) + " complete");
                }
                return null;
            }
        };
        longTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                taskUpdateStage.hide();
            }
        });
        progress.progressProperty().bind(longTask.progressProperty());
        updateLabel.textProperty().bind(longTask.messageProperty());
        taskUpdateStage.show();
        new Thread(longTask).start();
    }

    /**
     * Reads the "addNote" flag the buyer dialog put into the map; when true it opens the note
     * dialog with the profaktura flag and returns its "noteText", otherwise an empty string. A
     * missing "addNote" key makes the Boolean unboxing throw NullPointerException.
     */
    private String addNoteToDocument(ScreensController controller, HashMap<String, Object> hm, boolean profaktura) {
        boolean addNote = (Boolean) hm.get("addNote");
        if (addNote) {
            hm.put("profaktura", profaktura);
            controller.showModalDialog("Dodavanje napomene", ScreensController.DIALOG_ADD_NOTE, hm, rootPane.getScene().getWindow());
            return (String) hm.get("noteText");
        } else {
            return "";
        }
    }

    /**
     * Sends an ESC/POS pulse on pin 2 with timing values 100 and 100, followed by a full cut, to
     * the first active printer, found by its server name. Print errors are only logged, while an
     * empty printer list throws before the try block.
     */
    @FXML
    private void openCashBox() {
        Printer printer = Printer.getAllActivePrinter(controller.getSettings().getConnection()).get(0);
        PrintService service = PrinterOutputStream.getPrintServiceByName(printer.getServerName());
        try {
            PrinterOutputStream outputStream = new PrinterOutputStream(service);
            EscPos escPos = new EscPos(outputStream);
            escPos.pulsePin(EscPos.PinConnector.Pin_2,100,100);
            escPos.cut(EscPos.CutMode.FULL);
            escPos.close();
        } catch (Exception e) {
            LOGGER.info("Greska kod otvaranja fioke");
        }
    }

    /**
     * Builds the payment map for the Lpfr request with only positive amounts, so a card-only
     * payment of 1350 gives {"Card": 1350}. faktura and prenos share the WireTransfer key, and
     * prenos is put last, so it wins when both are positive.
     */
    private Map<String, Double> getPayments() {
        Map<String, Double> payments = new HashMap<>();
        if (cashPayment > 0) {
            payments.put("Cash", cashPayment);
        }
        if (kartica > 0) {
            payments.put("Card", kartica);
        }
        if (cek > 0) {
            payments.put("Check", cek);
        }
        if (faktura > 0) {
            payments.put("WireTransfer", faktura);
        }
        if (vaucer > 0) {
            payments.put("Voucher", vaucer);
        }
        if (instant > 0) {
            payments.put("MobileMoney", instant);
        }
        if (ostalo > 0) {
            payments.put("Other", ostalo);
        }
        if (prenos > 0) {

            payments.put("WireTransfer", prenos);
        }
        return payments;
    }

    /**
     * Sends the products through saleClient with two holders that receive a message and a receipt
     * document value. A null result shows an alert built from both holders but still returns the
     * receipt value; exceptions are logged and rethrown to the caller, which shows its own alert.
     */
    private String saleInSAP(List<Product> products) {
        StringHolder MESSAGE = new StringHolder();
        StringHolder RECEIPT_DOCUMENT = new StringHolder();
        try {
            ZRETAIL_SALE_ITEMS_LINE[] saleItemsLines = saleClient.getSaleResponseFromSAP(products, MESSAGE, RECEIPT_DOCUMENT);

            if (saleItemsLines == null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(MESSAGE.value+"\n");
                stringBuilder.append("Artikal koji je napravio problem je: \n");
                stringBuilder.append(RECEIPT_DOCUMENT.value);

                controller.alert("Obavestenje", stringBuilder.toString(), rootPane.getScene().getWindow());
                LOGGER.info(stringBuilder.toString()+"saleItemsLines"+saleItemsLines);
            }
        } catch (Exception e) {
            LOGGER.info("Greška u metodi saleInSAP" + e.getMessage());
            throw e;
        }
        return RECEIPT_DOCUMENT.value;
    }

    /**
     * Transfer column click with the same pattern as the other columns for index 6; its check
     * leaves out kartica and prenos.
     */
    @FXML
    public void prenosClicked(MouseEvent mouseEvent) {
        if (gotovina == 0 && cek == 0 && vaucer == 0 && instant == 0 && ostalo == 0) {
            selectedPaymentMethod = 6;
            unselectCombined();
            labelPrenosValue.getStyleClass().add("backGroundGreen");
            labelPrenosValue.getStyleClass().remove("backGroundTransparent");
        } else {
            if (ostatak != 0) {
                prenos = ostatak;
            }
            ostatak = 0;
            labelOstatakValue.setText(numberFormat.format(ostatak));
            labelPrenosValue.setText(numberFormat.format(prenos));
            selectedPaymentMethod = 6;
            stringValue = numberFormat.format(prenos);
            unselectCombined();
            labelPrenosValue.getStyleClass().add("backGroundGreen");
            labelPrenosValue.getStyleClass().remove("backGroundTransparent");
        }
    }

    /**
     * Clears the other option toggles and mirrors the avans toggle into selectedAvans, which
     * posting reads to set the AVANS code.
     */
    @FXML
    public void toggleButtonaAvans(ActionEvent actionEvent) {
        stampaGotovinskog.setSelected(false);
        refaction.setSelected(false);
        proforma.setSelected(false);
        if(avans.isSelected()) {
            selectedAvans = true;
        }else{
            selectedAvans = false;
        }
    }
}
