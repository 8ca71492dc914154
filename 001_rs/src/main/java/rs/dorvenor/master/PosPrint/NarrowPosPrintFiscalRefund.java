/*
 * Prints a fiscal refund receipt on an ESC/POS printer, built from the invoice request body, the
 * fiscal response, and the stored document's item rows read over a JDBC connection.
 * fiscalRefundContent is the single entry point and picks one of two paths. The image path has the
 * methods ending in 1 append wrapped text to one StringBuilder, then hands that text, the
 * verification URL and the footer to printImage. The line path prints each line directly through
 * the IEscPosPrinter wrapper and writes a native QR code. Both paths end by feeding, cutting,
 * pulsing pin 5 and closing the EscPos stream, so no output may follow them.
 */
package rs.dorvenor.master.PosPrint;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.List;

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
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.Payment;
import rs.dorvenor.master.newFiscalization.tax.TaxRate;
import rs.dorvenor.master.utility.FormaterUtil;
import rs.dorvenor.master.utility.NPrintUtil;

/**
 * Text helpers such as textWithSpaceBetween, contentInTheMiddle, makeLineWithChar, formatOnTwo and
 * methodName come from ContentProporties; every layout call here passes numOfCharacters as the
 * line width.
 */
public class NarrowPosPrintFiscalRefund extends ContentProporties {

  private Connection connection;
  private InvoiceBody body;
  private InvoiceResponse response;
  /**
   * Supplies the cashier ID and the document ID whose item rows are listed; it is set once in the
   * constructor.
   */
  private Document document;
  private EscPos escPos;
  /**
   * Printer line width in characters; every centring, padding and wrapping decision is measured
   * against it.
   */
  private int numOfCharacters;
  /**
   * Double-height bold style, used only by notFiscal for the non-fiscal banner on the line path.
   */
  private Style style;
  /**
   * Wraps escPos with the printer server name; the line path prints through it, and the image path
   * uses it for printImage and the final blank lines.
   */
  IEscPosPrinter escPosPrinter;
  /**
   * Set on each fiscalRefundContent call from its argument, unlike document; only
   * insertFiscalItems1 reads it, for its type-ID check.
   */
  Document documentDatabase;

  /**
   * The connection is taken from the controller's settings and the width from the printer, so both
   * are fixed for the life of this object; escPos is shared by the wrapper and the direct QR, cut
   * and close calls.
   */
  public NarrowPosPrintFiscalRefund(
          InvoiceBody body,
          InvoiceResponse response,
          Document document,
          EscPos escPos,
          Printer printer,
          ScreensController controller) {
    this.body = body;
    this.response = response;
    this.document = document;
    this.escPos = escPos;
    this.connection = controller.getSettings().getConnection();
    this.numOfCharacters = printer.getNumOfCharacters();
    this.escPosPrinter = new EscPosPrinterStandard(escPos, printer.getServerName());
    // Font size is given as (width _1, height _2), so text keeps normal width and doubles in
    // height.
    this.style = new Style().setFontSize(Style.FontSize._1, Style.FontSize._2).setBold(true);
  }

