/*
 * Fills a compiled Jasper report and shows it, with the work done off the FX thread. The report is
 * loaded as a resource from path. The constructor takes the screens controller from the parameter
 * map under the key "controller" and the database connection from the controller's settings, so
 * the map must carry that entry. Each create method shows an info stage, runs a Task on a new
 * thread, and hides the stage when the task succeeds or fails. The first method fills the report
 * from the JDBC connection and opens a preview dialog; the second fills it from the list under
 * "datas" and opens a JasperViewer.
 */
package rs.dorvenor.backoffice.salesreportnew.reportmodels;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.print.JRPrintPreviewPane;

public class JasperStarter {

	BorderPane rootPane;

	Map<String,Object> reportParameters;

	String path;

	ScreensController controller;

	Connection connection;



	public JasperStarter(final Map<String, Object> reportParameters, String path, BorderPane rootPane) {
		this.reportParameters = reportParameters;
		this.path = path;
		// If the map has no controller entry, this is null and the next line fails with a
		// NullPointerException.
		this.controller = (ScreensController) this.reportParameters.get("controller");
		this.connection = controller.getSettings().getConnection();
		this.rootPane = rootPane;
	}

	public void createReportConncetionDataSource(){
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());

		Task<Void> creatingReport = new Task<Void>(){
			protected Void call() throws Exception {
				try {

					JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(path));
					JasperPrint jprint;

					// The same map is passed as the report parameters, so the controller entry
					// goes in with them.
					jprint = JasperFillManager.fillReport(report, reportParameters, connection);

					JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
					HashMap<String, Object> hm2 = new HashMap<String, Object>();
					hm2.put("report", printViewPane);
					// the preview dialog has to be opened on the FX application thread
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							taskUpdateStage.hide();
							controller.showModalDialog("Pregled prodaje",
									ScreensController.DIALOG_PRINT_PREVIEW, hm2,
									rootPane.getScene().getWindow());
						}
					});
				} catch (JRException e1) {
					// A JRException is only printed here, so the task still counts as succeeded
					// and the failure alert is not shown.
					e1.printStackTrace();
				}

				return null;
			}
		};

		creatingReport.setOnSucceeded(event -> {
			taskUpdateStage.hide();
		});

		// Runs only for exceptions other than JRException, because the catch above takes those.
		creatingReport.setOnFailed(event -> {
			taskUpdateStage.hide();
			controller.alert("Greška prilikom prikaza pregleda prometa!"
					, "Proverite da li ste danas imali neki promet. Verovatno je promet 0, ili za odabranog operatera nema promet",
					rootPane.getScene().getWindow());
		});

		creatingReport.exceptionProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue != null) {
				newValue.printStackTrace();
			}
		});

		new Thread(creatingReport).start();

	}


	public void createReportCollectionDataSource(){

		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izvestaja u toku.", rootPane.getScene().getWindow());
		Task<Void> createReport = new Task<Void>(){
			protected Void call() throws Exception {
				// If the value under "datas" is of another type, the cast fails and the task goes
				// to the failed handler.
				JRBeanCollectionDataSource datasource = new JRBeanCollectionDataSource((ObservableList) reportParameters.get("datas"));
				JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(path));
				JasperPrint jp = JasperFillManager.fillReport(report, reportParameters,datasource);

				// Passing false keeps the JVM running when the viewer window is closed; the viewer
				// is opened from the worker thread.
				JasperViewer.viewReport(jp,false);
				return null;
			}
		};

		createReport.setOnSucceeded(event -> {
			taskUpdateStage.close();
		});

		createReport.setOnFailed(event -> {
			taskUpdateStage.hide();
			controller.alert("Greška prilkom kreiranja izveštaja", "", rootPane.getScene().getWindow());
		});

		createReport.exceptionProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue != null) {
				newValue.printStackTrace();
			}
		});

		new Thread(createReport).start();

	}

}
