/*
 * Prints a fiscal receipt on an ESC/POS printer, using the fiscal invoice request (body), the
 * fiscal service response and the stored document with its item rows. fiscalBillContent picks one
 * of two paths. When the stampa setting is "true" and the printer name lacks EPSON, the methods
 * ending in 1 append the whole receipt as text to one StringBuilder, which goes to printImage with
 * a trailing string and the avans buffer. Otherwise the methods without the suffix print line by
 * line through the IEscPosPrinter wrapper and write a native QR code. The avanstin mode and
 * refNumber must be set through their setters before fiscalBillContent; they switch items, totals
 * and payments between ordinary, advance, advance-refund and final-after-advance layouts. Both
 * paths end by cutting the paper and closing the shared EscPos stream, so an instance can print
 * only once.
 */
package rs.dorvenor.master.PosPrint;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.PosPrint.escpos.EscPosPrinterStandard;
import rs.dorvenor.master.PosPrint.escpos.IEscPosPrinter;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.Item;
import rs.dorvenor.master.newFiscalization.invoice.Payment;
import rs.dorvenor.master.newFiscalization.tax.TaxRate;
import rs.dorvenor.master.utility.FormaterUtil;
import rs.dorvenor.master.utility.NPrintUtil;

public class NarrowPosPrintFiscalReceipt extends ContentProporties {

    /**
     * Taken from the controller's settings in the constructor and used for every user, item, VAT
     * and unit lookup made while printing.
     */
    private Connection connection;
    private InvoiceBody body;
    private InvoiceResponse response;
    private Document document;
    /**
     * Raw output stream to the printer; escPosPrinter wraps this same stream, so writes through
     * either one land in the same receipt in call order.
     */
    private EscPos escPos;
    /**
     * Receipt width in characters, read from the Printer record; every padding, centering and
     * line-splitting decision below is measured against it.
     */
    private int numOfCharacters;
    /**
     * Payment method code mapped to the paid amount; each key is turned into a printed label by
     * methodName. Non-copy receipts read it; copies read body.getPayment() instead.
     */
    private Map<String, Double> payments;
    /**
     * Bold style with normal width and double height (FontSize _1, _2), used only for the
     * non-fiscal labels on the line-by-line path.
     */
    private Style style;
    IEscPosPrinter escPosPrinter;
    ScreensController controller;
    /**
     * Extra text handed to printImage: advance item lines for an advance bill, or the last-advance
     * reference and today's date for a final bill. It starts empty and is only appended to.
     */
    private StringBuilder avans;
    /**
     * Mode string: "konacniracun" selects the final bill after an advance and "refundacija" an
     * advance refund; any other non-empty value is treated as an advance bill, and null or empty
     * as an ordinary sale.
     */
    private String avanstin;
    private final static Logger LOGGER = Logger.getLogger("global");
    /**
     * Reference of the advance document; read only in "konacniracun" mode, for the paid advance,
     * its tax and its external number.
     */
    private String refNumber;

    /**
     * Only stores state and prints nothing. The controller must supply settings for the
     * connection, and the printer's server name goes to EscPosPrinterStandard, where it later
     * drives the EPSON checks.
     */
    public NarrowPosPrintFiscalReceipt(InvoiceBody body, InvoiceResponse response, Document document, ScreensController controller, Printer printer, EscPos escPos, Map<String, Double> payments) {
        this.controller = controller;
        this.body = body;
        this.response = response;
        this.document = document;
        this.escPos = escPos;
        this.payments = payments;
        this.avans = new StringBuilder();
        this.connection = controller.getSettings().getConnection();
        this.numOfCharacters = printer.getNumOfCharacters();
        this.escPosPrinter = new EscPosPrinterStandard(this.escPos, printer.getServerName());
         style = new Style()
                .setFontSize(Style.FontSize._1, Style.FontSize._2)
                .setBold(true);
    }

