/*
 * Fills compiled JasperReports templates loaded from a resource path and shows the result in a
 * print-preview modal dialog. Both constructors read the ScreensController from the parameter map
 * under "controller", together with its database connection, so the map must contain that key.
 * Each fill runs on a new thread inside a JavaFX Task, and the dialog is opened through
 * Platform.runLater because UI work belongs on the FX thread. The connection variant fills the
 * report by querying through the connection; the collection variants wrap the ObservableList
 * stored under "datas" as a bean data source.
 */
package rs.dorvenor.master.newFiscalization.print;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.print.JRPrintPreviewPane;

public class JasperStarter {

	/**
	 * Set only by the BorderPane constructor. createReportConncetionDataSource takes the owner
	 * window for its info stage, alert and dialog from this pane, so it needs an instance built
	 * that way.
	 */
	BorderPane rootPane;
	Map<String, Object> reportParameters;
	String path;
	ScreensController controller;
	Connection connection;
	Window window;

	public JasperStarter(Map<String, Object> reportParameters, String path, BorderPane rootPane){
		this.reportParameters = reportParameters;
		this.path = path;
		// The whole map, this controller entry included, is also passed to fillReport as the
		// report parameters.
		controller = (ScreensController) this.reportParameters.get("controller");
		connection = controller.getSettings().getConnection();
		this.rootPane = rootPane;
	}

	public JasperStarter(Map<String, Object> reportParameters, String path, Window window){
		this.reportParameters = reportParameters;
		this.path = path;
		controller = (ScreensController) this.reportParameters.get("controller");
		connection = controller.getSettings().getConnection();
 		this.window = window;
	}

	public void createReportConncetionDataSource(){
		// The progress stage is shown before the task starts and hidden in the runLater block, in
		// onSucceeded or in onFailed.
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.",rootPane.getScene().getWindow());
		Task<Void> creatingReport = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				JasperReport report;
				try {
					// The resource at path must hold a serialized compiled JasperReport, or the
					// cast fails.
					report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(path));
					JasperPrint jprint = JasperFillManager.fillReport(report,
							reportParameters, connection);

					JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(
							jprint);

					HashMap<String, Object> hm2 = new HashMap<String, Object>();
					// The preview dialog receives the pane under the key "report".
					hm2.put("report", printViewPane);
					Platform.runLater(new Runnable(){
						@Override
						public void run() {
							taskUpdateStage.hide();
							controller.showModalDialog("Pregled prodaje",
									ScreensController.DIALOG_PRINT_PREVIEW,
									hm2, rootPane.getScene().getWindow());
						}

					});
				} catch (JRException e) {
					e.printStackTrace();
					// Rethrowing makes the task fail, so onFailed hides the stage and shows the
					// alert.
					throw e;
				}
				return null;
			}
		};
		creatingReport.setOnSucceeded(event ->{
			taskUpdateStage.hide();
		});

		creatingReport.setOnFailed(event ->{
			taskUpdateStage.hide();
			// The message tells the user the likely cause is zero turnover for the day or for the
			// chosen operator.
			controller.alert("Greška prilikom prikaza pregleda prometa!","Proverite da li ste danas imali neki promet. Verovatno je promet 0, ili za odabranog operatera nema promet",rootPane.getScene().getWindow());
		});

		// Any exception the task records is also printed to the error stream.
		creatingReport.exceptionProperty().addListener((obsValue, oldValue, newValue) -> {
			if (newValue != null) newValue.printStackTrace();
		});

		new Thread(creatingReport).start();
	}


	public void createReportCollectionDataSource(Window owner){

		Task<Void> createReport = new Task<Void>() {
			@Override
			protected Void call() throws Exception {

				// The "datas" entry must be a list whose elements are beans; their properties feed
				// the report fields.
				JRBeanCollectionDataSource datasource = new JRBeanCollectionDataSource((ObservableList) reportParameters.get("datas"));

				JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(path));
				JasperPrint jprint = JasperFillManager.fillReport(report, reportParameters, datasource);

				JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);

				HashMap<String, Object> hm2 = new HashMap<String, Object>();
				hm2.put("report", printViewPane);
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						controller.showModalDialog("Pregled prodaje",
								ScreensController.DIALOG_PRINT_PREVIEW,
								hm2, owner);
					}

				});
				return null;
			}
		};
		createReport.setOnSucceeded(event ->{

		});
		createReport.setOnFailed(event ->{
			// There is no progress stage in this variant; a failure only shows an alert with an
			// empty detail text.
			controller.alert("Greška prilkom kreiranja izveštaja","",owner);
		});
		createReport.exceptionProperty().addListener((obsValue, oldValue, newValue) -> {
			if (newValue != null) newValue.printStackTrace();
		});
		new Thread(createReport).start();
	}
	/**
	 * Performs the same steps as createReportCollectionDataSource, with the same parameters,
	 * dialog and alert.
	 */
	public void createReportCollectionDataSourceTwo(Window owner){

		Task<Void> createReport = new Task<Void>() {
			@Override
			protected Void call() throws Exception {

				JRBeanCollectionDataSource datasource = new JRBeanCollectionDataSource((ObservableList) reportParameters.get("datas"));

				JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(path));
				JasperPrint jprint = JasperFillManager.fillReport(report, reportParameters, datasource);

				JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);

				HashMap<String, Object> hm2 = new HashMap<String, Object>();
				hm2.put("report", printViewPane);
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						controller.showModalDialog("Pregled prodaje",
								ScreensController.DIALOG_PRINT_PREVIEW,
								hm2, owner);
					}

				});
				return null;
			}
		};
		createReport.setOnSucceeded(event ->{

		});
		createReport.setOnFailed(event ->{
			controller.alert("Greška prilkom kreiranja izveštaja","",owner);
		});
		createReport.exceptionProperty().addListener((obsValue, oldValue, newValue) -> {
			if (newValue != null) newValue.printStackTrace();
		});
		new Thread(createReport).start();
	}

}
