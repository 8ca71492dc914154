/*
 * Builds a non-fiscal receipt for one Document as an XML tree of line elements and writes it to a
 * file. makeContent appends the header, buyer, number, items, summary and signature sections in
 * that order, then saves through the inherited makeXML. Items must come before the summary,
 * because sumVat fills the two VAT group totals that the summary reads. Those totals are zeroed
 * only in the constructor, so a second makeContent call on one instance adds every item's VAT
 * again.
 */
package rs.dorvenor.master.fical;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;

public class NarrowGotBill extends XMLGenericModel {
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
	private SimpleDateFormat sdfPrint = new SimpleDateFormat("dd.MM.yyyy.");
	private ScreensController controller;
	private Connection connection;
	private String path;
	private Document doc;
	
	/**
	 * VAT sums per group, filled by sumVat and read by makeNarrowSummary.
	 */
	private double vat_E ;
	private double vat_Dj;
	
	
	public NarrowGotBill(Document doc, ScreensController controller){
		
		// The timestamp and extension are appended directly to the fiscal folder string. The time
		// used is the moment of construction, not of makeContent.
		path = controller.getSettings().getFiscalFolder() + sdf.format(new Date()) + ".xml";
		
		this.doc = doc;
		this.controller = controller;
		this.connection = controller.getSettings().getConnection();
		
		this.vat_E = 0;
		this.vat_Dj = 0;
	}

	@Override
	public void makeContent() {
		
		// Make The Root
		org.w3c.dom.Element root = document.createElement("NefiskalnaStampa");
		document.appendChild(root);
		
		makeNarrowHeader(root);
		makeNarrowBuyer(root);
		makeNarrowNumber(root);
		makeNarrowBillItems(root);
		makeNarrowSummary(root);
		makeNarrowSignature(root);
		
		makeXML(path);
	}
	
	/**
	 * Header for bill to print
	 * @param root
	 */
	private void makeNarrowHeader(org.w3c.dom.Element root){
		// Seller values go through contentMultiRow, so long names or addresses wrap across lines.
		rs.dorvenor.master.dal.Object obj = rs.dorvenor.master.dal.Object.get(connection);
		Address address = Address.getByID(obj.getAddressID(), connection);
		
		contentMultiRow(obj.getName(), root);
		contentMultiRow(address.getAddress(), root);
		contentMultiRow(address.getZip() + " " + address.getCity(), root);
		contentMultiRow("PorIdBroj:" + obj.getPIB(), root);
		contentMultiRow("MB:" + obj.getMB(), root);
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
		
	}
	/**
	 * Info about buyer on Bill to print
	 * @param root
	 */
	private void makeNarrowBuyer(org.w3c.dom.Element root){
		// Buyer values are appended as single elements without wrapping, so a value longer than
		// the width stays in one line element.
		Person person = Person.getById(doc.getPersonID(), controller);
		root.appendChild(makeElelment("Linija", "Kupac:"));
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
		root.appendChild(makeElelment("Linija", person.getName()));
		root.appendChild(makeElelment("Linija",person.getAddress()));
		root.appendChild(makeElelment("Linija",person.getZIP() + " " + person.getCity()));
		root.appendChild(makeElelment("Linija","PorIdBroj:" + person.getPIB()));
		root.appendChild(makeElelment("Linija","MB:" + person.getMB()));
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
	}
	
	/**Number and BI
	 * 
	 * @param root
	 */
	private void makeNarrowNumber(org.w3c.dom.Element root){
		root.appendChild(makeElelment("Linija", contentInTheMiddle("Broj ra\u010duna:" + doc.getNumber())));
		root.appendChild(makeElelment("Linija", contentInTheMiddle("BI:" + doc.getBi())));
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
		
	}
	
	/**
	 *  All Products
	 * @param root
	 */
	private void makeNarrowBillItems(org.w3c.dom.Element root){
		String price = "";
		String value = "";
		String quantity = "";
		
		// Each item gets its wrapped name, a quantity x price line with the value right-aligned,
		// and a blank spacer. Its value is also added to its VAT group.
		List<DocumentDetails> details = DocumentDetails.getList(doc.getDocumentID(), connection);
		
		for (DocumentDetails detail : details) {
			quantity = String.valueOf(detail.getQuantity());
			price = String.valueOf(detail.getPriceWithDiscount());
			value = String.valueOf(detail.getValue());
			sumVat(detail.getVatID(), detail.getValue());
			contentMultiRow(detail.getProductName(),root);
			//Multile quantity x price = value
			root.appendChild(makeElelment("Linija", contentFinancial(quantity, price, value)));
			root.appendChild(makeElelment("Linija", ""));
		}
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
	
	}
	