    public void fiscalBillContent(InvoiceType invoiceType, Person person) throws UnsupportedEncodingException, IOException {

        // Sends the ESC/POS pulse on connector pin 2 (the drawer-kick command) before any receipt
        // content, on both paths.
        this.escPos.pulsePin(EscPos.PinConnector.Pin_2, 100, 100);

        // Image path only when the setting is exactly the string "true" and the upper-cased server
        // name has no EPSON, so the check ignores case. Every EPSON printer, and any other setting
        // value, takes the line-by-line path.
        if ("true".equals(controller.getSettings().getStampa()) && !escPosPrinter.getPrinterServerName().toUpperCase().contains("EPSON")) {

                // header1 creates the builder and each following call appends to it in receipt
                // order. The order matters because sections hand over line breaks: items end
                // without a newline and the totals begin with one.
                StringBuilder vrednost = header1(invoiceType);
                fiscalBillItems1(invoiceType, vrednost);
                // The non-fiscal notice is added only for copy, training and proforma receipts; an
                // ordinary sale goes straight from payments to tax rates.
                if (isInvoiceTypeCopy(invoiceType) || isInvoiceTypeTraining(invoiceType) || isInvoiceTypeProforma(invoiceType)) {
                    notFiscal1(invoiceType, vrednost);
                }

                // Besides appending text, taxRates1 writes the summed tax to the database for
                // advance bills, so this call has a side effect on every print of such a bill.
                taxRates1(vrednost);
                footer1(vrednost);
                //ovo je tekst ispod footera,ovo je delimiter
                String verificationUrl = response.getVerificationUrl();
                // The invoice type's footer text, padded with a space on each side and centered
                // inside '=' signs across the full width.
                String endBilll = textInTheMiddleWithSigns(" " + invoiceType.getFooter() + " ", '=', numOfCharacters);
                StringBuilder stringBuilder = new StringBuilder();
                String footerCustomer = "";

                //ovo se stampa za konacni racun posle avansa
                if ("konacniracun".equals(avanstin)) {
                    // Resolves the advance reference to its external number. LocalDate.now() puts
                    // the printing date on the receipt, not the advance's own date.
                    String refExternalNumber = Document.findByRefNumberExternal(refNumber, controller);
                    avans.append("*Poslednji avansni račun ").append("\n").append(refExternalNumber).append("\n").append(" " + LocalDate.now());
                }
                // The customer block is built whenever a person is given, but it is appended below
                // only when the payment method condition also holds.
                if (person != null) {
                    footerCustomer = footerCustomer(person);

                }

                stringBuilder.append(verificationUrl + "\n").append(endBilll + "\n");
                
        
                if (person != null) {
                    // getCurrentBill() must be non-null whenever a person is passed. The customer
                    // block is left out when the bill has no payment method or its code is
                    // "WireTransfer" or "AVANS".
                    if (controller.getCurrentBill().getPaymentMethod() != null) {
                        if (!"WireTransfer".equals(controller.getCurrentBill().getPaymentMethod().getCode()) && !"AVANS".equals(controller.getCurrentBill().getPaymentMethod().getCode())) {
                            stringBuilder.append(footerCustomer);
                        }
                    }
                }

                String endBillAndCode = stringBuilder.toString();
                // Hands over the main receipt text, the trailing URL/footer/customer text, the
                // width, the stream, the PFR invoice number and the avans buffer in one call.
                escPosPrinter.printImage(vrednost, endBillAndCode, numOfCharacters, escPos, response.getInvoiceNumber(), avans);

                // Has to come after printImage, because it cuts and closes escPos and nothing can
                // be written afterwards.
                endOfFiscalBill1(invoiceType, person);

        } else {
            // Same section order as the image path, but printed immediately line by line, with the
            // QR code written between the PFR footer and the closing line.
            header(invoiceType);
            fiscalBillItems(invoiceType);
            if (isInvoiceTypeCopy(invoiceType) || isInvoiceTypeTraining(invoiceType) || isInvoiceTypeProforma(invoiceType)) {
                notFiscal(invoiceType);
            }
            taxRates();
            footer();
            qrCode();
            endOfFiscalBill(invoiceType, person);

        }

    }

    //podaci kupca ispod footera
    private String footerCustomer(Person person) {
        StringBuilder stringBuilder = new StringBuilder();
        int num = numOfCharacters - 5;
        stringBuilder.append("\n" + contentInTheMiddle("NEFISKALNA ŠTAMPA", num) + "\n\n");
        stringBuilder.append("Podaci kupca:\n");
        stringBuilder.append(makeLineWithChar('=', num));
        stringBuilder.append("\n");
        stringBuilder.append(textWithSpaceBetween("Naziv:", person.getName(), num));
        stringBuilder.append("\n");
        stringBuilder.append(textWithSpaceBetween("Adresa:", person.getAddress(), num));
        stringBuilder.append("\n");
        stringBuilder.append(textWithSpaceBetween("PIB:", person.getPIB(), num));
        stringBuilder.append("\n");
        stringBuilder.append(textWithSpaceBetween("Matični:", person.getMB(), num));
        stringBuilder.append("\n");
        stringBuilder.append(makeLineWithChar('=', num) + "\n");

        return stringBuilder.toString();
    }

