/*
 * Lets a user view and edit the terminal's configuration. On init, the values held by the
 * ScreensController's settings object are copied into text fields and into combo boxes offering
 * Yes/No or 0–10. On save, they are written back both as key=value lines to ./setup.cnf and into
 * that same settings object. setScreenParent must run before init and setParameter, because both
 * read settings through the stored controller; setParameter fills the fiscal printer driver list.
 * saveAction refuses to save when a checked text field is empty, and saveTerminalData parses the
 * three numeric fields before opening the file, so bad numbers leave the existing file untouched.
 */
package rs.dorvenor.backoffice.controller.setup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import rs.dorvenor.enums.FiscalPrinterDriver;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PointOfSale;

public class SetupController implements ControlledScreen {

    /**
     * Owner screen manager. init, setParameter, fillTextFields and saveTerminalData read or update
     * settings and show alerts through it, so it must be set before any of them runs.
     */
    private ScreensController controller;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfDbServer;
    @FXML
    private TextField tfDatabase;
    @FXML
    private TextField tfposCode;
    @FXML
    private TextField tfFiscalFolder;
    @FXML
    private TextField tfDefaultQuantity;
    @FXML
    private TextField tfTezinskiBarKod;
    @FXML
    private TextField tfBackground;
    @FXML
    private TextField tfJasperToPDF;
    @FXML
    private TextField tfBrojArtikalaZaUcitavanje;
    @FXML
    private TextField tfLpfrPath;
    /**
     * The only text field exempt from the emptiness check, matched through its node id in
     * checkTextFields, so it may be saved empty.
     */
    @FXML
    private TextField tfPlstPath;
    
     @FXML
    private TextField tfVprfath;
    
    
    @FXML
    private TextField tfJID;
    @FXML
    private TextField tfPAK;
    @FXML
    private TextField tfPASSWORD;
    @FXML
    private TextField tfPutanjaSertifikat;
    
    
    /**
     * The five work-day-close combos share one list of items 0–10, where each item's id equals
     * both its position and its label.
     */
    @FXML
    private ComboBox<ComboBoxSetup> tfWorkDayCloseProductsReport;
    @FXML
    private ComboBox<ComboBoxSetup> tfWorkDayCloseOperatorReport;
    @FXML
    private ComboBox<ComboBoxSetup> tfWorkDayClosePluReport;
    @FXML
    private ComboBox<ComboBoxSetup> tfWorkDayCloseStateReport;
    @FXML
    private ComboBox<ComboBoxSetup> tfWorkDayCloseDailyReport;
    /**
     * The remaining ComboBoxSetup combos share the two-item list: index 0 has id 0 for Ne, and
     * index 1 has id 1 for Da.
     */
    @FXML
    private ComboBox<ComboBoxSetup> tfFullscreen;
    @FXML
    private ComboBox<ComboBoxSetup> tfLoyality;
    @FXML
    private ComboBox<ComboBoxSetup> tfPonudiSledeciKod;
    @FXML
    private ComboBox<ComboBoxSetup> tfPonudiSledeciBarKod;
    @FXML
    private ComboBox<ComboBoxSetup> tfSrednjaNabavnaCena;
    @FXML
    private ComboBox<ComboBoxSetup> tfPopust;
    @FXML
    private ComboBox<ComboBoxSetup> tfSabiranjeArtikala;
    @FXML
    private ComboBox<ComboBoxSetup> tfKolPLUkod;
    @FXML
    private ComboBox<ComboBoxSetup> tfKolStanje;
    @FXML
    private ComboBox<ComboBoxSetup> tfNumerikUkljucen;
    @FXML
    private ComboBox<ComboBoxSetup> tfUplacenIznosNeophodan;
    @FXML
    private ComboBox<ComboBoxSetup> tfTrainingMode;
    @FXML
    private ComboBox<ComboBoxSetup> tfStampa;
     @FXML
     private ComboBox<ComboBoxSetup> cbVprf;
    
    @FXML
    private ComboBox<ComboBoxSetup> cbLCD;
    