  /**
   * Returns once the receipt is printed, the paper is cut and escPos is closed, so one instance
   * prints a single receipt. The stampa string selects the image path only when it equals "true"
   * exactly.
   */
  public void fiscalRefundContent(InvoiceType invoiceType, String stampa, Document document) throws UnsupportedEncodingException, IOException {
    documentDatabase = document;
    System.out.println("STAMPA JE " + stampa);
    // Both conditions are needed: stampa must be "true", and the upper-cased server name must not
    // contain the marker checked here; otherwise the line-by-line path runs.
    if ("true".equals(stampa) && !escPosPrinter.getPrinterServerName().toUpperCase().contains("EPSON")) {
      StringBuilder vrednost = header1(invoiceType);
      fiscalBillItems1(invoiceType, vrednost);
      // Only the copy, training and proforma refund types get the non-fiscal banner; a normal
      // refund skips it.
      if (isRefundTypeCopy(invoiceType)
              || isRefundTypeTraining(invoiceType)
              || isRefundTypeProforma(invoiceType)) {
        notFiscal1(invoiceType, vrednost);
      }
      taxRates1(vrednost);
      footer1(vrednost);
      String verificationUrl = response.getVerificationUrl();
      textInTheMiddleWithSigns(" " + invoiceType.getFooter() + " ", '=', numOfCharacters);
      StringBuilder stringBuilder = new StringBuilder();
      StringBuilder footerPo = new StringBuilder();
      final String signature = "Potpis kupca:";
      // On the image path the customer signature line is added only for REFUND_COPY, while the
      // line path always prints it in endOfFiscalBill.
      if (isRefundTypeCopy(invoiceType)) {
        footerPo.append(signature);
        // The underscores fill the rest of the row; at width 32 the 13-character label leaves 19.
        footerPo.append(makeLineWithChar('_', numOfCharacters - signature.length()) + "\n\n");
      }
      footerPo.append(textInTheMiddleWithSigns(" " + invoiceType.getFooter() + " ", '=', numOfCharacters) + "\n");
      // Appending also fills stringBuilder, so after this line both stringBuilder and
      // endBillAndCode hold the URL, a newline, then the footer text.
      String endBillAndCode = stringBuilder.append(verificationUrl + "\n").append(footerPo.toString()).toString();
      escPosPrinter.printImage(vrednost, endBillAndCode, numOfCharacters, escPos,response.getInvoiceNumber(),stringBuilder);

      // header1 already pulsed pin 5 at the start, so this path pulses it once at the start and
      // again before closing.
      endOfFiscalBill1(invoiceType);
    } else {
      header(invoiceType);
      fiscalBillItems(invoiceType);
      if (isRefundTypeCopy(invoiceType)
              || isRefundTypeTraining(invoiceType)
              || isRefundTypeProforma(invoiceType)) {
        notFiscal(invoiceType);
      }
      taxRates();
      footer();
      qrCode();
      endOfFiscalBill(invoiceType);
    }
  }

