/*
 * Builds a JavaFX preview around one JasperPrint: the constructors assemble the tool bar and
 * scroll area, and showPage redraws the visible pages whenever the index or zoom changes. setZoom
 * and the paging buttons both end in showPage. Printing runs on a daemon thread. Saving goes
 * through a FileChooser: export picks the format from the file's extension, and saveProducts
 * writes the product list with Apache POI. Failures end in error, which uses the controller's
 * alert when a controller is set and the fading tool bar message otherwise.
 */
package rs.dorvenor.print;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

import rs.dorvenor.jasper.jasperviewerfx.WarningToast;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

/**
 * Print preview of a filled report, shown by the print preview dialog: a tool bar (print, save as
 * PDF, Excel or Word, page paging, zoom) over the report's pages drawn as images. Given the list of
 * products a sales report was made from, it also saves that list as an Excel table.
 */
public class JRPrintPreviewPane extends BorderPane {

	private JasperPrint jasperPrint;
	private ScreensController controller;
	/**
	 * Null unless the three-argument constructor gets a list; the Excel products button is shown
	 * only when it is non-null.
	 */
	private ObservableList<Product> productList;
	/** All pages one below the other instead of one page at a time. */
	private boolean allPages;
	/**
	 * Zero-based index of the shown page; it is set only through showPage's clamp.
	 */
	private int pageIndex = 0;
	/**
	 * The scale passed to page rendering; it starts at 1.25 and setZoom keeps it between 0.25 and
	 * 4.
	 */
	private float zoom = 1.25f;
	private VBox pages = new VBox(10);
	private Label lblPage = new Label();
	private Label lblMessage = new Label();
	private Button btnExcelProducts = new Button("Excel artikli");

	public JRPrintPreviewPane(JasperPrint jasperPrint) {
		this(jasperPrint, false);
	}

	/**
	 * The main constructor first hides the Excel button; only afterwards is it shown again if a
	 * product list was given.
	 */
	public JRPrintPreviewPane(JasperPrint jasperPrint, ScreensController controller, ObservableList<Product> productList) {
		this(jasperPrint, false);
		this.controller = controller;
		this.productList = productList;
		btnExcelProducts.setVisible(productList != null);
		btnExcelProducts.setManaged(productList != null);
	}

	/**
	 * Both public constructors pass false, so the all-pages form is reached only through this
	 * protected constructor.
	 */
	protected JRPrintPreviewPane(JasperPrint jasperPrint, boolean allPages) {
		this.jasperPrint = jasperPrint;
		this.allPages = allPages;
		getStyleClass().add("printPreview");
		setPrefSize(900, 700);

		Button btnPrint = new Button("Štampaj");
		btnPrint.setOnAction(e -> print());
		Button btnSave = new Button("Sačuvaj");
		btnSave.setOnAction(e -> save());
		btnExcelProducts.setOnAction(e -> saveProducts());
		btnExcelProducts.setVisible(false);
		btnExcelProducts.setManaged(false);
		Button btnFirst = new Button("|<");
		btnFirst.setOnAction(e -> showPage(0));
		Button btnPrevious = new Button("<");
		// Out-of-range targets are clamped by showPage, so < on the first page just redraws page
		// 0.
		btnPrevious.setOnAction(e -> showPage(pageIndex - 1));
		Button btnNext = new Button(">");
		btnNext.setOnAction(e -> showPage(pageIndex + 1));
		Button btnLast = new Button(">|");
		// With an empty report this asks for page -1, which showPage clamps to 0.
		btnLast.setOnAction(e -> showPage(pageCount() - 1));
		Button btnZoomIn = new Button("+");
		// Each step scales by 1.25: from 1.25, one + gives 1.5625 and one - gives 1.0; setZoom
		// caps the result.
		btnZoomIn.setOnAction(e -> setZoom(zoom * 1.25f));
		Button btnZoomOut = new Button("-");
		btnZoomOut.setOnAction(e -> setZoom(zoom / 1.25f));
		HBox toolBar = new HBox(6, btnPrint, btnSave, btnExcelProducts, btnFirst, btnPrevious, lblPage, btnNext, btnLast,
				btnZoomOut, btnZoomIn, lblMessage);
		toolBar.setAlignment(Pos.CENTER_LEFT);
		toolBar.setPadding(new Insets(6));
		for (Button b : new Button[] { btnFirst, btnPrevious, btnNext, btnLast }) {
			b.setVisible(!allPages);
			b.setManaged(!allPages);
		}
		setTop(toolBar);

		pages.setAlignment(Pos.TOP_CENTER);
		pages.setPadding(new Insets(10));
		pages.setStyle("-fx-background-color: #808080;");
		ScrollPane scrollPane = new ScrollPane(pages);
		scrollPane.setFitToWidth(true);
		setCenter(scrollPane);
		showPage(0);
	}

