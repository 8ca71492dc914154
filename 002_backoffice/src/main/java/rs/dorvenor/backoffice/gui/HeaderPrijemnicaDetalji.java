/*
 * Builds a fixed-height header row for a table of receipt item lines as a GridPane of twelve
 * labelled columns. Each column's width comes from the static width fields, which are used both
 * for the column constraints and for the labels placed in those columns, so the two stay aligned.
 * Two headings are split over two grid rows by placing a second label under the first. All labels
 * use the "billSummaryHeaderLabel" style class and the pane itself uses "billSummaryHeader" and
 * "borderTopBottom".
 */
package rs.dorvenor.backoffice.gui;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class HeaderPrijemnicaDetalji extends GridPane {

    /**
     * Used both as the height of every label and as the base of the pane height (height + 5 = 30
     * px) and of the row constraint (height - 13 = 12 px).
     */
    private static int height = 25;

    /**
     * These widths are the minimum and preferred widths of the twelve columns, in pixels; their
     * sum, 1045 px, is the narrowest width the header takes when all columns are at their minimum.
     */
    private static int rbWidth = 40;
    private static int proizvodWidth = 290;
    private static int kolicinaWidth = 80;
    private static int nabavnaCenaWidth = 90;
    private static int ukupnoWidth = 95;
    private static int popustWidth = 60;
    private static int nabavnaCenaSaPopustomWidth = 95;
    private static int pdvWidth = 40;
    private static int ukupnaVrednostSaPdvWidth = 95;
    private static int prodajnaCenaWidth = 80;
    private static int marzaWidth = 50;
    private static int deleteWidth = 30;


    public HeaderPrijemnicaDetalji() {
        // Setting min, pref and max to the same value fixes the pane at 30 px tall, whatever its
        // contents ask for.
        this.setMinHeight(height + 5);
        this.setPrefHeight(height + 5);
        this.setMaxHeight(height + 5);
        this.getStyleClass().add("billSummaryHeader");
        this.getStyleClass().add("borderTopBottom");

        // The first column has min, pref and max all equal to rbWidth, so it stays 40 px even
        // though its hgrow is ALWAYS.
        ColumnConstraints rb = new ColumnConstraints(rbWidth, rbWidth, rbWidth);
        rb.setHalignment(HPos.CENTER);
        rb.setHgrow(Priority.ALWAYS);
        // Every column after the first has max Double.MAX_VALUE, so with hgrow ALWAYS the GridPane
        // spreads any width beyond 1045 px across these eleven columns.
        ColumnConstraints proizvod = new ColumnConstraints(proizvodWidth, proizvodWidth, Double.MAX_VALUE);
        proizvod.setHalignment(HPos.LEFT);
        proizvod.setHgrow(Priority.ALWAYS);
        ColumnConstraints kolicinaJM = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
        kolicinaJM.setHalignment(HPos.LEFT);
        kolicinaJM.setHgrow(Priority.ALWAYS);
        ColumnConstraints nabavnaCena = new ColumnConstraints(nabavnaCenaWidth, nabavnaCenaWidth, Double.MAX_VALUE);
        nabavnaCena.setHalignment(HPos.LEFT);
        nabavnaCena.setHgrow(Priority.ALWAYS);
        ColumnConstraints ukupno = new ColumnConstraints(ukupnoWidth, ukupnoWidth, Double.MAX_VALUE);
        ukupno.setHalignment(HPos.LEFT);
        ukupno.setHgrow(Priority.ALWAYS);
        ColumnConstraints popust = new ColumnConstraints(popustWidth, popustWidth, Double.MAX_VALUE);
        popust.setHalignment(HPos.LEFT);
        popust.setHgrow(Priority.ALWAYS);
        ColumnConstraints nabavnaCenaSaPopustom = new ColumnConstraints(nabavnaCenaSaPopustomWidth, nabavnaCenaSaPopustomWidth, Double.MAX_VALUE);
        nabavnaCenaSaPopustom.setHalignment(HPos.LEFT);
        nabavnaCenaSaPopustom.setHgrow(Priority.ALWAYS);
        ColumnConstraints pdv = new ColumnConstraints(pdvWidth, pdvWidth, Double.MAX_VALUE);
        pdv.setHalignment(HPos.LEFT);
        pdv.setHgrow(Priority.ALWAYS);
        ColumnConstraints ukupnaVrednostSaPdv = new ColumnConstraints(ukupnaVrednostSaPdvWidth, ukupnaVrednostSaPdvWidth, Double.MAX_VALUE);
        ukupnaVrednostSaPdv.setHalignment(HPos.LEFT);
        ukupnaVrednostSaPdv.setHgrow(Priority.ALWAYS);
        ColumnConstraints prodajnaCena = new ColumnConstraints(prodajnaCenaWidth, prodajnaCenaWidth, Double.MAX_VALUE);
        prodajnaCena.setHalignment(HPos.LEFT);
        prodajnaCena.setHgrow(Priority.ALWAYS);
        ColumnConstraints marza = new ColumnConstraints(marzaWidth, marzaWidth, Double.MAX_VALUE);
        marza.setHalignment(HPos.LEFT);
        marza.setHgrow(Priority.ALWAYS);
        ColumnConstraints delete = new ColumnConstraints(deleteWidth, deleteWidth, Double.MAX_VALUE);
        delete.setHalignment(HPos.LEFT);
        delete.setHgrow(Priority.ALWAYS);

        // The order of this list sets the column index of each constraint, from 0 for rb to 11 for
        // delete, and must match the column indices used in the add calls below.
        getColumnConstraints().addAll(rb, proizvod, kolicinaJM, nabavnaCena, ukupno, popust, nabavnaCenaSaPopustom, pdv, ukupnaVrednostSaPdv, prodajnaCena, marza, delete);
        // Only row 0 gets a constraint, fixed at 12 px and centred vertically; row 1, used for the
        // second line of two headings, has no constraint and is sized by the grid from its
        // content.
        RowConstraints row1 = new RowConstraints(height - 13, height - 13, height - 13);
        row1.setVgrow(Priority.ALWAYS);
        row1.setValignment(VPos.CENTER);
        getRowConstraints().add(row1);

        Label lRb = new Label("R.B.");
        lRb.getStyleClass().add("billSummaryHeaderLabel");
        // Only this label and lArtikal get left padding, 5 px here and 10 px for lArtikal.
        lRb.setPadding(new Insets(0, 0, 0, 5));
        lRb.setAlignment(Pos.CENTER);
        lRb.setMinWidth(rbWidth);
        lRb.setPrefWidth(rbWidth);
        // Unlike the other labels, this one has its max width fixed at rbWidth, matching its fixed
        // column.
        lRb.setMaxWidth(rbWidth);
        lRb.setMinHeight(height);
        lRb.setPrefHeight(height);
        lRb.setMaxHeight(height);
        Label lArtikal = new Label("Artikal");
        lArtikal.setPadding(new Insets(0, 0, 0, 10));
        lArtikal.getStyleClass().add("billSummaryHeaderLabel");
        lArtikal.setAlignment(Pos.CENTER_LEFT);
        lArtikal.setMinWidth(proizvodWidth);
        lArtikal.setPrefWidth(proizvodWidth);
        // A max width of Double.MAX_VALUE lets the label stretch to fill its column when the
        // column grows; the same holds for the labels that follow.
        lArtikal.setMaxWidth(Double.MAX_VALUE);
        lArtikal.setMinHeight(height);
        lArtikal.setPrefHeight(height);
        lArtikal.setMaxHeight(height);
        Label lKolicina = new Label("Količina");
        lKolicina.getStyleClass().add("billSummaryHeaderLabel");
        lKolicina.setAlignment(Pos.CENTER_LEFT);
        lKolicina.setMinWidth(kolicinaWidth);
        lKolicina.setPrefWidth(kolicinaWidth);
        lKolicina.setMaxWidth(Double.MAX_VALUE);
        lKolicina.setMinHeight(height);
        lKolicina.setPrefHeight(height);
        lKolicina.setMaxHeight(height);
        Label lNabavnaCena = new Label("Cena");
        lNabavnaCena.getStyleClass().add("billSummaryHeaderLabel");
        lNabavnaCena.setAlignment(Pos.CENTER_LEFT);
        lNabavnaCena.setMinWidth(nabavnaCenaWidth);
        lNabavnaCena.setPrefWidth(nabavnaCenaWidth);
        lNabavnaCena.setMaxWidth(Double.MAX_VALUE);
        lNabavnaCena.setMinHeight(height);
        lNabavnaCena.setPrefHeight(height);
        lNabavnaCena.setMaxHeight(height);
        Label lUkupno = new Label("Ukupno");
        lUkupno.getStyleClass().add("billSummaryHeaderLabel");
        lUkupno.setAlignment(Pos.CENTER_LEFT);
        lUkupno.setMinWidth(ukupnoWidth);
        lUkupno.setPrefWidth(ukupnoWidth);
        lUkupno.setMaxWidth(Double.MAX_VALUE);
        lUkupno.setMinHeight(height);
        lUkupno.setPrefHeight(height);
        lUkupno.setMaxHeight(height);
        Label lPopust = new Label("Popust");
        lPopust.getStyleClass().add("billSummaryHeaderLabel");
        lPopust.setAlignment(Pos.CENTER_LEFT);
        lPopust.setMinWidth(popustWidth);
        lPopust.setPrefWidth(popustWidth);
        lPopust.setMaxWidth(Double.MAX_VALUE);
        lPopust.setMinHeight(height);
        lPopust.setPrefHeight(height);
        lPopust.setMaxHeight(height);
        // Holds the first half of a two-line heading whose second half is lSaPopustom, placed one
        // row lower in the same column 6.
        Label lNabavnaVrednostSaPopustom = new Label("Cena sa");
        lNabavnaVrednostSaPopustom.getStyleClass().add("billSummaryHeaderLabel");
        lNabavnaVrednostSaPopustom.setAlignment(Pos.CENTER_LEFT);
        lNabavnaVrednostSaPopustom.setMinWidth(nabavnaCenaSaPopustomWidth);
        lNabavnaVrednostSaPopustom.setPrefWidth(nabavnaCenaSaPopustomWidth);
        lNabavnaVrednostSaPopustom.setMaxWidth(Double.MAX_VALUE);
        lNabavnaVrednostSaPopustom.setMinHeight(height);
        lNabavnaVrednostSaPopustom.setPrefHeight(height);
        lNabavnaVrednostSaPopustom.setMaxHeight(height);

        Label lSaPopustom = new Label("popustom");
        lSaPopustom.getStyleClass().add("billSummaryHeaderLabel");
        // Zero padding on all sides, written out explicitly.
        lSaPopustom.setPadding(new Insets(0, 0, 0, 0));
        lSaPopustom.setAlignment(Pos.CENTER_LEFT);
        lSaPopustom.setMinWidth(nabavnaCenaSaPopustomWidth);
        lSaPopustom.setPrefWidth(nabavnaCenaSaPopustomWidth);
        lSaPopustom.setMaxWidth(Double.MAX_VALUE);
        lSaPopustom.setMinHeight(height);
        lSaPopustom.setPrefHeight(height);
        lSaPopustom.setMaxHeight(height);
        Label lPdv = new Label("PDV");
        lPdv.getStyleClass().add("billSummaryHeaderLabel");
        lPdv.setAlignment(Pos.CENTER_LEFT);
        lPdv.setMinWidth(pdvWidth);
        lPdv.setPrefWidth(pdvWidth);
        lPdv.setMaxWidth(Double.MAX_VALUE);
        lPdv.setMinHeight(height);
        lPdv.setPrefHeight(height);
        lPdv.setMaxHeight(height);
        Label lUkupnaVrednostSaPdv = new Label("Cena sa PDV");
        lUkupnaVrednostSaPdv.getStyleClass().add("billSummaryHeaderLabel");
        lUkupnaVrednostSaPdv.setAlignment(Pos.CENTER_LEFT);
        lUkupnaVrednostSaPdv.setMinWidth(ukupnaVrednostSaPdvWidth);
        lUkupnaVrednostSaPdv.setPrefWidth(ukupnaVrednostSaPdvWidth);
        lUkupnaVrednostSaPdv.setMaxWidth(Double.MAX_VALUE);
        lUkupnaVrednostSaPdv.setMinHeight(height);
        lUkupnaVrednostSaPdv.setPrefHeight(height);
        lUkupnaVrednostSaPdv.setMaxHeight(height);
        Label lProdajnaCena = new Label("Prodajna");
        lProdajnaCena.getStyleClass().add("billSummaryHeaderLabel");
        lProdajnaCena.setAlignment(Pos.CENTER_LEFT);
        lProdajnaCena.setMinWidth(prodajnaCenaWidth);
        lProdajnaCena.setPrefWidth(prodajnaCenaWidth);
        lProdajnaCena.setMaxWidth(Double.MAX_VALUE);
        lProdajnaCena.setMinHeight(height);
        lProdajnaCena.setPrefHeight(height);
        lProdajnaCena.setMaxHeight(height);

        // Second line of the two-line heading that starts with lProdajnaCena; both use
        // prodajnaCenaWidth so they line up in column 9.
        Label lProdajnaCena2 = new Label("cena");
        lProdajnaCena2.getStyleClass().add("billSummaryHeaderLabel");
        lProdajnaCena2.setAlignment(Pos.CENTER_LEFT);
        lProdajnaCena2.setMinWidth(prodajnaCenaWidth);
        lProdajnaCena2.setPrefWidth(prodajnaCenaWidth);
        lProdajnaCena2.setMaxWidth(Double.MAX_VALUE);
        lProdajnaCena2.setMinHeight(height);
        lProdajnaCena2.setPrefHeight(height);
        lProdajnaCena2.setMaxHeight(height);

        Label lMarza = new Label("Marza");
        lMarza.getStyleClass().add("billSummaryHeaderLabel");
        lMarza.setAlignment(Pos.CENTER_LEFT);
        lMarza.setMinWidth(marzaWidth);
        lMarza.setPrefWidth(marzaWidth);
        lMarza.setMaxWidth(Double.MAX_VALUE);
        lMarza.setMinHeight(height);
        lMarza.setPrefHeight(height);
        lMarza.setMaxHeight(height);
        // The heading over the last column is empty but still styled and sized, so the column
        // keeps its 30 px width and header look.
        Label lIzbrisi = new Label("");
        lIzbrisi.getStyleClass().add("billSummaryHeaderLabel");
        lIzbrisi.setAlignment(Pos.CENTER_LEFT);
        lIzbrisi.setMinWidth(deleteWidth);
        lIzbrisi.setPrefWidth(deleteWidth);
        lIzbrisi.setMaxWidth(Double.MAX_VALUE);
        lIzbrisi.setMinHeight(height);
        lIzbrisi.setPrefHeight(height);
        lIzbrisi.setMaxHeight(height);


        // Arguments are (node, column, row); each column index here matches the position of its
        // constraint in the list added above.
        add(lRb, 0, 0);
        add(lArtikal, 1, 0);
        add(lKolicina, 2, 0);
        add(lNabavnaCena, 3, 0);
        add(lUkupno, 4, 0);
        add(lPopust, 5, 0);
        add(lNabavnaVrednostSaPopustom, 6, 0);
        // Row 1 puts this label directly below "Cena sa" in the same column.
        add(lSaPopustom, 6, 1);
        add(lPdv, 7, 0);
        add(lUkupnaVrednostSaPdv, 8, 0);
        add(lProdajnaCena, 9, 0);
        // Row 1 puts this label directly below "Prodajna" in column 9.
        add(lProdajnaCena2, 9, 1);
        add(lMarza, 10, 0);
        add(lIzbrisi, 11, 0);

    }

}
