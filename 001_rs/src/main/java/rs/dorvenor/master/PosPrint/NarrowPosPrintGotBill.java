/*
 * Builds the full text of a document printout once, in the constructor. It joins the header
 * helper's blocks, a title with the document number, a pair of rows per detail line and a summary
 * with VAT totals, then strips eastern Latin characters and keeps the result for getContent.
 * posPrintBody fills vat_Dj and vat_E through sumVat while it walks the details, and
 * posPrintSummary reads them, so the body must be built before the summary.
 */
package rs.dorvenor.master.PosPrint;

import java.sql.Connection;
import java.util.List;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;

public class NarrowPosPrintGotBill extends ContentProporties {
    
    private Document document;
    private ScreensController controller;
    private Connection connection;
    private NarrowPosPrintHeader posPrintHeader;
    private String content;
    private int printerNumOfCharacters;
    /**
     * Running VAT totals for the "GRUPA_DJ" and "GRUPA_E" codes; they start at zero and only grow.
     */
    private double vat_Dj, vat_E;

    public NarrowPosPrintGotBill(ScreensController controller, Printer printer, Document document) {
        
        this.controller = controller;
        
        this.printerNumOfCharacters = printer.getNumOfCharacters();
        
        this.connection = controller.getSettings().getConnection();
        this.document = document;
        this.posPrintHeader = new NarrowPosPrintHeader(controller, printer, this.document);
        
        // posContent runs here, so every query happens at construction and getContent only returns
        // the stored text.
        this.content = posContent();

        this.content = clearFromEasternLatinChars(content);

    }

    private String posContent() {
        StringBuilder content = new StringBuilder();
        content.append(posPrintHeader.makeHeader());
        content.append(posPrintHeader.makeBuyer());
        content.append(posPrintTitle());
        content.append(posPrintBody());
        content.append(posPrintSummary());
        content.append(posPrintHeader.posSignature());
        return content.toString();
    }
    
    public String getContent(){
    return content;
    }

    /**
     * Writes the document type name with number and year, so number 15 reads "<type
     * name>:15/<year>". A "BI:" line with the full number follows, and both are centred between
     * '=' lines.
     */
    private String posPrintTitle() {

        String docTitile = DocumentType.getById(document.getDocumentTypeID(), connection).getName() + ":"
                + document.getNumber() + "/" + document.getYear();
        String BI = "BI:" + document.getFullNumber();

        StringBuilder title = new StringBuilder();

        title.append(makeLineWithChar('=', printerNumOfCharacters));
        title.append(newRow());
        
        title.append(contentInTheMiddle(docTitile, printerNumOfCharacters));
        title.append(newRow());
        title.append(contentInTheMiddle(BI, printerNumOfCharacters));
        title.append(newRow());
        
        title.append(makeLineWithChar('=', printerNumOfCharacters));
        title.append(newRow());

        return title.toString();
    }

    /**
     * This method is public, and each call adds every item's VAT to vat_Dj and vat_E again, so a
     * second call after construction changes those totals.
     */
    public String posPrintBody() {

        List<DocumentDetails> details = DocumentDetails.getList(document.getDocumentID(), connection);

        String row = "";
        
        StringBuilder body = new StringBuilder();
        body.append(newRow());

        for (DocumentDetails detail : details) {

            sumVat(detail.getVatID(), detail.getValue());

            // Quantity and discounted price joined by " x ", then seven spaces and the line value,
            // right-aligned below the wrapped product name.
            row = detail.getQuantity() + " x "+detail.getPriceWithDiscount() + "       " + detail.getValue();
            body.append(makeMultiRowContent(detail.getProductName(), printerNumOfCharacters));
            body.append(newRow());
            body.append(contentAtTheEnd(row, printerNumOfCharacters));
            body.append(newRow());
        }
        
        return body.toString();
    }

    private String posPrintSummary() {
        
        StringBuilder summary = new StringBuilder();

        summary.append(makeLineWithChar('-', printerNumOfCharacters));
        summary.append(newRow());
        
        summary.append(contentAtTheEnd("Ukupno:  " + document.getSumWithDiscount(), printerNumOfCharacters));
        summary.append(newRow());
        summary.append(makeLineWithChar('-', printerNumOfCharacters));
        summary.append(newRow());
        
        // Inside the VAT system the base is the discounted total minus both VAT totals, so 120.00
        // with vat_Dj 20.00 gives 100.00. Each VAT line appears only when its total is above zero.
        if (isObjecyInVatSystem()) {
            
            summary.append(" Pdv osnovica: " + Settings.round(document.getSumWithDiscount() - vat_Dj - vat_E, 2));
            summary.append(newRow());
            
            if (vat_Dj > 0) {
                summary.append(" Pdv po 20%: " + Settings.round(vat_Dj, 2));
                summary.append(newRow());
            }
            
            if (vat_E > 0) {
                summary.append(" Pdv po 10%: " + Settings.round(vat_E, 2));
                summary.append(newRow());
            }
            
        } else {
           
            summary.append(" Objekat van PDV-a.");
            summary.append(newRow());
            summary.append(" Ukupan iznos PDV-a: 0.00");
            summary.append(newRow());
        }
        
        summary.append(makeLineWithChar('-', printerNumOfCharacters));
        summary.append(newRow());
        summary.append(makeMultiRowContent("Slovima:" + ScreensController.BrojUSlova(document.getSumWithDiscount()), printerNumOfCharacters));
        summary.append(newRow());
        summary.append(makeLineWithChar('-', printerNumOfCharacters));
        summary.append(newRow());
        
        return summary.toString();
    }

    /**
     * Looks up the VAT by id and adds value times getValue3, rounded to two decimals per item, to
     * the matching total; any other code adds nothing. With value 120.00 and factor 0.2, vat_Dj
     * grows by 24.00.
     */
    private void sumVat(int vatId, double value) {

        Vat vat = Vat.getById(vatId, connection);
        
        switch (vat.getCode()) {
            
            case "GRUPA_DJ":
                vat_Dj += Settings.round(value * vat.getValue3(), 2);
                break;
                
            case "GRUPA_E":
                vat_E += Settings.round(value * vat.getValue3(), 2);
                break;
                
            default:
                break;
        }
    }

    private boolean isObjecyInVatSystem() {
        // Only objectVatTypeID 1 counts as inside the VAT system; any other id prints the
        // out-of-VAT lines with zero VAT.
        return controller.getObject().getObjectVatTypeID() == 1;
    }
}