	public JasperPrint getJasperPrint() {
		return jasperPrint;
	}

	public ScreensController getController() {
		return controller;
	}

	/** Controller of the program; when set, failures are reported through its alert dialog. */
	public void setController(ScreensController controller) {
		this.controller = controller;
	}

	public int pageCount() {
		return jasperPrint == null ? 0 : jasperPrint.getPages().size();
	}

	/** Shows the page at the index (kept within the report), or all pages in the all-pages form. */
	public void showPage(int index) {
		// Clamping example: with 3 pages, 5 becomes 2 and -1 becomes 0; with no pages the upper
		// bound is -1, so the index ends at 0.
		pageIndex = Math.max(0, Math.min(index, pageCount() - 1));
		// Old images are removed before drawing, so an empty report leaves only the label text.
		pages.getChildren().clear();
		if (pageCount() == 0) {
			lblPage.setText("Izveštaj nema strana");
			return;
		}
		try {
			int from = allPages ? 0 : pageIndex;
			int to = allPages ? pageCount() - 1 : pageIndex;
			for (int i = from; i <= to; i++) {
				// Each call renders the page anew at the current zoom; nothing is cached between
				// redraws.
				BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, i, zoom);
				ImageView view = new ImageView(SwingFXUtils.toFXImage(image, null));
				view.setStyle("-fx-effect: dropshadow(gaussian, black, 6, 0, 2, 2);");
				pages.getChildren().add(view);
			}
			lblPage.setText(allPages ? pageCount() + " str." : (pageIndex + 1) + " / " + pageCount());
		} catch (JRException e) {
			e.printStackTrace();
			// Pages drawn before the failure stay in view, and the label carries the error text.
			lblPage.setText("Greška: " + e.getMessage());
		}
	}

	public void setZoom(float zoom) {
		// Between a quarter and four times the report's size.
		this.zoom = Math.max(0.25f, Math.min(zoom, 4f));
		showPage(pageIndex);
	}

	/** Prints through the system print dialog, off the JavaFX thread. */
	public void print() {
		// printReport with the dialog flag waits for the user, so it runs on its own daemon
		// thread, which does not keep the JVM alive on exit.
		Thread thread = new Thread(() -> {
			try {
				JasperPrintManager.printReport(jasperPrint, true);
			} catch (JRException e) {
				e.printStackTrace();
				// Switches back to the JavaFX thread, since error changes controls or opens an
				// alert.
				Platform.runLater(() -> error("Štampa nije uspela: " + e.getMessage()));
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Saves the report as PDF, Excel (xlsx) or Word (docx), by the chosen file type. */
	public void save() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Sačuvaj izveštaj");
		fileChooser.setInitialFileName(jasperPrint.getName() == null ? "izvestaj" : jasperPrint.getName());
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"),
				new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"),
				new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
		File file = fileChooser.showSaveDialog(window());
		if (file == null) {
			return;
		}
		// Takes the chosen filter's first pattern, e.g. "*.xlsx", and drops its asterisk to give
		// ".xlsx"; with no filter selected, PDF is assumed.
		String ext = fileChooser.getSelectedExtensionFilter() == null ? "*.pdf"
				: fileChooser.getSelectedExtensionFilter().getExtensions().get(0);
		// The extension is appended only when missing, and export then goes by the name: typing
		// "a.docx" under the PDF filter yields "a.docx.pdf", written as PDF.
		file = withExtension(file, ext.substring(1));
		try {
			export(file);
			message("Sačuvano: " + file.getName());
		} catch (Exception e) {
			e.printStackTrace();
			error("Snimanje nije uspelo: " + e.getMessage());
		}
	}

	/** Writes the report to the file, in the format its extension (.pdf, .xlsx, .docx) names. */
	public void export(File file) throws JRException {
		// Lower-cased so ".XLSX" matches; any name that is neither xlsx nor docx is written as
		// PDF.
		String name = file.getName().toLowerCase();
		if (name.endsWith(".xlsx")) {
			JRXlsxExporter exporter = new JRXlsxExporter();
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
			exporter.exportReport();
		} else if (name.endsWith(".docx")) {
			JRDocxExporter exporter = new JRDocxExporter();
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
			exporter.exportReport();
		} else {
			JasperExportManager.exportReportToPdfFile(jasperPrint, file.getAbsolutePath());
		}
	}

	/** Saves the report's products (code, name, barcode, quantity, price, discount, value) as xlsx. */
	public void saveProducts() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Sačuvaj artikle");
		fileChooser.setInitialFileName("artikli.xlsx");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
		File file = fileChooser.showSaveDialog(window());
		if (file == null) {
			return;
		}
		file = withExtension(file, ".xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Artikli");
			String[] header = { "Šifra", "Naziv", "Barkod", "Količina", "Cena", "Popust", "Vrednost" };
			// The header goes in row 0, then one product per row from row 1 on, in the header's
			// column order.
			Row row = sheet.createRow(0);
			for (int i = 0; i < header.length; i++) {
				row.createCell(i).setCellValue(header[i]);
			}
			int r = 1;
			for (Product p : productList) {
				row = sheet.createRow(r++);
				row.createCell(0).setCellValue(p.getCode());
				row.createCell(1).setCellValue(p.getName());
				row.createCell(2).setCellValue(p.getBarcodeLast());
				row.createCell(3).setCellValue(p.getStock());
				row.createCell(4).setCellValue(p.getPrice());
				row.createCell(5).setCellValue(p.getDiscount());
				// Value is stock times price; the discount column is written but does not enter
				// it.
				row.createCell(6).setCellValue(p.getStock() * p.getPrice());
			}
			for (int i = 0; i < header.length; i++) {
				sheet.autoSizeColumn(i);
			}
			workbook.write(out);
			message("Sačuvano: " + file.getName());
		} catch (Exception e) {
			e.printStackTrace();
			error("Snimanje nije uspelo: " + e.getMessage());
		}
	}

	private static File withExtension(File file, String extension) {
		return file.getName().toLowerCase().endsWith(extension) ? file : new File(file.getPath() + extension);
	}

	private Window window() {
		// Null while the pane is not in a scene; the dialogs then open without an owner window.
		return getScene() == null ? null : getScene().getWindow();
	}

	private void error(String text) {
		// With a controller the text goes to its alert dialog; without one it only appears briefly
		// in the tool bar.
		if (controller != null) {
			controller.alert("Greška", text, window());
		} else {
			message(text);
		}
	}

	/** Shows a message in the tool bar that fades away. */
	private void message(String text) {
		lblMessage.setText(text);
		WarningToast toast = new WarningToast();
		// The label's opacity follows the toast task's progress while the task runs on its own
		// daemon thread; on success the binding is removed and the text cleared.
		lblMessage.opacityProperty().bind(toast.progressProperty());
		toast.setOnSucceeded(e -> {
			lblMessage.opacityProperty().unbind();
			lblMessage.setText("");
		});
		Thread thread = new Thread(toast);
		thread.setDaemon(true);
		thread.start();
	}
}
