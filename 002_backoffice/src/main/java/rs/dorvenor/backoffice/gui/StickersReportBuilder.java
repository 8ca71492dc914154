/*
 * Builds a JasperReports design that prints stickers as a grid of columns, one detail band per
 * sticker. Callers first set page size, column count, width, spacing, sticker height and margins
 * through the setters, then call build(). build() copies those stored values into a new design,
 * declares eight fields and places bordered text fields inside the band. Page width, page height,
 * column width and column spacing are multiplied by PIXEL when set and then truncated to int.
 * Margins, sticker height and column count are stored exactly as passed.
 */
package rs.dorvenor.backoffice.gui;

import java.awt.Color;
import java.util.UUID;

import javafx.collections.ObservableList;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.LineStyleEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;

import rs.dorvenor.master.dal.StampaStikera;

public class StickersReportBuilder {

	static final String PAGE_FORMAT = "A4";
	/**
	 * Scale factor used by the setters. For example, setPageWidth(210) stores (int)(210 *
	 * 3.7795...) = (int) 793.70 = 793, and setPageHeight(297) stores 1122.
	 */
	static final double PIXEL = 3.77952755905511;
	static final double PIXEL1 = 1d;

	/**
	 * These fields start at 0 and build() copies whatever they hold, so each needed setter has to
	 * run before build().
	 */
	private int pageWidth;
	private int pageHeight;
	private int stickerHeight;
	private int columnCount;
	private int columnWidth;
	private int columnSpacing;
	private int leftMargin;
	private int rightMargin;
	private int topMargin;
	private int bottomMargin;
	
