/*
 * Writes sales rows to an .xlsx file as blocks, one per run of consecutive rows that share an
 * additional-field detail name. Each block is a bold name row, a bold header row, one data row per
 * model and a bold total row, and an empty row separates one block from the next. The constructor
 * builds the workbook and one bold style, and all row helpers write into that workbook with that
 * style. articleReportToExcel walks the list once, keeping a running row index and a running sum.
 * It then autosizes columns and writes and closes the workbook. Grouping follows list order, so a
 * name that comes back after another name starts a second block.
 */
package rs.dorvenor.backoffice.reports.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javafx.collections.ObservableList;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.backoffice.reports.models.AditionalFieldSalesReportModel;

public class AditionalFieldSalesReportExcelExport {


	/**
	 * Holds the one workbook that every sheet and style here belongs to; articleReportToExcel
	 * closes it after writing.
	 */
	private XSSFWorkbook articleWb = new XSSFWorkbook();
	/**
	 * A single bold style object, shared by every header, name and total cell.
	 */
	private XSSFCellStyle style;

	public AditionalFieldSalesReportExcelExport() {
		style = createStyle(articleWb);
	}

	public void articleReportToExcel(File file,
			ObservableList<AditionalFieldSalesReportModel> list) {
		// Running row index: each helper call takes the current value and then it is incremented.
		// For names A, A, B the rows are 0 name A, 1 header, 2 data, 3 data, 4 total A, 5 empty, 6
		// name B, 7 header, 8 data, 9 total B.
		int row = 0;
		double sum = 0;
		String aditionFieldDetail = "";
		XSSFSheet sheet = articleWb.createSheet("Prodaja po podgrupama");
		for (AditionalFieldSalesReportModel model : list) {
			
			// a new subgroup closes the previous one with its total and starts a new block
			if (!model.getAditionalFieldDetailName().equals(aditionFieldDetail)) {
				aditionFieldDetail = model.getAditionalFieldDetailName();
				// row is still 0 only when nothing has been written, so the first block gets no
				// total or spacer before it.
				if (row!=0) {
					// insertRowAndResetSum always returns 0, so this assignment starts the next
					// block's sum from zero.
					sum = insertRowAndResetSum(sheet, row++, sum);
					createEmptyRow(sheet, row++);
				}
				createAfdNameRow(sheet, row++, model);
				createHeader(sheet, row++);
				createDataRow(sheet, row++, model);
				sum += model.getValue();				
			} else {
				
				createDataRow(sheet, row++, model);
				sum += model.getValue();
				
			}
		}
		// Closes the last block. With an empty list this is the only row: a total of 0 at row 0.
		sum = insertRowAndResetSum(sheet, row++, sum);
		
		// Autosizes as many columns as row 0 has cells, so the count depends on what the first row
		// holds.
		adjustColumnWidth(sheet);


		try {

			// Any IOException here is printed and not rethrown, so the method returns normally
			// either way.
			FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
			articleWb.write(fileOutputStream);
			articleWb.close();
			fileOutputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void createHeader(XSSFSheet sheet, int row) {
		
		XSSFRow header = sheet.createRow(row);
		XSSFCell cell_0 = header.createCell(0);
		cell_0.setCellValue("Šifra proizvoda");
		cell_0.setCellStyle(style);

		XSSFCell cell_1 = header.createCell(1);
		cell_1.setCellValue("Naziv proizvoda");
		cell_1.setCellStyle(style);

		XSSFCell cell_2 = header.createCell(2);
		cell_2.setCellValue("Količina");
		cell_2.setCellStyle(style);
		
		XSSFCell cell_3 = header.createCell(3);
		cell_3.setCellValue("Cena");
		cell_3.setCellStyle(style);

		XSSFCell cell_4 = header.createCell(4);
		cell_4.setCellValue("Vrednost");
		cell_4.setCellStyle(style);
	}

	private void createEmptyRow(XSSFSheet sheet, int row) {
		sheet.createRow(row);
	}

	/**
	 * Column order matches createHeader: barcode, name, quantity, price, value. Data cells get no
	 * style.
	 */
	private void createDataRow(XSSFSheet sheet, int row,
			AditionalFieldSalesReportModel model) {
		
		XSSFRow dataRow = sheet.createRow(row);
		dataRow.createCell(0).setCellValue(model.getBarcode());
		dataRow.createCell(1).setCellValue(model.getProductName());
		dataRow.createCell(2).setCellValue(model.getQuantity());
		dataRow.createCell(3).setCellValue(model.getPrice());
		dataRow.createCell(4).setCellValue(model.getValue());
	}

	private void createAfdNameRow(XSSFSheet sheet, int row,
			AditionalFieldSalesReportModel model) {
		XSSFRow header = sheet.createRow(row);
		XSSFCell cell_0 = header.createCell(0);
		cell_0.setCellValue("Podgrupa:");
		cell_0.setCellStyle(style);
		XSSFCell cell_1 = header.createCell(1);
		cell_1.setCellValue(model.getAditionalFieldDetailName());
		cell_1.setCellStyle(style);

	}
	
	private void adjustColumnWidth(XSSFSheet sheet) {
		XSSFRow row = sheet.getRow(0);
		int colCount = row.getLastCellNum();
		for (int i = 0; i < colCount; i++) {
			sheet.autoSizeColumn(i);

		}
	}
	/**
	 * Puts the label under the price column and the sum under the value column.
	 */
	private double insertRowAndResetSum(XSSFSheet sheet, int row, double sum) {
		XSSFRow new_Row = sheet.createRow(row);
		XSSFCell cell_0 = new_Row.createCell(3);
		cell_0.setCellValue("Ukupno:");
		cell_0.setCellStyle(style);
		XSSFCell cell_1 = new_Row.createCell(4);
		cell_1.setCellValue(sum);
		cell_1.setCellStyle(style);
		return 0;
	}

	private static XSSFCellStyle createStyle(XSSFWorkbook wb) {
		XSSFFont font = wb.createFont();
		font.setBold(true);
		XSSFCellStyle style = wb.createCellStyle();
		style.setFont(font);
		return style;
	}
}
