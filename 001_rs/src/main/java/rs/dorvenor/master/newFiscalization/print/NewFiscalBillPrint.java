/*
 * Sends text to a receipt printer as raw bytes. The constructor looks up print services that
 * accept auto-sensed byte arrays. print encodes content in CP437, appends the cut command, and
 * sends the bytes to the first service whose name contains "POS", ignoring case; content must be
 * set before print is called.
 */
package rs.dorvenor.master.newFiscalization.print;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class NewFiscalBillPrint {

	/**
	 * Package-private, so code in the same package sets it before print.
	 */
	String content;
	private DocFlavor flavor;
	private PrintRequestAttributeSet aset;
	private DocPrintJob pj;
	private PrintService[] pservices;

	public NewFiscalBillPrint() {
		flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
		aset = new HashPrintRequestAttributeSet();
		pservices = PrintServiceLookup.lookupPrintServices(flavor, aset);
	}

	private byte[] contentToByte(String content) {
		// ESC i: paper cut command appended after the content
		byte[] cut = { 27, 105 };
		byte[] contentByte = null;
		try {
			contentByte = content.getBytes("CP437");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The cut bytes are copied after the content, so the output is two bytes longer than the
		// encoded text.
		byte[] out = new byte[cut.length + contentByte.length];
		System.arraycopy(contentByte, 0, out, 0, contentByte.length);
		System.arraycopy(cut, 0, out, out.length - cut.length , cut.length);
		return out;
	}


	/**
	 * Returns the first service, in lookup order, whose name contains printerName as a
	 * case-insensitive substring, or null when none matches.
	 */
	private PrintService getPrintServcie(String printerName) {
		PrintService toReturn = null;
		for (PrintService p : pservices) {
			if (p.getName().toUpperCase().contains(printerName.toUpperCase())) {
				toReturn = p;
				break;
			}

		}
		return toReturn;
	}

	public void print() throws PrintException, IOException{
		byte[] byteContetn = contentToByte(content);
		Doc doc = new SimpleDoc(byteContetn, flavor, null);
		
		// When no printer name contains "POS", ps is null and a PrintException is thrown.
		PrintService ps = getPrintServcie("POS");
		if (ps == null) {
			throw new PrintException("No print service found with name containing POS");
		}
		
		pj = ps.createPrintJob();
		// aset is the same empty attribute set that was used for the lookup in the constructor.
		pj.print(doc,aset);
	}
	
	//primer stampe:
	public static void main(String[] args) {

		NewFiscalBillPrint newPrint = new NewFiscalBillPrint();
		try {
			newPrint.print();
		} catch (PrintException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