     /**
      * Package-private, unlike the other injected fields, and filled by setParameter rather than
      * fillTextFields.
      */
     @FXML
     ComboBox<FiscalPrinterDriver> cbFiscalDriver;
    
    

    /**
     * Initializes the controller class.
     */
    public void initialize() {
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Program types 4 and 0 replace every stylesheet on the root pane with the single
        // backofficeTrgovina.css sheet; clearing first keeps the FXML's own sheets from being
        // combined with it. Other types keep the stylesheets from the FXML.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }        
        // Runs after the style switch and reads settings through controller, so setScreenParent
        // must already have been called.
        fillTextFields();
    }
    
    @Override
    public void setParameter(Object parameter) {
        // Adds every enum constant in declaration order. select runs on each pass, so after the
        // last pass the stored driver is selected against the full list.
        FiscalPrinterDriver[] fpDrivers = FiscalPrinterDriver.values();
        for (FiscalPrinterDriver driver : fpDrivers) {
             cbFiscalDriver.getItems().add(driver);
             cbFiscalDriver.getSelectionModel().select(controller.getSettings().getFpDriver());
        }
    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Numbers become text through String.valueOf, and boolean settings pick index 1 (Da) for true
     * and 0 (Ne) for false. The work-day report counts are used directly as indexes into the 0–10
     * list, so a stored 3 selects the item labelled 3.
     */
    private void fillTextFields() {
        tfDbServer.setText(controller.getSettings().getDbserver());
        tfDatabase.setText(controller.getSettings().getDatabase());
        tfposCode.setText(controller.getSettings().getPosCode());
        tfFiscalFolder.setText(controller.getSettings().getFiscalFolder());
        tfDefaultQuantity.setText(String.valueOf(controller.getSettings().getDefaultQuantity()));
        tfTezinskiBarKod.setText(String.valueOf(controller.getSettings().getTezinskiBarKod()));
        tfBackground.setText(controller.getSettings().getPozadina());
        tfJasperToPDF.setText(controller.getSettings().getJasperToPDF());
        tfBrojArtikalaZaUcitavanje.setText(String.valueOf(controller.getSettings().getBrojArtikalaZaUcitavanje()));
        tfLpfrPath.setText(controller.getSettings().getLpfrPath());
        tfPlstPath.setText(controller.getSettings().getPlstPath());
        
        tfPASSWORD.setText(controller.getSettings().getPasswordVprf());
        tfPutanjaSertifikat.setText(controller.getSettings().getPutanjaSertifikat());
        tfJID.setText(controller.getSettings().getJID());
        tfPAK.setText(controller.getSettings().getPAK());
        
        
        tfVprfath.setText(controller.getSettings().getVprfPath());

        // This one list instance is handed to many combo boxes below, so they all share the same
        // items; changing this list would change every one of them.
        ObservableList<ComboBoxSetup> lista = FXCollections.observableArrayList();
        ComboBoxSetup noOption = new ComboBoxSetup();
        noOption.setId(0);
        noOption.setName("Ne");
        lista.add(noOption);

        ComboBoxSetup yesOption = new ComboBoxSetup();
        yesOption.setId(1);
        yesOption.setName("Da");
        lista.add(yesOption);

        // Eleven items with ids and labels 0 through 10. Because the id equals the position,
        // filling (select by index) and saving (write getId) use the same number.
        ObservableList<ComboBoxSetup> listaWD = FXCollections.observableArrayList();
        for (int i = 0; i < 11; i++) {
            ComboBoxSetup cbSetup = new ComboBoxSetup();
            cbSetup.setId(i);
            cbSetup.setName(String.valueOf(i));
            listaWD.add(cbSetup);
        }

        tfWorkDayCloseProductsReport.setItems(listaWD);
        tfWorkDayCloseProductsReport.getSelectionModel().select(controller.getSettings().getWdProductsReport());

        tfWorkDayCloseOperatorReport.setItems(listaWD);
        tfWorkDayCloseOperatorReport.getSelectionModel().select(controller.getSettings().getWdOperatorReport());

        tfWorkDayClosePluReport.setItems(listaWD);
        tfWorkDayClosePluReport.getSelectionModel().select(controller.getSettings().getWdPluReport());

        tfWorkDayCloseStateReport.setItems(listaWD);
        tfWorkDayCloseStateReport.getSelectionModel().select(controller.getSettings().getWdStateReport());

        tfWorkDayCloseDailyReport.setItems(listaWD);
        tfWorkDayCloseDailyReport.getSelectionModel().select(controller.getSettings().getWdDailyReport());

        tfFullscreen.setItems(lista);
        tfFullscreen.getSelectionModel().select(controller.getSettings().isFullscreen() ? 1 : 0);

        tfLoyality.setItems(lista);
        tfLoyality.getSelectionModel().select(controller.getSettings().isLoyality() ? 1 : 0);

        tfPonudiSledeciKod.setItems(lista);
        tfPonudiSledeciKod.getSelectionModel().select(controller.getSettings().isPonudiSledeciKod() ? 1 : 0);

        tfPonudiSledeciBarKod.setItems(lista);
        tfPonudiSledeciBarKod.getSelectionModel().select(controller.getSettings().isPonudiSledeciBarKod() ? 1 : 0);

        tfSrednjaNabavnaCena.setItems(lista);
        tfSrednjaNabavnaCena.getSelectionModel().select(controller.getSettings().isSrednjaNabavnaCena() ? 1 : 0);

        tfPopust.setItems(lista);
        tfPopust.getSelectionModel().select(controller.getSettings().isPopust() ? 1 : 0);

        tfSabiranjeArtikala.setItems(lista);
        tfSabiranjeArtikala.getSelectionModel().select(controller.getSettings().isSabiranjeArtikala() ? 1 : 0);

        tfKolPLUkod.setItems(lista);
        tfKolPLUkod.getSelectionModel().select(controller.getSettings().isKolPlukod() ? 1 : 0);

        tfKolStanje.setItems(lista);
        tfKolStanje.getSelectionModel().select(controller.getSettings().isKolStanje() ? 1 : 0);

        tfNumerikUkljucen.setItems(lista);
        tfNumerikUkljucen.getSelectionModel().select(controller.getSettings().isNumerikUkljucen() ? 1 : 0);

        tfUplacenIznosNeophodan.setItems(lista);
        // Selected by the stored integer used as an index rather than by a boolean, so 0 picks Ne
        // and 1 picks Da. Saving writes it back as "1" or "0".
        tfUplacenIznosNeophodan.getSelectionModel().select(controller.getSettings().getUplacenIznos());
        tfTrainingMode.setItems(lista);
        tfStampa.setItems(lista);
        tfTrainingMode.getSelectionModel().select(controller.getSettings().isTrainingMode() ? 1 : 0);
        // Stampa, LCD and the VPRF primary address are stored as strings. Boolean.parseBoolean
        // yields true only for "true" in any letter case, so null or any other text selects Ne.
        tfStampa.getSelectionModel().select(Boolean.parseBoolean(controller.getSettings().getStampa())? 1:0);
        
        cbLCD.setItems(lista);
        cbLCD.getSelectionModel().select(Boolean.parseBoolean(controller.getSettings().getLCD())? 1:0);
        
        
        cbVprf.setItems(lista);
        cbVprf.getSelectionModel().select(Boolean.parseBoolean(controller.getSettings().getPrimaryAdressVprf())? 1:0);
        
      
    }

    /**
     * Returns true when an empty field is found, so callers treat true as failure. Only TextFields
     * that are direct children of a GridPane, itself a direct child of rootPane, are checked;
     * fields nested deeper are not. Text is not trimmed, so a field holding only spaces passes.
     */
    private boolean checkTextFields() {
        boolean provera = false;
        for (Node node: rootPane.getChildren()) {
            if (node instanceof GridPane) {
                for (Node nodeText: ((GridPane)node).getChildren()) {
                    if (nodeText instanceof TextField) {
                        // This if has no braces, so the emptiness test below is its body; that
                        // makes tfPlstPath, matched by node id, the only exempt field.
                        if (!"tfPlstPath".equals(nodeText.getId()))
                        if (((TextField)nodeText).getText().equals("")) {
                            provera = true;
                            // break leaves only the inner loop and the outer loop continues, but
                            // provera stays true, so the result is unchanged.
                            break;
                        }
                    }
                }
            }
        }
        return provera;
    }
    
    @FXML
    private void saveAction() {
        // checkTextFields returns true on an empty field, hence the negation: saving happens only
        // when no checked field is empty.
        if (!checkTextFields()){
            saveTerminalData();
        } else {
            controller.alert("Obavestenje", "Tekstualno polje ne moze biti prazno", rootPane.getScene().getWindow());
        }
    }

    /**
     * Writes one key=value line per setting in a fixed order, setting the matching in-memory value
     * right after each line. For example, a Da selection on tfKolStanje writes "kolStanje=true"
     * and calls setKolStanje(true).
     */
    private void saveTerminalData() {
        FileOutputStream outputStream = null;
        try {

            // Creates C:\TMaster if it is missing. mkdir's result is ignored, so an existing
            // folder, or a failure to create one, does not stop the save. The settings file itself
            // goes to ./setup.cnf in the working directory.
            File makeDirTMaster = new File("C:\\TMaster");
            if (makeDirTMaster != null) {
                makeDirTMaster.mkdir();
            }

            // These parses only validate. A NumberFormatException here jumps to the catch before
            // FileOutputStream opens, so setup.cnf is not truncated and no setting has changed
            // yet. For example, "12a" fails here, while " 12 " passes because of trim.
            Integer.parseInt(tfDefaultQuantity.getText().trim());
            Integer.parseInt(tfTezinskiBarKod.getText().trim());
            Integer.parseInt(tfBrojArtikalaZaUcitavanje.getText().trim());
            // Opening with FileOutputStream replaces any previous content of setup.cnf, and the
            // OutputStreamWriter encodes text with the platform default charset.
            outputStream = new FileOutputStream("./setup.cnf");
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));

            bufferedWriter.write("dbserver=" + tfDbServer.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setDbserver(tfDbServer.getText().trim());

            bufferedWriter.write("database=" + tfDatabase.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setDatabase(tfDatabase.getText().trim());

            bufferedWriter.write("posCode=" + tfposCode.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setPosCode(tfposCode.getText().trim());
            // Builds a new PointOfSale from the code just set and from the settings connection.
            // The replacement takes effect before the rest of the file is written and stays even
            // if a later write fails.
            controller.setPointOfSale(new PointOfSale(controller.getSettings().getPosCode(), controller.getSettings().getConnection()));

            bufferedWriter.write("fiscalFolder=" + tfFiscalFolder.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setFiscalFolder(tfFiscalFolder.getText().trim());

            bufferedWriter.write("defaultQuantity=" + tfDefaultQuantity.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setDefaultQuantity(Integer.parseInt(tfDefaultQuantity.getText().trim()));

            //work day close
            bufferedWriter.write("workDayClose.productsReport=" + String.valueOf(tfWorkDayCloseProductsReport.getSelectionModel().getSelectedItem().getId()).trim());
            bufferedWriter.newLine();
            // Each work-day-close value written and set is the selected item's id, which equals
            // its 0–10 label; selecting 2, for example, writes "workDayClose.productsReport=2".
            controller.getSettings().setWdProductsReport(tfWorkDayCloseProductsReport.getSelectionModel().getSelectedItem().getId());

            bufferedWriter.write("workDayClose.operatorReport=" + String.valueOf(tfWorkDayCloseOperatorReport.getSelectionModel().getSelectedItem().getId()).trim());
            bufferedWriter.newLine();
            controller.getSettings().setWdOperatorReport(tfWorkDayCloseOperatorReport.getSelectionModel().getSelectedItem().getId());

            bufferedWriter.write("workDayClose.pluReport=" + String.valueOf(tfWorkDayClosePluReport.getSelectionModel().getSelectedItem().getId()).trim());
            bufferedWriter.newLine();
            controller.getSettings().setWdPluReport(tfWorkDayClosePluReport.getSelectionModel().getSelectedItem().getId());

            bufferedWriter.write("workDayClose.stateReport=" + String.valueOf(tfWorkDayCloseStateReport.getSelectionModel().getSelectedItem().getId()).trim());
            bufferedWriter.newLine();
            controller.getSettings().setWdStateReport(tfWorkDayCloseStateReport.getSelectionModel().getSelectedItem().getId());

            bufferedWriter.write("workDayClose.dailyReport=" + String.valueOf(tfWorkDayCloseDailyReport.getSelectionModel().getSelectedItem().getId()).trim());
            bufferedWriter.newLine();
            controller.getSettings().setWdDailyReport(tfWorkDayCloseDailyReport.getSelectionModel().getSelectedItem().getId());

            // Yes/No combos are written as "true" or "false" by comparing the selected id with 1,
            // and the setting receives the result of the same comparison.
            bufferedWriter.write("fullscreen=" + ((tfFullscreen.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setFullscreen(tfFullscreen.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("loyality=" + ((tfLoyality.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            
            // The LCD line sits between the loyality line and the loyality setter. No LCD setting
            // is updated in this method, so the choice reaches only the file.
            bufferedWriter.write("LCD=" + ((cbLCD.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setLoyality(tfLoyality.getSelectionModel().getSelectedItem().getId() == 1);

            // Unlike the other Yes/No options, this one is written as "1" or "0", and the setting
            // receives the raw id.
            bufferedWriter.write("uplacenIznosNeophodan=" + ((tfUplacenIznosNeophodan.getSelectionModel().getSelectedItem().getId()) == 1 ? "1" : "0"));
            bufferedWriter.newLine();
            controller.getSettings().setUplacenIznos(tfUplacenIznosNeophodan.getSelectionModel().getSelectedItem().getId());

            bufferedWriter.write("tezinskiBarKod=" + tfTezinskiBarKod.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setTezinskiBarKod(Integer.parseInt(tfTezinskiBarKod.getText().trim()));

            bufferedWriter.write("sabiranjeArtikala=" + ((tfSabiranjeArtikala.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setSabiranjeArtikala(tfSabiranjeArtikala.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("background=" + tfBackground.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setPozadina(tfBackground.getText().trim());

            bufferedWriter.write("kolPLUkod=" + ((tfKolPLUkod.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setKolPlukod(tfKolPLUkod.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("kolStanje=" + ((tfKolStanje.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setKolStanje(tfKolStanje.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("numerikUkljucen=" + ((tfNumerikUkljucen.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setNumerikUkljucen(tfNumerikUkljucen.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("jasperToPDF=" + tfJasperToPDF.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setJasperToPDF(tfJasperToPDF.getText().trim());

            bufferedWriter.write("brojArtikalaZaUcitavanje=" + tfBrojArtikalaZaUcitavanje.getText().trim());
            bufferedWriter.newLine();
            controller.getSettings().setBrojArtikalaZaUcitavanje(Integer.parseInt(tfBrojArtikalaZaUcitavanje.getText().trim()));

            bufferedWriter.write("ponudiSledeciKod=" + ((tfPonudiSledeciKod.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setPonudiSledeciKod(tfPonudiSledeciKod.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("ponudiSledeciBarKod=" + ((tfPonudiSledeciBarKod.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setPonudiSledeciBarKod(tfPonudiSledeciBarKod.getSelectionModel().getSelectedItem().getId() == 1);

            bufferedWriter.write("srednjaNabavnaCena=" + ((tfSrednjaNabavnaCena.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setSrednjaNabavnaCena(tfSrednjaNabavnaCena.getSelectionModel().getSelectedItem().getId() == 1);
            
            // Written with name(), the constant's declared identifier, and set in memory as the
            // enum value itself.
            bufferedWriter.write("fpDriver=" + cbFiscalDriver.getSelectionModel().getSelectedItem().name());
            controller.getSettings().setFpDriver(cbFiscalDriver.getSelectionModel().getSelectedItem());
            bufferedWriter.newLine();

            bufferedWriter.write("trening=" + ((tfTrainingMode.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            controller.getSettings().setTrainingMode(tfTrainingMode.getSelectionModel().getSelectedItem().getId() == 1);
            // A null getText skips the whole PlstPutanja line. An empty field is still written,
            // because this field is exempt from the emptiness check.
            if (tfPlstPath.getText() != null){
                bufferedWriter.write("PlstPutanja=" + tfPlstPath.getText().trim());
                controller.getSettings().setPlstPath(tfPlstPath.getText().trim());
                bufferedWriter.newLine();
            }
            bufferedWriter.write("LpfrPutanja=" + tfLpfrPath.getText().trim());
            controller.getSettings().setLpfrPath(tfLpfrPath.getText().trim());
            bufferedWriter.newLine();  
            
            
            // Written only to the file; the in-memory primary address setting is not updated in
            // this method.
            bufferedWriter.write("primarnaAdresaVprf=" + ((cbVprf.getSelectionModel().getSelectedItem().getId()) == 1 ? "true" : "false"));
            bufferedWriter.newLine();
            
            if (tfVprfath.getText() != null){
                bufferedWriter.write("VprfPutanja=" + tfVprfath.getText().trim());
                controller.getSettings().setVprfPath(tfVprfath.getText().trim());
                bufferedWriter.newLine();
            }
            
            // These checks test whether the field reference was injected, not its text. Each of
            // the four lines below is written only when its TextField is non-null, and their keys
            // keep the "tf" prefix of the field names.
            if (tfPAK != null){
                bufferedWriter.write("tfPak=" + tfPAK.getText().trim());
                controller.getSettings().setPAK(tfPAK.getText().trim());
                bufferedWriter.newLine();
            }
            
            if (tfJID != null){
                bufferedWriter.write("tfJID=" + tfJID.getText().trim());
                controller.getSettings().setJID(tfJID.getText().trim());
                bufferedWriter.newLine();
            }
            
            if (tfPASSWORD != null){
                bufferedWriter.write("tfPASSWORD=" + tfPASSWORD.getText().trim());
                controller.getSettings().setPasswordVprf(tfPASSWORD.getText().trim());
                bufferedWriter.newLine();
            }
            
            if (tfPutanjaSertifikat != null){
                bufferedWriter.write("tfPutanjaSertifikat=" + tfPutanjaSertifikat.getText().trim());
                controller.getSettings().setPutanjaSertifikat(tfPutanjaSertifikat.getText().trim());
                bufferedWriter.newLine();
            }

            // The last line, written without a trailing newline. The stampa setting is not updated
            // in memory here.
            bufferedWriter.write("stampa="+((tfStampa.getSelectionModel().getSelectedItem().getId())==1?"true":"false"));

            // close also flushes; on a failure the stream is closed below without flushing.
            bufferedWriter.flush();
            bufferedWriter.close();

            // Shown only after the writer is closed, so the file is complete at this point. The
            // screen then switches through getScreen to SCREEN_LOGIN_TRGOVINA, passing the root
            // and SCREEN_BACKOFFICE.
            controller.alert("Obavestenje", "Podaci su sacuvani", rootPane.getScene().getWindow());
            controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_BACKOFFICE);
        } catch (IOException | NumberFormatException ex) {
            // IOException and NumberFormatException reach this message; lines already written before the failure stay
            // in the file, and settings already set in memory are kept.
            controller.alert("Obavestenje", "Podaci nisu sacuvani", rootPane.getScene().getWindow());
        } finally {
            // Runs on success too, when bufferedWriter.close has already closed the stream;
            // closing a FileOutputStream again has no effect. A close failure is swallowed so it
            // cannot replace the alert already shown.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Value and label pair for the combo boxes: id is what the code compares and saves, and name
     * is what the list shows. As a non-static inner class, each instance is tied to a
     * SetupController instance.
     */
    public class ComboBoxSetup {

        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * ComboBox renders its items with toString, so this supplies the visible "Da", "Ne" or
         * digit label.
         */
        @Override
        public String toString() {
            return name;
        }
    }

}
