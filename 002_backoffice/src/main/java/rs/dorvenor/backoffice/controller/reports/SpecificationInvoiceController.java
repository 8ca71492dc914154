/*
 * JavaFX screen that builds a supplier specification report from the checked suppliers, a date
 * range and a purchase-or-sell price choice, then shows it in a print-preview dialog.
 * setScreenParent must run before init, because init and every other method go through the shared
 * controller and its settings connection. display gathers the report parameters on the UI thread,
 * including either a logo or a memorandum image depending on a company setting. It then fills the
 * compiled Jasper report in a background Task. On success the result opens in a modal preview; on
 * failure an alert is shown.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.BeanPropertyUtils;

import rs.dorvenor.backoffice.gui.CustomPropertyEditorFactory;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class SpecificationInvoiceController implements ControlledScreen {

	/**
	 * Set by setScreenParent; any use before that call would hit a null reference.
	 */
	private ScreensController controller;
	/**
	 * Joining both price radio buttons to this group in init makes them mutually exclusive.
	 */
	private ToggleGroup group = new ToggleGroup();
	@FXML
	private BorderPane rootPane;
	@FXML
	private ChoiceBox<DocumentType> cbDocumentType;
	@FXML
	private DatePicker dpDateFrom;
	@FXML
	private DatePicker dpDateTo;
	@FXML
	private CheckComboBox<Person> clvPerson;
	@FXML
	private RadioButton rbPurchacePrice;
	@FXML
	private RadioButton rbSellPrice;
	
	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void init() {
		// Only for program kinds 4, 0 and 6 are the default stylesheets cleared and replaced, so
		// only these two sheets apply.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		fillPerson();
		fillDocumentType();
		dpDateFrom.setValue(LocalDate.now());
		dpDateTo.setValue(LocalDate.now());
		// Neither button starts selected, and display treats that case as the sell-value report.
		rbPurchacePrice.setToggleGroup(group);
		rbSellPrice.setToggleGroup(group);	
	}

	@Override
	public void setParameter(Object parameter) {
		
	}

	@Override
	public Object getParameter() {		
		return null;
	}

	@FXML
	private void display(ActionEvent event) {		
		String dobavljaci = "";
		// Joins the checked supplier IDs with a trailing comma, for example IDs 3 and 7 give
		// "3,7,".
		for (Person person : clvPerson.getCheckModel().getCheckedItems()) {
			dobavljaci += person.getPersonID();
			dobavljaci += ",";
		}
		String reportFileName;
		// The purchase-price report is picked only when purchase is selected and sell is not;
		// every other state, including nothing selected, gives the sell-value report.
		if (rbPurchacePrice.isSelected() && !rbSellPrice.isSelected()) {
			reportFileName = "rs/dorvenor/backoffice/jasper/SpecificationInvoice.jasper";
		} else {
			reportFileName = "rs/dorvenor/backoffice/jasper/SpecificationInvoiceSellValue.jasper";
		}
		Map<String, Object> hm = new HashMap<>();
		for (Images images : Images.getImagesList(controller)) {
			// The memorandum setting is read again on each pass through the image list.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
				hm.put("memorandum", null);
				// Each image that is not named "logo" writes null over "logo", so
				// whichever image comes last in the list decides the final value.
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
				// The first image named "memorandum" that reads without error sets the memorandum,
				// clears the logo and stops the loop. If none is read, this branch puts neither
				// key.
				if (images.getName().equals("memorandum")) {
					try {
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		// Strips the trailing comma, so "3,7," becomes "3,7". When no supplier is checked, "-1" is
		// passed in its place.
		hm.put("dobavljaci", dobavljaci.equals("") ? "-1" : dobavljaci.contains(",") ? dobavljaci.substring(0, dobavljaci.length() - 1) : dobavljaci);
		hm.put("datumOd", new java.util.Date(Settings.fromLocalDate(dpDateFrom.getValue()).getTime()));
		hm.put("datumDo", new java.util.Date(Settings.fromLocalDate(dpDateTo.getValue()).getTime()));
		
		// Hidden again by both the success and the failure handler, so it never outlives the task.
		final Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje specifikacije u toku...", rootPane.getScene().getWindow());
		
		final Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
			
			@Override
			protected JasperPrint call() throws Exception {
				try {
					// A gzip virtualizer with a limit of 0 keeps no filled pages in memory. Passed
					// in as REPORT_VIRTUALIZER, it compresses pages out during the fill, and it is
					// set read-only once the fill is done.
					JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);
					hm.put("REPORT_VIRTUALIZER", virtualizer);
					// Loads the precompiled .jasper file from the classpath, so no report
					// compilation happens at run time.
					JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
					JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
					virtualizer.setReadOnly(true);
					return jprint;
				} catch (JRException e) {
					e.printStackTrace();
					// Rethrown so the task fails and the failure handler shows the alert.
					throw e;
				}
			}
		};
		// Runs on the JavaFX application thread after call returns, then wraps the filled print in
		// the preview pane passed to the dialog under the key "report".
		creatingReport.setOnSucceeded(workerEvent -> {
			taskUpdateStage.hide();
			JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("report", printViewPane);
			controller.showModalDialog("Specifikacija", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
		});
		creatingReport.setOnFailed(workerEvent -> {
			taskUpdateStage.hide();
			controller.alert("Obavštenje", "Neuspešno kreiranje specifikacije", rootPane.getScene().getWindow());
		});
		// Logs any exception the task ends with, including ones other than JRException, which call
		// does not print itself.
		creatingReport.exceptionProperty().addListener((obs, old, newValue) -> {
			if (newValue != null) {
				newValue.printStackTrace();
			}
		});

		// Filling runs on a separate thread so the window stays responsive while the database
		// queries run.
		new Thread(creatingReport).start();
	}
	
	private void fillPerson() {
		PropertySheet propertySheet = new PropertySheet();
		CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
		customPropertyEditorFactory.setContriller(controller);
		propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);
		propertySheet.getItems().setAll(BeanPropertyUtils.getProperties(Person.getListByCategory(PersonCategory.SUPPLIER,true, controller.getSettings().getConnection())));
		// The supplier list is queried a second time here to fill the check combo box that display
		// reads.
		for (Person person : Person.getListByCategory(PersonCategory.SUPPLIER,true, controller.getSettings().getConnection())) {
			clvPerson.getItems().add(person);
		}
	}
	
	private void fillDocumentType() {
		// Only types with codes PR, IP and OT are listed; the first is preselected unless the list
		// is empty.
		cbDocumentType.setItems(DocumentType.getListByCodes("PR,IP,OT", controller.getSettings().getConnection()));
		if (!cbDocumentType.getItems().isEmpty()) {
			cbDocumentType.getSelectionModel().select(0);
		}
	}

}
