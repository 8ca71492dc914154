/*
 * Lets the user pick a date range and passes it to WorkDay.deleteByDate, then shows a confirmation
 * alert. The ScreensController must be set through setScreenParent before init runs, because init
 * reads it for the program kind and the database connection. That connection is kept in a field
 * and used later by actionPeriodicni.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;

public class WorkDayController implements ControlledScreen {
	ScreensController controller;
	Connection connection;

	@FXML
	private BorderPane rootPane;
	@FXML
	private DatePicker dpDateOd;
	@FXML
	private DatePicker dpDateDo;

	public WorkDayController() {
	}

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void init() {
		// For program kinds 4, 0 and 6, the default stylesheets are replaced with the trgovina
		// backoffice stylesheet.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		// Both pickers start on today, so the default range covers a single day.
		dpDateOd.setValue(Settings.fromDate(new Date()));
		dpDateDo.setValue(Settings.fromDate(new Date()));
		
		connection = controller.getSettings().getConnection();
	}

	@Override
	public void setParameter(Object parameter) {
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@FXML
	public void actionPeriodicni(ActionEvent event) {
		LocalDate from = dpDateOd.getValue();
		LocalDate to = dpDateDo.getValue();
		System.out.println(from);
		System.out.println(to);

		// The connection taken in init is passed here, so this handler works only after init has
		// run.
		WorkDay.deleteByDate(from, to, connection, controller);
		
		controller.alert("Kraj dana", "Sredjeni podaci", null);

	}

}
