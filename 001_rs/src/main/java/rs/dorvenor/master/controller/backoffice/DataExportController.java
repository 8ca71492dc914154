/*
 * Exports sales detail rows for a chosen workday date range to a semicolon-separated file. init()
 * gives both date pickers a dd.MM.yyyy converter and sets them to today. export() asks for a
 * target file, runs one parameterised query bounded by the two picker values, and writes a header
 * plus one line per detail row. setScreenParent must run before init() or export(), because both
 * read settings, the bundle and the connection from the controller.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;

public class DataExportController implements ControlledScreen {

	ScreensController controller;

	/**
	 * Both pickers share this converter. A null date prints as an empty string, and null or empty
	 * text parses to null. Any other text must match day.month.four-digit-year exactly, or
	 * LocalDate.parse throws.
	 */
	StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

		@Override
		public String toString(LocalDate date) {
			if (date != null) {
				return dateFormatter.format(date);
			} else {
				return "";
			}
		}

		@Override
		public LocalDate fromString(String string) {
			if (string != null && !string.isEmpty()) {
				return LocalDate.parse(string, dateFormatter);
			} else {
				return null;
			}
		}
	};
	@FXML
	private DatePicker dateFrom;
	@FXML
	private DatePicker dateTo;
	@FXML
	private BorderPane reportPane;
	@FXML
	private BorderPane rootPane;

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void setParameter(Object parameter) {
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@Override
	public void init() {

		// When getVrstaPrograma() returns 4 or 0, the default stylesheets are replaced by the two
		// trgovina sheets; any other kind keeps what the FXML loaded.
		if (controller.getVrstaPrograma() == 4 ||
				controller.getVrstaPrograma() == 0) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/reportsTrgovina.css");
		}

		dateFrom.setConverter(converter);
		dateTo.setConverter(converter);
		dateFrom.setValue(LocalDate.now());
		dateTo.setValue(LocalDate.now());
	}

	@FXML
	private void export() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
		// showSaveDialog returns null on cancel, and the outer check then skips the whole export.
		File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());
		if (file != null && fileChooser.getSelectedExtensionFilter() != null
				&& fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
			List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();

			int extensionLength = 0;
			if (selectedExtension.contains("*.PDF") || selectedExtension.contains("*.CSV")) {
				extensionLength = 4;
			}
			if (selectedExtension.contains("*.XLSX") || selectedExtension.contains("*.DOCX")) {
				extensionLength = 5;
			}

			String nameWithoutExt = file.getName().substring(0, file.getName().length() - extensionLength);
			String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extensionLength);

			String pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);

			System.out.println(pathWithoutName);
			
			if (file != null) {
				String filePath = file.getAbsolutePath();
				if (!filePath.toUpperCase().endsWith(".CSV")) {
					filePath = filePath + ".xml";
				}
				// A detail row survives only if its document has type 3 and is not the parent in
				// any type 2 relationship. The left join leaves other rows with null document
				// columns, and the inner join to pointofsale then drops them. Both workday bounds
				// are inclusive. Grouping by DocumentDetailsID gives one line per detail even when
				// the product has several barcodes, and the query does not fix which barcode is
				// shown.
				String query = "select o.ObjectID, b.BarCode, dd.Quantity, "
						+ "dd.PriceWithDiscount, d.Number, DATE(d.Date) as Datum "
						+ "from documentdetails dd "
						// document select
						+ "left join document d on d.DocumentID = dd.DocumentID "
						+ "\t\t\t\t\tand d.DocumentTypeID = 3 "
						// skip documents that are parents in a type 2 relationship
						+ "\t\t\t\t\tand d.DocumentID not in (select dr.DocumentParentID  "
						+ "\t\t\t\t\t\t\t\t\t\t\tfrom documentrelationship dr  "
						+ "\t\t\t\t\t\t\t\t\t\t\twhere dr.RelationshipTypeID = 2) "
						+ "join pointofsale pos on pos.PointOfSaleID = d.PointOfSaleID\t"
						+ " join object o on o.ObjectID = pos.ObjectID "
				// workday date filters
				+ "join workday w on w.WorkDayID = d.WorkDayID "
						+ "\t\t\t\tand w.Date >=  ?"
						+ "\t\t\t\t\tand w.Date <= ? "
						+ "join product p on p.ProductID = dd.ProductID "
						+ "join barcode b on b.ProductID = p.ProductID\t" + " group by dd.DocumentDetailsID"
						+ " order by dd.DocumentDetailsID";

				PreparedStatement ps;
				try {
					ps = controller.getSettings().getConnection().prepareStatement(query);
					// Parameter 1 is the lower workday bound and parameter 2 the upper. Each comes
					// from the picker's LocalDate through Settings.fromLocalDate and is rebuilt as
					// a java.sql.Date from its getTime() value.
					ps.setDate(1, new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
					ps.setDate(2, new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
					ResultSet resultSet = ps.executeQuery();

					PrintWriter writer;
					// The writer creates or truncates the file in UTF-8. The header's six columns
					// match the six values appended for each row.
					writer = new PrintWriter(filePath, "UTF-8");
					writer.println( "SHOP;BARCODE;QUANTITY;PRICE;RECEIPTNUMBER;RECEIPTDATE");

					while (resultSet.next()) {

						StringBuilder sBuilder = new StringBuilder();
						// Quantity and price use the two-decimal format from Settings. The final
						// replace turns every comma in the whole line into a dot, barcode text
						// included, so a formatted "1,50" is written as "1.50". The receipt date
						// is written as day/month/year.
						writer.println(sBuilder.append(resultSet.getInt("ObjectID")).append(";")
								.append(resultSet.getString("BarCode")).append(";")
								.append(Settings.getNumberFormat(2, false).format(resultSet.getDouble("Quantity")))
								.append(";")
								.append(Settings.getNumberFormat(2, false).format(resultSet.getDouble("PriceWithDiscount")))
								.append(";").append(resultSet.getInt("Number")).append(";")
								.append(new SimpleDateFormat("dd/MM/yyyy").format(resultSet.getDate("Datum")))
								.toString().replace(",","."));
					}
					writer.close();

				} catch (SQLException | FileNotFoundException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