	ObservableList<StampaStikera> dataList;


	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		// The cast truncates, so the fraction is lost: an input of 100 gives 377.95, which is
		// stored as 377.
		this.pageWidth = (int) (pageWidth * PIXEL);
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = (int) (pageHeight * PIXEL);
	}

	public int getStickerHeight() {
		return stickerHeight;
	}

	public void setStickerHeight(int stickerHeight) {
		// Stored unscaled and used as the detail band height, in the same units as the element
		// coordinates inside the band.
		this.stickerHeight = stickerHeight;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public int getColumnWidth() {
		// Returns the scaled value, like the page size getters.
		return columnWidth;
	}

	/**
	 * JasperReports checks at compile time that columns, spacing and margins fit the page width.
	 * For example, 3 columns of 60 (226 each) with spacing 2 (7) need 3*226 + 2*7 = 692, plus
	 * margins of 10 + 10 gives 712, which is within a page width of 793.
	 */
	public void setColumnWidth(int columnWidth) {
		// Multiplies like the page setters, so the stored width is in the same unit as the page
		// size.
		this.columnWidth = (int) (columnWidth * PIXEL);
	}

	public int getColumnSpacing() {
		return  columnSpacing;
	}

	public void setColumnSpacing(int columnSpacing) {
		// Scaled like the column width, so setColumnSpacing(2) stores (int) 7.56 = 7.
		this.columnSpacing = (int)(columnSpacing * PIXEL);
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int leftMargin) {
		// Unlike the size setters, this keeps the value unscaled: setLeftMargin(10) stores 10,
		// while setColumnSpacing(10) would store 37. The same holds for the other three margins.
		this.leftMargin = leftMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public ObservableList<StampaStikera> getDataList() {
		return dataList;
	}

	public void setDataList(ObservableList<StampaStikera> dataList) {
		this.dataList = dataList;
	}

	/**
	 * Each call creates a new design from the current field values, so setter calls made after
	 * build() affect only later designs.
	 */
	public JasperDesign build() throws JRException {
		// Create jasper Design
		JasperDesign design = null;

		// Page dimensions come from the setters of this class, already converted to pixels
		design = new JasperDesign();
		design.setName("Stikeri");
		design.setPageWidth(pageWidth);
		design.setPageHeight(pageHeight);
		design.setColumnCount(columnCount);
		design.setColumnWidth(columnWidth);
		design.setColumnSpacing(columnSpacing);
		design.setLeftMargin(leftMargin);
		design.setRightMargin(rightMargin);
		design.setTopMargin(topMargin);
		design.setBottomMargin(bottomMargin);
		design.setOrientation(OrientationEnum.PORTRAIT);
		// HORIZONTAL print order fills a row of columns from left to right before starting the
		// next row, so consecutive records become neighbouring stickers across the page.
		design.setPrintOrder(PrintOrderEnum.HORIZONTAL);

		// Style
		JRDesignStyle mystyle = new JRDesignStyle();
		mystyle.setName("mystyle");
		mystyle.setDefault(true);
		mystyle.setFontName("Arial");
		// Elements below set their own font sizes (4.23, 9, 8, 6), and these override the 22
		// defined here.
		mystyle.setFontSize((float) 22.0);
		mystyle.setPdfFontName("Helvetica");
		mystyle.setPdfEncoding("UTF-8");

		design.addStyle(mystyle);

		// Fields of the sticker data
		JRDesignField field1 = new JRDesignField();
		// The $F{...} expressions below refer to these names, and the data source has to supply
		// values of the declared types: Integer for priceInt and Double for priceDecimal and
		// quantity.
		field1.setName("personName");
		field1.setValueClass(String.class);
		design.addField(field1);

		JRDesignField field2 = new JRDesignField();
		field2.setName("productName");
		field2.setValueClass(String.class);
		design.addField(field2);

		JRDesignField field3 = new JRDesignField();
		field3.setName("code");
		field3.setValueClass(String.class);
		design.addField(field3);

		JRDesignField field4 = new JRDesignField();
		field4.setName("barCode");
		field4.setValueClass(String.class);
		design.addField(field4);

		JRDesignField field5 = new JRDesignField();
		field5.setName("priceInt");
		field5.setValueClass(Integer.class);
		design.addField(field5);

		JRDesignField field6 = new JRDesignField();
		field6.setName("priceDecimal");
		field6.setValueClass(Double.class);
		design.addField(field6);


		JRDesignField field7 = new JRDesignField();
		field7.setName("unitCode");
		field7.setValueClass(String.class);
		design.addField(field7);


		JRDesignField field8 = new JRDesignField();
		field8.setName("quantity");
		field8.setValueClass(Double.class);
		design.addField(field8);

		// detail Band
		// Element positions inside the band are set with setX and setY
		JRDesignBand detailBand = new JRDesignBand();
		// Each sticker is stickerHeight units tall, and each row of the grid moves down by this
		// amount.
		detailBand.setHeight(stickerHeight);
		// STRETCH lets the band split across a page only in content that grows beyond its declared
		// height.
		detailBand.setSplitType(SplitTypeEnum.STRETCH);

		JRDesignExpression jrExpression = new JRDesignExpression();

		// Framed box without expression
		JRDesignTextField tf = new JRDesignTextField();
		// blankWhenNull leaves this field without text, so only its four pens draw, giving a frame
		// over x 2 to 36 and y 2 to 19.
		tf.setBlankWhenNull(true);
		tf.setX(2);
		tf.setY(2);
		tf.setWidth(34);
		tf.setHeight(17);
		// Fixed UUIDs give each element the same identity on every build, and each of the seven
		// elements uses a different value.
		tf.setUUID(UUID.fromString("38400000-8cf0-11bd-b23e-10b96e4ef00d"));
		JRLineBox box = tf.getLineBox();
		// The same width is used for the price divider and the product-name borders.
		float stroke = (float)0.26458332d;
		box.getTopPen().setLineWidth(stroke);
		box.getLeftPen().setLineWidth(stroke);
		box.getBottomPen().setLineWidth(stroke);
		box.getRightPen().setLineWidth(stroke);
		detailBand.addElement(tf);


		// Price int
		JRDesignTextField tfPriceInt = new JRDesignTextField();
		tfPriceInt.setX(18);
		tfPriceInt.setY(5);
		tfPriceInt.setWidth(14);
		tfPriceInt.setHeight(14);
		tfPriceInt.setFontSize(new Float(4.233333333333342));
		tfPriceInt.setFontName("SansSerif");
		tfPriceInt.setUUID(UUID.fromString("c9d080e2-a464-4789-b19f-7d50a4fa9ddf"));
		box = tfPriceInt.getLineBox();
		// Only the left pen is set, which draws a vertical line at x 18 inside the frame.
		box.getLeftPen().setLineWidth(0.26458332F);
		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{priceInt}");
		tfPriceInt.setExpression(jrExpression);
		detailBand.addElement(tfPriceInt);

		//Product Name
		JRDesignTextField tfProductName = new JRDesignTextField();
		tfProductName.setX(10);
		tfProductName.setY(8);
		tfProductName.setWidth(130);
		tfProductName.setHeight(12);
		tfProductName.setFontSize(new Float(9.0));
		tfProductName.setFontName("SansSerif");
		tfProductName.getFont().setBold(true);
		tfProductName.setUUID(UUID.fromString("1e44d444-f9b5-4dfd-8152-656e20fdf48c"));
		box = tfProductName.getLineBox();

		// All three drawn sides of the product-name box use black.
		Color color = Color.decode("#000000");
		float lineWidth = (float)0.26458332d;
		box.getTopPen().setLineWidth(lineWidth);
		box.getTopPen().setLineStyle(LineStyleEnum.SOLID);
		box.getTopPen().setLineColor(color);

		// A zero left width leaves the product-name box open on its left, while the top, bottom
		// and right sides get the thin line.
		box.getLeftPen().setLineWidth(0f);
		box.getLeftPen().setLineStyle(LineStyleEnum.SOLID);
		box.getLeftPen().setLineColor(color);

		box.getBottomPen().setLineWidth(lineWidth);
		box.getBottomPen().setLineStyle(LineStyleEnum.SOLID);
		box.getBottomPen().setLineColor(color);

		box.getRightPen().setLineWidth(lineWidth);
		box.getRightPen().setLineStyle(LineStyleEnum.SOLID);
		box.getRightPen().setLineColor(color);

		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{productName}");
		tfProductName.setExpression(jrExpression);
		detailBand.addElement(tfProductName);


		// Code
		JRDesignTextField tfCode = new JRDesignTextField();
		tfCode.setBlankWhenNull(true);
		tfCode.setX(2);
		tfCode.setY(8);
		tfCode.setWidth(60);
		tfCode.setHeight(12);
		tfCode.setFontSize(new Float(8.0));
		tfCode.setFontName("SansSerif");
		// Bold is set on the element's own font object, so it applies to this field only.
		tfCode.getFont().setBold(true);
		tfCode.setUUID(UUID.fromString("0588f742-336f-470e-a2f6-36a5bc5bc2b0"));
		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{code}");
		tfCode.setExpression(jrExpression);
		detailBand.addElement(tfCode);


		//DIN
		JRDesignTextField tfDIN = new JRDesignTextField();
		// tfDIN and tfUnitCode occupy the same 14 x 12 rectangle at (33,11). tfDIN has no
		// expression, and only tfUnitCode binds a field.
		tfDIN.setX(33);
		tfDIN.setY(11);
		tfDIN.setWidth(14);
		tfDIN.setHeight(12);
		tfDIN.setFontSize(new Float(6.0));
		tfDIN.setFontName("SansSerif");
		tfDIN.setUUID(UUID.fromString("120b0b95-2c99-4348-aeac-e9067cc340b6"));
		detailBand.addElement(tfDIN);

		//Unit Code
		JRDesignTextField tfUnitCode = new JRDesignTextField();
		tfUnitCode.setX(33);
		tfUnitCode.setY(11);
		tfUnitCode.setWidth(14);
		tfUnitCode.setHeight(12);
		tfUnitCode.setFontSize(new Float(6.0));
		tfUnitCode.setFontName("SansSerif");
		tfUnitCode.setUUID(UUID.fromString("a7a1c1e6-1342-43cd-a766-655b245ace7f"));
		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{unitCode}");
		tfUnitCode.setExpression(jrExpression);
		detailBand.addElement(tfUnitCode);

		// Preduzece
		JRDesignTextField tfPreduzece = new JRDesignTextField();
		// Uses the same width and bold size 8 as the code field, but starts 3 units higher (y 5
		// against y 8). Its text is personName.
		tfPreduzece.setX(2);
		tfPreduzece.setY(5);
		tfPreduzece.setWidth(60);
		tfPreduzece.setHeight(12);
		tfPreduzece.setFontSize(new Float(8.0));
		tfPreduzece.setFontName("SansSerif");
		tfPreduzece.getFont().setBold(true);
		tfPreduzece.setUUID(UUID.fromString("3809dce2-5cc0-44c1-9c9b-31e61ca0bbfb"));
		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{personName}");
		tfPreduzece.setExpression(jrExpression);
		detailBand.addElement(tfPreduzece);

		((JRDesignSection)design.getDetailSection()).addBand(detailBand);

		return design;
	}

}
