/*
 * Drives the screen that lists Popis documents for one object and department over a date range,
 * and starts every action on them. initialize, run by the FXML loader, wires listeners so that
 * choosing an object rebuilds the department combo and choosing a department reloads the table.
 * init, which needs the controller from setScreenParent first, fills the object combo and dates,
 * and those selections cascade through the listeners. Each action passes a HashMap of named values
 * to a modal screen opened through ScreensController, writes a log entry on success and reloads
 * the list. Printing fills compiled Jasper reports from settings, images and the database
 * connection.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.PocetnoStanje;
import rs.dorvenor.master.dal.document.Popis;
import rs.dorvenor.master.dal.document.PopisDetailes;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPane;

/**
 * Implements the ControlledScreen contract, so ScreensController calls setScreenParent, init and
 * setParameter on it.
 */
public class PopisControllerTrgovina implements ControlledScreen{

	/**
	 * Set by setScreenParent; every other method dereferences it, so it must be set before init
	 * runs.
	 */
	ScreensController controller;
	/**
	 * Placeholder object with ID -1, put first in the object combo so real objects start at index
	 * 1.
	 */
	rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1, "Svi objekti");
	Department svaOdeljenja = new Department(-1, "Sva odeljenja");
	/**
	 * Mirrors the table selection; the table listener rewrites it on every change, including to
	 * null.
	 */
	Popis selectedPopis;

	@FXML
	private BorderPane rootPane;

	@FXML
	private DatePicker dpDateFrom;

	@FXML
	private DatePicker dpDateTo;

	@FXML
	private ComboBox<rs.dorvenor.master.dal.Object> cbObject;

	@FXML
	private ComboBox<Department> cbDepartment;

	@FXML
	private TableView<Popis> table;

	@FXML
	private TableColumn<Popis, Integer> tcBroj;

	@FXML
	private TableColumn<Popis, Date> tcDate;

	@FXML
	private TableColumn<Popis, String> tcNapomena;

	@FXML
	private Button btnNew;

	@FXML
	private Button btnEdit;

	@FXML
	private Button btnDelete;

	@FXML
	private Button btnSravnjenje;

	@FXML
	private Button btnPrint;

	@FXML
	private Button btnPocetnoStanje;

	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;
	}

	@Override
	public void init() {
		// Program kinds 4, 0 and 6 replace the default stylesheets with the shop stylesheet.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() ==  0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		cbObject.getItems().add(sviObjekti);
		for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
			cbObject.getItems().add(o);
		}
		// With exactly one real object the size is 2 (placeholder plus that object), so index 1 is
		// chosen directly; otherwise the placeholder stays selected. Either choice fires the
		// object listener and so loadDepartment.
		if (cbObject.getItems().size() == 2) {
			cbObject.getSelectionModel().select(1);
		} else {
			cbObject.getSelectionModel().select(sviObjekti);
		}

		// Both bounds are set to the last open work day, so the first list covers that single day.
		dpDateFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDate()));
		dpDateTo.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDate()));
		// Loads explicitly as well; if no department was auto-selected, loadDocumentList just
		// leaves the table empty.
		loadDocumentList();
	}

	@Override
	public void setParameter(java.lang.Object parameter) {
		// Re-enables the controls each time a parameter is passed; the combo is then locked again
		// only when a matching object is found.
		btnPocetnoStanje.setDisable(false);
		cbObject.setDisable(false);
		if (controller.getPointOfSale() != null) {
			for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
				if (o.getObjectID() == controller.getPointOfSale().getObjectID()) {
					cbObject.getSelectionModel().select(o);
					cbObject.setDisable(true);
					break;
				}
			}
		}

		// For program kind 0 the controller's object is matched after the point-of-sale check, so
		// when both match, this selection is the one that stays.
		if (controller.getVrstaPrograma() == 0) {
			if (controller.getObject() != null) {
				for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
					if (o.getObjectID() == controller.getObject().getObjectID()) {
						cbObject.getSelectionModel().select(o);
						cbObject.setDisable(true);
						break;
					}
				}
			}
		}

	}

	@Override
	public java.lang.Object getParameter() {
		return null;
	}

	/**
	 * Called by the FXML loader after field injection and before init, so these listeners already
	 * react to the selections init makes.
	 */
	public void initialize() {

		cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
			@Override
			public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable,
					rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
				// Rebuilding the departments can auto-select one, which in turn fires the
				// department listener and reloads the table.
				loadDepartment();
			}
		});

		cbDepartment.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() {
			@Override
			public void changed(ObservableValue<? extends Department> observable, Department oldValue,
					Department newValue) {
				// Also fires when the department selection becomes null; loadDocumentList then
				// ends at its NullPointerException catch.
				loadDocumentList();
			}
		});

		table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Popis>() {
			@Override
			public void changed(ObservableValue<? extends Popis> observable, Popis oldValue, Popis newValue) {
				// All five action buttons follow the selection together, so none can be pressed
				// without a selected row.
				if (newValue == null) {
					btnDelete.setDisable(true);
					btnEdit.setDisable(true);
					btnSravnjenje.setDisable(true);
					btnPrint.setDisable(true);
					btnPocetnoStanje.setDisable(true);
				} else {
					btnPrint.setDisable(false);
					btnSravnjenje.setDisable(false);
					btnDelete.setDisable(false);
					btnEdit.setDisable(false);
					btnPocetnoStanje.setDisable(false);
				}
				selectedPopis = newValue;
			}
		});

		// PropertyValueFactory looks up the named property or getter on Popis by reflection, so
		// these strings must match Popis members.
		tcBroj.setCellValueFactory(new PropertyValueFactory<Popis, Integer>("Number"));
		tcDate.setCellValueFactory(new PropertyValueFactory<Popis, Date>("Date"));
		// Formats dates with the shared formatter; empty or null cells get null text, so recycled
		// cells do not keep an earlier row's date.
		tcDate.setCellFactory(column -> {
			return new TableCell<Popis, Date>() {
				@Override
				protected void updateItem(Date item, boolean empty) {
					super.updateItem(item, empty);
					if ((item == null || empty)) {
						setText(null);
					} else {
						setText(Settings.getDateTimeFromatter().format(item));
					}
				}
			};
		});
		tcNapomena.setCellValueFactory(new PropertyValueFactory<Popis, String>("Note"));
	}

	@FXML
	public void actionNew(ActionEvent event) {

		// One map is shared by every dialog below: it starts with the question texts, and later
		// gets the new Popis, the department, the object and, if the user agrees, the rows of an
		// interrupted entry.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("title", "Prethodni popis");
		hm.put("text", "Da li želite da nastavite od prethodnog puta?");

		// The temporary table must exist before it is read for rows left by an entry that was cut
		// off.
		PopisDetailes.createTempTable(controller.getSettings().getConnection());
		((Stage) rootPane.getScene().getWindow()).setOnCloseRequest(new EventHandler<WindowEvent>() {
		    public void handle(WindowEvent we) {
		    }
		});

		ObservableList<PopisDetailes> listaPrethodnihPopisa = null;
		try {
			// Reads the leftover rows for the selected department; with no department chosen, the
			// call throws NullPointerException and the alert below asks for one.
			listaPrethodnihPopisa = PopisDetailes.getListFromTempTable
						(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(), false, controller);
			if (listaPrethodnihPopisa.size() > 0) {
				int resultPopis = controller.showModalDialog("Prethodni popis naglo prekinut.",
						ScreensController.DIALOG_YES_NO, hm, rootPane.getScene().getWindow());

				// YES hands the leftover rows to the detail screen; any other answer empties the
				// temporary table for this department and type code 5.
				if (resultPopis == ScreensController.MODAL_RESULT_YES) {
					hm.put("listaPrethodnihPopisa", listaPrethodnihPopisa);
				} else {
					PopisDetailes.emptyTempTable
						(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(), 5, controller.getSettings().getConnection());
				}
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
		} catch (NullPointerException  e) {
			controller.alert("Obavestenje", "Morate odaberati odeljenje:" + e.getMessage(), rootPane.getScene().getWindow());
			e.printStackTrace();
		}

		// The new Popis gets ID -1 and the next number for type code 5, the department and the
		// from date.
		try {
			Popis p = new Popis();
			p.setDocumentID(-1);
			p.setNumber(Document.getNextNumber(5, cbDepartment.getSelectionModel().getSelectedItem(), controller, dpDateFrom.getValue()));
			p.setDepartmentID(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());

			hm.put("popis", p);
			hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
			hm.put("object", cbObject.getSelectionModel().getSelectedItem());
			hm.put("message", "Izaberite datum na koji zelite da unesete dokument");

			// The date screen comes first; cancelling it returns before the detail screen opens.
			int res = controller.showModalDialog("Izbor datuma popisa", ScreensController.SCREEN_BACKOFFICE_FIXED_DATE, hm, rootPane.getScene().getWindow());
			if (res == ScreensController.MODAL_RESULT_CANCEL) {
				return;
			}

			// Only an OK result from the detail screen is logged and reloads the list.
			int result = controller.showModalDialog("Popis - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_POPIS_DETAILES, hm, rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {
				Log.writeLog(controller.getUser(), "Unos novog popisa", controller.getSettings().getConnection());
				loadDocumentList();
			}
		} catch (NullPointerException e) {
			controller.alert("Obavestenje", "Morate odaberati odeljenje:" + e.getMessage(), rootPane.getScene().getWindow());
			e.printStackTrace();
		}
	}

	@FXML
	public void actionEdit(ActionEvent event) {
		// Passes the existing Popis and its date, converted to LocalDate, to the same detail
		// screen used for new entries.
		if (table.getSelectionModel().getSelectedItem() != null) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			hm.put("popis", table.getSelectionModel().getSelectedItem());
			hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
			LocalDate documentDate = Settings.fromDate(table.getSelectionModel().getSelectedItem().getDate());
			hm.put("documentDate", documentDate);

			int result = controller.showModalDialog("Popis - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_POPIS_DETAILES, hm, rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {
				loadDocumentList();
			} else if (result == ScreensController.MODAL_RESULT_OK_NEW) {
				Log.writeLog(controller.getUser(), "Izmena popisa", controller.getSettings().getConnection());
				loadDocumentList();
				actionNew(event);
			}
		}
	}

	@FXML
	public void actionPocetnoStanje(ActionEvent event) {
		if (table.getSelectionModel().getSelectedItem() != null) {

			ObservableList<DocumentDetails> list = DocumentDetails.getObeservableList(
					table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());

			// selectedPopis is the same row the table reports as selected, because the listener
			// stores every selection change.
			selectedPopis.setNote("Pocetno stanje po popisu");
			// Saves the note and the PocetnoStanje type on the document through update.
			selectedPopis.update(PocetnoStanje.TYPE, controller);

			for (Product product : Product.getPocetnoStanjeList(controller)) {
				for (DocumentDetails documentDetails : list) {
					if (product.getProductID() != documentDetails.getProductID()) {
					}
				}
			}
			Log.writeLog(controller.getUser(), "Kreirano početno stanje od popisa", controller.getSettings().getConnection());
		}
		// Runs even with no selection; clearing it fires the listener with null and disables every
		// action button.
		table.getSelectionModel().clearSelection();
		loadDocumentList();
	}

	@FXML
	public void actionSravnjenje(ActionEvent event) {
		if (table.getSelectionModel().getSelectedItem() != null) {
			try {
				// The document type is changed to 16 and saved before any quantities are adjusted,
				// and the list is reloaded right away.
				Document dSravnjenje = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
				dSravnjenje.setDocumentTypeID(16);
				dSravnjenje.update(controller);
				loadDocumentList();

				ObservableList<DocumentDetails> popisDetailes = DocumentDetails.getObeservableList(dSravnjenje.getDocumentID(), controller.getSettings().getConnection());
				
				for (DocumentDetails pDetailes : popisDetailes) {

					// The cutoff is five minutes before the document time. For example, a count at
					// 10:00 uses 09:55.
					Calendar cal = Calendar.getInstance();
					cal.setTime(dSravnjenje.getDate());
					cal.add(Calendar.MINUTE, -5);
					Date fiveMinutesBack = cal.getTime();
					
					// The stored quantity becomes the counted quantity minus receipts for the
					// product and department from the cutoff date on: counted 12 with 5 received
					// gives 7.
					double newStock = pDetailes.getQuantity() - Product.getNewReceivingReportByProductId
							(String.valueOf(pDetailes.getProductID()), controller, cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(), Settings.fromDate(fiveMinutesBack));

					pDetailes.setQuantity(newStock);
					// Each row is saved on its own, so an SQLException partway through leaves the
					// new type and the rows already processed saved, and shows the failure alert.
					pDetailes.update(controller);
				}
				controller.alert("Obaveštenje", "Uspešno sravnjenje", rootPane.getScene().getWindow());

			} catch (SQLException e) {
				controller.alert("Obaveštenje", "Neuspešno sravnjenje: " + e.getMessage(), rootPane.getScene().getWindow());
				e.printStackTrace();
			}
		}
	}

	@FXML
	public void actionDelete(ActionEvent event) {
		// The log entry is written only after delete returns; an SQLException shows the error text
		// in an alert dialog instead.
		try {
			System.out.println(table.getSelectionModel().getSelectedItem().getDocumentID());
			table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());

			Log.writeLog(controller.getUser(), "Brisanje popisa", controller.getSettings().getConnection());

			loadDocumentList();
		} catch (SQLException e) {
			e.printStackTrace();

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("title", "Brisanje popisa nije moguće!");
			hm.put("text", "\nPoruka o grešci:\n\n" + e.getLocalizedMessage());
			controller.showModalDialog("Brisanje popisa nije moguće!", ScreensController.DIALOG_ALLERT_TRGOVINA, hm, rootPane.getScene().getWindow());
		}
	}

	@FXML
	public void actionPrint(ActionEvent event) {
		String reportFileName;

		// YES selects the basic report template, any other answer the full one.
		int result = controller.yesNoDialog("Pitanje", "Da li zelite samo osnovni popis?", rootPane.getScene().getWindow());
		if (result == ScreensController.MODAL_RESULT_YES) {
			reportFileName = "rs/dorvenor/backoffice/jasper/PopisOsnovni.jasper";
		} else {
			reportFileName = "rs/dorvenor/backoffice/jasper/Popis.jasper";
		}

		Map<String, Object> hm = new HashMap<String, Object>();

		// The memorandum flag is read from settings on each pass; in memorandum mode the loop
		// stops at the first image named memorandum, with logo set to null.
		for (Images images : Images.getImagesList(controller)) {
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) { // varijanta logo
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
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					hm.put("memorandum", null);
				}
			}
		}

		// The address comes from the controller's object, while the report also gets the current
		// object and the selected document with its ID.
		hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		Document document = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
		hm.put("documentId", document.getDocumentID());
		hm.put("document", document);

		try {
			// Loads the compiled template from the classpath and fills it with these parameters
			// and the shared connection; a JRException is only printed, so no preview opens.
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

			// The filled print is wrapped in a preview pane and shown as a modal print-preview
			// dialog.
			JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
			printViewPane.setController(controller);

			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("report", printViewPane);

			controller.showModalDialog("Popis", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void actionPraznaLista() {
		// Prints the empty count list: the same image and address parameters as actionPrint, but
		// no document.
		String reportFileName = "rs/dorvenor/backoffice/jasper/PopisPraznaLista.jasper";

		Map<String, Object> hm = new HashMap<String, Object>();

		for (Images images : Images.getImagesList(controller)) {
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) { // varijanta logo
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
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// In memorandum mode, images with other names are skipped without touching
					// either parameter.
					continue;
				}
			}
		}
		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));

		try {
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

			JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
			printViewPane.setController(controller);

			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("report", printViewPane);

			controller.showModalDialog("Popis prazna lista", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void actionExcel() {
	}

	/**
	 * Clearing the items first drops the old selection; exactly one department is then selected
	 * automatically, which reloads the table.
	 */
	private void loadDepartment() {
		cbDepartment.getItems().clear();
		for (Department d : Department.getList(cbObject.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection())) {
			cbDepartment.getItems().add(d);
		}
		if (cbDepartment.getItems().size() == 1) {
			cbDepartment.getSelectionModel().select(0);
		}
	}

	@FXML
	private void loadDocumentList() {
		table.getItems().clear();

		try {
			if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() > 0) {
				table.setItems(Popis.getList(Settings.fromLocalDate(dpDateFrom.getValue()), 
											 Settings.fromLocalDate(dpDateTo.getValue()), 
											 cbDepartment.getSelectionModel().getSelectedItem(), 
											 5, controller.getSettings().getConnection()));
			}
		} catch (NullPointerException e) {

		}

	}

}
