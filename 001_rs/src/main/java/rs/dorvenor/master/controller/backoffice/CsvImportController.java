/*
 * Lets the user view and edit the CSV column names used for each import kind (price list, sale
 * price list, goods receipt, opening stock, stock count, write-off), with one tab per kind. Each
 * tab's title is matched against the name of a CsvImportType; that type's CsvImport entries are
 * then matched by their fixed csvName strings to the text fields on the tab. init must run after
 * setScreenParent, because it reads controller; it loads the stored values into the fields. The
 * update action writes each non-empty field back, lowercased, through the settings connection.
 */
package rs.dorvenor.master.controller.backoffice;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.CsvImportType;

public class CsvImportController implements ControlledScreen {
    /**
     * Set only by setScreenParent; init, fillTextFields and updateCsvSettings all dereference it,
     * so it must be set before any of them runs.
     */
    ScreensController controller;

    @FXML
    private BorderPane  rootPane;
    /**
     * The displayed text of each tab is the lookup key. It is compared with
     * CsvImportType.getName(), so changing a tab title in the FXML breaks the link to its stored
     * settings.
     */
    @FXML
    private Tab tabCenovnik, tabAkcijaCenovnik, tabPrijemnica, tabArtikli, tabPocetnoStanje, tabPopis, tabOtpis;
    //tab cenovnik
    @FXML
    private TextField tfCena, tfBarKod;
    //tab akcija
    @FXML
    private TextField tfAkcijskaCena, tfAkcijskiBarKod, tfAkcijskiPopust, tfAkcijskiKolicina;
    //tab prijemnica
    @FXML
    private TextField tfCenaPrijemnica, tfBarKodPrijemnica, tfKolicinaPrijemnica;
    //tab pocetno stanje
    @FXML
    private TextField tfBarKodPocetnoStanje, tfKolicinaPocetnoStanje;
    //tab popis
    @FXML
    private TextField tfBarKodPopis, tfKolicinaPopis;
    //tab otpis
    @FXML
    private TextField tfBarKodOtpis, tfKolicinaOtpis;


    /**
     * Called by the screen framework before init, giving this controller the object that supplies
     * the program kind, the settings connection and alerts.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    /**
     * Accepts no parameter; anything passed in is ignored.
     */
    public void setParameter(Object object) {

    }

    @Override
    public Object getParameter(){
        return null;
    }



    /**
     * Prepares the screen each time it is shown: optionally changes the styles, then fills the
     * fields from the stored settings.
     */
    public void init() {
        // Only when the program kind equals 4 are the default stylesheets removed and replaced
        // with the two shown; for any other kind the FXML styles stay.
        if(this.controller.getVrstaPrograma()==4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }

        // Runs after the stylesheet step, so the fields show the values currently stored whenever
        // the screen is initialised.
        fillTextFields();
    }

    /**
     * FXML handler for the save action; all work is delegated to updateCsvSettings.
     */
    @FXML
    private void actionUpdate() {
        updateCsvSettings();
    }