	private void makeNarrowSummary(org.w3c.dom.Element root){
		// contentAtTheEnd pads to a fixed 31 columns rather than to the printer width.
		root.appendChild(makeElelment("Linija", contentAtTheEnd("Ukupno:" + doc.getSumWithDiscount())));
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
		
		if (isObjecyInVatSystem()){
		
			// The base is the discounted total minus both group sums, rounded to two decimals. For
			// example, 120 with 20 in one group and nothing in the other gives 100. Each VAT line
			// appears only when its sum is positive.
			root.appendChild(makeElelment("Linija","Pdv osnovica: " + Settings.round(doc.getSumWithDiscount() - vat_Dj - vat_E, 2)));
			if (vat_Dj > 0){
				root.appendChild(makeElelment("Linija","Pdv po 20%: " + Settings.round(vat_Dj, 2)));
			}
			
			if (vat_E > 0){
				root.appendChild(makeElelment("Linija","Pdv po 10%: " + Settings.round(vat_E, 2)));
			}
		}else {
			// When the object's VAT type ID is not 1, a fixed no-VAT notice replaces the
			// breakdown.
			root.appendChild(makeElelment("Linija", "Objekat van PDV-a."));
			root.appendChild(makeElelment("Linija", "Ukupan iznos PDV-a: 0.00"));
		}
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
		contentMultiRow("slovima:" + ScreensController.BrojUSlova(doc.getSumWithDiscount()), root);
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
	}
	
	private void makeNarrowSignature(org.w3c.dom.Element root){
		// Blank and dotted lines leave room for handwritten entries. The place of supply is a
		// fixed city followed by the document date.
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeElelment("Linija","Robu izdao:"));
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeCharLine("Linija", '.', FiscalPrinter.WIDTH));
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeElelment("Linija","Robu primio:"));
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeCharLine("Linija", '.', FiscalPrinter.WIDTH));
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeElelment("Linija","Broj LK:"));
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeCharLine("Linija", '.', FiscalPrinter.WIDTH));
		root.appendChild(makeElelment("Linija", ""));
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
		contentMultiRow("Mesto i datum prometa dobara i usluga:", root);
		root.appendChild(makeElelment("Linija", "Beograd, " + sdfPrint.format(doc.getDate())));
		root.appendChild(makeCharLine("Linija", '*', FiscalPrinter.WIDTH));
	}
	
	private String contentInTheMiddle (String content){
		// Number of chars for format width
		int numOfChars = ((FiscalPrinter.WIDTH - content.length())/2) + content.length() - 1;
		
		return String.format("-%" + numOfChars + "s", content);
	}
	
	private String contentAtTheEnd (String content){
		
		return String.format("-%31s", content);
	}
	
	private String contentFinancial (String quantity, String price, String value){
		String qp = "  " + quantity + " x " + price;
		
		// The quantity-price part is padded so the value ends one column short of the width. For
		// example, width 32 with value 240.0 gives a 26-column field. A longer quantity-price part
		// is not cut.
		int numOfChars = FiscalPrinter.WIDTH - value.length() - 1;
		
		return String.format("%-" + numOfChars + "s", qp) + value;
	}
	
	private void contentMultiRow (String content, org.w3c.dom.Element root){
		
		String row;
		
		// While the text is longer than the width, it is cut into width-1 characters plus a
		// hyphen, and the last piece is added as is. With width 32, 70 characters give 31+'-',
		// 31+'-' and 8. Empty text adds no row.
		while(content.length() != 0){
			if (content.length() > FiscalPrinter.WIDTH){
				row = content.substring(0, FiscalPrinter.WIDTH - 1) + "-";
				content = content.substring(FiscalPrinter.WIDTH - 1);
				root.appendChild(makeElelment("Linija",  row));
			}else {
				row = content;
				root.appendChild(makeElelment("Linija",  row));
				content="";
			}	
		}
			
		

	}
	
	/** Sum VAT for all products
	 * 
	 * @param vatId
	 * @param value
	 */
	private void sumVat(int vatId, double value ){
		// The VAT record is looked up on every call. Only GRUPA_DJ and GRUPA_E are summed, and
		// each share is rounded to two decimals before being added.
		Vat vat = Vat.getById(vatId, connection);
		
		switch(vat.getCode()){
		case "GRUPA_DJ":{
			vat_Dj += Settings.round(value * vat.getValue3(), 2);
			break;
		}
		case "GRUPA_E":{
			vat_E += Settings.round(value * vat.getValue3(), 2);
			break;
		}
		}	
	}
	
	private boolean isObjecyInVatSystem(){
		
		return controller.getObject().getObjectVatTypeID() == 1;
	}

}
