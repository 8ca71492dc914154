/*
 * Builds the fixed-height, one-row header of a bill summary as a GridPane of labels: Šifra,
 * Artikal, one label per additional field, Količina, Popust, Cena, Ukupno, then an unlabeled
 * narrow last column. Column constraints are added in exactly the order the labels are placed, so
 * constraint i governs label i. Additional fields sit between Artikal and Količina in both
 * sequences, and adding them shifts every later column right.
 */
package rs.dorvenor.master.gui.trgovina;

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

public class BillSummaryHeaderTrgovina extends GridPane {

    /**
     * The pane is 30 tall (height + 5), the row is fixed at 24 (height - 1), and every label is
     * 25.
     */
    private static int height = 25;
    /**
     * These minimum and preferred widths in pixels are also reused as each label's minimum and
     * preferred width. Because every column below also sets percentWidth, GridPane sizes the
     * columns by percentage and ignores these column limits.
     */
    private static int sifraWidth = 80, artikalWidth = 80,
        kolicinaWidth = 60, popustWidth = 60, cenaWidth = 80,
        ukupnoWidth = 80;

    public BillSummaryHeaderTrgovina(ArrayList<AditionalField> aditionalColNames) {
        setMinHeight(height + 5);
        setPrefHeight(height + 5);
        setMaxHeight(height + 5);
        getStyleClass().add("billSummaryHeader");
        getStyleClass().add("borderBottom");
        ColumnConstraints sifra = new ColumnConstraints(sifraWidth, sifraWidth, Double.MAX_VALUE);
        sifra.setFillWidth(true);
        sifra.setHgrow(Priority.NEVER);
        sifra.setPercentWidth(18);
        ColumnConstraints artikal = new ColumnConstraints(artikalWidth, artikalWidth, Double.MAX_VALUE);
        artikal.setFillWidth(true);
        artikal.setHgrow(Priority.ALWAYS);
        // With additional fields, Artikal's share is 70 divided by their count using integer
        // division, e.g. 2 fields give 35 and 3 give 23; with none it is 50. Each additional
        // column separately takes 12.5.
        artikal.setPercentWidth(aditionalColNames.size() > 0 ? 70 / aditionalColNames.size() : 50);
        ColumnConstraints kolicina = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
        kolicina.setFillWidth(true);
        kolicina.setHgrow(Priority.ALWAYS);
        kolicina.setPercentWidth(10);
        ColumnConstraints popust = new ColumnConstraints(popustWidth, popustWidth, Double.MAX_VALUE);
        popust.setFillWidth(true);
        popust.setHgrow(Priority.ALWAYS);
        popust.setPercentWidth(10);
        ColumnConstraints cena = new ColumnConstraints(cenaWidth, cenaWidth, Double.MAX_VALUE);
        cena.setFillWidth(true);
        cena.setHgrow(Priority.ALWAYS);
        cena.setPercentWidth(12.5);
        ColumnConstraints ukupno = new ColumnConstraints(ukupnoWidth, ukupnoWidth, Double.MAX_VALUE);
        ukupno.setFillWidth(true);
        ukupno.setHgrow(Priority.ALWAYS);
        ukupno.setPercentWidth(12.5);
        // columnLast gets no label and serves as a 10-pixel right margin.
        ColumnConstraints columnLast = new ColumnConstraints(10, 10, Double.MAX_VALUE);
        columnLast.setHgrow(Priority.NEVER);
        columnLast.setPercentWidth(1.5);
        // Šifra and Artikal must go in before the additional-field columns and the rest after
        // them, matching the label order below.
        getColumnConstraints().addAll(sifra, artikal);

        for (AditionalField aditionalField : aditionalColNames) {
            ColumnConstraints aditionalCol = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
            aditionalCol.setFillWidth(true);
            aditionalCol.setHgrow(Priority.ALWAYS);
            aditionalCol.setPercentWidth(12.5);
            getColumnConstraints().add(aditionalCol);
        }

        getColumnConstraints().addAll(kolicina, popust, cena, ukupno, columnLast);
        RowConstraints row1 = new RowConstraints(height - 1, height - 1, height - 1);
        row1.setVgrow(Priority.ALWAYS);
        row1.setValignment(VPos.CENTER);
        getRowConstraints().add(row1);
        Label lSifra = new Label("Šifra");
        lSifra.getStyleClass().add("billSummaryHeaderLabel");
        // Only the first label has left padding (15) and only Ukupno has right padding (10), which
        // insets the text from the header's edges.
        lSifra.setPadding(new Insets(0, 0, 0, 15));
        lSifra.setAlignment(Pos.CENTER_LEFT);
        lSifra.setMinWidth(sifraWidth);
        lSifra.setPrefWidth(sifraWidth);
        lSifra.setMaxWidth(Double.MAX_VALUE);
        lSifra.setMinHeight(height);
        lSifra.setPrefHeight(height);
        lSifra.setMaxHeight(height);
        Label lArtikal = new Label("Artikal");
        lArtikal.getStyleClass().add("billSummaryHeaderLabel");
        lArtikal.setAlignment(Pos.CENTER_LEFT);
        lArtikal.setMinWidth(artikalWidth);
        lArtikal.setPrefWidth(artikalWidth);
        lArtikal.setMaxWidth(Double.MAX_VALUE);
        lArtikal.setMinHeight(height);
        lArtikal.setPrefHeight(height);
        lArtikal.setMaxHeight(height);
        Label lKolicina = new Label("Količina");
        lKolicina.getStyleClass().add("billSummaryHeaderLabel");
        // Količina, Popust, Cena and Ukupno are right-aligned, while Šifra, Artikal and the
        // additional-field labels are left-aligned.
        lKolicina.setAlignment(Pos.CENTER_RIGHT);
        lKolicina.setMinWidth(kolicinaWidth);
        lKolicina.setPrefWidth(kolicinaWidth);
        lKolicina.setMaxWidth(Double.MAX_VALUE);
        lKolicina.setMinHeight(height);
        lKolicina.setPrefHeight(height);
        lKolicina.setMaxHeight(height);
        Label lPopust = new Label("Popust");
        lPopust.getStyleClass().add("billSummaryHeaderLabel");
        lPopust.setAlignment(Pos.CENTER_RIGHT);
        lPopust.setMinWidth(popustWidth);
        lPopust.setPrefWidth(popustWidth);
        lPopust.setMaxWidth(Double.MAX_VALUE);
        lPopust.setMinHeight(height);
        lPopust.setPrefHeight(height);
        lPopust.setMaxHeight(height);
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
        lUkupno.setPadding(new Insets(0, 10, 0 ,0));
        lUkupno.setAlignment(Pos.CENTER_RIGHT);
        lUkupno.setMinWidth(ukupnoWidth);
        lUkupno.setPrefWidth(ukupnoWidth);
        lUkupno.setMaxWidth(Double.MAX_VALUE);
        lUkupno.setMinHeight(height);
        lUkupno.setPrefHeight(height);
        lUkupno.setMaxHeight(height);
        // indexKolone is the running column index. With 2 additional fields, Količina lands in
        // column 4, Ukupno in column 7, and column 8 (columnLast) stays empty.
        int indexKolone = 0;
        add(lSifra, indexKolone++, 0);
        add(lArtikal, indexKolone++, 0);

        for (AditionalField aditionalField : aditionalColNames) {
            Label lAditionalCol = new Label(aditionalField.getName());
            lAditionalCol.getStyleClass().add("billSummaryHeaderLabel");
            lAditionalCol.setAlignment(Pos.CENTER_LEFT);
            lAditionalCol.setMinWidth(kolicinaWidth);
            lAditionalCol.setPrefWidth(kolicinaWidth);
            lAditionalCol.setMaxWidth(Double.MAX_VALUE);
            lAditionalCol.setMinHeight(height);
            lAditionalCol.setPrefHeight(height);
            lAditionalCol.setMaxHeight(height);
            add(lAditionalCol, indexKolone++, 0);
        }
        add(lKolicina, indexKolone++, 0);
        add(lPopust, indexKolone++, 0);
        add(lCena, indexKolone++, 0);
        add(lUkupno, indexKolone++, 0);
    }
}
