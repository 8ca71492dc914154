/*
 * A JavaFX screen that lists records of NalogZaIspravku for one department, one user entry, a date
 * range and one refund invoice type, and reloads the table whenever any of these filters changes.
 * Each action works on the selected row. It can open two modal dialogs to create a new record,
 * fill and preview a Jasper report for the record, or delete the record. It can also ask the
 * fiscal service for a refund copy and then either print it through an A4 Jasper report or store
 * it as a new document with type 33 and print it on the receipt printer. The FXML loader calls
 * initialize first. setScreenParent must then run before init and setParameter, because both read
 * settings through the screen controller.
 */
package rs.dorvenor.backoffice.controller.document;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.backoffice.controller.reports.ReportMapModel;
import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.PosPrint.ESCPosPrint;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.NalogZaIspravku;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.newFiscalization.badrequest.BadRequestHandler;
import rs.dorvenor.master.newFiscalization.badrequest.ModelState;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.RefundInvoiceRequest;
import rs.dorvenor.master.newFiscalization.print.A4PrintUtils;
import rs.dorvenor.master.newFiscalization.print.BillFooter;
import rs.dorvenor.master.newFiscalization.print.BillPrint;
import rs.dorvenor.master.newFiscalization.print.JasperStarter;
import rs.dorvenor.master.utility.NPrintUtil;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class NalogZaIspravkuControllerLpfr implements ControlledScreen {
    /**
     * The screen controller. All database connections, settings, the current user, the current
     * object and the modal dialogs are reached through it.
     */
    ScreensController controller;
    /**
     * Read from the "documentLock.active" setting in setParameter. When false, locked rows behave
     * like unlocked ones in the selection listener.
     */
    private boolean documentLockIsActive;
    /**
     * The refund type currently chosen in cbRefundationType. loadDocumentList passes its id to the
     * query, so it is set in initialize before any reload can run.
     */
    private InvoiceType invoiceType;
    /**
     * Chooses between the A4 Jasper output and the receipt-printer path in actionCopy.
     */
    private boolean printA4;

    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<Department> cbDepartment;
    @FXML
    private ComboBox<User> cbUser;
    @FXML
    private DatePicker dpFrom, dpTo;
    @FXML
    private TableView<NalogZaIspravku> table;
    @FXML
    private TableColumn<NalogZaIspravku, Integer> tcBroj;
    @FXML
    private TableColumn<NalogZaIspravku, Date> tcDate;
    @FXML
    private TableColumn<NalogZaIspravku, String> tcNapomena;
    @FXML
    private TableColumn<NalogZaIspravku, String> tcUser;
    @FXML
    private TableColumn<NalogZaIspravku, String> tcZakljucan;
    @FXML private ComboBox<String> cbRefundationType;
    @FXML
    private Button btnNew;
    @FXML
    private Button btnCopy;
    @FXML
    private Button btnDelete;
    @FXML
    private Label lblZakljucaniDokumentiUpozorenje;

    /**
     * The stylesheet is replaced only for program kinds 4, 0 and 6. printA4 becomes true only when
     * the "print.A4" setting is "true", ignoring case; a missing setting reads as false.
     */
    public void init() {
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {

            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        printA4 = Boolean.parseBoolean(controller.getSettings().getActualByName("print.A4"));
    }

    /**
     * Filling the two combo boxes and setting both pickers to today each fire the change listeners
     * from initialize. The table therefore loads itself without an explicit call.
     */
    @Override
    public void setParameter(Object parameter) {
        loadDepartment();
        loadUser();
        documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));

        dpFrom.setValue(LocalDate.now());
        dpTo.setValue(LocalDate.now());
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    public void initialize() {
        cbDepartment.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() {
            @Override
            public void changed(ObservableValue<? extends Department> observable, Department oldValue,
                                Department newValue) {
                loadDocumentList();
            }
        });

        cbUser.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<User>() {
            @Override
            public void changed(ObservableValue<? extends User> observable, User oldValue, User newValue) {
                loadDocumentList();
            }
        });

        dpFrom.valueProperty().addListener((obs, oldDate, newDate) -> {
            loadDocumentList();
        });

        dpTo.valueProperty().addListener((obs, oldDate, newDate) -> {
            loadDocumentList();
        });

        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NalogZaIspravku>() {

            @Override
            public void changed(ObservableValue<? extends NalogZaIspravku> observable, NalogZaIspravku oldValue,
                                NalogZaIspravku newValue) {
                // A cleared selection disables both row actions, so actionCopy and actionDelete
                // can assume a selected row when their buttons are pressed.
                if (newValue == null) {
                    btnDelete.setDisable(true);
                    btnCopy.setDisable(true);
                } else {
                    // A locked row can still be copied but not deleted, and only while document
                    // locking is active. The warning label is hidden again as soon as an unlocked
                    // row is selected.
                    if (documentLockIsActive && newValue.isLocked() == true) {
                        btnDelete.setDisable(true);
                        btnCopy.setDisable(false);
                        lblZakljucaniDokumentiUpozorenje.setVisible(true);
                    } else {
                        btnDelete.setDisable(false);
                        btnCopy.setDisable(false);
                        lblZakljucaniDokumentiUpozorenje.setVisible(false);
                    }
                }
            }
        });

        // tabela
        tcBroj.setCellValueFactory(new PropertyValueFactory<NalogZaIspravku, Integer>("Number"));
        tcDate.setCellValueFactory(new PropertyValueFactory<NalogZaIspravku, Date>("Date"));
        tcDate.setCellFactory(column -> new TableCell<NalogZaIspravku, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused while scrolling, so empty or null cells must clear their text
                // or they would keep an older date.
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });
        // Binds the cell to the username bean property of the row's User. If that property has no
        // accessor, null is returned and the cell stays blank.
        tcUser.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NalogZaIspravku, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<NalogZaIspravku, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(param.getValue().getUser()).name("username")
                            .build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }

        });
        tcNapomena.setCellValueFactory(new PropertyValueFactory<NalogZaIspravku, String>("Note"));
        // The locked flag is shown as the fixed text DA when true and NE when false. The wrapper
        // is built per cell request and is not tied to later changes of the row.
        tcZakljucan.setCellValueFactory(cellValue -> {
            boolean isLocked = cellValue.getValue().isLocked();
            String locked = (isLocked == true) ? "DA" : "NE";

            return new ReadOnlyStringWrapper(locked);
        });

        // This sets invoiceType as well as filling the combo box, so the first reloads triggered
        // by setParameter have a type id.
        loadInvoiceTypeComboBox();
    }

    /**
     * Opens the reference-number dialog first. The details dialog opens only if the first one
     * returns MODAL_RESULT_OK. The same map is passed to both dialogs. The second dialog's result
     * is ignored, and the list is reloaded whenever the first dialog was confirmed.
     */
    @FXML
    public void actionNew(ActionEvent event) {
        HashMap<String, Object> hm = new HashMap<>();

        hm.put("controller", controller);
        hm.put("headLine", "Unesite referentni broj računa za koji radite ispravku");

        int result = controller.showModalDialog("Nalog za ispravku - refernetni broj računa",
                ScreensController.SCREEN_BACKOFFICE_SEARCH_PARAM_INSERT, hm, rootPane.getScene().getWindow());

        if (result == ScreensController.MODAL_RESULT_OK) {
            result = controller.showModalDialog("Nalog za ispravku - detalji",
                    ScreensController.SCREEN_BACKOFFICE_REFUND_DETAILS, hm, rootPane.getScene().getWindow());

            loadDocumentList();
        }
    }

    @FXML
    public void actionPrint(ActionEvent event) {
        // Needs a selected row; the document and the order date both come from it. The compiled
        // report is loaded from the classpath and filled with the live database connection, so
        // report queries can use documentId and parentDocumentId.
        String reportFileName = "rs/dorvenor/backoffice/jasper/NalogZaIspravku.jasper";

        Map<String, Object> hm = new HashMap<String, Object>();

        Document document = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(),
                controller.getSettings().getConnection());

        Address address = Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection());

        try {
            File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));

            // The memorandum path reaches the report only when it names an existing regular file.
            // Otherwise the report receives an empty string.
            if (file.exists() && file.isFile()) {
                hm.put("memorandum",
                        controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
            } else
                hm.put("memorandum", "");

            // The report's person is always the one with code "1", whatever the document's own
            // buyer is. The buyer's name, JMBG and number are passed separately from the document.
            hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
            hm.put("documentId", document.getDocumentID());
            hm.put("document", document);
            hm.put("object", controller.getObject());
            hm.put("company", CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller));
            hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
            hm.put("address", address);
            // parentDocumentId carries the same id as documentId.
            hm.put("parentDocumentId", document.getDocumentID());

            hm.put("ImePrezime", document.getName());
            hm.put("JMBG", document.getJmbg());
            hm.put("BI", document.getFullNumber());
            hm.put("documentNI", true);
            hm.put("datumNaloga", table.getSelectionModel().getSelectedItem().getDate());
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));

            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);

            HashMap<String, Object> hm2 = new HashMap<String, Object>();
            hm2.put("report", printViewPane);

            controller.showModalDialog("Početno stanje", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
                    rootPane.getScene().getWindow());
        } catch (JRException e) {
            e.printStackTrace();
        }
    }

    @FXML
    public void actionCopy(ActionEvent event) {
        // Takes the row by index, which the selection listener guarantees is valid while the
        // button is enabled. The stored refund document and its items are used to rebuild the
        // request sent for the REFUND_COPY type.
        int index = table.getSelectionModel().getSelectedIndex();
        NalogZaIspravku ni = table.getItems().get(index);
        Document refundation = Document.getByID(ni.getDocumentID(), controller.getSettings().getConnection());
        PaymentMethod payment = PaymentMethod.getByID(refundation.getPaymentMethodID(), controller.getSettings().getConnection());
        ObservableList<DocumentDetails> refundDetails = DocumentDetails.getObeservableList(refundation.getDocumentID(), controller.getSettings().getConnection());

        RefundInvoiceRequest refundRequest = new RefundInvoiceRequest(controller, refundDetails,
                refundation.getBuyerIdentification(), payment,null);
        InvoiceBody refundBody = refundRequest.getBody();
        InvoiceResponse refundResponseCopy = refundRequest.getInvoiceResponse(InvoiceType.REFUND_COPY);

        ModelState[] modelStates = refundResponseCopy.getModelState();

        // A non-null model state means the fiscal service rejected the request. The handler shows
        // the errors, and nothing is printed or stored.
        if (modelStates != null) {
            BadRequestHandler handler = new BadRequestHandler(controller, modelStates, rootPane.getScene().getWindow());
            handler.handleBadRequest();
            return;
        }
        User user = controller.getUser();
        Department department = null;
        // The numbering department is fixed at id 1, not taken from cbDepartment. If the lookup
        // fails, department stays null and is passed on to Document.getNextNumber as is.
        try {
            department = Department.getById(1, controller.getSettings().getConnection());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // A4 path: the refund-copy body and response are turned into item, tax rate, payment and
        // header lists for the fiscal bill report. In this path no copy document is written to the
        // database.
        if (printA4) {
            String path = ScreensController.SCREEN_JASPER_FISCAL_BILL;

            Person person = Person.getById(refundation.getPersonID(), controller);

            // A person id below 1 counts as no buyer, so the report gets null rather than an empty
            // person.
            if (person.getPersonID() < 1) {
                person = null;

            }

            Map<String, Object> reportResources = ReportMapModel.getReportMap(controller);
            reportResources.put("datas", A4PrintUtils.getItemsList(refundBody));
            reportResources.put("rates", A4PrintUtils.getRatesList(refundResponseCopy));
            reportResources.put("pfrDate", NPrintUtil.textDatefromISO8601(refundResponseCopy.getSdcDateTime()));
            reportResources.put("person", person);
            reportResources.put("payments", A4PrintUtils.getPaymentsList(refundBody));
            reportResources.put("controller", controller);
            reportResources.put("header", A4PrintUtils.a4PrintHeader(refundResponseCopy));
            reportResources.put("adtionalHeader",
                    A4PrintUtils.a4PrintHeaderAditional(refundResponseCopy, refundBody, InvoiceType.REFUND_COPY));
            reportResources.put("invoiceType", InvoiceType.REFUND_COPY);
            reportResources.put("response", refundResponseCopy);
            reportResources.put("body", refundBody);

            JasperStarter starter = new JasperStarter(reportResources, path, rootPane);

            starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
        } else if (!printA4) {

            // The loaded refund document object is reused as the copy. Its type becomes 33, all
            // dates become now, both audit users become the current user, and the reference fields
            // take the fiscal response's time and invoice number. Inserting it yields the id of a
            // new row.
            refundation.setDocumentTypeID(33);
            refundation.setDate(new Date());
            refundation.setDeliveryDate(new Date());
            refundation.setCurrencyDate(new Date());
            refundation.setSysDTCreated(new Date());
            refundation.setSysDTEdit(new Date());
            refundation.setSysUserAddID(user.getUserID());
            refundation.setSysUserEditID(user.getUserID());
            refundation.setReferentDateTime(refundResponseCopy.getSdcDateTime());
            refundation.setBuyerIdentification(refundRequest.getBody().getBuyerId());
            refundation.setReferentNumber(refundResponseCopy.getInvoiceNumber());
            // The number is taken from the sequence for document type 33 in the chosen department
            // on today's date.
            refundation.setNumber(Document.getNextNumber(33, department, controller,
                    LocalDate.now()));

            long docCopyId = refundation.insert(controller);

            DocumentDetails.getList(refundation.getDocumentID(), controller.getSettings().getConnection());

            // Each original item is pointed at the new document id and inserted again, so the copy
            // receives its own set of detail rows.
            for (DocumentDetails detail : refundDetails) {
                detail.setDocumentID(docCopyId);

                detail.insert(controller.getSettings().getConnection());
            }

            loadDocumentList();

            // The receipt printout gets the copy's body and response together with the newly
            // stored document.
            ESCPosPrint posPrintCopy = new ESCPosPrint(refundRequest.getBody(),
                    refundResponseCopy, refundation, controller);
            posPrintCopy.printFiscalRefund(InvoiceType.REFUND_COPY, refundation);

        } else {
            // Repeats the store steps of the receipt path without printing. It stores the copy as
            // a type 33 document and reinserts its items under the new id.
            refundation.setDocumentTypeID(33);
            refundation.setDate(new Date());
            refundation.setDeliveryDate(new Date());
            refundation.setCurrencyDate(new Date());
            refundation.setSysDTCreated(new Date());
            refundation.setSysDTEdit(new Date());
            refundation.setSysUserAddID(user.getUserID());
            refundation.setSysUserEditID(user.getUserID());
            refundation.setReferentDateTime(refundResponseCopy.getSdcDateTime());
            refundation.setBuyerIdentification(refundRequest.getBody().getBuyerId());
            refundation.setReferentNumber(refundResponseCopy.getInvoiceNumber());
            refundation.setNumber(Document.getNextNumber(33, department, controller,
                    LocalDate.now()));

            long docCopyId = refundation.insert(controller);

            DocumentDetails.getList(refundation.getDocumentID(), controller.getSettings().getConnection());

            for (DocumentDetails detail : refundDetails) {
                detail.setDocumentID(docCopyId);

                detail.insert(controller.getSettings().getConnection());
            }

            loadDocumentList();
        }
    }

    @FXML
    public void actionDelete(ActionEvent event) {
        // The row is removed from the table only after the database delete succeeds. On
        // SQLException the row stays in the table and the error text is shown in an alert dialog.
        try {
            table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            table.getItems().remove(table.getSelectionModel().getSelectedItem());
        } catch (SQLException e) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("title", "Brisanje naloga za ispravku nije moguće!");
            hm.put("text", "\nPoruka o grešci:\n\n" + e.getLocalizedMessage());

            controller.showModalDialog("Brisanje početnog stanja nije moguće!", ScreensController.DIALOG_ALLERT_TRGOVINA,
                    hm, rootPane.getScene().getWindow());
        }

        // The log entry sits outside the try block, so it is written whether or not the delete
        // succeeded.
        Log.writeLog(controller.getUser(), "Brisanje naloga za ispravku", controller.getSettings().getConnection());
    }

    /**
     * Selecting index 0 fires the department listener. If the list is empty, nothing is selected
     * and loadDocumentList leaves the table empty.
     */
    private void loadDepartment() {
        cbDepartment.getItems().clear();
        for (Department d : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(d);
        }
        cbDepartment.getSelectionModel().select(0);
    }

    /**
     * Copies the map's values into a new list in the map's iteration order; the keys are dropped.
     */
    private List<BillPrint> getBillTax(Map<String, BillPrint> billPrintMap) {
        List<BillPrint> billPrints = new ArrayList<BillPrint>();

        for (Map.Entry<String, BillPrint> hm : billPrintMap.entrySet()) {
            billPrints.add(hm.getValue());
        }
        return billPrints;
    }

    /**
     * Builds six lines, each with a leading space and no trailing newline. They line up one to one
     * with the six labels from getBillFooterNameFild: sum, tax, payment, reference time, reference
     * number and the response's invoice counter.
     */
    private String getBillFooter(InvoiceResponse refundResponseCopy, BillFooter billFooter) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" " + billFooter.getSum());
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getSumTax());
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getPayment());
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getReferentDateTime());
        stringBuilder.append("\n");
        stringBuilder.append(" " + billFooter.getReferentNumber());
        stringBuilder.append("\n");
        stringBuilder.append(" " + refundResponseCopy.getInvoiceCounter());

        return stringBuilder.toString();
    }

    /**
     * The label column for getBillFooter. The two texts must keep the same line count and order so
     * each label sits beside its value.
     */
    private String getBillFooterNameFild() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" Za uplatu: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Porez ukupno: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Način placanja: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Prf vreme: ");
        stringBuilder.append("\n");
        stringBuilder.append(" PFR broj računa: ");
        stringBuilder.append("\n");
        stringBuilder.append(" Brojač računa: ");

        return stringBuilder.toString();
    }

    private void loadUser() {
        cbUser.getItems().clear();

        // A placeholder user with id -1 is put first and selected by default. Its id -1 is what
        // the list query receives as the user filter until a real user is chosen.
        User sviOperateri = new User();
        sviOperateri.setUserID(-1L);
        sviOperateri.setUserName("Operateri");
        cbUser.getItems().add(sviOperateri);

        for (User user : User.getUserList(controller.getSettings().getConnection())) {
            cbUser.getItems().add(user);
        }

        cbUser.getSelectionModel().select(sviOperateri);
    }

    @FXML
    void RefundationTypeChanged(ActionEvent event) {
        System.out.println("Radiii");
        // The combo holds names, so they are mapped back to an InvoiceType. The copy button is
        // visible only when the chosen type's id is 22, and the list is then reloaded for that
        // type.
        invoiceType = InvoiceType.getByName(cbRefundationType.getValue());
        if (invoiceType.getTypeId() == 22) {
            btnCopy.setVisible(true);
        } else {
            btnCopy.setVisible(false);
        }
        loadDocumentList();
    }

    private void loadDocumentList() {
        // Clearing first keeps the table empty when the query is skipped. This happens when the
        // department id is not positive, or when the department or user selection is still null,
        // since the resulting NullPointerException is caught.
        table.getItems().clear();

        try {
            if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() > 0) {
                table.setItems(NalogZaIspravku.getlist(invoiceType.getTypeId(),
                        cbDepartment.getSelectionModel().getSelectedItem(), Settings.fromLocalDate(dpFrom.getValue()),
                        Settings.fromLocalDate(dpTo.getValue()), cbUser.getSelectionModel().getSelectedItem().getUserID(),
                        controller.getSettings().getConnection()));
            }
        } catch (NullPointerException e) {
        }
    }

    private void loadInvoiceTypeComboBox() {
        // Only invoice types whose name contains "Refundacija" are offered. The entry named
        // exactly "Refundacija" is selected, and invoiceType is set from it because programmatic
        // selection here does not go through RefundationTypeChanged.
        InvoiceType[] iTypes = InvoiceType.values();

        for (InvoiceType iType : iTypes) {
            String name = iType.getName();
            if (name.contains("Refundacija")) {
                cbRefundationType.getItems().add(name);
            }
        }

        cbRefundationType.getSelectionModel().select("Refundacija");
        invoiceType = InvoiceType.getByName(cbRefundationType.getValue());
    }

    @FXML
    private void actionExport() {
    }

}
