/*
 * Builds, in code, a JasperReports design for an A4 portrait report titled Rezervacija that lists
 * products from documents of type 6. The build() method sets the page, a default style, five
 * String fields and an SQL query whose column labels match those fields. It then lays out a title
 * band, a column-header band with five labels and a detail band with five text fields placed under
 * those labels. The returned JasperDesign still has to be compiled and filled with a database
 * connection before it prints anything.
 */
package rs.dorvenor.backoffice.gui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class ReportBuilder {

	/**
	 * Creates a new design on every call, so a caller may change the returned object without
	 * affecting later calls. JRException can come from addStyle or addField, which reject a name
	 * already present in the design.
	 */
	public JasperDesign build() throws JRException {
		JasperDesign jasDes = new JasperDesign();
		jasDes.setName("Rezervacija");
		// 595 x 842 is A4 portrait in JasperReports units of 1/72 inch.
		jasDes.setPageWidth(595);
		jasDes.setPageHeight(842);

		// Margins and column
		jasDes.setLeftMargin(20);
		jasDes.setRightMargin(20);
		jasDes.setTopMargin(20);
		jasDes.setBottomMargin(20);
		// 555 = 595 - 20 - 20, the whole width between the margins. The widest column ends at 440
		// + 100 = 540, so every element fits inside it.
		jasDes.setColumnWidth(555);

		// Style
		JRDesignStyle mystyle = new JRDesignStyle();
		mystyle.setName("mystyle");
		// As the default style it also applies to elements that name no style, such as the title
		// and header labels, which still set size 22 themselves.
		mystyle.setDefault(true);
		mystyle.setFontName("Arial");
		mystyle.setFontSize((float) 22.0);
		mystyle.setPdfFontName("Helvetica");
		mystyle.setPdfEncoding("UTF-8");

		jasDes.addStyle(mystyle);

		// Each field name equals a column label in the select list (BarCode, Name, JM, Quantity,
		// PriceWithDiscount), because a result-set data source matches columns to fields by name.
		JRDesignField field1 = new JRDesignField();
		field1.setName("BarCode");
		field1.setValueClass(String.class);
		jasDes.addField(field1);

		JRDesignField field2 = new JRDesignField();
		field2.setName("Name");
		field2.setValueClass(String.class);
		jasDes.addField(field2);

		JRDesignField field3 = new JRDesignField();
		field3.setName("JM");
		field3.setValueClass(String.class);
		jasDes.addField(field3);

		JRDesignField field4 = new JRDesignField();
		field4.setName("Quantity");
		field4.setValueClass(String.class);
		jasDes.addField(field4);

		JRDesignField field5 = new JRDesignField();
		field5.setName("PriceWithDiscount");
		field5.setValueClass(String.class);
		jasDes.addField(field5);

		JRDesignQuery query = new JRDesignQuery();
		// Rows keep a document only if it is of type 6 and dated from a fixed start date up to
		// NOW(). The LEFT JOIN leaves d null for other rows, and the WHERE test d.DocumentTypeID =
		// 6 then drops them. Both point-of-sale tests begin with (-1 = -1), which is always true,
		// so they pass every row. Quantity is summed per name, code, price, discount and barcode,
		// so a product with two barcodes yields two rows.
		String querysString = "select \r\n" + "p.Name,\r\n" + "u.Name AS JM,\r\n" + "bc.BarCode, \r\n"
				+ "sum(dd.Quantity) AS Quantity, \r\n" + "dd.PriceWithDiscount\r\n" + "FROM documentdetails dd \r\n"
				+ "LEFT JOIN document d ON d.DocumentID = dd.DocumentID AND d.DocumentTypeID = 6 AND DATE(d.Date) >= '"
				+ "2019-06-18" + "' AND DATE(d.Date) <= NOW()\r\n" + "LEFT JOIN product p ON p.ProductID = dd.ProductID\r\n"
				+ "LEFT JOIN unit u ON u.UnitID = dd.UnitID\r\n"
				+ "LEFT JOIN barcode bc ON bc.ProductID = p.ProductID \r\n" + "WHERE ((  -1  "
				+ " = -1 ) OR ((SELECT ps.ObjectID FROM pointofsale ps WHERE ps.PointOfSaleID = d.PointOfSaleID) =  -1  "
				+ " )) \r\n" + "AND ((  -1 = -1 ) OR (d.PointOfSaleID =  -1   ))  \r\n" + "and d.DocumentTypeID = 6\r\n"
				+ "GROUP BY p.Name, p.Code, dd.Price, dd.Discount, bc.BarCodeID \r\n" + "ORDER BY p.ProductID ASC";
		query.setText(querysString);
		jasDes.setQuery(query);

		// Prints the whole query text to standard output on every call.
		System.out.println(querysString);
		// Title
		JRDesignBand titleBand = new JRDesignBand();
		// The title text sits at y 10 with height 30, ending at 40, which is inside this 50-high
		// band.
		titleBand.setHeight(50);

		JRDesignStaticText titleText = new JRDesignStaticText();
		titleText.setText("Rezervacija");
		titleText.setX(0);
		titleText.setY(10);
		// The width is 515 from x 0, so the title is centred within 0..515 and not across the full
		// 555 column.
		titleText.setWidth(515);
		titleText.setHeight(30);
		titleText.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		titleText.setFontSize((float) 22.0);

		titleBand.addElement(titleText);
		jasDes.setTitle(titleBand);

		// Header
		JRDesignBand headerBand = new JRDesignBand();
		headerBand.setHeight(60);

		// Header labels and detail fields use the same x and width per column (0/120, 120/120,
		// 240/100, 340/100, 440/100), which keeps each value directly under its label.
		JRDesignStaticText headerBarCode = new JRDesignStaticText();
		headerBarCode.setText("Bar Kod");
		headerBarCode.setX(0);
		headerBarCode.setY(10);
		headerBarCode.setWidth(120);
		headerBarCode.setHeight(30);
		headerBarCode.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		headerBarCode.setFontSize((float) 22.0);
		headerBand.addElement(headerBarCode);
		// setColumnHeader receives the same headerBand object after each addition. Because it is
		// one object, the header ends up with all five labels whichever call comes last.
		jasDes.setColumnHeader(headerBand);

		JRDesignStaticText headerName = new JRDesignStaticText();
		headerName.setText("Artikal");
		headerName.setX(120);
		headerName.setY(10);
		headerName.setWidth(120);
		headerName.setHeight(30);
		headerName.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		headerName.setFontSize((float) 22.0);
		headerBand.addElement(headerName);
		jasDes.setColumnHeader(headerBand);

		JRDesignStaticText headerJM = new JRDesignStaticText();
		headerJM.setText("JM");
		headerJM.setX(240);
		headerJM.setY(10);
		headerJM.setWidth(100);
		headerJM.setHeight(30);
		headerJM.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		headerJM.setFontSize((float) 22.0);
		headerBand.addElement(headerJM);
		jasDes.setColumnHeader(headerBand);

		JRDesignStaticText headerQuantity = new JRDesignStaticText();
		headerQuantity.setText("Kolicina");
		headerQuantity.setX(340);
		headerQuantity.setY(10);
		headerQuantity.setWidth(100);
		headerQuantity.setHeight(30);
		headerQuantity.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		headerQuantity.setFontSize((float) 22.0);
		headerBand.addElement(headerQuantity);
		jasDes.setColumnHeader(headerBand);

		JRDesignStaticText headerPrice = new JRDesignStaticText();
		headerPrice.setText("Cena");
		headerPrice.setX(440);
		headerPrice.setY(10);
		headerPrice.setWidth(100);
		headerPrice.setHeight(30);
		headerPrice.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		headerPrice.setFontSize((float) 22.0);
		headerBand.addElement(headerPrice);
		jasDes.setColumnHeader(headerBand);

		// detail Band
		JRDesignBand detailBand = new JRDesignBand();
		// The band is 60 high and each field spans y 10 to 40, so every query row takes 60 units
		// of page height.
		detailBand.setHeight(60);

		JRDesignExpression jrExpression = new JRDesignExpression();

		JRDesignTextField tf1 = new JRDesignTextField();
		// blankWhenNull prints an empty cell when a LEFT JOIN leaves a column null, for example a
		// product with no barcode row.
		tf1.setBlankWhenNull(true);
		tf1.setX(0);
		tf1.setY(10);
		tf1.setWidth(120);
		tf1.setHeight(30);
		tf1.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		// The shared style makes values print in Arial at size 22, and in Helvetica in PDF output.
		tf1.setStyle(mystyle);

		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{BarCode}");
		tf1.setExpression(jrExpression);

		detailBand.addElement(tf1);

		JRDesignTextField tf2 = new JRDesignTextField();
		tf2.setBlankWhenNull(true);
		tf2.setX(120);
		tf2.setY(10);
		tf2.setWidth(120);
		tf2.setHeight(30);
		tf2.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		tf2.setStyle(mystyle);

		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{Name}");
		tf2.setExpression(jrExpression);

		detailBand.addElement(tf2);

		JRDesignTextField tf3 = new JRDesignTextField();
		tf3.setBlankWhenNull(true);
		tf3.setX(240);
		tf3.setY(10);
		tf3.setWidth(100);
		tf3.setHeight(30);
		// The last three columns align right, unlike barcode and name, so their values line up on
		// the right edge of the column.
		tf3.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		tf3.setStyle(mystyle);

		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{JM}");
		tf3.setExpression(jrExpression);

		detailBand.addElement(tf3);

		JRDesignTextField tf4 = new JRDesignTextField();
		tf4.setBlankWhenNull(true);
		tf4.setX(340);
		tf4.setY(10);
		tf4.setWidth(100);
		tf4.setHeight(30);
		tf4.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		tf4.setStyle(mystyle);

		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{Quantity}");
		tf4.setExpression(jrExpression);

		detailBand.addElement(tf4);

		JRDesignTextField tf5 = new JRDesignTextField();
		tf5.setBlankWhenNull(true);
		tf5.setX(440);
		tf5.setY(10);
		tf5.setWidth(100);
		tf5.setHeight(30);
		tf5.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		tf5.setStyle(mystyle);

		jrExpression = new JRDesignExpression();
		jrExpression.setText("$F{PriceWithDiscount}");
		tf5.setExpression(jrExpression);

		detailBand.addElement(tf5);

		((JRDesignSection) jasDes.getDetailSection()).addBand(detailBand);

		return jasDes;
	}
}
