/*
 * Edits one NalogZaIspravku document in a dialog: header fields (date, note, BI, IBFM, name, JMBG)
 * and a table of product rows with quantity and price. setParameter fills the form from the passed
 * document and loads its stored rows. actionAdd and actionRemove change only the in-memory table
 * and the deletedItems list. actionSave copies the form into the document, writes the header,
 * deletes removed rows, then updates or inserts the remaining rows and closes with the OK result.
 * actionClose closes with the cancel result and writes nothing.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.NalogZaIspravku;
import rs.dorvenor.master.dal.document.NalogZaIspravkuDetailes;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class NalogZaIspravkuDetailesController implements DialogController{
    ScreensController controller;
    NalogZaIspravku nalogZaIspravku;
    int modalResult;
    AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
    /**
     * Rows removed from the table since setParameter last cleared this list, kept so actionSave
     * can delete the ones that already exist in the database.
     */
    ArrayList<NalogZaIspravkuDetailes> deletedItems=new ArrayList<>();
    Department department;
    /**
     * Set by each actionAdd from the fiscal receipt number in tfBI; only its discount is copied
     * into the new row.
     */
    DocumentDetails documentDetails;
    /**
     * When documentLockIsActive is true, a new document cannot be dated on or before this day.
     */
    private LocalDate lastDocumentLockDate;
    private boolean documentLockIsActive;
    @FXML
    private BorderPane rootPane;
    @FXML
    private DateTimePicker dcDate;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnRemove;
    @FXML
    private TableView<NalogZaIspravkuDetailes> table;
    @FXML
    private TableColumn<NalogZaIspravkuDetailes, String> tcCode;
    @FXML
    private TableColumn<NalogZaIspravkuDetailes, String> tcName;
    @FXML
    private TableColumn<Object, Double> tcQuantity;
    @FXML
    private TableColumn<Object, Double> tcPrice;

    @FXML
    private TextField tfNapomena;
    @FXML
    private TextField tfQuantity;
    @FXML
    private TextField tfPrice;
    @FXML
    private TextField tfBI;
    @FXML
    private TextField tfIBFM;
    @FXML
    private TextField tfJMBG;

    @FXML
    private TextField tfFirstLastName;
    @FXML
    private ComboBox<String> cbFilterType;
    @FXML
    private ComboBox<Product> cbProduct;
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // setParameter reads rootPane's scene and stylesheets, so it relies on the FXML fields
        // already being injected.
        controller=(ScreensController) parameter.get("controller");

        nalogZaIspravku=(NalogZaIspravku) parameter.get("nalogZaIspravku");
        department=(Department)parameter.get("department");
        lastDocumentLockDate=(LocalDate) parameter.get("lastDocumentLockDate");
        // da li je lock aktivan
        documentLockIsActive=Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        // An ID of -1 marks a document not yet saved. Stored documents show their dateFrom and get
        // no lock listener, so only new documents are kept past the lock date.
        if (nalogZaIspravku.getDocumentID()!=-1)
            dcDate.setDateTimeValue(Settings.LocalDateTimefromDate(nalogZaIspravku.getDateFrom()));
        else {
            dcDate.setDateTimeValue(Settings.LocalDateTimefromDate(nalogZaIspravku.getDate()));
            dcDate.valueProperty().addListener((observable, oldDate, newDate) -> {
                // With a lock date of the 10th, choosing the 10th or any earlier day resets the
                // picker to the 11th and shows a warning. Later days pass unchanged.
                if (documentLockIsActive &&(newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate))) {
                    dcDate.setValue(lastDocumentLockDate.plusDays(1));
                    controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
                }
            });
        }

        // Rows are loaded from the database for this document. The list is cleared two lines
        // further down so removals from an earlier use of this controller are not deleted again on
        // save.
        table.setItems(NalogZaIspravkuDetailes.getList(nalogZaIspravku,controller.getSettings().getConnection()));
        tfBI.setText(nalogZaIspravku.getBi());
        tfIBFM.setText(nalogZaIspravku.getIbfm());
        tfFirstLastName.setText(nalogZaIspravku.getFirstLastName());
        tfJMBG.setText(nalogZaIspravku.getJmbg());
        deletedItems.clear();
        tfNapomena.setText(nalogZaIspravku.getNote());
        // For these program kinds the default stylesheets are replaced by the trgovina stylesheet
        // rather than extended.
        if (controller.getVrstaPrograma()==4||
                controller.getVrstaPrograma()==0||
                controller.getVrstaPrograma()==6
                ){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        cbFilterType.getItems().addAll(ScreensController.FILTER_ALL,ScreensController.FILTER_CODE,ScreensController.FILTER_BARCODE);
        // The first item is selected before the handler is attached, because the handler uses
        // cbProductAutoComplete, which is only assigned below.
        cbFilterType.getSelectionModel().selectFirst();
        cbFilterType.setOnAction(event ->
                cbProductAutoComplete.setFilterType(cbFilterType.getSelectionModel().getSelectedItem())
        );
        // The helper starts with FILTER_ALL, matching the item just selected in cbFilterType.
        // Later changes reach it through the handler above.
        cbProductAutoComplete=new AutoCompleteCBWithoutProducts<Product>(cbProduct,controller,department.getDepartmentID(),ScreensController.FILTER_ALL,tfPrice);


    }

    @Override
    public HashMap<String, Object> getParameter() {
        // The caller gets nothing back but the modal result. The document object passed in is
        // changed in place by actionSave.
        return null;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult=modalResult;
    }

    /**
     * Cell values come from the row objects' properties. Quantity and price use separate
     * DoubleTableCellFactory instances with different first arguments (4 and 2).
     */
    public void initialize(){
        DoubleTableCellFactory cellFactory=new DoubleTableCellFactory( 4, true);
        DoubleTableCellFactory cellFactoryPrice=new DoubleTableCellFactory( 2, true);
        tcCode.setCellValueFactory(new PropertyValueFactory<>("ProductCode"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("ProductName"));
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcPrice.setCellValueFactory(new PropertyValueFactory<>("Price"));

        tcQuantity.setCellFactory(cellFactory);
        // A committed edit is written straight into the row object, so actionSave later reads and
        // stores the edited values.
        tcQuantity.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<Object,Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Object,Double> t) {
                        NalogZaIspravkuDetailes data=(NalogZaIspravkuDetailes) t.getTableView().getItems()
                                .get(t.getTablePosition().getRow());
                        data.setQuantity(t.getNewValue());
                    }
                });
        tcPrice.setCellFactory(cellFactoryPrice);
        tcPrice.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<Object,Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Object,Double> t) {
                        NalogZaIspravkuDetailes data=(NalogZaIspravkuDetailes) t.getTableView().getItems()
                                .get(t.getTablePosition().getRow());
                        data.setPrice(t.getNewValue());

                    }
                });

        tfJMBG.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Accepts the empty string, a lone sign, or optionally signed digits with at most
                // one decimal point. Any other text puts the previous value back, so typing "12a"
                // leaves "12".
                if (!newValue.matches("|[-\\+]?|[-\\+]?\\d+\\.?|[-\\+]?\\d+\\.?\\d+")) {
                    tfJMBG.setText(oldValue);
                }
            }
        });
    }
    @FXML
    public void actionClose(ActionEvent event) {
        // The caller reads MODAL_RESULT_CANCEL and knows nothing was saved. Table and header edits
        // made in the dialog are not written.
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void actionSave(ActionEvent event) {
        try {
            // The header fields are copied into the document before validation. If the check below
            // fails, the object holds the new values even though nothing was written.
            nalogZaIspravku.setNote(tfNapomena.getText());

            if (nalogZaIspravku.getDocumentID()!=-1) {
                // A stored document keeps its own date, while a new one is stamped with the
                // current time. The picker's value goes into dateFrom in both cases.
                nalogZaIspravku.setDate(nalogZaIspravku.getDate());
            }
            else {
                nalogZaIspravku.setDate(new Date());

            }
            nalogZaIspravku.setDateFrom(Settings.DatefromLocalDateTime(dcDate.getDateTimeValue()));
            nalogZaIspravku.setFirstLastName(tfFirstLastName.getText());
            nalogZaIspravku.setJmbg(tfJMBG.getText());
            nalogZaIspravku.setBi(tfBI.getText());
            nalogZaIspravku.setIbfm(tfIBFM.getText());
            // Sums price times quantity over all rows. For example, a row of 120.00 x 5 gives 600,
            // which is over 500 and so needs both name and JMBG filled.
            double sum=0;
            for (  int i=0;i<table.getItems().size();i++){
                sum=sum+table.getItems().get(i).getPrice()*table.getItems().get(i).getQuantity();
            }
            if ((sum>500)&&(tfFirstLastName.getText().equals("")||tfJMBG.getText().equals(""))){
                controller.alert("Obavestenje","Polja Ime i prezime i jmbg moraju biti popunje yato sto vrednost naloga ya ispravku prelati 500.00 dinara",
                        rootPane.getScene().getWindow());
                return;
            }
            // A positive ID updates the existing header and any other ID inserts it. The row
            // inserts below read the header ID after this call.
            if (nalogZaIspravku.getDocumentID()>0)
                nalogZaIspravku.update(controller);
            else
                nalogZaIspravku.insert(controller);

            //obrise sve obrisane stavke
            for (int i=0;i<deletedItems.size();i++){
                // Rows added in this dialog carry ID -1 and were never stored, so only rows with a
                // positive ID need deleting.
                if (deletedItems.get(i).getNalogZaIspravkuDetailesID()>0)
                    deletedItems.get(i).delete(controller.getSettings().getConnection());
            }

            for (int i=0;i<table.getItems().size();i++){
                // A stored row is updated. A new row is linked to the header and inserted, and the
                // returned ID is kept on it so a repeat save after a later failure updates it
                // instead of inserting it twice.
                if (table.getItems().get(i).getNalogZaIspravkuDetailesID()>0)
                    table.getItems().get(i).update(controller);
                else {
                    table.getItems().get(i).setNalogZaIspravkuID(nalogZaIspravku.getDocumentID());
                    Long id=table.getItems().get(i).insert(controller);
                    table.getItems().get(i).setNalogZaIspravkuDetailesID(id);
                }

            }

            // OK is set only after every write has succeeded. Any SQLException skips this, so the
            // dialog stays open.
            modalResult=ScreensController.MODAL_RESULT_OK;
            ((Stage) rootPane.getScene().getWindow()).close();

        } catch (SQLException e) {
            e.printStackTrace();
            // The alert shows the database message. Rows already written before the failure stay
            // written.
            controller.alert("Greška pri snimanju u bazu!", "Došlo je do greške prilikom snimanja u bazu!\n" + e.getMessage(), rootPane.getScene().getWindow());
        }
    }
    @FXML
    public void actionAdd(ActionEvent event) {
        // Each add needs a selected product, a fiscal receipt number in tfBI and a non-blank
        // quantity and price. Each failed check shows an alert and leaves the table unchanged.
        if (cbProduct.getSelectionModel().getSelectedItem()!=null){
            if (tfBI.getText().equals("")){
                controller.alert("Obaveštenje","Morate uneti broj fiskalnog računa, za koji vršite nalog za ispravku",rootPane.getScene().getWindow());
                return;
            }

            // tfBI is parsed as an integer to look up the receipt's details. The new row then
            // takes its discount from that receipt.
            documentDetails= DocumentDetails.getDocumentDetailsByFullNumber(Integer.parseInt(tfBI.getText()),controller.getSettings().getConnection());
            // Quantity is checked for blank, and a blank or non-numeric price shows the same
            // message instead of adding the row.
            if (tfQuantity.getText().trim().equals("")){
                controller.alert("Obaveštenje","Morate uneti cenu odabranog artikla",rootPane.getScene().getWindow());
                return;
            }
            double price;
            try {
                price=Double.parseDouble(tfPrice.getText());
            } catch (NumberFormatException e) {
                controller.alert("Obaveštenje","Morate uneti cenu odabranog artikla",rootPane.getScene().getWindow());
                return;
            }
            // The row gets ID -1 so actionSave inserts it. It takes the document's current ID,
            // which is replaced on save for a new document.
            NalogZaIspravkuDetailes pd = new NalogZaIspravkuDetailes(-1L, nalogZaIspravku.getDocumentID(), cbProduct.getSelectionModel().getSelectedItem().getProductID(),
                    cbProduct.getSelectionModel().getSelectedItem().getCode(),
                    cbProduct.getSelectionModel().getSelectedItem().getName(),
                    Double.parseDouble(tfQuantity.getText()),
                    price,
                    documentDetails.getDiscount()
            );

            // The new row is selected, scrolled into view and focused, then the input fields are
            // cleared for the next product.
            table.getItems().add(pd);
            table.getSelectionModel().select(pd);
            table.scrollTo(pd);
            table.requestFocus();
            clearFields();
        }
        else controller.alert("Morate odabrati artikal!",
                "Morate odabrati artikal!",
                rootPane.getScene().getWindow());
    }

    private void clearFields() {
        cbProduct.getSelectionModel().clearSelection();
        cbProduct.getEditor().setText("");

        tfQuantity.setText("");
        tfPrice.setText("");
    }

    @FXML
    public void actionRemove(ActionEvent event) {
        if (table.getSelectionModel().getSelectedItem()!=null){
            // The row is remembered before it is removed, so actionSave can delete its stored
            // copy. Rows never saved are skipped there.
            deletedItems.add(table.getSelectionModel().getSelectedItem());
            table.getItems().remove(table.getSelectionModel().getSelectedItem());
        }
    }

}
