/*
 * Assembles the complete delivery-note text for a narrow printer and exposes it through
 * getContent. The constructor builds the text eagerly. The shared header class supplies the
 * seller, buyer and signature blocks. This class adds the title, two rows for each document line
 * read from the database, and the total. The whole string is then passed once through
 * clearFromEasternLatinChars.
 */
package rs.dorvenor.master.PosPrint;

import java.sql.Connection;
import java.util.List;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;

public class NarrowPosPrintOtpremnica extends ContentProporties{
	private Document document;
	private Connection connection;
	private NarrowPosPrintHeader posPrintHeader;
	private String content;
	
	private int printerNumOfCharacters;
	
	public NarrowPosPrintOtpremnica(ScreensController controller, Printer printer, Document document) {
		this.printerNumOfCharacters = printer.getNumOfCharacters();
		this.connection = controller.getSettings().getConnection();
		this.document = document;
		this.posPrintHeader = new NarrowPosPrintHeader(controller, printer, document);
		// The content is built once here, so the document and its lines are read at construction
		// time and getContent returns that snapshot.
		this.content = posContent();
		this.content = clearFromEasternLatinChars(content);
	}

	public String getContent() {
		return content;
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
	
	private String posPrintTitle() {
		// The title is the document type name, a colon, then number slash year. It is centered
		// between two '=' rules.
		String docTitile = DocumentType.getById(document.getDocumentTypeID(), connection).getName() + ":" + 
				document.getNumber() + "/" + document.getYear();
		
		StringBuilder title = new StringBuilder();
  		title.append(makeLineWithChar('=', printerNumOfCharacters));
  		title.append(newRow());
  		title.append(contentInTheMiddle(docTitile, printerNumOfCharacters));
  		title.append(newRow());
  		title.append(makeLineWithChar('=', printerNumOfCharacters));
  		title.append(newRow());
  		return title.toString();
	}
	
	public String posPrintBody() {
		// Each call queries the database again. With no lines, the body is only its leading row
		// break.
		List<DocumentDetails> details = DocumentDetails.getList(document.getDocumentID(), connection);
		
		String row="";
		StringBuilder body = new StringBuilder();
		body.append(newRow());

		for(DocumentDetails detail:details) {
			// Quantity and discounted price are joined by " x ", followed by seven spaces and the
			// line value. The row is placed by contentAtTheEnd under the product name.
			row = detail.getQuantity()+" x "+detail.getPriceWithDiscount()+"       "+detail.getValue();
			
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
  		// The total uses the document's stored discounted sum, not a sum of the printed rows.
  		summary.append(contentAtTheEnd("Ukupno:  "+document.getSumWithDiscount(), printerNumOfCharacters));
  		summary.append(newRow());
  		summary.append(makeLineWithChar('-', printerNumOfCharacters));
  		summary.append(newRow());
  		return summary.toString();
	}
}
