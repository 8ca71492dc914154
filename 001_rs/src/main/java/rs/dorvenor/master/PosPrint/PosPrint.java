/*
 * Turns receipt text into printer bytes and sends it to a matching print service. Each public
 * print method first fills the shared content field, either from a receipt builder or from a
 * literal, and then calls print. print encodes the content, appends a cut command, finds a service
 * whose name contains the printer's server name, and submits one job. Each copy is a separate job,
 * and a PrintException is printed and stops any further copies.
 */
package rs.dorvenor.master.PosPrint;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.document.Document;

/**
 * Sends receipt text to the print service named by the printer row (BIX58 without one), followed
 * by a cut command.
 */
public class PosPrint {
	
	private ScreensController controller;
	private String content;
	private Printer printer;
	private DocFlavor flavor;
	private PrintRequestAttributeSet aset;
	private Document document;
	
	public PosPrint(ScreensController controller, Document document) {
		this.controller = controller;
		this.document = document;
		// Uses the first active printer. An empty list makes get(0) throw, so at least one active
		// printer must exist.
		printer = Printer.getAllActivePrinter(controller.getSettings().getConnection()).get(0);
		flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
		aset = new HashPrintRequestAttributeSet();
	}
	
	/**
	 * Leaves the controller, document and printer null, so print falls back to the default service
	 * name.
	 */
	public PosPrint() {
		flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
		aset = new HashPrintRequestAttributeSet();
	}
	
	public void printNarrowGotBillToPos() {
		content = "Brojac racuna  3456/пп";
		
		try {
			for(int i=0;i<1;i++)
				print();
		} catch (PrintException e) {
			e.printStackTrace();
		}	
	}
	
	public void printNarrowOtpremnicaToPos() {
		// The copy count comes from a setting string. A non-numeric value makes parseInt throw
		// before anything prints, and zero or less prints nothing.
		int numOfCopies = Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.otpremnica"));
		NarrowPosPrintOtpremnica narrOtpremnica = new NarrowPosPrintOtpremnica(controller, printer, document);
		content = narrOtpremnica.getContent();
		// The try wraps the whole loop, so the first failed copy skips all remaining ones.
		try {
			for(int i=0;i<numOfCopies;i++)
				print();
		} catch (PrintException e) {
			e.printStackTrace();
		}
	}

	public void printNarrowTestToPos() {
		NarrowPosPrintTest narrowTest = new NarrowPosPrintTest(printer);
		content = narrowTest.getContent();
		try {
				print();
		} catch (PrintException e) {
			e.printStackTrace();
		}
	}
	
	private byte[] contentToByte(){
		
		 byte[] cut = { 
				    0x1b, 0x69  //partial cut
				};

		byte[] contentByte = null;
		// test code
		byte[] test = new byte[500];
		int index = 0;
		
		for(int i=0;i<500;i++) {
			test[index] = new Integer(i).byteValue();
			System.out.print(new Integer(i).byteValue());
			index++;
		}
		

		try {
			// The text is encoded as UTF-8 before sending.
			System.out.println(content);
			contentByte = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
        // The output is the encoded text followed by the two cut bytes. For example, 100 text
        // bytes give a 102-byte array with the cut at indices 100 and 101.
        byte [] out = new byte[cut.length+contentByte.length];
        System.arraycopy(contentByte, 0, out, 0, contentByte.length);
        System.arraycopy(cut, 0, out, out.length-cut.length, cut.length);
	    return out;

	}
	
	private PrintService getPrintServcie(String printerName) {
		// Only services that accept the auto-sensed byte flavor are considered.
		PrintService[] pservices = PrintServiceLookup.lookupPrintServices(flavor, aset);
		for(PrintService p : pservices) {
			// The match is a case-insensitive substring test and the first match in lookup order
			// wins, so a short name can match several services but only the first is used.
			if(p.getName().toUpperCase().contains(printerName.toUpperCase())) {
				return p;
			}
		}
		return null;
	}
	
  private void print() throws PrintException {	
		  byte[] byteContetn = contentToByte();
		  Doc doc = new SimpleDoc(byteContetn, flavor, null);
		  // If no service matches, a PrintException is thrown.
		  PrintService ps = getPrintServcie(printer != null ? printer.getServerName() : "BIX58");
		  if (ps == null) {
			  throw new PrintException("No print service found");
		  }
		  // A new job is created on every call, and the service is looked up again for each copy.
		  DocPrintJob pj =  ps.createPrintJob(); 
		  pj.print(doc, aset);
  }
  
  public static void main(String[] args) {
	  PosPrint pp = new PosPrint();
	  pp.printNarrowGotBillToPos();
	}
}
