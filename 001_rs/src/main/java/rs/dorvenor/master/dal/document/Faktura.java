/*
 * Builds and prints invoice-style reports for one document through JasperReports, with one method
 * per report variant. Every print method follows the same path: it loads the customer and company
 * configuration, puts logo or memorandum images, addresses, the document and display values into a
 * parameter map, fills a compiled .jasper resource against the settings connection, and then
 * either sends copies to the printer or opens a modal preview dialog. The caller must set the
 * document first, and may set the BI text to override the printed full number. Settings read by
 * key through the controller choose the notes, the number of copies, automatic printing and the
 * default payment days.
 */
package rs.dorvenor.master.dal.document;

import java.io.IOException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.Window;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

/**
 * Holds the state that the print methods share; one instance can run any of them, and each run
 * overwrites customer from the document's person ID.
 */
public  class Faktura {
	/**
	 * Must be set before any print method is called, because every method reads its person ID,
	 * document ID, sum, notes or number without a null check.
	 */
	private Document document;
	private long parentDocumentID;
	private Person customer;
	/**
	 * Optional text printed under the "BI" key; the full-number methods fall back to the
	 * document's full number when this is null or empty.
	 */
	private String BI;
	/**
	 * Written by print and printExcise from the "valuta.placanja" setting on each call, and used
	 * only when the customer has no positive payment-day count of its own.
	 */
	int difoltnaValutaPlacanja;


	public void setBI(String BI) {
		this.BI = BI;
	}

