/*
 * Routes print jobs for fiscal bills, fiscal refunds, sales reports and per-article sales to one
 * receipt printer: the first active printer read through the settings connection. Each constructor
 * fills only the state its job needs. Fiscal prints need the invoice body, response and document,
 * bills can also take payments, and sales reports take a work-day range. Most print methods look
 * up the print service by the printer's server name, open an ESC/POS stream on it and pass that
 * stream to a content class that writes the receipt. I/O errors are printed and not rethrown, so
 * callers get no failure signal.
 */
package rs.dorvenor.master.PosPrint;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;
import java.util.Map;

import javax.print.PrintService;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;

public class ESCPosPrint {
    private ScreensController controller;
    private InvoiceResponse response;
    private InvoiceBody body;
    private Printer printer;
    private Document document;
    /**
     * Set only by the five-argument constructor and passed unchanged to the fiscal receipt; with
     * the other constructors it stays null.
     */
    private Map<String, Double> payments;
    private WorkDay fromWd;
    private WorkDay toWd;
    /**
     * Set only through setAvansTin and setRefNumber and read only by printFiscalBill, so they must
     * be set before that call to reach the receipt class.
     */
    private String avanstin;
    private String refNumber;


    public ESCPosPrint(InvoiceBody body, InvoiceResponse response, Document document, ScreensController controller, Map<String, Double> payments) {
        this.document = document;
        this.body = body;
        this.response = response;
        this.controller = controller;
        // Every constructor takes the first entry of the active-printer lookup. Its server name
        // later selects the print service, and the Printer object itself is passed to the content
        // classes.
        this.printer = Printer.getAllActivePrinter(controller.getSettings().getConnection()).get(0);
        this.payments = payments;
    }

    public ESCPosPrint(InvoiceBody body, InvoiceResponse response, Document document, ScreensController controller) {
        this.document = document;
        this.body = body;
        this.response = response;
        this.controller = controller;
        this.printer = Printer.getAllActivePrinter(controller.getSettings().getConnection()).get(0);
    }

    public ESCPosPrint(ScreensController controller) {
        this.controller = controller;
        this.printer = Printer.getAllActivePrinter(controller.getSettings().getConnection()).get(0);
    }

    /**
     * fromWd and toWd are used only by printCurrentSales; where the other constructors leave them
     * null, it reports the current work day.
     */
    public ESCPosPrint(ScreensController controller, WorkDay fromWd, WorkDay toWd) {
        this.controller = controller;
        this.printer = Printer.getAllActivePrinter(controller.getSettings().getConnection()).get(0);
        this.fromWd = fromWd;
        this.toWd = toWd;
    }

    //Stampa fiskalnog racuna
    public void printFiscalBill(InvoiceType invoiceType, Bill bill) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(printer.getServerName());
        // Person stays null when no bill is given, and the receipt content then receives null.
        Person person = null;
        if(bill != null) {
            person = bill.getPerson();
        }
        try {
            PrinterOutputStream outputStream = new PrinterOutputStream(service);
            EscPos escPos = new EscPos(outputStream);

            NarrowPosPrintFiscalReceipt fiscalprint = new NarrowPosPrintFiscalReceipt(body, response, document, controller, printer, escPos, payments);
            // The avans TIN and reference number are read from this object's fields when printing,
            // so the latest values given to the setters are the ones used.
            fiscalprint.setAvanstin(avanstin);
            fiscalprint.setRefNumber(refNumber);
            fiscalprint.fiscalBillContent(invoiceType, person);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Stampa fiskalnog storna
    public void printFiscalRefund(InvoiceType invoiceType, Document document) {
        PrintService service = PrinterOutputStream.getPrintServiceByName(printer.getServerName());
        try {
            PrinterOutputStream outputStream = new PrinterOutputStream(service);
            EscPos escPos = new EscPos(outputStream);
            // The code table is set on the stream before the refund content writes anything.
            escPos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);

            // The method parameter shadows the document field here, so the document passed to this
            // call, not the one given to a constructor, goes to the refund content.
            NarrowPosPrintFiscalRefund fiscalRefund = new NarrowPosPrintFiscalRefund(body, response, document, escPos, printer, controller);
            fiscalRefund.fiscalRefundContent(invoiceType, controller.getSettings().getStampa(), document);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Stampa trenutne i stare prodaje
    public void printCurrentSales(String type) {
        // Without a period (the cross-section and the day close) the report covers the current work day.
        if (fromWd == null) {
            fromWd = toWd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
        }
        try {
            System.out.println("Stampa pozvana");
            // Boolean.parseBoolean gives true only for "true", ignoring case, so a missing or
            // other setting counts as false.
            boolean printA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("print.A4"));
            boolean inoiceA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("invoice.A4"));
            boolean profakturaA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("profaktura.A4"));

            // This branch needs all three A4 flags true. The content class then gets a null EscPos
            // and no printer stream is opened. If any flag is false, the branch below opens an
            // ESC/POS stream.
            if(printA4 && inoiceA4 && profakturaA4) {
                NarrowPosPrintCurrentSales currentSales = new NarrowPosPrintCurrentSales(null, controller, printer, fromWd, toWd);
                currentSales.printContent(type, controller.getSettings().getPosCode(), controller.getSettings().getStampa());
            } else {
                PrintService service = PrinterOutputStream.getPrintServiceByName(printer.getServerName());

                PrinterOutputStream outputStream = new PrinterOutputStream(service);
                EscPos escPos = new EscPos(outputStream);
                escPos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);

                NarrowPosPrintCurrentSales currentSales = new NarrowPosPrintCurrentSales(escPos, controller, printer, fromWd, toWd);
                currentSales.printContent(type, controller.getSettings().getPosCode(), controller.getSettings().getStampa());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //Stampa trenutne prodaje sa artiklima
    public void printCurrentSalesWithArticles() {
        // Reports the per-article sales of the last open work day. The stampa setting is passed so
        // the content class can choose image or text output.
        PrintService service = PrinterOutputStream.getPrintServiceByName(printer.getServerName());
        try {
            PrinterOutputStream outputStream = new PrinterOutputStream(service);
            EscPos escPos = new EscPos(outputStream);
            escPos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);

            NarrowPosPrintArticleSales articlesSales = new NarrowPosPrintArticleSales(escPos,controller, printer);
            articlesSales.printContent(controller.getSettings().getStampa());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setAvansTin(String avanstin){
        this.avanstin = avanstin;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }
}
