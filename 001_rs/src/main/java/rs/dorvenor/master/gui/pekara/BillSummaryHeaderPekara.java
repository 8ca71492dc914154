/*
 * Builds the single-row header of a bill summary grid: product, one column per additional field,
 * quantity, price and total, then an unlabeled 10-pixel spacer. Constraints and labels are added
 * in matching order, so the i-th label lands in the i-th column, and every column but the spacer
 * may grow to share extra width.
 */
package rs.dorvenor.master.gui.pekara;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import rs.dorvenor.master.dal.product.AditionalField;

public class BillSummaryHeaderPekara extends GridPane {

	/**
	 * Shared by all instances: row height and the minimum and preferred widths of the fixed
	 * columns; additional-field columns reuse kolicinaWidth.
	 */
	private static int height = 25;
	private static int artikalWidth = 160;
	private static int kolicinaWidth = 50;
	private static int cenaWidth = 70;
	private static int ukupnoWidth = 100;

	public BillSummaryHeaderPekara(ArrayList<AditionalField> aditionalColNames){
		//Setuj GridPane zaglavlja
		this.setMinHeight(height+5);
		// Min, preferred and max all equal height+5 = 30, pinning the header at 30 pixels around a
		// 24-pixel row.
		this.setPrefHeight(height+5);
		this.setMaxHeight(height+5);
		this.getStyleClass().add("billSummaryHeader");
		this.getStyleClass().add("borderBottom");
		//Napravi kolone
		ColumnConstraints artikal = new ColumnConstraints(artikalWidth, artikalWidth, Double.MAX_VALUE);
		artikal.setFillWidth(true);
		artikal.setHgrow(Priority.ALWAYS);
		ColumnConstraints kolicina = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
		kolicina.setHgrow(Priority.ALWAYS);
		ColumnConstraints cena = new ColumnConstraints(cenaWidth, cenaWidth, Double.MAX_VALUE);
		cena.setHgrow(Priority.ALWAYS);
		ColumnConstraints ukupno = new ColumnConstraints(ukupnoWidth, ukupnoWidth, Double.MAX_VALUE);
		ukupno.setHgrow(Priority.ALWAYS);
		// Spacer column fixed at 10 pixels that never grows; it gets no label.
		ColumnConstraints columnLast = new ColumnConstraints(10, 10, 10);
		columnLast.setHgrow(Priority.NEVER);
		this.getColumnConstraints().addAll(artikal);

		// One constraint per additional field, in list order, between the product and quantity
		// columns; an empty list gives just five columns.
		for(AditionalField aditionalField:aditionalColNames){
			ColumnConstraints aditionalCol = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
			aditionalCol.setHgrow(Priority.ALWAYS);
			this.getColumnConstraints().add(aditionalCol);
		}


		// With two additional fields this yields seven columns, minimum total width
		// 160+50+50+50+70+100+10 = 490 pixels.
		this.getColumnConstraints().addAll(kolicina, cena, ukupno, columnLast);
		//Napravi red
		RowConstraints row1 = new RowConstraints(height-1, height-1, height-1);
		row1.setVgrow(Priority.ALWAYS);
		row1.setValignment(VPos.CENTER);
		this.getRowConstraints().add(row1);
		//Napravi header labele
		Label lArtikal = new Label("Artikal");
		lArtikal.getStyleClass().add("billSummaryHeaderLabel");
		lArtikal.setAlignment(Pos.CENTER_LEFT);
		// Each label's min and preferred widths match its column's, and max width is unbounded so
		// it fills the column as it grows.
		lArtikal.setMinWidth(artikalWidth);
		lArtikal.setPrefWidth(artikalWidth);
		lArtikal.setMaxWidth(Double.MAX_VALUE);
		lArtikal.setMinHeight(height);
		lArtikal.setPrefHeight(height);
		lArtikal.setMaxHeight(height);

		Label lKolicina = new Label("Količina");
		lKolicina.getStyleClass().add("billSummaryHeaderLabel");
		lKolicina.setAlignment(Pos.CENTER_RIGHT);
		lKolicina.setMinWidth(kolicinaWidth);
		lKolicina.setPrefWidth(kolicinaWidth);
		lKolicina.setMaxWidth(Double.MAX_VALUE);
		lKolicina.setMinHeight(height);
		lKolicina.setPrefHeight(height);
		lKolicina.setMaxHeight(height);

		Label lCena = new Label("Cena");
		lCena.getStyleClass().add("billSummaryHeaderLabel");
		lCena.setAlignment(Pos.CENTER_RIGHT);
		lCena.setMinWidth(cenaWidth);
		lCena.setPrefWidth(cenaWidth);
		lCena.setMaxWidth(Double.MAX_VALUE);
		lCena.setMinHeight(height);
		lCena.setPrefHeight(height);
		lCena.setMaxHeight(height);

		Label lUkupno = new Label("Ukupno");
		lUkupno.getStyleClass().add("billSummaryHeaderLabel");
		// The 35-pixel right padding pulls the right-aligned text away from the column's right
		// edge.
		lUkupno.setPadding(new Insets(0,35,0,0));
		lUkupno.setAlignment(Pos.CENTER_RIGHT);
		lUkupno.setMinWidth(ukupnoWidth);
		lUkupno.setPrefWidth(ukupnoWidth);
		lUkupno.setMaxWidth(Double.MAX_VALUE);
		lUkupno.setMinHeight(height);
		lUkupno.setPrefHeight(height);
		lUkupno.setMaxHeight(height);

		int indexKolone = 0;

		this.add(lArtikal, indexKolone++, 0);

		for(AditionalField aditionalField:aditionalColNames){
			Label lAditionalCol = new Label(aditionalField.getName());
			lAditionalCol.getStyleClass().add("billSummaryHeaderLabel");
			// Additional-field names are left-aligned with 15 pixels of left padding, unlike the
			// right-aligned numeric headers.
			lAditionalCol.setPadding(new Insets(0,0,0,15));
			lAditionalCol.setAlignment(Pos.CENTER_LEFT);
			lAditionalCol.setMinWidth(kolicinaWidth);
			lAditionalCol.setPrefWidth(kolicinaWidth);
			lAditionalCol.setMaxWidth(Double.MAX_VALUE);
			lAditionalCol.setMinHeight(height);
			lAditionalCol.setPrefHeight(height);
			lAditionalCol.setMaxHeight(height);

			this.add(lAditionalCol, indexKolone++, 0);
		}

		// With n fields these take columns n+1 to n+3, leaving column n+4 as the empty spacer.
		this.add(lKolicina, indexKolone++, 0);
		this.add(lCena, indexKolone++, 0);
		this.add(lUkupno, indexKolone++, 0);	}
}
