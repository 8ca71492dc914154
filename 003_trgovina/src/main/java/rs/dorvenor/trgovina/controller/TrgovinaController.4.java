package rs.dorvenor.trgovina.controller;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Logger;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.KWS.QRCodeReaderKWS;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.CustomerDispaly;
import rs.dorvenor.master.dal.FinancialDiscount;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.Present;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Description;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.fical.FiscalPrinter;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;

public class TrgovinaController implements ControlledScreen {

    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private BillSummaryPaneTrgovina summaryPane;
    private ScreensController controller;
    private ObservableList<OfferPriceDetailes> offerPriceDetailsByProduct;
    private static final Logger LOGGER = Logger.getLogger("global");
    @FXML
    private TableView<Product> tableProducts;
    private boolean numberClicked = false;
    private boolean numAndMultiplyClicked;
    private boolean tableDoubleClick;
    private boolean codeClicked;
    private boolean weightCode;
    private String textAfterMultiply = "";
    private String textFofFiltering = "";
    private double weight;
    public Label labelBillInfo;
    private boolean doStock;
    private boolean KWSActive;
    private Description description;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField infoText;
    @FXML
    private TextField tfFilter;
    @FXML
    private GridPane gridPane;
    @FXML
    private Button btnPretraga;
    @FXML
    private Button btnPopust;
    @FXML
    private Button post;
    private double discountDisplay;