  /**
   * Unlike header1, this passes business, location, address and district to printLineAutoDetect,
   * leaving the printer wrapper to pick the script, and does no wrapping of its own.
   */
  private void header(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    long userID = document.getSysUserAddID();
    User user = User.getUserByID(userID, connection);
    // The referent date is converted before any check, so this path expects body to carry a
    // referent date.
    String referentDocumentDT = NPrintUtil.textDatefromISO8601(body.getReferentDocumentDT());
    escPosPrinter.printLineLatin(textInTheMiddleWithSigns(" " + invoiceType.getHeader() + " ", '=', numOfCharacters));
    escPosPrinter.printBlankLine();
    escPosPrinter.printLineLatin(contentInTheMiddle(response.getTin(), numOfCharacters));
    escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getBusinessName(), numOfCharacters));
    escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getLocationName(), numOfCharacters));
    escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getAddress(), numOfCharacters));
    escPosPrinter.printLineAutoDetect(contentInTheMiddle(response.getDistrict(), numOfCharacters));
    escPosPrinter.printLineLatin(makeLineWithChar('-', numOfCharacters));
    escPosPrinter.printLineLatin(textWithSpaceBetween("Kasir:", user.getUserName(), numOfCharacters));
    if (this.body.getBuyerId() != null) {
      escPosPrinter.printLineLatin(textWithSpaceBetween("Id kupca:", this.body.getBuyerId(), numOfCharacters));
    }
    escPosPrinter.printLineLatin(textWithSpaceBetween("Esir broj:", body.getInvoiceNumber(), numOfCharacters));
    escPosPrinter.printLineLatin(textWithSpaceBetween("Ref. broj:", body.getReferentDocumentNumber(), numOfCharacters));
    escPosPrinter.printLineLatin(textWithSpaceBetween("Ref. vreme:", referentDocumentDT, numOfCharacters));
    escPosPrinter.printBlankLine();
  }

  /**
   * Returns a fractional row count; for example, 70 characters at width 32 give 2.1875.
   */
  private double rowCount(String name, int numOfCharacters) {
    double length = name.length();
    return length / numOfCharacters;
  }

  /**
   * Cuts text into consecutive slices of numberOfCharachter characters, each followed by a
   * newline. The loop runs while i < rowCount, so 2.1875 runs three times, giving slices 0-32,
   * 32-64 and 64-70 for a 70-character text at width 32. end is clamped to the text length so the
   * last slice never overruns.
   */
  private static void splitIntoRows(StringBuilder stringBuilder, String text, double rowCount, int numberOfCharachter) {
    int start = 0;
    int end = numberOfCharachter;
    for (double i = 0; i < rowCount; i++) {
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
   * Builds the top of the receipt as text for the image path and returns the builder that the
   * later methods append to. It also pulses pin 5 before loading the cashier.
   */
  private StringBuilder header1(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    long userID = document.getSysUserAddID();

    escPos.pulsePin(EscPos.PinConnector.Pin_5, 100, 100);
    User user = User.getUserByID(userID, connection);
    StringBuilder sb = new StringBuilder();
    sb.append(textInTheMiddleWithSigns(" " + invoiceType.getHeader() + " ", '=', numOfCharacters) + "\n");
    // The TIN line is skipped when the response has no TIN, whereas header prints it
    // unconditionally.
    if (response.getTin() != null) {
      sb.append(contentInTheMiddle(response.getTin(), numOfCharacters));
      sb.append("\n");
    }

    String businessName = contentInTheMiddle(response.getBusinessName(), numOfCharacters);
    double length = rowCount(businessName, numOfCharacters);
    // Text up to two line widths is broken once at width - 1. For example, 40 characters at width
    // 32 give 31 characters, then the remaining 9. Longer text goes through splitIntoRows at the
    // full width.
    if (length <= 2) {
      String businessNameTemp = (businessName.length() <= (numOfCharacters - 1)) ? businessName : businessName.substring(0, numOfCharacters - 1);
      businessNameTemp += "\n";
      businessNameTemp += (businessName.length() > (numOfCharacters - 1)) ? businessName.substring(numOfCharacters - 1, businessName.length()) + "\n" : "";
      sb.append(businessNameTemp);
    } else {
      splitIntoRows(sb, businessName, length, numOfCharacters);
    }

    String locationName = contentInTheMiddle(response.getLocationName(), numOfCharacters);
    length = rowCount(locationName, numOfCharacters);
    if (length <= 2) {
      String locationNameTemp = (locationName.length() <= (numOfCharacters - 1)) ? locationName : locationName.substring(0, numOfCharacters - 1);
      locationNameTemp += "\n";
      locationNameTemp += (locationName.length() > (numOfCharacters - 1)) ? locationName.substring(numOfCharacters - 1, locationName.length()) + "\n" : "";
      sb.append(locationNameTemp);
    } else {
      splitIntoRows(sb, locationName, length, numOfCharacters);
    }

    String address = contentInTheMiddle(response.getAddress(), numOfCharacters);
    length = rowCount(address, numOfCharacters);
    if (length <= 2) {
      String addressTemp = (address.length() <= (numOfCharacters - 1)) ? address : address.substring(0, numOfCharacters - 1);
      addressTemp += "\n";
      addressTemp += (address.length() > (numOfCharacters - 1)) ? address.substring(numOfCharacters - 1, address.length()) + "\n" : "";
      sb.append(addressTemp);
    } else {
      splitIntoRows(sb, address, length, numOfCharacters);
    }

    // District gets no width-1 rule: up to the full width it is appended as is; longer text is
    // split at the width. For example, 40 characters at width 32 give 32 characters, a newline,
    // then 8. A newline always follows.
    String district = contentInTheMiddle(response.getDistrict(), numOfCharacters);
    sb.append(district.length() <= numOfCharacters ? district : district.substring(0, numOfCharacters) + "\n").append(district.length() > numOfCharacters ? district.substring(numOfCharacters, district.length()) : "");
    sb.append("\n");

    sb.append(makeLineWithString("-", numOfCharacters));
    sb.append("\n");
    sb.append(textWithSpaceBetween("Kasir:", user.getUserName(), numOfCharacters));
    sb.append("\n");
    if (body.getBuyerId() != null) {
      sb.append(textWithSpaceBetween("Id kupca:", body.getBuyerId(), numOfCharacters));
      sb.append("\n");
    }
    // The buyer cost-centre line and the issue-time line are printed only on this path, and only
    // when present.
    if (this.body.getBuyerCostCenterId() != null) {
      sb.append(textWithSpaceBetween("Opciono polje kupca:", body.getBuyerCostCenterId(), numOfCharacters));
      sb.append("\n");
    }
    sb.append(textWithSpaceBetween("Esir broj:", body.getInvoiceNumber(), numOfCharacters) + "\n");
    if (this.body.getDateAndTimeOfIssue() != null) {
      sb.append(textWithSpaceBetween("Esir vreme:", body.getDateAndTimeOfIssue(), numOfCharacters));
      sb.append("\n");
    }
    // The referent block is skipped when the referent date is null or empty, so a refund without a
    // referent date prints no Ref. lines here.
    if (body.getReferentDocumentDT() != null && !body.getReferentDocumentDT().isEmpty()) {
      String referentDocumentDT = NPrintUtil.textDatefromISO8601(body.getReferentDocumentDT());
      System.out.println("Referentno vreme ");
      String refbroj = textWithSpaceBetween("Ref. broj:", body.getReferentDocumentNumber(), numOfCharacters);
      // Same width-1 break as the name fields; when a break happens an extra newline is added. For
      // example, a 35-character line at width 32 gives 31 characters, newline, 4 characters,
      // newline, then a blank line.
      String refBroj1 = (refbroj.length() <= (numOfCharacters - 1)) ? refbroj : refbroj.substring(0, numOfCharacters - 1);
      refBroj1 += "\n";
      if (refbroj.length() > (numOfCharacters - 1)) {
        refBroj1 += (refbroj.length() > (numOfCharacters - 1)) ? refbroj.substring(numOfCharacters - 1, refbroj.length()) + "\n" : "";
        sb.append(refBroj1 + "\n");
      } else sb.append(refBroj1);

      String refVreme = textWithSpaceBetween("Ref. vreme:", referentDocumentDT, numOfCharacters);
      String refVreme1 = (refVreme.length() <= (numOfCharacters - 1)) ? refVreme : refVreme.substring(0, numOfCharacters - 1);
      refVreme1 += "\n";
      if (refVreme.length() > (numOfCharacters - 1)) {
        refVreme1 += (refVreme.length() > (numOfCharacters - 1)) ? refVreme.substring(numOfCharacters - 1, refVreme.length()) + "\n" : "";
        sb.append(refVreme1 + "\n");
      } else sb.append(refVreme1);
    }
    return sb;
  }

  /**
   * Line-path item section: headline, one entry per document item, then the refund total and
   * payment lines, in that order.
   */
  private void fiscalBillItems(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    insertFiscalItemsHeader(invoiceType);
    insertFiscalItems();
    insertFiscalItemsTotal();
  }

  /**
   * Image-path counterpart of fiscalBillItems, appending the same three sections to stringBuilder.
   */
  private void fiscalBillItems1(InvoiceType invoiceType, StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    insertFiscalItemsHeader1(invoiceType, stringBuilder);
    insertFiscalItems1(stringBuilder);
    insertFiscalItemsTotal1(invoiceType, stringBuilder);
  }

  private void insertFiscalItemsHeader1(InvoiceType invoiceType, StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    stringBuilder.append(textInTheMiddleWithSigns(" " + invoiceType.getHeadline() + " ", '-', numOfCharacters));
    stringBuilder.append("\n");
    stringBuilder.append(" Artikli");
    stringBuilder.append("\n");
    stringBuilder.append(makeLineWithChar('=', numOfCharacters));
    stringBuilder.append("\n");
    // The right-hand column header is spaced differently from the line-path header in
    // insertFiscalItemsHeader.
    stringBuilder.append(textWithSpaceBetween("Naziv   Cena", " Kol.     Ukupno", numOfCharacters));
    stringBuilder.append("\n");
  }

  /**
   * Queries the items of document on each call, and looks up the VAT code and unit code per item,
   * so each item costs two extra lookups on connection.
   */
  private void insertFiscalItems1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    String vatCode = "", productName = "", unitName = "", price = "", quantity = "", value = "";
    List<DocumentDetails> items = DocumentDetails.getList(document.getDocumentID(), connection);
    for (DocumentDetails item : items) {
      vatCode = Vat.getById(item.getVatID(), connection).getCode();
      productName = item.getBarcode() + "-" + item.getProductName();
      unitName = Unit.getUnitById(item.getUnitID(), connection).getCode();
      quantity = formatOnThree(item.getQuantity());
      price = formatOnTwo(item.getPriceWithDiscount());
      // The stored value's sign is flipped before formatting; a stored -150.5 becomes 150.5.
      value = formatOnTwo(item.getValue() * -1.0);
      // The item label is barcode-name(vat)/unit, broken once at width - 1. For example, 45
      // characters at width 32 give 31 characters, then the remaining 14 on one line.
      String productCombination = productName + "(" + vatCode + ")/" + unitName;
      String productNameTemp = (productCombination.length() <= (numOfCharacters - 1)) ? productCombination : productCombination.substring(0, numOfCharacters - 1);
      productNameTemp += "\n";
      productNameTemp += (productCombination.length() > (numOfCharacters - 1)) ? productCombination.substring(numOfCharacters - 1, productCombination.length()) + "\n" : "";
      stringBuilder.append(productNameTemp);
      // When the stored document's type ID equals 20, the sum column shows 0.0 instead of the item
      // value; the quantity and price are still printed.
      if (documentDatabase != null && documentDatabase.getDocumentTypeID() == 20) {
        stringBuilder.append(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, String.valueOf(0.0), numOfCharacters), numOfCharacters) + "\n");
      } else {
        stringBuilder.append(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value, numOfCharacters), numOfCharacters) + "\n");
      }
    }
  }

  private void insertFiscalItemsTotal1(InvoiceType invoiceType, StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    // The printed refund total comes from the fiscal response, not from summing the item values
    // above.
    final String total = formatOnTwo(response.getTotalAmount());
    stringBuilder.append(makeLineWithChar('-', numOfCharacters) + "\n");
    stringBuilder.append(textWithSpaceBetween("Ukupna refundacija:", total, numOfCharacters) + "\n");
    insertPayments1(stringBuilder);
  }

  /**
   * One line per entry of the body's payment array, labelled through methodName with its amount
   * formatted to two places.
   */
  private void insertPayments1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    Payment[] payments = body.getPayment();
    String methodName = "", methodAmount = "";
    for (Payment payment : payments) {
      methodName = methodName(payment.getPaymentType());
      methodAmount = formatOnTwo(payment.getAmount());
      stringBuilder.append(textWithSpaceBetween(methodName, methodAmount, numOfCharacters) + "\n");
    }
  }

  private void insertCopyPayments1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    Payment[] payments = body.getPayment();
    String methodName = "", methodAmount = "";
    for (Payment payment : payments) {
      methodName = methodName(payment.getPaymentType());
      methodAmount = formatOnTwo(payment.getAmount());
      stringBuilder.append(textWithSpaceBetween(methodName, methodAmount, numOfCharacters) + "\n");
    }
  }

  private void insertFiscalItemsHeader(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    escPosPrinter.printLineLatin(textInTheMiddleWithSigns(" " + invoiceType.getHeadline() + " ", '-', numOfCharacters));
    escPosPrinter.printLineLatin(" Artikli");
    escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
    // Direct-print column header; the blank line after it separates it from the first item.
    escPosPrinter.printLineLatin(textWithSpaceBetween("Naziv   Cena", "Kol.       Ukupno", numOfCharacters));
    escPosPrinter.printBlankLine();
  }

  /**
   * Line-path item listing, with the same data and lookups as insertFiscalItems1, but the script
   * handling differs depending on what the printer can mix on one line.
   */
  private void insertFiscalItems() throws UnsupportedEncodingException, IOException {
    String vatCode = "", productName = "", unitName = "", price = "", quantity = "", value = "";
    List<DocumentDetails> items = DocumentDetails.getList(document.getDocumentID(), connection);
    for (DocumentDetails item : items) {
      vatCode = Vat.getById(item.getVatID(), connection).getCode();
      productName = item.getBarcode() + "-" + item.getProductName();
      unitName = Unit.getUnitById(item.getUnitID(), connection).getCode();
      quantity = formatOnThree(item.getQuantity());
      price = formatOnTwo(item.getPriceWithDiscount());
      value = formatOnTwo(item.getValue() * -1.0);
      // If the printer can mix scripts on one line, the label is sent in three pieces so that only
      // the VAT code switches to Cyrillic when it is Cyrillic.
      if (escPosPrinter.canPrintCyrAndLatInOneLine()) {
        //print this line in two pieces
        escPosPrinter.printLatin(productName + "(");
        if (FormaterUtil.isCyrillic(vatCode)) {
          escPosPrinter.printCyrillic(vatCode);
        } else {
          escPosPrinter.printLatin(vatCode);
        }
        escPosPrinter.printLineLatin(")/" + unitName);
      } else {
        // With a Cyrillic VAT code on a printer that cannot mix scripts, the product and unit
        // names pass through stripSerbianLatin first, and the whole label is wrapped by
        // makeMultiRowContent.
        if (FormaterUtil.isCyrillic(vatCode)) {
          productName = FormaterUtil.stripSerbianLatin(productName);
          unitName = FormaterUtil.stripSerbianLatin(unitName);
        }
        // printer supports only latin
        escPosPrinter.printLineAutoDetect(makeMultiRowContent(productName + "(" + vatCode + ")/" + unitName, numOfCharacters));
      }
      // Price on the left, quantity and sum on the right, padded to the full width.
      escPosPrinter.printLineLatin(textWithSpaceBetween(priceLine("", price), qunatitySumLine(quantity, value, numOfCharacters), numOfCharacters));
    }
  }

  /**
   * Line-path total: separator, the response's total amount, then one line per payment.
   */
  private void insertFiscalItemsTotal() throws UnsupportedEncodingException, IOException {
    final String total = formatOnTwo(response.getTotalAmount());
    escPosPrinter.printLineLatin(makeLineWithChar('-', numOfCharacters));
    escPosPrinter.printLineLatin(textWithSpaceBetween("Ukupna refundacija:", total, numOfCharacters));
    insertPayments();
  }

  private void insertPayments() throws UnsupportedEncodingException, IOException {
    Payment[] payments = body.getPayment();
    String methodName = "", methodAmount = "";
    for (Payment payment : payments) {
      methodName = methodName(payment.getPaymentType());
      methodAmount = formatOnTwo(payment.getAmount());
      escPosPrinter.printLineLatin(textWithSpaceBetween(methodName, methodAmount, numOfCharacters));
    }
  }

  /**
   * Prints a separator and the invoice type's header in the double-height bold style, marking
   * copy, training and proforma refunds.
   */
  private void notFiscal(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
    escPosPrinter.printLineLatinWithStyle(contentInTheMiddle(invoiceType.getHeader(), numOfCharacters), style);
  }

  /**
   * Image-path banner; the text builder carries no style, so the header is appended as plain
   * centred text.
   */
  private void notFiscal1(InvoiceType invoiceType, StringBuilder vrednost) throws UnsupportedEncodingException, IOException {
    vrednost.append(makeLineWithChar('=', numOfCharacters) + "\n");
    vrednost.append(contentInTheMiddle(invoiceType.getHeader(), numOfCharacters) + "\n");
  }

  /**
   * Adds up each tax item's amount while printing its line; for example, items of 10.00 and 20.50
   * give a total line of 30.50.
   */
  private void taxRates() throws UnsupportedEncodingException, IOException {
    String rate = "", rateAmount = "";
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

  /**
   * Same tax table as taxRates, using the image variants of the label and rate helpers, which take
   * the width into account.
   */
  private void taxRates1(StringBuilder vrednost) throws UnsupportedEncodingException, IOException {
    String rate = "", rateAmount = "";
    double totalRateAmount = 0;
    vrednost.append(makeLineWithChar('=', numOfCharacters) + "\n");
    // At widths of 30 or less a header with tighter spacing is used so it fits the narrow line.
    if (numOfCharacters <= 30) {
      vrednost.append(textWithSpaceBetween("Oznaka   Ime", "Stopa    Porez", numOfCharacters) + "\n");
    } else {
      vrednost.append(textWithSpaceBetween("Oznaka    Ime", "Stopa       Porez", numOfCharacters) + "\n");
    }
    TaxRate[] rates = this.response.getTaxItems();
    for (TaxRate r : rates) {
      rate = formatOnTwo(r.getRate()) + "%";
      rateAmount = formatOnTwo(r.getAmount());
      totalRateAmount += r.getAmount();
      String vr = textWithSpaceBetween(taxMarkNameLineImage(r.getLabel(), r.getCategoryName(), numOfCharacters), taxRateVatLineImage(rate, rateAmount, numOfCharacters), numOfCharacters);
      vrednost.append(vr + "\n");
    }
    vrednost.append(makeLineWithChar('-', numOfCharacters) + "\n");
    vrednost.append(textWithSpaceBetween("Ukupan iznos poreza:", formatOnTwo(totalRateAmount), numOfCharacters) + "\n");
  }

  /**
   * Prints the PFR time, the PFR invoice number and the invoice counter between separators,
   * choosing the counter's script by printer capability.
   */
  private void footer() throws UnsupportedEncodingException, IOException {
    String pfrDate = NPrintUtil.textDatefromISO8601(response.getSdcDateTime());
    escPosPrinter.printLineLatin(makeLineWithChar('=', numOfCharacters));
    escPosPrinter.printLineLatin(textWithSpaceBetween("PFR vreme:", pfrDate, numOfCharacters));
    escPosPrinter.printLineLatin(textWithSpaceBetween("PFR broj računa:", response.getInvoiceNumber(), numOfCharacters));
    final String label = " Brojač računa:";
    if (escPosPrinter.canPrintCyrAndLatInOneLine()) {
      // print this line in two pieces
      String value = response.getInvoiceCounter();
      escPosPrinter.printLatin(label);
      // The padding pushes the counter to the right edge: at width 40, with the 15-character label
      // and a 10-character counter, 15 spaces.
      escPosPrinter.printLatin(spaces(numOfCharacters - (label.length() + value.length())));
      escPosPrinter.printLineCyrillic(value);
    } else {
      // If the counter is Cyrillic and the printer cannot mix scripts, the label goes through
      // stripSerbianLatin and the whole line prints in Cyrillic mode.
      if (FormaterUtil.isCyrillic(response.getInvoiceCounter())) {
        escPosPrinter.printLineCyrillic(textWithSpaceBetween(FormaterUtil.stripSerbianLatin(label), response.getInvoiceCounter(), numOfCharacters));
      } else {
        escPosPrinter.printLineLatin(textWithSpaceBetween(label, response.getInvoiceCounter(), numOfCharacters));
      }
    }
    // The closing separator is sent without a line end; the QR code's leading feed follows it.
    escPosPrinter.printLatin(makeLineWithChar('=', numOfCharacters));
  }

  /**
   * Image-path footer; rows that would reach width - 1 are moved to a label line and a value line.
   */
  private void footer1(StringBuilder stringBuilder) throws UnsupportedEncodingException, IOException {
    String pfrDate = NPrintUtil.textDatefromISO8601(response.getSdcDateTime());
    stringBuilder.append(makeLineWithChar('=', numOfCharacters) + "\n");
    String prfvreme = textWithSpaceBetween("PFR vreme:", pfrDate, numOfCharacters);
    // When the padded line is at most width - 1 it is kept; longer, it becomes "PFR vreme:", a
    // newline, then the date. For example, 32 characters at width 32 are split.
    stringBuilder.append(prfvreme.length() <= (numOfCharacters - 1) ? prfvreme : "PFR vreme:\n" + pfrDate);
    // Adds the line end when the row reached width - 1, covering both the kept 31-character row
    // and the split form at width 32.
    stringBuilder.append(prfvreme.length() >= (numOfCharacters - 1) ? "\n" : "");

    String prfNumber = textWithSpaceBetween("PFR broj računa:", response.getInvoiceNumber(), numOfCharacters);
    stringBuilder.append(prfNumber.length() <= (numOfCharacters - 1) ? prfNumber : "PFR broj računa:\n" + response.getInvoiceNumber());
    stringBuilder.append(prfNumber.length() >= (numOfCharacters - 1) ? "\n" : "");
    final String label = " Brojač računa:";
    // The leading space of the label is trimmed here, so the counter row starts at the left edge.
    stringBuilder.append(textWithSpaceBetween(label.trim(), response.getInvoiceCounter(), numOfCharacters) + "\n");
    stringBuilder.append(makeLineWithChar('=', numOfCharacters) + "\n\n");
  }

  /**
   * Encodes the verification URL as a size-3 QR code centred on the paper, with one fed line
   * before and after.
   */
  private void qrCode() throws IllegalArgumentException, IOException {
    final QRCode qrCode1 = new QRCode();
    qrCode1.setSize(3);
    qrCode1.setJustification(EscPosConst.Justification.Center);
    String verificationUrl = response.getVerificationUrl();
    // print the QR code
    escPos.feed(1);
    escPos.write(qrCode1, verificationUrl);
    escPos.feed(1);
  }

  /**
   * Prints the signature line, a blank line and the footer banner, then five blank lines to clear
   * the cutter, a full cut and a pin 5 pulse. escPos is closed last, so nothing can be printed
   * after this.
   */
  private void endOfFiscalBill(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    final String signature = "Potpis kupca:";
    escPosPrinter.printLatin(signature);
    escPosPrinter.printLineLatin(makeLineWithChar('_', numOfCharacters - signature.length()));
    escPosPrinter.printBlankLine();
    escPosPrinter.printLineLatin(textInTheMiddleWithSigns(" " + invoiceType.getFooter() + " ", '=', numOfCharacters));

    escPosPrinter.printBlankLines(5);
    escPos.cut(EscPos.CutMode.FULL);
    escPos.pulsePin(EscPos.PinConnector.Pin_5, 100, 100);
    escPos.close();
  }

  /**
   * The footer text already went into printImage, so this only feeds, cuts, pulses pin 5 and
   * closes escPos.
   */
  private void endOfFiscalBill1(InvoiceType invoiceType) throws UnsupportedEncodingException, IOException {
    escPosPrinter.printBlankLines(5);
    escPos.cut(EscPos.CutMode.FULL);
    escPos.pulsePin(EscPos.PinConnector.Pin_5, 100, 100);
    escPos.close();
  }

  /**
   * Each of these three checks compares against a single enum constant, so related refund types do
   * not match.
   */
  private boolean isRefundTypeCopy(InvoiceType invoiceType) {
    return invoiceType == InvoiceType.REFUND_COPY;
  }

  private boolean isRefundTypeTraining(InvoiceType invoiceType) {
    return invoiceType == InvoiceType.REFUND_TRAINING;
  }

  private boolean isRefundTypeProforma(InvoiceType invoiceType) {
    return invoiceType == InvoiceType.REFUND_PROFORMA;
  }
}
