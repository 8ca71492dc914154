package rs.dorvenor.trgovina.controller;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.FinancialDiscount;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.Present;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.fical.FiscalPrinter;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;

/**
 * JavaFX screen controller for the shop sale screen; every bill operation targets the bill at
 * controller.getActiveBill() and only its first round (index 0).
 */
public class TrgovinaController implements ControlledScreen {

	private BillSummaryPaneTrgovina summaryPane;

	private ScreensController controller;

	private ObservableList<OfferPriceDetailes> offerPriceDetailsByProduct;

	@FXML
	private TableView<Product> tableProducts;

	private String textAfterMultiply = "";
	private String textFofFiltering = "";

	public Label labelBillInfo;

	private boolean KWSActive;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label labelGuest;
	@FXML
	private TextField infoText;
	@FXML
	private GridPane gridPane;
	@FXML
	private Button btnPopust
	,
	post
	;

	private double discountDisplay;

	private ObservableList<Product> stockList = FXCollections.observableArrayList();

	/**
	 * Adds a quantity of a product to the active bill, merging into an existing line when allowed,
	 * then reapplies offer prices, present discounts and financial discounts.
	 */
	private void insertProductItemIntoBill(Double quantity, Product product) {
		Product selectedProduct = product;
		ProductDepartment selectedTableProductDepartment = null;

		// If the lookup throws, the department stays null and the whole insert is skipped
		// silently, though the filter texts are still cleared.
		try {
			selectedTableProductDepartment = ProductDepartment.getFromDB(selectedProduct.getProductID(), Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
					controller);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (selectedTableProductDepartment != null) {

			double selectedProductStock = 0;
			boolean sellItemApproved = false;

			// Stock is only checked when selling without stock is off or the stock-quantity mode
			// is on; otherwise the item is approved and selectedProductStock stays 0.
			if (controller.getSettings().isSellWithoutStock() && !controller.getSettings().isKolStanje()) {
				sellItemApproved = true;
			} else {
				// Available stock excludes reserved units, e.g. stock 10 with 3 reserved allows
				// selling 7.
				selectedProductStock = selectedProduct.getStock() - selectedProduct.getStockReservation();
			}
			boolean alreadyExist = false;
			int indexAlreadyExistedProductDepartment = 0;
			double quantityAlreadyExisted = 0.00d;

			// Da li artikal vec postoji
			ArrayList<RoundItem> roundItemList = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList();
			// With several matching lines, the index of the last match is kept, but quantities of
			// all matching lines are summed into quantityAlreadyExisted.
			for (int i = 0; i < roundItemList.size(); i++) {
				if (selectedTableProductDepartment.getProduct().getProductID() == roundItemList.get(i).getProductDepartment().getProductID()) {
					// PROVERA KOLICINA AKO POSTOJI AKCIJSKA CENA
					if (roundItemList.get(i).getOfferPriceDetails() != null) {
						// A line with an offer price is merged only when the new total is a whole
						// multiple of the offer quantity, e.g. offer quantity 3, existing 2,
						// adding 1 gives 3 and merges; adding 2 gives 4 and makes a new line.
						if ((quantity + roundItemList.get(i).getQuantity()) % roundItemList.get(i).getOfferPriceDetails().getQuantity() == 0d) {
							alreadyExist = true;
							indexAlreadyExistedProductDepartment = i;
							quantityAlreadyExisted += roundItemList.get(i).getQuantity();
						} else {
							alreadyExist = false;
						}
					} else {
						alreadyExist = true;
						indexAlreadyExistedProductDepartment = i;
						quantityAlreadyExisted += roundItemList.get(i).getQuantity();
					}
				}
			}

			// Category 2 products and users with the sell.without.stock role bypass the stock
			// limit.
			if (selectedProductStock >= quantity + quantityAlreadyExisted || selectedProduct.getProductCategoryID()==2 || controller.getUser().hasRole("sell.without.stock")) {
				sellItemApproved = true;
			}

			if (sellItemApproved) {
				// provera da li se nemerljiv proizvod prodaje kao merljiv
				if (!selectedTableProductDepartment.getProduct().isMeasurable() && infoText.getText().contains(new DecimalFormatSymbols().getDecimalSeparator() + "")) {
					Settings.startInfoAnimation("Artikal nije merljiv", labelBillInfo, 7, 18);
					summaryPane.uncolorAll();
					infoText.setText("");
					return;
				}

				// Merging sets the last matching line to the summed quantity of all matches; with
				// merging disabled a new line is always added.
				if (alreadyExist && controller.getSettings().isSabiranjeArtikala()) {
					controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().get(indexAlreadyExistedProductDepartment)
							.setQuantity(quantity + quantityAlreadyExisted);

					controller.getCurrentBill().recalculateOfferPrices(controller);
					summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
					summaryPane.setColoredByIndex(indexAlreadyExistedProductDepartment);

				} else {
					RoundItem ri = new RoundItem();
					ri.setProductDepartment(selectedTableProductDepartment);
					ri.setRegularPrice(selectedTableProductDepartment.getProduct().getPrice());
					ri.setQuantity(quantity);
					//Akcijske Cene detalji

					offerPriceDetailsByProduct = OfferPriceDetailes.getByProduct(selectedTableProductDepartment.getProduct().getProductID(), controller.getSettings().getConnection());
					// Only the first offer returned is applied; the alert just warns that others
					// exist.
					if (offerPriceDetailsByProduct.size() > 1) {
						controller.alert("Upozorenje", "Artikal ima više akcijskih cena.", rootPane.getScene().getWindow());
					}
					ri.setOfferPriceDetails(offerPriceDetailsByProduct.size() > 0 ? offerPriceDetailsByProduct.get(0) : null);
					controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().add(ri);
					// Offer prices are recalculated before present discounts, because the present
					// ranges are checked against getSumWithDiscout.
					controller.getCurrentBill().recalculateOfferPrices(controller);

					ObservableList<Present> presentList = Present.getPresentList(controller);

					if (presentList != null) {
						for (Present present : presentList) {
							if (present.isActiveDiscount()) {
								// A present with a percent sets that percent; otherwise the money
								// amount becomes a percent of the current sum, e.g. 150 off a 3000
								// sum gives 5.00. Later matching presents overwrite earlier ones.
								if (present.getDiscountPercent() != 0) {
									if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout() && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
										controller.getBillList().get(controller.getActiveBill()).setDiscount(present.getDiscountPercent());
									}
								} else {
									if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout() && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
										controller.getBillList().get(controller.getActiveBill())
												.setDiscount(Settings.round(100 * Settings.round(present.getDiscountMonay(), 2) / controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout(), 2));
									}
								}
							}
						}
					}

					// PROVERA ZA FINANCIJSKI POPUST
					for (FinancialDiscount financialDiscount : FinancialDiscount.getFinancialDiscountsList(controller)) {
						if (financialDiscount.isActive()) {
							if (controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout() >= financialDiscount.getValue()) {
								for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
									roundItem.getProductDepartment().getProduct().setDiscount(financialDiscount.getDiscount());
								}
							} else {
								for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
									roundItem.getProductDepartment().getProduct().setDiscount(0d);
								}
							}
						}
					}

					summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
					post.setDisable(false);
					btnPopust.setDisable(false);
				}
				Bill currentActiveBill = controller.getBillList().get(controller.getActiveBill());
				// discountDisplay is the item discount as a fraction of the sum; a zero sum makes
				// it NaN or infinite, which then reaches the fiscal display.
				discountDisplay = getDiscountInRSD(currentActiveBill.getRoundList().get(0).getItemList()) / currentActiveBill.getSumWithDiscout();
				// PRIKAZ NA FISKALNOM KOMPJUTERU
				FiscalPrinter.showProductDisplay(controller.getSettings().getFiscalFolder(), selectedTableProductDepartment.getProduct().getShortName(), currentActiveBill.getSumWithDiscout() -
						currentActiveBill.getSumWithDiscout() * discountDisplay);
			} else {
				String message = "";
				if (controller.getSettings().isKolStanje()) {
					message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru koje iznosi: " + (selectedProductStock + selectedProduct.getStockReservation())
							+ ", rezervisano: " + selectedProduct.getStockReservation();
				} else {
					message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru.";
				}
				controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
			}
		}
		// Pending filter and multiply input is reset after every attempt, whether the item was
		// added, rejected or skipped.
		textFofFiltering = "";
		textAfterMultiply = "";
	}

	@FXML
	private void popustClicked() {

		if (controller.getUser().hasRole("discount")) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			if (summaryPane.getSelectedItemIndex() != -1) {
				hm.put("billItemIndex", summaryPane.getSelectedItemIndex());
			} else {
				hm.put("billItemIndex", -1);
			}

			// The key handler is removed before the modal dialog so key presses do not reach the
			// sale screen while it is open.
			controller.getRoot().removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
			int result = controller.showModalDialog("Dodavanje popusta na proizvod", ScreensController.SCREEN_DISCOUNT_DETAILES, hm, rootPane.getScene().getWindow());

			if (result == ScreensController.MODAL_RESULT_OK) {
				System.out.println(controller.getBillList().get(controller.getActiveBill()).getDiscount());
				summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
			}
			gridPane.requestFocus();
			tableProducts.getSelectionModel().clearSelection();
		} else {
			controller.alert("Upozorenje", "Nemate ovlašćenje za davanje popusta", rootPane.getScene().getWindow());
			summaryPane.setSelectedItemIndex(-1);
			summaryPane.refresh(controller);
		}
		// The selection is cleared on every path, including after the permission alert.
		summaryPane.setSelectedItemIndex(-1);
	}

	@FXML
	private void reservationClicked() {
		if (KWSActive) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);

			controller.showModalDialog("KWS Test", ScreensController.SCREEN_KWS, hm, rootPane.getScene().getWindow());

		} else {
			// The previous reservation and bill are discarded before the dialog, so cancelling it
			// leaves an empty bill.
			controller.setReservationDocument(null);
			cancelButtonClick();
			billSummaryPaneClicked();
			if (controller.getUser().hasRole("discount")) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("controller", controller);
				controller.getRoot().removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
				int result = controller.showModalDialog("Dodavanje popusta na proizvod", ScreensController.SCREEN_RESERVATION_DETAILES, hm, rootPane.getScene().getWindow());
				if (result == ScreensController.MODAL_RESULT_OK) {
					Document document = (Document) hm.get("selectedReservation");
					controller.setReservationDocument(document);
					Person p = Person.getById(document.getPersonID(), controller);
					p.setDiscount(document.getDiscount());
					// The guest label is set only for person category 2; type 1 shows first and
					// last name, other types the name.
					if (p.getPersonCategoryID() == 2) {
						if (p.getPersonTypeID() == 1) {
							labelGuest.setText(" Kupac: " + p.getFirstLastName() + "\n" + "Popust: " + Settings.getNumberFormat(2, true).format(p.getDiscount()) + "%");
						} else {
							labelGuest.setText(" Kupac: " + p.getName() + "\n" + "Popust: " + Settings.getNumberFormat(2, true).format(p.getDiscount()) + "%");
						}
					}

					for (DocumentDetails ddDetails : DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection())) {
						if (!ddDetails.isClosed()) {
							// A reserved quantity above stock for any non-category-2 product
							// aborts the load midway, leaving lines already added in the bill and
							// the rest of the screen not refreshed.
							if (!controller.getSettings().isSellWithoutStock()) {
								for (Product product : stockList) {
									if (product.getProductID() == ddDetails.getProductID() && ddDetails.getQuantity() > product.getStock() && product.getProductCategoryID() != 2) {
										controller.alert("Obavestenje", "Stanje lagera je manje od kolicine koju zelite da prodate, unesite robu na stanje ili izmenite rezervaciju",
												rootPane.getScene().getWindow());
										return;
									}
								}
							}
							RoundItem ri = new RoundItem();

							ProductDepartment selectedTableProductDepartment = ProductDepartment.getByProductAndDepartment(ddDetails.getProductID(),
									Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(), controller.getSettings().getConnection());

							ri.setProductDepartment(selectedTableProductDepartment);
							ri.setRegularPrice(Product.getByID(ddDetails.getProductID(), controller).getPrice());
							// A differing reserved price becomes a product discount, e.g. regular
							// 200 and reserved 150 give 100 - 100*150/200 = 25%.
							if (ddDetails.getPriceWithDiscount() != ri.getRegularPrice()) {
								selectedTableProductDepartment.getProduct().setDiscount(100 - 100 * (ddDetails.getPriceWithDiscount()) / ri.getRegularPrice());
							}

							ri.setQuantity(ddDetails.getQuantity());
							// Akcijske Cene detalji
							offerPriceDetailsByProduct = OfferPriceDetailes.getByProduct(selectedTableProductDepartment.getProduct().getProductID(), controller.getSettings().getConnection());
							if (offerPriceDetailsByProduct.size() > 1) {
								controller.alert("Upozorenje", "Artikal ima više akcijskih cena.", rootPane.getScene().getWindow());
							}
							ri.setOfferPriceDetails(offerPriceDetailsByProduct.size() > 0 ? offerPriceDetailsByProduct.get(0) : null);
							// Here offer prices are recalculated before the line is added, so the
							// final recalculation after the loop is what covers the last line.
							controller.getCurrentBill().recalculateOfferPrices(controller);
							controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().add(ri);
						}
					}
					summaryPane.refresh(controller);
					controller.getCurrentBill().recalculateOfferPrices(controller);
					controller.getCurrentBill().setPerson(p);
					summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
					summaryPane.setLastColored();
					// Post and discount buttons are enabled only when at least one line was
					// loaded.
					if (!controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().isEmpty()) {
						post.setDisable(false);
						btnPopust.setDisable(false);
					}
				}
				gridPane.requestFocus();
			} else {
				controller.alert("Upozorenje", "Nemate ovlašćenje za davanje popusta", rootPane.getScene().getWindow());
				summaryPane.setSelectedItemIndex(-1);
				summaryPane.refresh(controller);
			}
		}
	}

	@FXML
	private void postClicked() {
		Bill currentActiveBill = controller.getBillList().get(controller.getActiveBill());
		ArrayList<RoundItem> items = currentActiveBill.getRoundList().get(0).getItemList();
		double sum = 0d;
		double price = 0d;
		double discount = 0d;
		for (RoundItem item : items) {
			Product p = item.getProductDepartment().getProduct();
			price = p.getPrice();
			discount = p.getDiscount();
			// The sum uses each product's own discount and list price, not offer prices, e.g.
			// price 100, discount 110%, quantity 1 gives -10 and blocks posting.
			sum += (price * (1 - discount / 100)) * item.getQuantity();
		}
		if (sum < 0) {
			controller.alert("Upozorenje", "Iznos popusta je veci od 100%. Izmenite vaš račun", rootPane.getScene().getWindow());
			return;
		}
		gridPane.removeEventFilter(KeyEvent.KEY_PRESSED, eventHandler);
		infoText.setText("");
		// In stock-quantity mode the product list is marked for reload so stock shown after
		// payment is current.
		if (controller.getSettings().isKolStanje()) {
			controller.setProductsAlreadyLoaded(false);
		}
		controller.getScreen(ScreensController.SCREEN_PAYMENT_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_TRGOVINA);

	}

}