    private void header(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
        // The cashier shown is the user who added the document, fetched by ID from the database on
        // every print.
        long userID = document.getSysUserAddID();
        User user = User.getUserByID(userID, connection);
        escPosPrinter.printLineLatin(textInTheMiddleWithSigns(" " + invoiceType.getHeader() + " ", '=', numOfCharacters));
        escPosPrinter.printBlankLine();
        // Fixed labels and the TIN go out with printLineLatin, while the business name, location,
        // address and district go through printLineAutoDetect.
        escPosPrinter.printLineLatin(contentInTheMiddle(response.getTin(), numOfCharacters));
        escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getBusinessName(), numOfCharacters));
        escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getLocationName(), numOfCharacters));
        escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getAddress(), numOfCharacters));
        escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getDistrict(), numOfCharacters));
        escPosPrinter.printLineLatin(makeLineWithChar('-', numOfCharacters));
         escPosPrinter.printLineLatin(textWithSpaceBetween("Kasir:", user.getUserName(), numOfCharacters));

        // Optional buyer lines appear only when the request body carries these values.
        if (body.getBuyerId() != null) {
            escPosPrinter.printLineLatin(textWithSpaceBetween("Id kupca:", body.getBuyerId(), numOfCharacters));
        }
        if (body.getBuyerCostCenterId() != null) {
            escPosPrinter.printLineLatin(textWithSpaceBetween("Opciono polje kupca:", body.getBuyerCostCenterId(), numOfCharacters));
        }
        escPosPrinter.printLineLatin(textWithSpaceBetween("Esir broj:", body.getInvoiceNumber(), numOfCharacters));
        // Copies also show the referenced document's number and its time, converted from SQL form
        // by NPrintUtil.
        if (isInvoiceTypeCopy(invoiceType)) {
            String referentDocumentDT = NPrintUtil.textDatefromSQL(body.getReferentDocumentDT());
            escPosPrinter.printLineLatin(textWithSpaceBetween("Ref. broj:", body.getReferentDocumentNumber(), numOfCharacters));
            escPosPrinter.printLineLatin(textWithSpaceBetween("Ref. vreme:", referentDocumentDT, numOfCharacters));
        }
        escPos.feed(1);
    }

    //zaglavlje racuna kao tekst za stampu slike
    private StringBuilder header1(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {

        StringBuilder sb = new StringBuilder();

        long userID = document.getSysUserAddID();
        User user = User.getUserByID(userID, connection);

        // No leading space before the title here, unlike the other centered titles, so the '='
        // padding sits flush against the left of the text.
        sb.append(textInTheMiddleWithSigns(invoiceType.getHeader() + " ", '=', numOfCharacters)).append("\n");
        //PIB posle naslova
        if (response.getTin() != null) {

            sb.append(contentInTheMiddle(response.getTin(), numOfCharacters)).append("\n");
        }

        //naziv firme
        String businessName = contentInTheMiddle(response.getBusinessName(), numOfCharacters);
        // A ratio of length to width, not a whole row count. For example, a 40-character name at
        // width 32 gives 1.25.
        double length = rowCount(businessName, numOfCharacters);
 // Up to twice the width, the text is split once at numOfCharacters - 1. At width 32 a
 // 40-character name becomes 31 characters, a newline, then the remaining 9 and a newline.
 if (length <= 2) {
            String businessNameTemp = businessName.length() <= numOfCharacters - 1 ? businessName : businessName.substring(0, numOfCharacters - 1);
            businessNameTemp += "\n";
            businessNameTemp += businessName.length() > numOfCharacters - 1 ? businessName.substring(numOfCharacters - 1, businessName.length()) + "\n" : "";
            sb.append(businessNameTemp);
        } else {
            // Longer text is cut into rows of exactly numOfCharacters by splitIntoRows, each
            // ending with a newline.
            splitIntoRows(sb, businessName, length, numOfCharacters);
        }
 
        // ispod je naziv lokacije
        String locationName = contentInTheMiddle(response.getLocationName(), numOfCharacters);
        length = rowCount(locationName, numOfCharacters);
        if (length <= 2) {
            String locationNameTemp = locationName.length() <= numOfCharacters - 1 ? locationName : locationName.substring(0, numOfCharacters - 1);
            locationNameTemp += "\n";
            locationNameTemp += locationName.length() > numOfCharacters - 1 ? locationName.substring(numOfCharacters - 1, locationName.length()) + "\n" : "";
            sb.append(locationNameTemp);
        } else {
            splitIntoRows(sb, locationName, length, numOfCharacters);
        }

        // ispod je ulica i broj
        String address = contentInTheMiddle(response.getAddress(), numOfCharacters);
        length = rowCount(address, numOfCharacters);
        if (length <= 2) {
            String addressTemp = address.length() <= numOfCharacters - 1 ? address : address.substring(0, numOfCharacters - 1);
            addressTemp += "\n";
            addressTemp += address.length() > numOfCharacters - 1 ? address.substring(numOfCharacters - 1, address.length()) + "\n" : "";
            sb.append(addressTemp);
        } else {
            splitIntoRows(sb, address, length, numOfCharacters);
        }

        String district = contentInTheMiddle(response.getDistrict(), numOfCharacters);

        // District is cut at numOfCharacters, not width - 1. At width 42 a 50-character district
        // gives 42 characters, a newline and 8 characters, and the next line adds the final
        // newline.
        sb.append(district.length() <= numOfCharacters ? district : district.substring(0, numOfCharacters) + "\n").append(district.length() > numOfCharacters ? district.substring(numOfCharacters, district.length()) : "");
        sb.append("\n");

        sb.append(makeLineWithString("-", numOfCharacters)).append("\n");
        
        sb.append(textWithSpaceBetween("Kasir:", user.getUserName(), numOfCharacters)).append("\n");

        if (body.getBuyerId() != null) {
            sb.append(textWithSpaceBetween("Id kupca:", body.getBuyerId(), numOfCharacters)).append("\n");
        }
        if (body.getBuyerCostCenterId() != null) {
            sb.append(textWithSpaceBetween("Opciono polje kupca:", body.getBuyerCostCenterId(), numOfCharacters)).append("\n");
        }
        sb.append(textWithSpaceBetween("Esir broj:", body.getInvoiceNumber(), numOfCharacters) + "\n");

        // Issue time is printed only when the request carries it.
        if (body.getDateAndTimeOfIssue() != null) {
            sb.append(textWithSpaceBetween("Esir vreme:", body.getDateAndTimeOfIssue(), numOfCharacters)).append("\n");
        }
       
        // The reference number kept in shared settings is printed once with its time, looked up
        // via Document.findByRefTime1.
        if (controller.getSettings().getRefNumberTemp() != null && !controller.getSettings().getRefNumberTemp().isEmpty()) {
            System.out.println("refrereno vreme jeeeee");
            sb.append(textWithSpaceBetween("Ref. vreme:", Document.findByRefTime1(controller.getSettings().getRefNumberTemp(), controller), numOfCharacters)).append("\n");
            sb.append(textWithSpaceBetween("Ref. broj:", controller.getSettings().getRefNumberTemp(), numOfCharacters)).append("\n");
            // Clearing the shared value keeps it from reappearing on the next receipt printed
            // through the same settings.
            controller.getSettings().setRefNumberTemp("");//postavi da je prazno nakon sto stampas
        }
        
       
        // For copies, the reference number and time lines are each split at numOfCharacters - 1
        // like the header fields.
        if (isInvoiceTypeCopy(invoiceType)) {
            String referentDocumentDT = NPrintUtil.textDatefromSQL(body.getReferentDocumentDT());
            System.out.println("Referentno vreme ");

            String refbroj = textWithSpaceBetween("Ref. broj:", body.getReferentDocumentNumber(), numOfCharacters);
            String refBroj1 = refbroj.length() <= numOfCharacters - 1 ? refbroj : refbroj.substring(0, numOfCharacters - 1);
            refBroj1 += "\n";
            // When a line has to be split, an extra empty line follows its second part; a line
            // that fits gets only its own newline.
            if (refbroj.length() > numOfCharacters - 1) {
                refBroj1 += refbroj.length() > numOfCharacters - 1 ? refbroj.substring(numOfCharacters - 1, refbroj.length()) + "\n" : "";
                sb.append(refBroj1 + "\n");
            } else {
                sb.append(refBroj1);
            }
            String refVreme = textWithSpaceBetween("Ref. vreme:", referentDocumentDT, numOfCharacters);
            String refVreme1 = refVreme.length() <= numOfCharacters - 1 ? refVreme : refVreme.substring(0, numOfCharacters - 1);
            refVreme1 += "\n";
            if (refVreme.length() > numOfCharacters - 1) {
                refVreme1 += refVreme.length() > numOfCharacters - 1 ? refVreme.substring(numOfCharacters - 1, refVreme.length()) + "\n" : "";
                sb.append(refVreme1 + "\n");
            } else {
                sb.append(refVreme1);
            }
        }
        return sb;
    }

    //broj redova koje tekst zauzima
    private double rowCount(String name, int numOfCharacters) {
        double charCount = name.length();
        return charCount / numOfCharacters;

    }

    /**
     * Item header, item rows and totals with payments, appended in that order to the shared
     * builder.
     */
    private void fiscalBillItems1(InvoiceType invoiceType, StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
        insertFiscalItemsHeader1(invoiceType, stringBuilder);
        insertFiscalItems1(stringBuilder, invoiceType);
        insertFiscalItemsTotal1(invoiceType, stringBuilder);
    }

    private void insertFiscalItemsHeader1(InvoiceType invoiceType, StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
        stringBuilder.append(textInTheMiddleWithSigns(" " + invoiceType.getHeadline() + " ", '-', numOfCharacters));
        stringBuilder.append("\n");
        stringBuilder.append(contentInTheMiddle("Artikli", numOfCharacters));
        stringBuilder.append("\n");
        stringBuilder.append(makeLineWithChar('=', numOfCharacters));
        stringBuilder.append("\n");

        // Column captions are laid out by textWithSpaceBetween, which receives the left and right
        // caption groups and the width.
        stringBuilder.append(textWithSpaceBetween("Naziv   Cena", " Kol.     Ukupno", numOfCharacters));

          stringBuilder.append("\n");
    }

    private void insertFiscalItems1(StringBuilder stringBuilder, InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
        String vatCode = "";
        String productName = "";
        String unitName = "";
        String price = "";
        String quantity = "";
        String value = "";
        String priceAvans = "";
        String productNameVans = "";

        //avansni racun ili refundacija, osim konacnog racuna
        if (avanstin != null && !avanstin.isEmpty() && !("konacniracun".equals(avanstin))) {

            // Stored document rows are used here only to fill the avans buffer with "name price"
            // lines, and refunds skip even that.
            List<DocumentDetails> items = DocumentDetails.getList(document.getDocumentID(), connection);
            for (DocumentDetails item : items) {
                productNameVans = item.getProductName();
                priceAvans = formatOnTwo(item.getPriceWithDiscount());
                if (!"refundacija".equals(avanstin)) {
                    avans.append(productNameVans).append(" ").append(priceAvans).append("\n");
                }

            }

            // Printed rows come from the fiscal request items, not the database. Each is labelled
            // "Avans" with its first tax label, so every item needs at least one label.
            for (Item item : body.getItems()) {
                vatCode = item.getLabels()[0];
                productName = "Avans";
                quantity = formatOnThree(item.getQuantity());
                price = formatOnTwo(item.getUnitPrice());
                value = formatOnTwo(item.getTotalAmount());
                String productCombination = " " + productName + "(" + vatCode + ")/";

                // Same split at numOfCharacters - 1 as the header: a name line that is too long
                // continues on a second line holding the rest.
                String productNameTemp = productCombination.length() <= numOfCharacters - 1 ? productCombination : productCombination.substring(0, numOfCharacters - 1);
                productNameTemp += "\n";
                productNameTemp += productCombination.length() > numOfCharacters - 1 ? productCombination.substring(numOfCharacters - 1, productCombination.length()) + "\n" : "";
                stringBuilder.append(productNameTemp);
                //refundacija avansa ide sa negativnim iznosom
                if (("refundacija").equals(avanstin)) {

                    // A refund shows the item total with a leading minus sign; the unit price and
                    // quantity stay as sent.
                    stringBuilder.append(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, "-" + value, numOfCharacters), numOfCharacters));

                } else {

                    stringBuilder.append(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value, numOfCharacters), numOfCharacters));
                    
                }

                stringBuilder.append("\n");

            }

        } else {
            List<DocumentDetails> items = DocumentDetails.getList(document.getDocumentID(), connection);
            int i = 0;
            for (DocumentDetails item : items) {
                // Two database lookups per item, one for the VAT code and one for the unit code,
                // so a receipt with n items makes 2n extra queries.
                vatCode = Vat.getById(item.getVatID(), connection).getCode();
                productName = item.getProductName();
                unitName = Unit.getUnitById(item.getUnitID(), connection).getCode();
                quantity = formatOnThree(item.getQuantity());
                price = formatOnTwo(item.getPriceWithDiscount());
                value = formatOnTwo(item.getValue());
                String productCombination = " " + productName + "(" + vatCode + ")/" + unitName;

                String productNameTemp = productCombination.length() <= numOfCharacters - 1 ? productCombination : productCombination.substring(0, numOfCharacters - 1);
                productNameTemp += "\n";
                productNameTemp += productCombination.length() > numOfCharacters - 1 ? productCombination.substring(numOfCharacters - 1, productCombination.length()) + "\n" : "";
                stringBuilder.append(productNameTemp);

                if (isInvoiceTypeProforma(invoiceType)) {
                    // Proforma receipts show every item total as 0.0, while price and quantity
                    // stay as stored.
                    value = "0.0";
                }

                String text = textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value, numOfCharacters), numOfCharacters);
                // A price line wider than the receipt is broken at exactly numOfCharacters, and
                // the rest moves to a second line.
                if (text.length() > numOfCharacters) {
                    String text1 = text.substring(0, numOfCharacters);
                    String text2 = text.substring(numOfCharacters, text.length());

                    text = text1 + "\n" + text2;
                }
                stringBuilder.append(text);

                i++;
                // No newline after the last item, because insertFiscalItemsTotal1 starts with one;
                // otherwise an empty line would appear.
                if (items.size() == i) {
                    continue;
                } else {
                    stringBuilder.append("\n");
                }

            }
        }

    }

    /**
     * Totals and payments for the image path. Advance receipts take the total from the fiscal
     * response, all others from the document's discounted sum.
     */
    private void insertFiscalItemsTotal1(InvoiceType invoiceType, StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {

        if (avanstin != null && !avanstin.isEmpty() && !("konacniracun".equals(avanstin))) {
            String total = formatOnTwo(response.getTotalAmount());

            stringBuilder.append("\n" + makeLineWithChar('-', numOfCharacters) + "\n");

            // The total line is narrower than the receipt: at width 42 it is laid out in 32
            // characters, and at width 30 in 27.
            stringBuilder.append(textWithSpaceBetween("Ukupan iznos:", total, numOfCharacters > 30 ? numOfCharacters - 10 : numOfCharacters - 3) + "\n");
            stringBuilder.append("\n" + makeLineWithChar('-', numOfCharacters) + "\n");

            // Copies list the payments recorded in the original request instead of the amounts
            // entered for this print.
            if (invoiceType == InvoiceType.SALE_COPY) {
                insertCopyPayments1(stringBuilder);
            } else {
                insertPayments1(stringBuilder);
            }

        } else {

            String total = formatOnTwo(document.getSumWithDiscount());

            stringBuilder.append("\n" + makeLineWithChar('-', numOfCharacters) + "\n");

            stringBuilder.append(textWithSpaceBetween("Ukupan iznos:", total, numOfCharacters > 30 ? numOfCharacters - 10 : numOfCharacters - 3) + "\n");

            stringBuilder.append("\n" + makeLineWithChar('-', numOfCharacters) + "\n");

            if ("konacniracun".equals(avanstin)) {
                System.out.println("ref number je " + refNumber);
                // A final bill adds the amount already paid by advance and the tax on that
                // advance, both looked up through refNumber. findByLprf must return a record for
                // getTax to work.
                double paid = Document.findByAvans(refNumber, controller);
                stringBuilder.append(textWithSpaceBetween("Plaćeno avansom:", formatOnTwo(paid), numOfCharacters) + "\n");
                stringBuilder.append(textWithSpaceBetween("Pdv na avans:", formatOnTwo(DocumentPayment.findByLprf(refNumber, controller).getTax()), numOfCharacters) + "\n");

            }

            if (invoiceType == InvoiceType.SALE_COPY) {
                insertCopyPayments1(stringBuilder);
            } else {
                insertPayments1(stringBuilder);
            }

        }

    }

    /**
     * Line-by-line totals use the full width and the document sum, with no advance handling.
     */
    private void insertFiscalItemsTotal(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {

        String total = formatOnTwo(document.getSumWithDiscount());
        escPosPrinter.printLineLatin(makeLineWithChar('-', numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Ukupan iznos:", total, numOfCharacters));

        if (invoiceType == InvoiceType.SALE_COPY) {
            insertCopyPayments();
        } else {
            insertPayments();
        }
    }

    /**
     * Payment lines for the image path. The advance branch compares payments with the response
     * total, and the other branch compares them with the document sum.
     */
    private void insertPayments1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {

        if (avanstin != null && !avanstin.isEmpty() && !("konacniracun".equals(avanstin))) {

            String methodName = "";
            String methodAmount = "";
            double paid = 0;
            double moneyRefund = 0;

            for (Map.Entry<String, Double> set : payments.entrySet()) {
                methodName = methodName(set.getKey());
                methodAmount = formatOnTwo(set.getValue());
                paid += set.getValue();

                stringBuilder.append(textWithSpaceBetween(methodName, methodAmount, numOfCharacters) + "\n");
                System.out.println("Payment vrednost je " + paid + ",methodAmount" + methodAmount);
            }

            // Change equals total paid minus the fiscal total. For example, 1000 paid against 850
            // prints 150.
            moneyRefund = paid - response.getTotalAmount();
            stringBuilder.append(textWithSpaceBetween("Povraćaj:", formatOnTwo(moneyRefund), numOfCharacters) + "\n");
        } else {

            String methodName = "";
            String methodAmount = "";
            double paid = 0;
            double moneyRefund = 0;

            for (Map.Entry<String, Double> set : payments.entrySet()) {
                methodName = methodName(set.getKey());
                methodAmount = formatOnTwo(set.getValue());
                if ("konacniracun".equals(avanstin)) {
                    // In final-bill mode, paid is replaced on each entry by the advance amount
                    // instead of being summed, and each printed amount becomes document sum minus
                    // advance.
                    paid = Document.findByAvans(refNumber, controller);
                    // This amount is the raw String.valueOf text, such as "700.0", not formatOnTwo
                    // output, and the last one is parsed back below.
                    methodAmount = String.valueOf(document.getSumWithDiscount() - paid);
                } else {
                    paid += set.getValue();
                    LOGGER.info("PAID je " + paid);
                }

                stringBuilder.append(textWithSpaceBetween(methodName, methodAmount, numOfCharacters) + "\n");

            }
            if ("konacniracun".equals(avanstin)) {
                // Remaining equals sum minus advance minus the last printed amount. A sum of 1200
                // with a 500 advance gives "700.0" and a remainder of 0. With no payment entries
                // the amount stays empty and Double.valueOf throws NumberFormatException.
                moneyRefund = document.getSumWithDiscount() - paid - Double.valueOf(methodAmount);
                stringBuilder.append(textWithSpaceBetween("Preostalo za plaćanje:", formatOnTwo(moneyRefund), numOfCharacters) + "\n");
            } else {
                // Ordinary sale: change equals the sum of all entered amounts minus the discounted
                // document sum. For example, 2000 paid on 1850.50 gives 149.50; underpayment
                // prints a negative value.
                moneyRefund = paid - document.getSumWithDiscount();
                LOGGER.info("moneyRefund je " + moneyRefund + ", getSumWithDiscount" + document.getSumWithDiscount());
                stringBuilder.append(textWithSpaceBetween("Povraćaj:", formatOnTwo(moneyRefund), numOfCharacters) + "\n");
            }

        }

    }

    /**
     * Copies print only the recorded method amounts from the request body, with no change line.
     */
    private void insertCopyPayments1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
        Payment[] payments = body.getPayment();
        String methodName = "";
        String methodAmount = "";
        for (Payment payment : payments) {
            methodName = methodName(payment.getPaymentType());
            methodAmount = formatOnTwo(payment.getAmount());

            stringBuilder.append(textWithSpaceBetween(methodName, methodAmount, numOfCharacters) + "\n");

        }
    }

    /**
     * Same arithmetic as the ordinary branch of insertPayments1, printed directly instead of
     * appended.
     */
    private void insertPayments() throws UnsupportedEncodingException, IOException {
        String methodName = "";
        String methodAmount = "";
        double paid = 0;
        double moneyRefund = 0;

        for (Map.Entry<String, Double> set : payments.entrySet()) {
            methodName = methodName(set.getKey());
            methodAmount = formatOnTwo(set.getValue());
            paid += set.getValue();

            escPosPrinter.printLineLatin(textWithSpaceBetween(methodName, methodAmount, numOfCharacters));

        }

        moneyRefund = paid - document.getSumWithDiscount();
        escPosPrinter.printLineLatin(textWithSpaceBetween("Povraćaj:", formatOnTwo(moneyRefund), numOfCharacters));
    }

    private void insertCopyPayments() throws UnsupportedEncodingException, IOException {
        Payment[] payments = body.getPayment() ;
        String methodName = "";
        String methodAmount = "";
        for (Payment payment : payments) {
            methodName = methodName(payment.getPaymentType());
            methodAmount = formatOnTwo(payment.getAmount());

            escPosPrinter.printLineLatin(textWithSpaceBetween(methodName, methodAmount, numOfCharacters));

        }
    }

    /**
     * A separator, then the invoice type's footer text centered in the bold double-height style.
     */
    private void notFiscal(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
        

        escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
        escPosPrinter.printLineLatinWithStyle(contentInTheMiddle(invoiceType.getFooter(), numOfCharacters), style);
    }

    private void notFiscal1(InvoiceType invoiceType, StringBuilder sb) throws UnsupportedEncodingException, IOException {

        sb.append(makeLineWithChar('=', numOfCharacters) + "\n");

        // Footer text is cut at numOfCharacters - 1 when it does not fit. At width 32 a
        // 40-character text gives 31 characters, a newline and 9 characters, and the result is
        // centered.
        String vrednost = invoiceType.getFooter().length() < numOfCharacters ? invoiceType.getFooter() : invoiceType.getFooter().substring(0, numOfCharacters - 1);

        if (invoiceType.getFooter().length() > numOfCharacters) {
            vrednost += "\n" + invoiceType.getFooter().substring(numOfCharacters - 1, invoiceType.getFooter().length());
        }

        sb.append(contentInTheMiddle(vrednost, numOfCharacters) + "\n");

    }

    /**
     * Line-by-line tax table. It sums each rate's amount into the total line and, unlike
     * taxRates1, writes nothing to the database.
     */
    private void taxRates() throws UnsupportedEncodingException, IOException {
        String rate = "";
        String rateAmount = "";
        double totalRateAmount = 0;
        escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Oznaka    Ime", "Stopa       Porez", numOfCharacters));
        TaxRate[] rates = response.getTaxItems();
        for (TaxRate r : rates) {
            rate = formatOnTwo(r.getRate()) + "%";
            rateAmount = formatOnTwo(r.getAmount());
            totalRateAmount += r.getAmount();

            escPosPrinter.printLineAutoDetect(textWithSpaceBetween(taxMarkNameLine(r.getLabel(), r.getCategoryName()), taxRateVatLine(rate, rateAmount), numOfCharacters));
        }
        escPosPrinter.printLineLatin(makeLineWithChar('-', numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Ukupan iznos poreza:", formatOnTwo(totalRateAmount), numOfCharacters));
    }

    private void taxRates1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
        String rate = "";
        String rateAmount = "";
        double totalRateAmount = 0;

        stringBuilder.append(makeLineWithChar('=', numOfCharacters) + "\n");
        // Narrower column captions for printers 30 characters wide or less.
        if (numOfCharacters <= 30) {
            stringBuilder.append(textWithSpaceBetween("Oznaka   Ime", "Stopa    Porez", numOfCharacters) + "\n");
        } else {
            stringBuilder.append(textWithSpaceBetween("Oznaka    Ime", "Stopa       Porez", numOfCharacters) + "\n");
        }

        TaxRate[] rates = response.getTaxItems();
        int i = 0;
        for (TaxRate r : rates) {
            rate = formatOnTwo(r.getRate()) + "%";
            rateAmount = formatOnTwo(r.getAmount());
            totalRateAmount += r.getAmount();
            // Label/category and rate/amount halves are laid out by the Image variants of the
            // helpers, which receive the width, before being joined across the line.
            String vr = textWithSpaceBetween(taxMarkNameLineImage(r.getLabel(), r.getCategoryName(), numOfCharacters), taxRateVatLineImage(rate, rateAmount, numOfCharacters), numOfCharacters);

            stringBuilder.append(vr);
            i++;
            // No newline after the last rate, because the separator appended after the loop starts
            // with one.
            if (rates.length == i) {
                continue;
            }
            stringBuilder.append("\n");
        }

        System.out.println("sprema se da updatujem tax " + avanstin);
        //za avansni racun pamti se ukupan porez
        if (avanstin != null && !avanstin.isEmpty() && !("konacniracun".equals(avanstin))) {
            System.out.println("treba da updatujem tax " + totalRateAmount);
            DocumentPayment.updateTax(document.getDocumentID(), totalRateAmount, controller);

        }

        stringBuilder.append("\n" + makeLineWithChar('-', numOfCharacters) + "\n");
        stringBuilder.append(textWithSpaceBetween("Ukupan iznos poreza:", formatOnTwo(totalRateAmount), numOfCharacters) + "\n");

    }

    /**
     * PFR time, PFR invoice number and counter for the image path, each kept on one line only when
     * it fits.
     */
    private void footer1(StringBuilder stringBuilder) throws IOException {
        String pfrDate = NPrintUtil.textDatefromISO8601(response.getSdcDateTime());

        stringBuilder.append(makeLineWithChar('=', numOfCharacters) + "\n");
        String prfvreme = textWithSpaceBetween("PFR vreme:", pfrDate, numOfCharacters);

        // A line of up to numOfCharacters - 1 characters is kept whole; a longer one becomes the
        // label, a newline and the bare value.
        stringBuilder.append(prfvreme.length() <= numOfCharacters - 1 ? prfvreme : "PFR vreme:\n" + pfrDate);
        //stavlja novi red samo ako ne moze u jedan red stampanje
        stringBuilder.append(prfvreme.length() >= numOfCharacters - 1 ? "\n" : "");

        String prfNumber = textWithSpaceBetween("PFR broj računa:", response.getInvoiceNumber(), numOfCharacters);
        stringBuilder.append(prfNumber.length() <= numOfCharacters - 1 ? prfNumber : "PFR broj računa:\n" + response.getInvoiceNumber());
        // The newline is added at lengths of numOfCharacters - 1 or more, so at exactly that
        // length the line is kept whole and still gets its own newline.
        stringBuilder.append(prfNumber.length() >= numOfCharacters - 1 ? "\n" : "");

        String label = " Brojač računa:";
        // The label's leading space is trimmed here; footer() uses the untrimmed label in its
        // spacing arithmetic.
        stringBuilder.append(textWithSpaceBetween(label.trim(), response.getInvoiceCounter(), numOfCharacters) + "\n");
        stringBuilder.append(makeLineWithChar('=', numOfCharacters) + "\n\n");

    }

    /**
     * Feeds five blank lines so the cut clears the last printed text, then cuts and closes the
     * stream; the parameters play no part.
     */
    private void endOfFiscalBill1(InvoiceType invoiceType, Person person) throws UnsupportedEncodingException, IOException {
        escPosPrinter.printBlankLines(5);
        escPos.cut(EscPos.CutMode.FULL);
        escPos.close();
    }

    private void footer() throws IOException {
       
        String pfrDate = NPrintUtil.textDatefromISO8601(response.getSdcDateTime());
        String label = "PFR vreme:";
        escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));

        String left1 = label;
        String right1 = pfrDate;
        String pfrline = textWithSpaceBetween(left1, right1, numOfCharacters);

        // The decision uses the raw label plus value length, not the padded line. If together they
        // exceed the width, label and value go on separate lines.
        if ((left1 + right1).length() > numOfCharacters) {
            String d = left1 + "\n" + right1;
            escPosPrinter.printLineLatin(d);

        } else {

            escPosPrinter.printLineLatin(textWithSpaceBetween("PFR vreme:", pfrDate, numOfCharacters));

        }

        String left = "PFR broj računa:";
        String right = response.getInvoiceNumber();
        String line = textWithSpaceBetween(left, right, numOfCharacters);
         System.out.println(line);
        if ((left + right).length() > numOfCharacters) {
            String d = left + "\n" + right;
              System.out.println(d);
            escPosPrinter.printLineLatin(d);

        } else {

            escPosPrinter.printLineLatin(textWithSpaceBetween("PFR broj računa:", response.getInvoiceNumber(), numOfCharacters));

        }

        label = " Brojač računa:";

        // When the printer can mix scripts on one line, the label is printed in Latin and the
        // counter value in Cyrillic, with spaces computed between them.
        if (escPosPrinter.canPrintCyrAndLatInOneLine()) {

            String value = response.getInvoiceCounter();
            escPosPrinter.printLatin(label);
            // Padding equals width minus label length (15 with its leading space) minus value
            // length. At width 42 and a 10-character value, that gives 17 spaces.
            escPosPrinter.printLatin(spaces(numOfCharacters - (label.length() + value.length())));
            escPosPrinter.printLineCyrillic(value);

        } else {

            // Otherwise the whole line goes in one script: Cyrillic, with the label passed through
            // FormaterUtil.stripSerbianLatin, when the counter is Cyrillic, and Latin in every
            // other case.
            if (FormaterUtil.isCyrillic(response.getInvoiceCounter())) {

                escPosPrinter.printLineCyrillic(textWithSpaceBetween(FormaterUtil.stripSerbianLatin(label.trim()), response.getInvoiceCounter(), numOfCharacters));

            } else {
            
                escPosPrinter.printLineLatin(textWithSpaceBetween(label.trim(), response.getInvoiceCounter(), numOfCharacters));
                

            }
        }
        
        // Printed without a line break; qrCode follows with escPos.feed(1), which ends this line.
        escPosPrinter.printLatin(makeLineWithChar('=', numOfCharacters));

    }

    /**
     * Native QR code of size 3 carrying the verification URL, with one feed before and after it.
     */
    private void qrCode() throws IllegalArgumentException, IOException {
        QRCode qrCode1 = new QRCode();
        qrCode1.setSize(3);
 
        //poravnanje QR koda
        if (numOfCharacters < 40 && escPosPrinter.getPrinterServerName().toUpperCase().contains("EPSON")) {
            qrCode1.setJustification(EscPosConst.Justification.Left_Default);
        } else {
            qrCode1.setJustification(EscPosConst.Justification.Center);
        }

        String verificationUrl = response.getVerificationUrl();

        escPos.feed(1);
        escPos.write(qrCode1, verificationUrl);
        escPos.feed(1);
    }

    /**
     * Closing line with the footer text, the customer block when a person is given, then five
     * blank lines, a full cut and closing the stream.
     */
    private void endOfFiscalBill(InvoiceType invoiceType, Person person) throws UnsupportedEncodingException, IOException {

        escPosPrinter.printLineLatin(textInTheMiddleWithSigns(" " + invoiceType.getFooter() + " ", '=', numOfCharacters));
        
        if (person != null) {
            personData(person);
        }

        escPosPrinter.printBlankLines(5);
        escPos.cut(EscPos.CutMode.FULL);

        escPos.close();

    }

    /**
     * Item header, items and totals with payments, printed in that order.
     */
    private void fiscalBillItems(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
        insertFiscalItemsHeader(invoiceType);
        insertFiscalItems();
        insertFiscalItemsTotal(invoiceType);

    }

    private void insertFiscalItemsHeader(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
        escPosPrinter.printLineLatin(textInTheMiddleWithSigns(" " + invoiceType.getHeadline() + " ", '-', numOfCharacters));
        // Caption printed as fixed text with a leading space, not centered as on the image path.
        escPosPrinter.printLineLatin(" Artikli");
        escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Naziv   Cena", "Kol.       Ukupno", numOfCharacters));
        escPos.feed(1);
    }

    private void insertFiscalItems() throws UnsupportedEncodingException, IOException {
        String vatCode = "";
        String productName = "";
        String unitName = "";
        String price = "";
        String quantity = "";
        String value = "";

        List<DocumentDetails> items = DocumentDetails.getList(document.getDocumentID(), connection);
        for (DocumentDetails item : items) {
            vatCode = Vat.getById(item.getVatID(), connection).getCode();
            // Item names here are prefixed with the barcode and a dash, unlike the image path.
            productName = item.getBarcode() + "-" + item.getProductName();
            unitName = Unit.getUnitById(item.getUnitID(), connection).getCode();
            quantity = formatOnThree(item.getQuantity());
            price = formatOnTwo(item.getPriceWithDiscount());
            value = formatOnTwo(item.getValue());
            String left1 = productName + "(";
            String right1 = vatCode + ")/" + unitName;
            String prod = textWithSpaceBetween(left1, right1, numOfCharacters);
            System.out.println(prod);
            // Mixed-script printers get the name in Latin, the VAT code in its own script, then
            // the unit suffix.
            if (escPosPrinter.canPrintCyrAndLatInOneLine()) {
                escPosPrinter.printLatin(productName + "(");
                if (FormaterUtil.isCyrillic(vatCode)) {
                    escPosPrinter.printCyrillic(vatCode);
                } else {
                    escPosPrinter.printLatin(vatCode);
                }

                if ((left1 + right1).length() > numOfCharacters) {
                    // When name plus code exceeds the width, ")/unit" starts on a new line instead
                    // of wrapping mid-text.
                    escPosPrinter.printLineLatin("\n" + ")/" + unitName);

                } else {

                    escPosPrinter.printLineLatin(")/" + unitName);
                }
            } else {
                // Single-script printers: if the VAT code is Cyrillic, the name and unit are
                // passed through FormaterUtil.stripSerbianLatin first, and the whole combination
                // is wrapped by makeMultiRowContent.
                if (FormaterUtil.isCyrillic(vatCode)) {
                    productName = FormaterUtil.stripSerbianLatin(productName);
                    unitName = FormaterUtil.stripSerbianLatin(unitName);
                }
                escPosPrinter.printLineAutoDetect(makeMultiRowContent(productName + "(" + vatCode + ")/" + unitName, numOfCharacters));
            }
            // Price, quantity and item total go on their own line after the name line in both
            // branches.
            escPosPrinter.printLineLatin(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value, numOfCharacters), numOfCharacters));
        }
    }

    /**
     * Customer block for the line-by-line path at full width, headed by the non-fiscal label in
     * the bold double-height style.
     */
    private void personData(Person person) throws IllegalArgumentException, IOException {
        escPosPrinter.printBlankLines(2);
        escPosPrinter.printLineLatinWithStyle(contentInTheMiddle("NEFISKALNA ŠTAMPA", numOfCharacters), style);

        escPosPrinter.printBlankLines(2);
        escPosPrinter.printLineLatin("Podaci kupca:");
        escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Naziv:", person.getName(), numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Adresa:", person.getAddress(), numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("PIB:", person.getPIB(), numOfCharacters));
        escPosPrinter.printLineLatin(textWithSpaceBetween("Matični:", person.getMB(), numOfCharacters));
        escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
    }

    private boolean isInvoiceTypeCopy(InvoiceType invoiceType) {
        return invoiceType == InvoiceType.SALE_COPY;
    }

    private boolean isInvoiceTypeTraining(InvoiceType invoiceType) {
        return invoiceType == InvoiceType.SALE_TRAINING;
    }

    private boolean isInvoiceTypeProforma(InvoiceType invoiceType) {
        return invoiceType == InvoiceType.SALE_PROFORMA;
    }

    //deli tekst na redove duzine numberOfCharachter
    private static void splitIntoRows(StringBuilder stringBuilder, String text, double rows, int numberOfCharachter) {
        int start = 0;
        int end = numberOfCharachter;
        // The counter is a double, so a fractional row count such as 2.1875 still yields a third
        // pass for the leftover characters.
        for (double i = 0; i < rows; i++) {

            // Clamps only the end index, so the final row takes whatever characters remain.
            if (end > text.length()) {
                end = text.length();
            }

            String row = text.substring(start, end);
            start += numberOfCharachter;
            end += numberOfCharachter;
            stringBuilder.append(row);
            stringBuilder.append("\n");

        }
    }

    /**
     * Must be called before fiscalBillContent to take effect; a null or empty value means an
     * ordinary sale.
     */
    public void setAvanstin(String avanstin) {
        this.avanstin = avanstin;
    }

    /**
     * Needed only for final bills; the advance lookups receive it as it is.
     */
    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

}
