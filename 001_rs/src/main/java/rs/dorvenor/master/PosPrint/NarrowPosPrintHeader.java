/*
 * Builds the seller, buyer and signature blocks of a narrow receipt as text sized to one printer's
 * row width. The constructor loads every value it needs once: the seller object data and its
 * address from the controller, the row width from the printer, the buyer by the document's person
 * ID, and the document date. The three builder methods then only read these fields, so they can be
 * called in any order and more than once. Each returns text that begins or ends with row breaks,
 * so the caller can join the blocks directly.
 */
package rs.dorvenor.master.PosPrint;

import java.text.SimpleDateFormat;
import java.util.Date;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;

public class NarrowPosPrintHeader extends ContentProporties{

	/**
	 * Formats the date as two-digit day, two-digit month and four-digit year, each followed by a
	 * dot, for the place-and-date row in posSignature.
	 */
	private SimpleDateFormat sdfPrint = new SimpleDateFormat("dd.MM.yyyy.");
	
	private rs.dorvenor.master.dal.Object objectDatas;
	private Address address;
	private Person person;
	private Date date;
	
	/**
	 * Row width in characters, passed as the width to every layout helper. It is read once from
	 * the printer, so a later change to the printer row does not reach this instance.
	 */
	int printerNumOfCharacters;
	
	public NarrowPosPrintHeader(ScreensController controller, Printer printer, Document document) {
		this.objectDatas = controller.getObject();
		this.address = objectDatas.getAddress();
		this.printerNumOfCharacters = printer.getNumOfCharacters();
		// The buyer is looked up here, so building this object needs a working data source even if
		// makeBuyer is never called.
		this.person = Person.getById(document.getPersonID(), controller);
		this.date = document.getDate();
	}
	
	public String makeHeader() {
		StringBuilder header = new StringBuilder();
		header.append(newRow());
  		header.append(makeLineWithChar('=', printerNumOfCharacters));
  		header.append(newRow());
  		header.append(makeMultiRowContent(objectDatas.getName(), printerNumOfCharacters));
  		header.append(newRow());	
  		header.append(makeMultiRowContent(address.getAddress(), printerNumOfCharacters));
  		header.append(newRow());	
  		// PIB and MB are appended as they are rather than through makeMultiRowContent, so each
  		// must fit on one row after its label.
  		header.append(" PIB:");
  		header.append(objectDatas.getPIB());
  		header.append(newRow());	
  		header.append(" MB:");
  		header.append(objectDatas.getMB());
  		header.append(newRow());	
  		header.append(makeLineWithChar('=', printerNumOfCharacters));
  		header.append(newRow());	
  		return header.toString();
	}
	
	public String makeBuyer() {
		StringBuilder buyer = new StringBuilder();	
		buyer.append(" Kupac:");
  		buyer.append(newRow());
  		buyer.append(makeMultiRowContent(person.getName(), printerNumOfCharacters));
  		buyer.append(newRow());
  		buyer.append(makeMultiRowContent(person.getAddress(), printerNumOfCharacters));
  		buyer.append(newRow());
  		buyer.append(" PIB:");
  		buyer.append(person.getPIB());
  		buyer.append(newRow());	
  		buyer.append(" MB:");
  		buyer.append(person.getMB());
  		buyer.append(newRow());
  		return buyer.toString();
	}
	
	public String posSignature() {
		StringBuilder signature = new StringBuilder();
		
  		signature.append(newRow());
  		signature.append(" Robu izdao");
  		signature.append(newRow());
  		// The dotted signature line is five characters narrower than the row and centered in it.
  		// On a 32-character printer that gives 27 dots.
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
  		// The city comes from the seller's address, not the buyer's, and the date comes from the
  		// document.
  		signature.append(" "+address.getCity()+", "+sdfPrint.format(date));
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
