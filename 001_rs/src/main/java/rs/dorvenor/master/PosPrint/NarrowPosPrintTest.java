/*
 * Produces a fixed sample receipt so a printer's layout can be checked without any document or
 * database. Only the printer's character width is read; every name, number and total is a literal.
 * The sections follow the same order and row layout as the delivery note, using this class's own
 * copies of the header, buyer and signature builders. The result passes once through
 * clearFromEasternLatinChars in the constructor.
 */
package rs.dorvenor.master.PosPrint;

import rs.dorvenor.master.dal.Printer;

public class NarrowPosPrintTest extends ContentProporties{
	private String content;
	/**
	 * This is the only input to the layout; every helper call below receives it as the row width.
	 */
	private int printerNumOfCharacters;
	
	public NarrowPosPrintTest(Printer printer) {
		this.printerNumOfCharacters = printer.getNumOfCharacters();
		// The content is built once, so getContent returns the same string on every call.
		this.content = posContent();
		this.content = clearFromEasternLatinChars(content);
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * The order matches NarrowPosPrintOtpremnica.posContent, so printing this sample shows how a
	 * real delivery note will be laid out on the same printer.
	 */
	private String posContent() {
		
		StringBuilder content = new StringBuilder();
		content.append(makeHeader());
		content.append(makeBuyer());
		content.append(posPrintTitle());
		content.append(posPrintBody());
		content.append(posPrintSummary());
		content.append(posSignature());
		return content.toString();
	}
	
	/**
	 * Mirrors NarrowPosPrintHeader.makeHeader, with literal seller values in place of the object
	 * data.
	 */
	private String makeHeader() {
		StringBuilder header = new StringBuilder();
		header.append(newRow());
  		header.append(makeLineWithChar('=', printerNumOfCharacters));
  		header.append(newRow());
  		header.append(makeMultiRowContent("Test Klinika", printerNumOfCharacters));
  		header.append(newRow());	
  		header.append(makeMultiRowContent("Ulica Primer 1", printerNumOfCharacters));
  		header.append(newRow());	
  		header.append(" PIB:");
  		header.append("100000001");
  		header.append(newRow());	
  		header.append(" MB:");
  		header.append("10000001");
  		header.append(newRow());	
  		header.append(makeLineWithChar('=', printerNumOfCharacters));
  		header.append(newRow());	
  		return header.toString();
	}
	
	/**
	 * Mirrors NarrowPosPrintHeader.makeBuyer, with a literal buyer instead of a person loaded by
	 * ID.
	 */
	private String makeBuyer() {
		StringBuilder buyer = new StringBuilder();	
		buyer.append(" Kupac:");
  		buyer.append(newRow());
  		buyer.append(makeMultiRowContent("Test Kupac", printerNumOfCharacters));
  		buyer.append(newRow());
  		buyer.append(makeMultiRowContent("Ulica Primer 2", printerNumOfCharacters));
  		buyer.append(newRow());
  		buyer.append(" PIB:");
  		buyer.append("100000001");
  		buyer.append(newRow());	
  		buyer.append(" MB:");
  		buyer.append("10000002");
  		buyer.append(newRow());
  		return buyer.toString();
	}
	
	private String posPrintTitle() {
		// Unlike the delivery note, the type name and number are separated by a space rather than
		// a colon.
		String docTitile = "TestRacun" + " " +"1"+ "/" +"2021";
		
		StringBuilder title = new StringBuilder();
  		title.append(makeLineWithChar('=', printerNumOfCharacters));
  		title.append(newRow());
  		title.append(contentInTheMiddle(docTitile, printerNumOfCharacters));
  		title.append(newRow());
  		title.append(makeLineWithChar('=', printerNumOfCharacters));
  		title.append(newRow());
  		return title.toString();
	}
	
	/**
	 * Seven sample lines follow, each a product-name row and then a quantity, price and value row.
	 * Long names such as the composite filling one show how makeMultiRowContent lays out text that
	 * may be longer than the row.
	 */
	private String posPrintBody() {
		
		StringBuilder body = new StringBuilder();
		body.append(newRow());

		body.append(makeMultiRowContent("Stomatoloski pregled", printerNumOfCharacters));
		body.append(newRow());
		body.append(contentAtTheEnd("1.0 x 2000.0       2000.0", printerNumOfCharacters));
		body.append(newRow());
		
		body.append(makeMultiRowContent("Stomatoloski pregled sa izveztajem", printerNumOfCharacters));
		body.append(newRow());
		// This value row starts with a space, so it is one character longer than rows without one.
		body.append(contentAtTheEnd(" 1.0 x 4000.0       4000.0", printerNumOfCharacters));
		body.append(newRow());
		
		body.append(makeMultiRowContent("Tretman laserom", printerNumOfCharacters));
		body.append(newRow());
		body.append(contentAtTheEnd("1.0 x 12000.0       12000.0", printerNumOfCharacters));
		body.append(newRow());
		
		body.append(makeMultiRowContent("Lokalna anestezija po vilici", printerNumOfCharacters));
		body.append(newRow());
		body.append(contentAtTheEnd("1.0 x 1500.0       1500.0", printerNumOfCharacters));
		body.append(newRow());
		
		body.append(makeMultiRowContent("Kompozitni ispun-jednopovrsinski sa anestezijom", printerNumOfCharacters));
		body.append(newRow());
		body.append(contentAtTheEnd("1.0 x 4000.0       4000.0", printerNumOfCharacters));
		body.append(newRow());
		
		body.append(makeMultiRowContent("Vitalna ekstirpacija", printerNumOfCharacters));
		body.append(newRow());
		body.append(contentAtTheEnd(" 1.0 x 3000.0       3000.0", printerNumOfCharacters));
		body.append(newRow());
		
		body.append(makeMultiRowContent("UMN i CZK", printerNumOfCharacters));
		body.append(newRow());
		body.append(contentAtTheEnd(" 1.0 x 4000.0       4000.0", printerNumOfCharacters));
		body.append(newRow());
		
		return body.toString();
	}
	
	private String posPrintSummary() {
		StringBuilder summary = new StringBuilder();
		summary.append(makeLineWithChar('-', printerNumOfCharacters));
  		summary.append(newRow());
  		// The total matches the sum of the seven line values: 2000 + 4000 + 12000 + 1500 + 4000 +
  		// 3000 + 4000 = 30500.
  		summary.append(contentAtTheEnd("Ukupno:  30500.0", printerNumOfCharacters));
  		summary.append(newRow());
  		summary.append(makeLineWithChar('-', printerNumOfCharacters));
  		summary.append(newRow());
  		return summary.toString();
	}
	
	/**
	 * Produces the same rows as NarrowPosPrintHeader.posSignature, except that the place-and-date
	 * row is a literal here.
	 */
	public String posSignature() {
		StringBuilder signature = new StringBuilder();
		
  		signature.append(newRow());
  		signature.append(" Robu izdao");
  		signature.append(newRow());
  		// The dotted line is the row width minus five, centered; on a 42-character printer that is
  		// 37 dots.
  		signature.append(contentInTheMiddle(makeLineWithChar('.', printerNumOfCharacters-5), printerNumOfCharacters));
  		signature.append(newRow());
  		signature.append(" Robu primio:");
  		signature.append(newRow());
  		signature.append(contentInTheMiddle(makeLineWithChar('.', printerNumOfCharacters-5), printerNumOfCharacters));
  		signature.append(newRow());
  		signature.append(" Broj LK:");
  		signature.append(newRow());
  		signature.append(contentInTheMiddle(makeLineWithChar('.', printerNumOfCharacters-5), printerNumOfCharacters));
  		signature.append(newRow());
  		signature.append(makeLineWithChar('-', printerNumOfCharacters));
  		signature.append(newRow());
  		signature.append(makeMultiRowContent("Mesto i datum prometa dobara i usluga:", printerNumOfCharacters));
  		signature.append(newRow());
  		signature.append(" Beograd 27.09.2021. ");
  		signature.append(newRow());
  		signature.append(makeLineWithChar('-', printerNumOfCharacters));
  		signature.append(newRow());	
  		//space for printer to come at the begining of receipt
  		signature.append(newRow());
  		signature.append(newRow());
  		signature.append(newRow());
  		signature.append(newRow());
  		return signature.toString();
	}
}