	public String getBI() {
		return BI;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public long getParentDocumentID() {
		return parentDocumentID;
	}

	public void setParentDocumentID(long parentDocumentID) {
		this.parentDocumentID = parentDocumentID;
	}

	public Person getCustomer() {
		return customer;
	}

	public void setCustomer(Person customer) {
		this.customer = customer;
	}

	/**
	 * Prints the standard invoice from the in-memory document; the due date is counted from today,
	 * and the printed number is taken from a related child document.
	 */
	public void print(ScreensController controller, Window owner) {
		// Classpath resource path of a compiled report, which JRLoader.getResourceInputStream
		// resolves later; the method fails with JRException if it is absent.
		String reportFileName = "rs/dorvenor/master/jasper/InvoiceNew2.jasper";
		// Reloads the customer on every call, so the field always matches the document's current
		// person ID rather than any earlier setCustomer value.
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
		Map<String, Object> hm = new HashMap<String, Object>();
		// Chooses the header image. Each pass rewrites the image keys, so the values left in hm
		// after the loop come from the last image visited, or from the memorandum image at which
		// the loop breaks.
		for (Images images : Images.getImagesList(controller)) {
			// The flag is re-read on every pass, and Boolean.parseBoolean returns false for null
			// or any text other than "true" (ignoring case), so a missing setting selects logo
			// mode.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				// In logo mode the memorandum parameter is cleared on every pass, so the report
				// receives no memorandum image at all.
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						// ImageIO.read returns null when no installed reader can decode the data,
						// so the key can hold null even when the image is named "logo".
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						// A failed read leaves the logo value from the previous pass in place and
						// the loop goes on to the next image.
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				// Memorandum mode: only an image named "memorandum" is decoded, and the logo key
				// is cleared once it is found.
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						// Skips the break, so a memorandum that fails to read lets the loop go on
						// searching the remaining images.
						continue;
					}
					// Stops after the first memorandum that was read, so later images cannot reset
					// the memorandum key to null.
					break;
				} else {
					// Images that are not the memorandum clear the key; if no memorandum is ever
					// found, the key ends up null, and the logo key is never put in this mode.
					hm.put("memorandum", null);
				}
			}
		}

		// Loads the object record separately through the settings connection and passes it as
		// "objekat", independent of controller.getObject().
		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);
		try {
			// The object's address is looked up first; if this lookup throws, addressCompany is
			// not put either, because both share one try block.
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		hm.put("company", companyConfig);
		hm.put("document", document);
		hm.put("documentId", document.getDocumentID());
		// The discounted sum is turned into text by ScreensController.BrojUSlova for the amount
		// line; the numeric total stays available through the document parameter.
		hm.put("billAmount", ScreensController.BrojUSlova(document.getSumWithDiscount()));
		// Fixed flags for this variant: the shared InvoiceNew2 layout is told this is neither a
		// cash document nor a proforma, unlike printProfaktura and printPonuda.
		hm.put("gotovinski", false);
		hm.put("profaktura", false);
		// Shows the barcode only when the setting parses as true; a missing setting hides it.
		hm.put("barcodeInReport", Boolean.parseBoolean(controller.getSettings().getActualByName("barkod.vidljiv.izlazni.dokumenti")));

		// A configured invoice note takes precedence over the document's own note; the setting is
		// read a second time to get the value that is put.
		if(controller.getSettings().getActualByName("napomena.faktura")!=null){
			hm.put("napomena", controller.getSettings().getActualByName("napomena.faktura"));
		}else{
			hm.put("napomena", document.getNote());
		}

		// The printed number is not this document's own: DocumentRelationship supplies the child
		// ID, and that document is loaded from the database to take its number.
		hm.put("docNumber", String.valueOf(Document.getByID(DocumentRelationship.getChildID(document.getDocumentID(), controller), controller.getSettings().getConnection()).getNumber()));
		// Parsed on every call even when the customer's own days are used; a missing or
		// non-numeric setting throws NumberFormatException, which is not caught here.
		difoltnaValutaPlacanja = Integer.parseInt(controller.getSettings().getSetting("valuta.placanja", null));
		// Due date counted from today: a customer with 15 payment days gets today plus 15; a
		// customer with 0 or fewer uses the setting, so with a setting of 8 the date is today plus
		// 8.
		hm.put("valutaPlacanja", customer.getCurrencyPaymentDays() > 0 ? new Date(Settings.fromLocalDate(LocalDate.now().plusDays(customer.getCurrencyPaymentDays())).getTime()) : new Date(Settings.fromLocalDate(LocalDate.now().plusDays(difoltnaValutaPlacanja)).getTime()));
		// Override rule: a BI of "ABC" prints "ABC"; null or "" prints document.getFullNumber().
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : document.getFullNumber());
		try {
			// Loads the serialized compiled report from the classpath; there is no compilation
			// step at run time.
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			// Fills the report with the parameter map, letting the report's own query run on the
			// settings connection for its detail rows.
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Automatic printing happens only when the setting is exactly "true" (case-sensitive);
			// the setting must be present, because equals is called on the value returned.
			if (controller.getSettings().getActualByName("automatska.stampa.faktura").equals("true")) {
				// The copy count is parsed again on each loop test; "2" prints twice, "0" prints
				// nothing and shows no preview, and non-numeric text throws NumberFormatException.
				for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.faktura")); i++) {
					// Passing false sends the report straight to the default printer without a
					// print dialog.
					JasperPrintManager.printReport(jprint, false);
				}
			} else {
				// Preview path: the filled report is wrapped in a pane and passed to the preview
				// dialog under the "report" key.
				JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
				HashMap<String, Object> hm2 = new HashMap<>();
				hm2.put("report", printViewPane);
				// Blocks as a modal dialog over the given owner window until the preview is
				// closed.
				controller.showModalDialog("Faktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
			}

		} catch (JRException e) {
			// Fill and load failures are only printed; the method returns normally, without
			// printing or a preview.
			e.printStackTrace();
		}
	}

	/**
	 * Prints the excise invoice layout; it fills the map the same way print does but also puts the
	 * controller's object under "object", and it does not put the barcode flag.
	 */
	public void printExcise(ScreensController controller, Window owner) {
		// Different compiled layout from print; everything else about loading and filling is the
		// same.
		String reportFileName = "rs/dorvenor/master/jasper/InvoiceExcise.jasper";
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);

		Map<String, Object> hm = new HashMap<String, Object>();
		for (Images images : Images.getImagesList(controller)) {
			// Same header-image selection as in print: logo mode unless the memorandum flag parses
			// as true.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed memorandum read goes on to the next image instead of ending the
						// search.
						continue;
					}
					break;
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);

		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Puts the in-memory object from the controller in addition to the "objekat" record loaded
		// from the database.
		hm.put("object", controller.getObject());
		hm.put("company", companyConfig);
		hm.put("document", document);
		hm.put("documentId", document.getDocumentID());
		hm.put("billAmount", ScreensController.BrojUSlova(document.getSumWithDiscount()));
		hm.put("gotovinski", false);
		hm.put("profaktura", false);

		// The invoice note setting overrides the document note, the same as in print.
		if(controller.getSettings().getActualByName("napomena.faktura")!=null){
			hm.put("napomena", controller.getSettings().getActualByName("napomena.faktura"));
		}else{
			hm.put("napomena", document.getNote());
		}

		// As in print, the printed number comes from the related child document, not from this
		// document.
		hm.put("docNumber", String.valueOf(Document.getByID(DocumentRelationship.getChildID(document.getDocumentID(), controller), controller.getSettings().getConnection()).getNumber()));

		// The default payment days come from the setting and are stored in the shared field before
		// the due date is worked out.
		difoltnaValutaPlacanja = Integer.parseInt(controller.getSettings().getSetting("valuta.placanja", null));
		// Due date is today plus the customer's payment days when positive, otherwise today plus
		// the default.
		hm.put("valutaPlacanja", customer.getCurrencyPaymentDays() > 0 ? new Date(Settings.fromLocalDate(LocalDate.now().plusDays(customer.getCurrencyPaymentDays())).getTime()) : new Date(Settings.fromLocalDate(LocalDate.now().plusDays(difoltnaValutaPlacanja)).getTime()));
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : document.getFullNumber());

		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Shares the "faktura" automatic-print and copy-count settings with print, so both
			// variants always behave the same way.
			if (controller.getSettings().getActualByName("automatska.stampa.faktura").equals("true")) {
				for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.faktura")); i++) {
					JasperPrintManager.printReport(jprint, false);
				}
			} else {
				JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
				HashMap<String, Object> hm2 = new HashMap<>();
				hm2.put("report", printViewPane);
				controller.showModalDialog("Faktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
			}

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the wholesale invoice from the stored copy of the document: the due date comes from
	 * its currency date, the note and automatic printing use the wholesale settings, and the
	 * printed number comes from the in-memory document.
	 */
	public void printVeleprodajnaFaktura(ScreensController controller, Window owner) {

		// Uses the same compiled layout as printExcise; only the parameters and the settings that
		// are read differ.
		String reportFileName = "rs/dorvenor/master/jasper/InvoiceExcise.jasper";
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
		Map<String, Object> hm = new HashMap<String, Object>();
		for (Images images : Images.getImagesList(controller)) {
			// Same header-image selection as in print.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					break;
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		// Reloads the document by ID through the settings connection, so totals, notes and dates
		// on the report reflect what is saved, not any unsaved in-memory changes.
		Document storedDocument = Document.getByID(document.getDocumentID(), controller.getSettings().getConnection());

		hm.put("object", controller.getObject());
		hm.put("company", companyConfig);
		// The report gets the stored copy; a maintainer changing the in-memory document must save
		// it first for the changes to print.
		hm.put("document", storedDocument);
		hm.put("documentId", storedDocument.getDocumentID());
		// The amount in words is taken from the stored copy's discounted sum.
		hm.put("billAmount", ScreensController.BrojUSlova(storedDocument.getSumWithDiscount()));
		hm.put("gotovinski", false);
		hm.put("profaktura", false);

		// The wholesale note setting overrides the stored document's note.
		if(controller.getSettings().getActualByName("napomena.vp.faktura")!=null){
			hm.put("napomena", controller.getSettings().getActualByName("napomena.vp.faktura"));
		}else{
			hm.put("napomena", storedDocument.getNote());
		}

		// The number comes from the in-memory document, unlike the other document fields here,
		// which come from storedDocument.
		hm.put("docNumber", String.valueOf(document.getNumber()));
		// Takes the due date from the stored currency date instead of computing it from payment
		// days, so the customer's payment-day count is not used here.
		hm.put("valutaPlacanja", java.sql.Date.valueOf(Settings.fromDate(storedDocument.getCurrencyDate())));
		// BI override falls back to the stored document's full number.
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : storedDocument.getFullNumber());

		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Wholesale variants read their own automatic-print flag and copy count, separate from
			// the plain invoice settings.
			if (controller.getSettings().getActualByName("automatska.stampa.veleprodajnefaktura").equals("true")) {
				for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.veleprodajnefaktura")); i++) {
					JasperPrintManager.printReport(jprint, false);
				}
			} else {
				JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
				HashMap<String, Object> hm2 = new HashMap<>();
				hm2.put("report", printViewPane);
				controller.showModalDialog("Faktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
			}

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wholesale invoice without excise: the same parameters and settings as
	 * printVeleprodajnaFaktura, filled into the InvoiceVeleprodajnaFaktura layout instead.
	 */
	public void printVeleprodajnaFakturaBezAkciza(ScreensController controller, Window owner) {

		String reportFileName = "rs/dorvenor/master/jasper/InvoiceVeleprodajnaFaktura.jasper";
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
		Map<String, Object> hm = new HashMap<String, Object>();
		for (Images images : Images.getImagesList(controller)) {
			// Same header-image selection as in print.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					break;
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Stored copy used for every document field except the printed number, as in
		// printVeleprodajnaFaktura.
		Document storedDocument = Document.getByID(document.getDocumentID(), controller.getSettings().getConnection());

		hm.put("object", controller.getObject());
		hm.put("company", companyConfig);
		hm.put("document", storedDocument);
		hm.put("documentId", storedDocument.getDocumentID());
		hm.put("billAmount", ScreensController.BrojUSlova(storedDocument.getSumWithDiscount()));
		hm.put("gotovinski", false);
		hm.put("profaktura", false);

		// The wholesale note setting overrides the stored note.
		if(controller.getSettings().getActualByName("napomena.vp.faktura")!=null){
			hm.put("napomena", controller.getSettings().getActualByName("napomena.vp.faktura"));
		}else{
			hm.put("napomena", storedDocument.getNote());
		}

		hm.put("docNumber", String.valueOf(document.getNumber()));
		// Due date taken from the stored currency date.
		hm.put("valutaPlacanja", java.sql.Date.valueOf(Settings.fromDate(storedDocument.getCurrencyDate())));
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : storedDocument.getFullNumber());
		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Uses the wholesale automatic-print and copy-count settings.
			if (controller.getSettings().getActualByName("automatska.stampa.veleprodajnefaktura").equals("true")) {
				for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.veleprodajnefaktura")); i++) {
					JasperPrintManager.printReport(jprint, false);
				}
			} else {
				JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
				HashMap<String, Object> hm2 = new HashMap<>();
				hm2.put("report", printViewPane);
				controller.showModalDialog("Faktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
			}

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints a reservation from the stored document; it always opens the preview and never prints
	 * automatically, and it adds the second note as an advance note.
	 */
	public void printRezervacija(ScreensController controller, Window owner) {


		String reportFileName = "rs/dorvenor/master/jasper/InvoiceRezervacija.jasper";
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
		Map<String, Object> hm = new HashMap<String, Object>();
		for (Images images : Images.getImagesList(controller)) {
			// Same header-image selection as in print.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					break;
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Reloads the saved document so the report reflects its persisted state.
		Document storedDocument = Document.getByID(document.getDocumentID(), controller.getSettings().getConnection());

		hm.put("object", controller.getObject());
		hm.put("company", companyConfig);
		hm.put("document", storedDocument);
		hm.put("documentId", storedDocument.getDocumentID());
		hm.put("billAmount", ScreensController.BrojUSlova(storedDocument.getSumWithDiscount()));
		hm.put("gotovinski", false);
		hm.put("profaktura", false);
		// No settings override for this variant: the note always comes from the stored document.
		hm.put("napomena", storedDocument.getNote());
		// Extra parameter for the reservation layout, filled from the stored document's second
		// note.
		hm.put("avansNapomena", storedDocument.getNote2());
		// Number taken from the in-memory document, not from the stored copy.
		hm.put("docNumber", String.valueOf(document.getNumber()));
		// Due date from the stored currency date.
		hm.put("valutaPlacanja", java.sql.Date.valueOf(Settings.fromDate(storedDocument.getCurrencyDate())));
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : storedDocument.getFullNumber());

		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// No automatic-print branch: the filled report always goes to the preview dialog.
			JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
			HashMap<String, Object> hm2 = new HashMap<>();
			hm2.put("report", printViewPane);
			controller.showModalDialog("Faktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints an order form from the stored document; it always opens the preview, under its own
	 * dialog title.
	 */
	public void printPorudzbenica(ScreensController controller, Window owner) {

		String reportFileName = "rs/dorvenor/master/jasper/InvoicePorudzbenica.jasper";
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
		Map<String, Object> hm = new HashMap<String, Object>();
		for (Images images : Images.getImagesList(controller)) {
			// Same header-image selection as in print.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					break;
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Reloads the saved document for the report's fields.
		Document storedDocument = Document.getByID(document.getDocumentID(), controller.getSettings().getConnection());

		hm.put("object", controller.getObject());
		hm.put("company", companyConfig);
		hm.put("document", storedDocument);
		hm.put("documentId", storedDocument.getDocumentID());
		hm.put("billAmount", ScreensController.BrojUSlova(storedDocument.getSumWithDiscount()));
		hm.put("gotovinski", false);
		hm.put("profaktura", false);
		// The note always comes from the stored document; no setting overrides it here.
		hm.put("napomena", storedDocument.getNote());
		hm.put("docNumber", String.valueOf(document.getNumber()));
		// Due date from the stored currency date.
		hm.put("valutaPlacanja", java.sql.Date.valueOf(Settings.fromDate(storedDocument.getCurrencyDate())));
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : storedDocument.getFullNumber());

		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Preview only; no setting enables automatic printing for this variant.
			JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
			HashMap<String, Object> hm2 = new HashMap<>();
			hm2.put("report", printViewPane);
			controller.showModalDialog("Poridzbenica", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * English-language wholesale invoice: it builds the same parameters as
	 * printVeleprodajnaFaktura and fills the InvoiceExciseEnglish layout.
	 */
	public void printEnglishVeleprodajnaFaktura(ScreensController controller, Window owner) {

		String reportFileName = "rs/dorvenor/master/jasper/InvoiceExciseEnglish.jasper";
		customer = Person.getById(document.getPersonID(), controller);
		CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
		Map<String, Object> hm = new HashMap<String, Object>();
		for (Images images : Images.getImagesList(controller)) {
			// Same header-image selection as in print.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				if (images.getName().equals("logo")) {
					try {
						hm.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("logo", null);
				}
			} else {
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					break;
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}


		hm.put("customer", customer);
		try {
			hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		// Reloads the saved document, as the other wholesale variants do.
		Document storedDocument = Document.getByID(document.getDocumentID(), controller.getSettings().getConnection());

		hm.put("object", controller.getObject());
		hm.put("company", companyConfig);
		hm.put("document", storedDocument);
		hm.put("documentId", storedDocument.getDocumentID());
		hm.put("billAmount", ScreensController.BrojUSlova(storedDocument.getSumWithDiscount()));
		hm.put("gotovinski", false);
		hm.put("profaktura", false);

		// Shares the wholesale note setting with the Serbian-language variants.
		if(controller.getSettings().getActualByName("napomena.vp.faktura")!=null){
			hm.put("napomena", controller.getSettings().getActualByName("napomena.vp.faktura"));
		}else{
			hm.put("napomena", storedDocument.getNote());
		}

		// Number taken from the in-memory document.
		hm.put("docNumber", String.valueOf(document.getNumber()));
		// Due date from the stored currency date.
		hm.put("valutaPlacanja", java.sql.Date.valueOf(Settings.fromDate(storedDocument.getCurrencyDate())));
		hm.put("BI", (BI!=null && !BI.equals("")) ? BI : storedDocument.getFullNumber());

		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Shares the wholesale automatic-print flag and copy count, so the English and local
			// variants print the same number of copies.
			if (controller.getSettings().getActualByName("automatska.stampa.veleprodajnefaktura").equals("true")) {
				for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.veleprodajnefaktura")); i++) {
					JasperPrintManager.printReport(jprint, false);
				}
			} else {
				JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
				HashMap<String, Object> hm2 = new HashMap<>();
				hm2.put("report", printViewPane);
				controller.showModalDialog("Faktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
			}

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the internal document from a base map built by ReportMapModel, adding only the
	 * document values; it always previews and never prints automatically.
	 */
	public void printInterno(ScreensController controller, Window owner) {
		// The whole method sits in one try block, so a JRException at any step ends it with only a
		// printed trace.
		try {
			String reportFileName = "rs/dorvenor/master/jasper/InvoiceInterno.jasper";
			// The customer field is refreshed, but this method does not put a customer key itself.
			customer = Person.getById(document.getPersonID(), controller);
			// The base parameters come from ReportMapModel instead of the header-image and address
			// lookups the other methods do inline.
			Map<String, Object> hm = ReportMapModel.getReportMap(controller);
			hm.put("document", document);
			hm.put("documentId", document.getDocumentID());
			hm.put("billAmount", ScreensController.BrojUSlova(document.getSumWithDiscount()));
			// Number taken from the in-memory document.
			hm.put("docNumber", String.valueOf(document.getNumber()));
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
			HashMap<String, Object> hm2 = new HashMap<>();
			hm2.put("report", printViewPane);
			// Opens the preview under the dialog title "Profaktura".
			controller.showModalDialog("Profaktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints either a proforma or a cash dispatch note on the shared InvoiceNew2 layout, chosen by
	 * the document's payment method; each choice has its own note, automatic-print and copy-count
	 * settings.
	 */
	public void printProfaktura(ScreensController controller, Window owner) {
		try {
			String reportFileName = "rs/dorvenor/master/jasper/InvoiceNew2.jasper";
			customer = Person.getById(document.getPersonID(), controller);

			Map<String, Object> hm = new HashMap<String, Object>();
			for (Images images : Images.getImagesList(controller)) {
				// Same header-image selection as in print.
				if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
					hm.put("memorandum", null);
					if (images.getName().equals("logo")) {
						try {
							hm.put("logo", ImageIO.read(images.getImage()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						hm.put("logo", null);
					}
				} else {
					if (images.getName().equals("memorandum")) {
						try {
							hm.put("memorandum", ImageIO.read(images.getImage()));
							hm.put("logo", null);
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
						break;
					} else {
						hm.put("memorandum", null);
					}
				}
			}

			hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
			// Loaded after "objekat", inside the outer try; its address ID feeds the company
			// address lookup just below.
			CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);
			try {
				hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
				hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}


			hm.put("customer", customer);
			try {
				hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}


			// Shows the barcode only when the setting parses as true.
			hm.put("barcodeInReport", Boolean.parseBoolean(controller.getSettings().getActualByName("barkod.vidljiv.izlazni.dokumenti")));
			hm.put("document", document);
			hm.put("documentId", document.getDocumentID());
			hm.put("billAmount", ScreensController.BrojUSlova(document.getSumWithDiscount()));
			// A document whose payment method is the one with code "OTP" is treated as cash;
			// comparing IDs means one extra lookup by code on every call.
			if (document.getPaymentMethodID() == PaymentMethod.getByCode("OTP", controller.getSettings().getConnection()).getPaymentMethodID()) {
				// Cash case: the flags are true/false, which sends control to the dispatch-note
				// settings further down.
				hm.put("gotovinski", true);
				hm.put("profaktura", false);
				// The dispatch-note setting overrides the document note when present.
				if(controller.getSettings().getActualByName("napomena.otpremnica")!=null){
					hm.put("napomena", controller.getSettings().getActualByName("napomena.otpremnica"));
				}else{
					hm.put("napomena", document.getNote());
				}
			} else {
				// Proforma case: the proforma note setting overrides the document note when
				// present.
				if(controller.getSettings().getActualByName("napomena.profaktura")!=null){
					hm.put("napomena", controller.getSettings().getActualByName("napomena.profaktura"));
				}else{
					hm.put("napomena", document.getNote());
				}
				// Put only in the proforma case, so the layout receives no advance note for cash
				// documents.
				hm.put("avansNapomena", document.getNote2());
				hm.put("gotovinski", false);
				hm.put("profaktura", true);
			}
			hm.put("docNumber", String.valueOf(document.getNumber()));
			// Due date: today plus the customer's positive payment days, otherwise today plus
			// getValutaPlacanja() from the settings object, not the "valuta.placanja" string that
			// print parses.
			hm.put("valutaPlacanja", customer.getCurrencyPaymentDays() > 0 ? new Date(Settings.fromLocalDate(LocalDate.now().plusDays(customer.getCurrencyPaymentDays())).getTime()) : new Date(Settings.fromLocalDate(LocalDate.now().plusDays(controller.getSettings().getValutaPlacanja())).getTime()));

			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Reads back the flags set above; only the pair profaktura=true, gotovinski=false
			// takes the proforma branch, and every other pair uses the dispatch-note settings.
			if ((boolean) hm.get("profaktura") && !((boolean) hm.get("gotovinski"))) {
				if (controller.getSettings().getActualByName("automatska.stampa.profaktura").equals("true")) {
					// Proforma copy count, parsed again on each loop test; "0" prints nothing.
					for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.profaktura")); i++) {
						JasperPrintManager.printReport(jprint, false);
					}
				} else {
					JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
					HashMap<String, Object> hm2 = new HashMap<>();
					hm2.put("report", printViewPane);
					controller.showModalDialog("Profaktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
				}
			} else {
				// Dispatch-note path: it has its own automatic-print flag, which must be present
				// and exactly "true".
				if (controller.getSettings().getActualByName("automatska.stampa.otpremnica").equals("true")) {
					// Dispatch-note copy count, parsed again on each loop test.
					for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.otpremnica")); i++) {
						JasperPrintManager.printReport(jprint, false);
					}
				} else {
					JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
					HashMap<String, Object> hm2 = new HashMap<>();
					hm2.put("report", printViewPane);
					// Both preview paths use the title "Profaktura", whichever document type is
					// shown.
					controller.showModalDialog("Profaktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
				}
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints an offer on the shared InvoiceNew2 layout, with the same cash-or-proforma choice and
	 * settings as printProfaktura, but without the barcode flag or the advance note.
	 */
	public void printPonuda(ScreensController controller, Window owner) {
		try {
			String reportFileName = "rs/dorvenor/master/jasper/InvoiceNew2.jasper";
			customer = Person.getById(document.getPersonID(), controller);

			Map<String, Object> hm = new HashMap<String, Object>();
			for (Images images : Images.getImagesList(controller)) {
				// Same header-image selection as in print.
				if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
					hm.put("memorandum", null);
					if (images.getName().equals("logo")) {
						try {
							hm.put("logo", ImageIO.read(images.getImage()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						hm.put("logo", null);
					}
				} else {
					if (images.getName().equals("memorandum")) {
						try {
							hm.put("memorandum", ImageIO.read(images.getImage()));
							hm.put("logo", null);
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
						break;
					} else {
						hm.put("memorandum", null);
					}
				}
			}

			hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
			// Company configuration loaded inside the outer try, for the company address lookup
			// that follows.
			CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);

			hm.put("customer", customer);
			try {
				hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
				hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}


			hm.put("customer", customer);
			try {
				hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}


			hm.put("document", document);
			hm.put("documentId", document.getDocumentID());
			hm.put("billAmount", ScreensController.BrojUSlova(document.getSumWithDiscount()));
			// Payment method code "OTP" selects the cash dispatch-note parameters and settings,
			// the same rule as in printProfaktura.
			if (document.getPaymentMethodID() == PaymentMethod.getByCode("OTP", controller.getSettings().getConnection()).getPaymentMethodID()) {
				hm.put("gotovinski", true);
				hm.put("profaktura", false);
				if(controller.getSettings().getActualByName("napomena.otpremnica")!=null){
					hm.put("napomena", controller.getSettings().getActualByName("napomena.otpremnica"));
				}else{
					hm.put("napomena", document.getNote());
				}
			} else {
				// Non-cash documents use the proforma note setting, falling back to the document
				// note.
				if(controller.getSettings().getActualByName("napomena.profaktura")!=null){
					hm.put("napomena", controller.getSettings().getActualByName("napomena.profaktura"));
				}else{
					hm.put("napomena", document.getNote());
				}
				// Proforma flags; unlike printProfaktura, no advance note is put here.
				hm.put("gotovinski", false);
				hm.put("profaktura", true);
			}
			hm.put("docNumber", String.valueOf(document.getNumber()));
			// Due date worked out as in printProfaktura: the customer's positive payment days,
			// otherwise the settings default, counted from today.
			hm.put("valutaPlacanja", customer.getCurrencyPaymentDays() > 0 ? new Date(Settings.fromLocalDate(LocalDate.now().plusDays(customer.getCurrencyPaymentDays())).getTime()) : new Date(Settings.fromLocalDate(LocalDate.now().plusDays(controller.getSettings().getValutaPlacanja())).getTime()));

			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			// Only the proforma flag pair uses the proforma automatic-print and copy-count
			// settings; the cash pair uses the dispatch-note ones.
			if ((boolean) hm.get("profaktura") && !((boolean) hm.get("gotovinski"))) {
				if (controller.getSettings().getActualByName("automatska.stampa.profaktura").equals("true")) {
					for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.profaktura")); i++) {
						JasperPrintManager.printReport(jprint, false);
					}
				} else {
					JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
					HashMap<String, Object> hm2 = new HashMap<>();
					hm2.put("report", printViewPane);
					controller.showModalDialog("Profaktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
				}
			} else {
				// The dispatch-note automatic-print setting must be present and exactly "true" for
				// printing without a preview.
				if (controller.getSettings().getActualByName("automatska.stampa.otpremnica").equals("true")) {
					for (int i = 0; i < Integer.parseInt(controller.getSettings().getActualByName("broj.kopija.otpremnica")); i++) {
						JasperPrintManager.printReport(jprint, false);
					}
				} else {
					JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
					HashMap<String, Object> hm2 = new HashMap<>();
					hm2.put("report", printViewPane);
					controller.showModalDialog("Profaktura", ScreensController.DIALOG_PRINT_PREVIEW, hm2, owner);
				}
			}
		} catch (JRException e) {
			// Any fill or load failure is only printed; no dialog opens and nothing is sent to the
			// printer.
			e.printStackTrace();
		}
	}
}