    @FXML
    public void productItemClicked() {

        // The quantity is taken from the text before "*" with a comma read as a decimal point;
        // e.g. "2,5*" gives 2.5, and anything unparsable falls back to quantity 1.
        if (!infoText.getText().equals("0") && !infoText.getText().equals("")) {
            if (codeClicked) {
                if (!infoText.getText().equals("") && !infoText.getText().equals("0")) {
                    try {
                        insertProductItemIntoBill(Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")).replace(",", "."))));
                    } catch (Exception e) {
                        insertProductItemIntoBill(Double.valueOf(1));
                    }
                } else {
                    insertProductItemIntoBill(Double.valueOf(1));
                }

            } else if (numAndMultiplyClicked) {
                // After number then multiply, the whole field is parsed with the default locale
                // number format.
                try {
                    insertProductItemIntoBill(Double.valueOf(numberFormat.parse(infoText.getText()).doubleValue()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A double click without a code scan inserts again after the branches above, so
            // codeClicked decides whether a double click adds once.
            if (tableDoubleClick && !codeClicked) {
                try {
                    insertProductItemIntoBill(Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")).replace(",", "."))));
                } catch (Exception e) {
                    insertProductItemIntoBill(Double.valueOf(1));
                }
            }

        } else if (!infoText.getText().equals("") && !infoText.getText().equals("0")) {

            if (tableDoubleClick && (infoText.getText().equals("") || infoText.getText().equals("0"))) {
                insertProductItemIntoBill(Double.valueOf(1));
            } else {
                if (tableProducts.getSelectionModel().getSelectedItem() != null) {
                    try {
                        insertProductItemIntoBill(Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")))));
                    } catch (Exception e) {

                        insertProductItemIntoBill(Double.valueOf(1));
                    }
                }
            }
        } else if (codeClicked) {

            try {
                // Weight-coded scans use the weight captured earlier; other code scans add a
                // single piece.
                insertProductItemIntoBill(Double.valueOf(weightCode ? weight : 1));
            } catch (NullPointerException e) {
                infoText.setText("");

                e.printStackTrace();
            }
        } else if (tableDoubleClick) {
            insertProductItemIntoBill(Double.valueOf(1));
        }

        // All input state is reset after every click so the next entry starts from an empty field
        // with no selection and an empty product table.
        infoText.setText("");
        tableDoubleClick = false;
        tfFilter.setText("");
        numAndMultiplyClicked = false;
        numberClicked = false;
        tableProducts.getSelectionModel().clearSelection();
        btnPretraga.setVisible(true);
        codeClicked = false;
        gridPane.requestFocus();
        tableProducts.setItems(null);
    }
    private void editQuantityProductItemIntoBill() {

        Round round = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0);
        boolean editProductQuantityApproved = false;

        double selectedProductStock = 0;
        // Stock is read only when selling without stock is off or the stock quantity setting is
        // on; otherwise it stays 0 and only the role can approve the change.
        if (!controller.getSettings().isSellWithoutStock() || controller.getSettings().isKolStanje()) {
            selectedProductStock = round.getItemList().get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct().getStock();
        }

        try {

            /*
            * Korekcija je dozvoljena ako stanje pokriva novu ukupnu količinu artikla
            * ili ako korisnik sme da prodaje bez stanja
             */
            if (selectedProductStock >= numberFormat.parse(infoText.getText()).doubleValue()
                    + round.getSumQuantity(round.getItemList().
                            get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct().getProductID())
                    - round.getItemList().get(summaryPane.getSelectedItemIndex()).getQuantity()
                    || controller.getUser().hasRole("sell.without.stock")) {
                editProductQuantityApproved = true;
            }
            if (editProductQuantityApproved) {

                round.getItemList().get(summaryPane.getSelectedItemIndex()).setQuantity(numberFormat.parse(infoText.getText()).doubleValue());

            } else {
                controller.alert("Upozorenje", "Nemate ovlašćenje za korekciju količine koja ne postoji na lageru.", rootPane.getScene().getWindow());
            }

            if ("true".equals(controller.getSettings().getLCD())) {
                CustomerDispaly customerDispaly = new CustomerDispaly();
                customerDispaly.setName(
                        round.getItemList().get(summaryPane.getSelectedItemIndex()).getQuantity()
                        + " X "
                        + round.getItemList().get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct().getShortName());
                customerDispaly.setUnitPrice(String.valueOf(round.getItemList().get(summaryPane.getSelectedItemIndex()).getRegularPrice()));
                customerDispaly.setPrice(String.valueOf(round.getItemList().get(summaryPane.getSelectedItemIndex()).getSumWithDiscount()));
                CustomerDispaly.call(customerDispaly);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Financial discounts are reapplied after a quantity change because the bill sum may have
        // crossed a threshold in either direction.
        for (FinancialDiscount financialDiscount : FinancialDiscount.getFinancialDiscountsList(controller)) {

            if (financialDiscount.isActive()) {
                if (controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout() >= financialDiscount.getValue()) {

                    for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
                        roundItem.getProductDepartment().getProduct().setDiscount(financialDiscount.getDiscount());

                    }

                } else {
                    for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {

                        roundItem.getProductDepartment().getProduct().setDiscount(0);

                    }
                }
            }

        }

        summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
        // Clearing the selected index afterwards keeps the next entry from editing this line
        // again.
        summaryPane.setSelectedItemIndex(-1);
        summaryPane.unselectAll();
        summaryPane.refresh(controller);
        infoText.setText("");

    }

    private void insertProductItemIntoBill(Double quantity) {

        ProductDepartment selectedTableProductDepartment = null;
        Product selectedProduct = null;
        try {

            if (tableProducts.getSelectionModel().getSelectedItem() != null) {
                selectedProduct = tableProducts.getSelectionModel().getSelectedItem();
                selectedTableProductDepartment = ProductDepartment.get(selectedProduct.getProductDepartmentID(), controller);
                selectedTableProductDepartment.setProduct(selectedProduct);
            } else if (textFofFiltering != null && !textFofFiltering.isEmpty() && !textFofFiltering.equals("")) {
                if (KWSActive) {
                    LOGGER.info("Čitam QRCode");
                    QRCodeReaderKWS kwsReader = new QRCodeReaderKWS();
                    // KWS codes carry a product code and an optional series; the series is
                    // appended to the product name and kept as the line description.
                    String[] codeAndSeria = kwsReader.splitToCodeAndSeria(textFofFiltering);
                    String code = codeAndSeria[0];
                    String seria = codeAndSeria.length > 1 ? codeAndSeria[1] : "";
                    selectedProduct = Product.getNewTrgovinaList(controller, "1", "Šifra", code, doStock).get(0);
                    selectedProduct.setName(selectedProduct.getName() + ":" + seria);
                    if (seria != null && !seria.isEmpty()) {
                        description = new Description(seria, controller);
                    } else {
                        description = null;
                    }

                    LOGGER.info("Kod i Serija:" + code + seria);
                } else {
                    selectedProduct = Product.getNewTrgovinaList(controller, "1", "Šifra", textFofFiltering, doStock).get(0);
                }
                selectedTableProductDepartment = ProductDepartment.get(selectedProduct.getProductDepartmentID(), controller);
                selectedTableProductDepartment.setProduct(selectedProduct);
            }
        } catch (IndexOutOfBoundsException ee) {

            controller.alert("Obaveštenje", "Artikal nije pronađen", rootPane.getScene().getWindow());
            summaryPane.uncolorAll();

            return;
        }

        if (selectedTableProductDepartment != null) {
            double selectedProductStock = 0;
            boolean sellItemApproved = false;
            // When selling without stock is allowed and the stock quantity setting is off, no
            // stock is read and the sale is approved up front; otherwise available stock is stock
            // minus reservation.
            if (controller.getSettings().isSellWithoutStock() && !controller.getSettings().isKolStanje()) {
                sellItemApproved = true;
            } else {
                // E.g. stock 10 with 3 reserved leaves 7 sellable, so adding 5 when 3 are already
                // on the bill is refused.
                selectedProductStock = selectedProduct.getStock() - selectedProduct.getStockReservation();
            }
            boolean alreadyExist = false;
            int indexAlreadyExistedProductDepartment = 0;
            double quantityAlreadyExisted = 0;

            ArrayList<RoundItem> roundItemList = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList();
            for (int i = 0; i < roundItemList.size(); i++) {
                // Every bill line for the same product is scanned, so quantityAlreadyExisted sums
                // all matching lines, but indexAlreadyExistedProductDepartment keeps only the last
                // match.
                if (selectedTableProductDepartment.getProduct().getProductID() == roundItemList.get(i).getProductDepartment().getProductID()) {
                    if (roundItemList.get(i).getOfferPriceDetails() != null) {
                        // An existing line with an offer price is merged only when the combined
                        // quantity is a whole multiple of the offer's pack quantity; e.g. pack 3,
                        // existing 2, adding 1 gives 3 and merges, while adding 2 gives 4 and
                        // starts a new line.
                        if ((quantity.doubleValue() + roundItemList.get(i).getQuantity()) % roundItemList.get(i).getOfferPriceDetails().getQuantity() == 0) {
                            alreadyExist = true;
                            indexAlreadyExistedProductDepartment = i;
                            quantityAlreadyExisted += roundItemList.get(i).getQuantity();
                        } else {
                            // A later non-matching offer line resets alreadyExist, so merging
                            // depends on the last line for this product, not on any earlier match.
                            alreadyExist = false;
                        }
                    } else {
                        alreadyExist = true;
                        indexAlreadyExistedProductDepartment = i;
                        quantityAlreadyExisted += roundItemList.get(i).getQuantity();
                    }
                }
            }

            // Stock check counts the new quantity plus what is already on the bill; category 2
            // products and users with the sell.without.stock role skip the check entirely.
            if (selectedProductStock >= quantity + quantityAlreadyExisted || selectedProduct.getProductCategoryID() == 2 || controller.getUser().hasRole("sell.without.stock")) {
                sellItemApproved = true;
            }

            if (sellItemApproved) {
                // A quantity typed with the locale decimal separator is rejected for
                // non-measurable products before anything is added, and the method returns without
                // clearing the filter text.
                if (!selectedTableProductDepartment.getProduct().isMeasurable() && infoText.getText().contains(new DecimalFormatSymbols().getDecimalSeparator() + "")) {
                    Settings.startInfoAnimation("Artikal nije merljiv", labelBillInfo, 7, 18);
                    summaryPane.uncolorAll();
                    infoText.setText("");

                    return;
                } else if (alreadyExist && controller.getSettings().isSabiranjeArtikala()) {
                    controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().get(indexAlreadyExistedProductDepartment).setQuantity(quantity + quantityAlreadyExisted);

                    controller.getCurrentBill().recalculateOfferPrices(controller);
                    summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
                    summaryPane.setColoredByIndex(indexAlreadyExistedProductDepartment);
                } else {
                    RoundItem ri = new RoundItem();
                    ri.setProductDepartment(selectedTableProductDepartment);
                    ri.setRegularPrice(selectedTableProductDepartment.getProduct().getPrice());
                    ri.setQuantity(quantity);

                    offerPriceDetailsByProduct = OfferPriceDetailes.getByProduct(selectedTableProductDepartment.getProduct().getProductID(), controller.getSettings().getConnection());
                    // Only the first offer price is applied; the cashier is warned when more than
                    // one exists for the product.
                    if (offerPriceDetailsByProduct.size() > 1) {
                        controller.alert("Upozorenje", "Artikal ima više akcijskih cena.", rootPane.getScene().getWindow());
                    }
                    ri.setOfferPriceDetails(offerPriceDetailsByProduct.size() > 0 ? offerPriceDetailsByProduct.get(0) : null);

                    controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().add(ri);
                    // The description set by the last KWS scan is attached here; it stays in the
                    // field until the next KWS scan replaces it.
                    ri.setDescription(description);
                    controller.getCurrentBill().recalculateOfferPrices(controller);
                    ObservableList<Present> presentList = Present.getPresentList(controller);

                    if (presentList != null) {
                        for (Present present : presentList) {
                            if (present.isActiveDiscount()) {
                                if (present.getDiscountPercent() != 0) {

                                    // Both bounds are inclusive, and each matching active present
                                    // overwrites the bill discount, so the last match in the list
                                    // wins.
                                    if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout()
                                            && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
                                        controller.getBillList().get(controller.getActiveBill()).setDiscount(present.getDiscountPercent());
                                    }
                                } else {
                                    if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout()
                                            && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
                                        // A fixed money discount is turned into a percent of the
                                        // bill; e.g. 150 off a 3000 bill gives 100 * 150 / 3000 =
                                        // 5.00.
                                        controller.getBillList().get(controller.getActiveBill()).setDiscount(
                                                Settings.round(100 * Settings.round(present.getDiscountMonay(), 2)
                                                        / controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout(), 2));
                                    }
                                }
                            }
                        }
                    }
                    // Every active financial discount rewrites the discount of all products on the
                    // bill, so with several active entries the last one in the list decides.
                    for (FinancialDiscount financialDiscount : FinancialDiscount.getFinancialDiscountsList(controller)) {

                        if (financialDiscount.isActive()) {
                            if (controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout() >= financialDiscount.getValue()) {

                                for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
                                    roundItem.getProductDepartment().getProduct().setDiscount(financialDiscount.getDiscount());

                                }

                            } else {
                                for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {

                                    roundItem.getProductDepartment().getProduct().setDiscount(0);

                                }
                            }
                        }

                    }

                    summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);

                    post.setDisable(false);
                    btnPopust.setDisable(false);
                }

                Bill currentActiveBill = controller.getBillList().get(controller.getActiveBill());

                // Ratio of total discount to bill sum; if the bill sum is 0 this division gives
                // NaN or infinity, which then reaches the customer display and fiscal printer.
                discountDisplay = getDiscountInRSD(currentActiveBill.getRoundList().get(0).getItemList()) / currentActiveBill.getSumWithDiscout();

                if ("true".equals(controller.getSettings().getLCD())) {
                    CustomerDispaly customerDispaly = new CustomerDispaly();
                    customerDispaly.setName(quantity + " X " + selectedTableProductDepartment.getProduct().getShortName());
                    // Displayed total is the bill sum reduced by that ratio; e.g. sum 1000 with
                    // discount 100 gives ratio 0.1 and shows 900.
                    customerDispaly.setPrice(String.valueOf(currentActiveBill.getSumWithDiscout() - currentActiveBill.getSumWithDiscout() * discountDisplay));
                    customerDispaly.setUnitPrice(String.valueOf(quantity * selectedTableProductDepartment.getProduct().getPrice()));
                    CustomerDispaly.call(customerDispaly);
                }

                FiscalPrinter.showProductDisplay(
                        controller.getSettings().getFiscalFolder(),
                        selectedTableProductDepartment.getProduct().getShortName(),
                        currentActiveBill.getSumWithDiscout() - currentActiveBill.getSumWithDiscout() * discountDisplay);
            } else {
                String message = "";
                if (controller.getSettings().isKolStanje()) {
                    message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru koje iznosi: "
                            + (selectedProductStock + selectedProduct.getStockReservation())
                            + ", rezervisano: " + selectedProduct.getStockReservation();
                } else {
                    message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru.";
                }
                controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
            }
        }

        // Scanned code and multiplier text are cleared on every path that reaches here; the
        // not-found and non-measurable returns skip this.
        textFofFiltering = "";
        textAfterMultiply = "";
    }

    private boolean isEmptyinfoText() {
        if (infoText.getText().equals("")) {
            return true;
        }
        return false;
    }

}