    /**
     * Walks every import type and, for each type whose name equals a tab title, loads that type's
     * entries and copies each entry's value into the field for its csvName. Entries whose names
     * match no field are ignored. Fields whose entry is missing keep their current text.
     */
    private void fillTextFields() {
        // Fetches the type list once for this pass. Each matching type then triggers its own
        // CsvImport.getList query.
        for(CsvImportType t: CsvImportType.getList(controller)) {
            if(t.getName().equals(tabCenovnik.getText())) {
                // Entries are fetched by the type's id, so the same csvName, such as "Bar Kod",
                // can exist under several types without clashing.
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    // Names are compared exactly and case-sensitively; "cena" or "Cena " would not
                    // fill tfCena.
                    if(c.getCsvName().equals("Cena"))
                        tfCena.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Bar Kod"))
                        tfBarKod.setText(c.getCsvValue());
                }
            }
            // An entry named "Kolicina" under this type goes to tfAkcijskiKolicina, not to the
            // receipt or stock fields, because the type match picks the field set.
            if(t.getName().equals(tabAkcijaCenovnik.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Akcijska Cena"))
                        tfAkcijskaCena.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Bar Kod"))
                        tfAkcijskiBarKod.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Popust"))
                        tfAkcijskiPopust.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Kolicina"))
                        tfAkcijskiKolicina.setText(c.getCsvValue());
                }
            }

            if(t.getName().equals(tabPrijemnica.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Cena"))
                        tfCenaPrijemnica.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Bar Kod"))
                        tfBarKodPrijemnica.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Kolicina"))
                        tfKolicinaPrijemnica.setText(c.getCsvValue());
                }
            }

            if(t.getName().equals(tabPocetnoStanje.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod"))
                        tfBarKodPocetnoStanje.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Kolicina"))
                        tfKolicinaPocetnoStanje.setText(c.getCsvValue());
                }
            }

            if(t.getName().equals(tabPopis.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod"))
                        tfBarKodPopis.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Kolicina"))
                        tfKolicinaPopis.setText(c.getCsvValue());
                }
            }

            if(t.getName().equals(tabOtpis.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod"))
                        tfBarKodOtpis.setText(c.getCsvValue());
                    if(c.getCsvName().equals("Kolicina"))
                        tfKolicinaOtpis.setText(c.getCsvValue());
                }
            }
        }
    }

    @FXML
    private void updateCsvSettings() {
        // The type list is reloaded from the database on each save rather than reused from
        // fillTextFields.
        for(CsvImportType t: CsvImportType.getList(controller)){
            if(t.getName().equals(tabCenovnik.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Cena")) {
                        // Only a truly empty string is rejected. A field holding just spaces
                        // passes this check and is saved as spaces.
                        if(tfCena.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            // The break leaves only the loop over this type's entries. Entries
                            // earlier in the list are already updated and later ones are skipped.
                            // The outer loop still goes on to the other types, so several empty
                            // fields on different tabs raise several alerts in one save.
                            break;
                        }
                        else {
                            // The stored value is lowercased. For example, typing "Bar Code"
                            // stores "bar code", and the next fillTextFields shows the lowercase
                            // form.
                            c.setCsvValue(tfCena.getText().toLowerCase());
                            // Each entry is written as soon as it is read, with no transaction
                            // visible here. A later empty-field break does not undo entries
                            // already saved.
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfBarKod.getText().equals("")){
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfBarKod.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
            // Sale price list: four entries are checked in list order. If "Popust" is empty, any
            // entries after it in the list are not saved, while those before it are.
            if(t.getName().equals(tabAkcijaCenovnik.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Akcijska Cena")) {
                        if(tfAkcijskaCena.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfAkcijskaCena.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfAkcijskiBarKod.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfAkcijskiBarKod.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Popust")) {
                        if(tfAkcijskiPopust.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfAkcijskiPopust.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Kolicina")) {
                        if(tfAkcijskiKolicina.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfAkcijskiKolicina.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
            // Goods receipt: price, barcode and quantity follow the same save-or-alert pattern as
            // the other tabs.
            if(t.getName().equals(tabPrijemnica.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Cena")) {
                        if(tfCenaPrijemnica.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfCenaPrijemnica.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfBarKodPrijemnica.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfBarKodPrijemnica.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Kolicina")) {
                        if(tfKolicinaPrijemnica.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfKolicinaPrijemnica.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
            if(t.getName().equals(tabPocetnoStanje.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfBarKodPocetnoStanje.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfBarKodPocetnoStanje.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Kolicina")) {
                        if(tfKolicinaPocetnoStanje.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfKolicinaPocetnoStanje.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
            if(t.getName().equals(tabPocetnoStanje.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfBarKodPocetnoStanje.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfBarKodPocetnoStanje.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Kolicina")) {
                        if(tfKolicinaPocetnoStanje.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfKolicinaPocetnoStanje.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
            // Stock count: only the barcode and quantity names are handled; other entries of this
            // type pass through untouched.
            if(t.getName().equals(tabPopis.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfBarKodPopis.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfBarKodPopis.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Kolicina")) {
                        if(tfKolicinaPopis.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfKolicinaPopis.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
            // Write-off: same two entries as the stock count, taken from their own pair of fields.
            if(t.getName().equals(tabOtpis.getText())) {
                for(CsvImport c: CsvImport.getList(controller, t.getImportCsvTypeId())) {
                    if(c.getCsvName().equals("Bar Kod")) {
                        if(tfBarKodOtpis.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfBarKodOtpis.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }

                    if(c.getCsvName().equals("Kolicina")) {
                        if(tfKolicinaOtpis.getText().equals("")) {
                            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
                            break;
                        }
                        else {
                            c.setCsvValue(tfKolicinaOtpis.getText().toLowerCase());
                            c.update(controller.getSettings().getConnection());
                        }
                    }
                }
            }
        }
    }
}
