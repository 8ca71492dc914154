package rs.dorvenor.trgovina.controller;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.AuthorisationScreenController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.FinancialDiscount;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.GiftCard;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyLimit;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;
import rs.dorvenor.master.gui.trgovina.BillSummaryRoundTrgovina;

public class TrgovinaController implements ControlledScreen {
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private BillSummaryPaneTrgovina summaryPane;
	private ScreensController controller; // glavni kontroler
	private double vrednostBodova = 0;
	@FXML
	private BorderPane rootPane;
	@FXML
	private Label labelGuest;
	@FXML
	private TextField infoText;
	@FXML
	private HBox hBoxNewBill;
	@FXML
	private Button btnPopust;
	@FXML
	private Button post;

	@FXML
	private void cancelButtonClick() {
		summaryPane.locateSelected();
		Bill bill = controller.getBillList().get(controller.getActiveBill());
		// Details are copied before the authorisation runs, because the storno below changes the
		// bill's items and the cancellation record needs them as they were.
		List<OfferPriceDetailes> offerPriceDetaileses = new ArrayList<OfferPriceDetailes>();
		OfferPriceDetailes offerPriceDetailes = null;
		for (Round r : bill.getRoundList()) {
			for (int i = 0; i < r.getItemList().size(); i++) {
				// The same index is checked in every round, so with several rounds one detail per
				// round can be collected for a single selection.
				if (i == summaryPane.getSelectedItemIndex()) {
					offerPriceDetailes = new OfferPriceDetailes();
					offerPriceDetailes.setDiscount(r.getItemList().get(i).getDiscount());
					offerPriceDetailes.setPrice(r.getItemList().get(i).getRegularPrice());
					offerPriceDetailes.setQuantity(r.getItemList().get(i).getQuantity());
					Product product = new Product();
					product.setName(r.getItemList().get(i).getProductDepartment().getProduct().getName());
					product.setCode(r.getItemList().get(i).getProductDepartment().getProduct().getCode());
					offerPriceDetailes.setProduct(product);
					offerPriceDetaileses.add(offerPriceDetailes);
				} else if (summaryPane.getSelectedItemIndex() == -1) {
					offerPriceDetailes = new OfferPriceDetailes();
					offerPriceDetailes.setDiscount(r.getItemList().get(i).getDiscount());
					offerPriceDetailes.setPrice(r.getItemList().get(i).getRegularPrice());
					offerPriceDetailes.setQuantity(r.getItemList().get(i).getQuantity());
					Product product = new Product();
					product.setName(r.getItemList().get(i).getProductDepartment().getProduct().getName());
					product.setCode(r.getItemList().get(i).getProductDepartment().getProduct().getCode());
					offerPriceDetailes.setProduct(product);
					offerPriceDetaileses.add(offerPriceDetailes);
				}
			}
		}

		// Cancelling the whole bill also drops the chosen customer and any points value picked for
		// it.
		if (summaryPane.getSelectedItemIndex() < 0) {
			controller.getBillList().get(controller.getActiveBill()).setPerson(null);
			vrednostBodova = 0;
		}

		// Unparseable text in the info field means no quantity was entered, so the authorised
		// quantity becomes 0.
		try {
			controller.setAuthQuantity(numberFormat.parse(infoText.getText()).doubleValue());
		} catch (ParseException e) {
			controller.setAuthQuantity(0);
		}
		controller.setAuthorizationRequest(1);
		// Users without the "storno" role must pass the authorisation dialog, and the bill is
		// refreshed only on OK; users with the role cancel at once under their own ID.
		if (!controller.getUser().hasRole("storno")) {
			HashMap<String, Object> hm = new HashMap<>();
			hm.put("controller", controller);
			int result = controller.showModalDialog("", ScreensController.SCREEN_AUTHORISATION_TRGOVINA, hm,
					rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {
				summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
				infoText.setText("");
				summaryPane.setSelectedItemIndex(-1);
				controller.setAuthItem(summaryPane.getSelectedItemIndex());
			}
		} else {

			AuthorisationScreenController.stornoWithoutPass(controller, controller.getUser().getUserID());
			summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
			infoText.setText("");
			summaryPane.setSelectedItemIndex(-1);
			controller.setAuthItem(summaryPane.getSelectedItemIndex());
		}

		// An emptied bill is removed only when it is the last tab; hBoxNewBill holds one more
		// child than there are bills.
		if (hBoxNewBill.getChildren().size() - 1 == controller.getActiveBill()
				&& controller.getBillList().get(controller.getActiveBill()).getLastRound().getItemList().isEmpty()) {
			// With two children only one bill tab is left, so the whole strip is cleared and the
			// active index returns to 0.
			if (hBoxNewBill.getChildren().size() == 2) {
				hBoxNewBill.getChildren().clear();
				controller.getBillList().remove(controller.getActiveBill());
				controller.setActiveBill(0);
			} else {
				hBoxNewBill.getChildren().remove(controller.getActiveBill());
				controller.getBillList().remove(controller.getActiveBill());
				// After removal the same index points at the next bill, or past the end when the
				// last one was removed.
				controller.setActiveBill(controller.getActiveBill());
			}
		}

		// Only the first round's selection state decides between logging a single article and
		// logging a full cancellation; both paths then record the same collected details.
		if (((BillSummaryRoundTrgovina) summaryPane.getRoundList().get(0)).hasSelectedItems()) {
			Log.writeLog(controller.getUser(),
					"Artikal: " + controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0)
							.getItemList().get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct()
							.getShortName()
							+ controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()
									.get(summaryPane.getSelectedItemIndex()).getQuantity()
							+ " " + summaryPane.getSelectedItemIndex(),
					controller.getSettings().getConnection());
			Bill.billcancellation(offerPriceDetaileses, controller.getSettings().getConnection());
		} else {
			Log.writeLog(controller.getUser(), "Ceo račun poništen " + controller.getPointOfSale().getName(),
					controller.getSettings().getConnection());
			Bill.billcancellation(offerPriceDetaileses, controller.getSettings().getConnection());

		}
		// Offer prices are recalculated after the cancellation because removing items can change
		// which offers apply.
		controller.getCurrentBill().recalculateOfferPrices(controller);
		summaryPane.refresh(controller);
		controller.setProductsAlreadyLoaded(false);
		summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
		// Posting and discount stay enabled while any bill or item is left.
		if ((controller.getBillList().size() == 1)
				&& controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().isEmpty()) {
			post.setDisable(true);
			btnPopust.setDisable(true);
		}

		populateLableGuest();

	}

	@FXML
	private void loyalityButtonClick() {
		double value = 0;
		double reservationValue = 0;
		// The current bill's customer is cleared before the dialog, so cancelling the dialog
		// leaves the bill without a customer.
		controller.getCurrentBill().setPerson(null);
		// The dialog and everything after work on bill 0, whichever bill was active before.
		controller.setActiveBill(0);
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		hm.put("currentBill", controller.getBillList().get(controller.getActiveBill()));
		hm.put("personCategory", PersonCategory.LOYALTY);
		hm.put("saNaplate", false);
		int result = controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_PERSON_TRGOVINA, hm,
				rootPane.getScene().getWindow());
		if (result == ScreensController.MODAL_RESULT_OK) {
			Person p = (Person) hm.get("person");
			GiftCard gCard = (GiftCard) hm.get("giftCard");

			if (p != null) {
				BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(p.getBuyerOfferPriceID(),
						controller.getSettings().getConnection());

				// A customer with a buyer offer price gets no personal discount, since the offer
				// prices already set what they pay.
				if (buyerOfferPrice != null && buyerOfferPrice.getBuyerOfferPriceID() != null) {

					p.setDiscount(0);
					controller.getBillList().get(controller.getActiveBill()).setPerson(p);
					if (p.getLoyality() == null) {
						labelGuest
								.setText(
										" Kupac: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true)
														.format(controller.getBillList()
																.get(controller.getActiveBill()).getPerson()
																.getDiscount())
												+ "%");
					} else {
						labelGuest
								.setText(
										" Kupac: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getFirstLastName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true)
														.format(controller.getBillList()
																.get(controller.getActiveBill()).getPerson()
																.getDiscount())
												+ "%");
					}

				} else {
					if (PersonCategory.BUYER.equals(PersonCategory
							.getByID(p.getPersonCategoryID(), controller.getSettings().getConnection()).getName())) {
						controller.getBillList().get(controller.getActiveBill()).setPerson(p);
						populateLableGuest();
					} else {
						Loyality l = Loyality.getByPerson(p, controller);

						if (l != null) {
							LoyaltyLimit loyaltyLimit = LoyaltyLimit.getLoyaltyLimitByLoyaltyID(l.getLoyalityID(),
									controller);
							if (loyaltyLimit.isActive()) {
								// The limit period is moved forward until it covers today, resetting the spent value
								while (Settings.fromLocalDate(LocalDate.now()).after(loyaltyLimit.getDateTo())) {
									loyaltyLimit.setDateTo(Settings
											.fromLocalDate(Settings.fromDate(loyaltyLimit.getDateTo())
													.plusDays(loyaltyLimit.getNumberOfDates())));
									loyaltyLimit.setCurrentValue(0);
									loyaltyLimit.update(controller);
								}
								// On the exact end day neither check holds, so no loyalty discount
								// or points are applied that day.
								if (Settings.fromLocalDate(LocalDate.now()).before(loyaltyLimit.getDateTo())) {
									// Once spending reaches the limit, the selection stops here;
									// the customer stays on the bill (set above by line 164
									// cleared) without discount.
									if (loyaltyLimit.getCurrentValue() >= loyaltyLimit.getLimitValue()) {
										controller.alert("Obavestenje", "Prekoracili ste limit za lojaliti kupovinu.",
												rootPane.getScene().getWindow());
										return;
									}
									hm.put("LoyalitiName", p.getFirstLastName());
									hm.put("LoyalityPoints", l.getPoints());
									hm.put("LoyalityPointsValue", l.getPoints() * l.getSellingPointsValue());

									if (controller.getLoyalitySettings().getActualByName(controller, "point.value.round")
											.equals("true")) {
										int resultPoints = controller.showModalDialog("Izbor poena",
												ScreensController.DIALOG_LOYALITY_POINTS, hm,
												rootPane.getScene().getWindow());
										if (resultPoints == ScreensController.MODAL_RESULT_YES) {
											// Points can be spent only when the balance is at
											// least 10.
											if (l.getPoints() >= 10.00) {
												int resultPickPoints = controller.showModalDialog(
														"Izbor vrednosti bodova",
														ScreensController.DIALOG_LOYALITY_POINTS_PICK, hm,
														rootPane.getScene().getWindow());
												if (resultPickPoints == ScreensController.MODAL_RESULT_YES) {
													// The dialog returns a number of points; multiplying
													// by the selling value turns it into money.
													vrednostBodova = ((double) hm.get("vrednostBodova"))
															* l.getSellingPointsValue();
												}
											} else {
												vrednostBodova = 0;
											}
										} else {
											// Declining points sets the loyalty ID to 0 on this
											// object.
											l.setLoyalityID(new Long(0));
										}
									}
									if (controller.getLoyalitySettings()
											.getActualByName(controller, "bill.number.discount.active").equals("true")
											&& l.getNumberEntry() == l.getCurrentNumberEntry()) {
										p.setDiscount(l.getDiscountEntry());
										vrednostBodova = 0;
									}
									controller.getBillList().get(controller.getActiveBill()).setPerson(p);

									if (vrednostBodova > 0) {
										// The points value becomes an extra percentage on the
										// bill. Example: sum 200, points value 20, customer
										// discount 5: 100 - (5 + 100*180/200) = 5, so the bill
										// discount is 5%. A sum of 0 divides by zero here.
										double discountLoyalitySum = 100 - (p.getDiscount() + (100 * (controller
												.getBillList().get(controller.getActiveBill()).getSumWithDiscout()
												- vrednostBodova)
												/ controller.getBillList().get(controller.getActiveBill())
														.getSumWithDiscout()));
										// With loyalty priority the discount goes on every item;
										// otherwise only on items not in an offer.
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(discountLoyalitySum);
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(discountLoyalitySum);
										labelGuest.setText(" Gost: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getFirstLastName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true).format(controller.getBillList()
														.get(controller.getActiveBill()).getPerson().getDiscount())
												+ "%");
										// The points stored on l become the number spent (value /
										// selling value), not the remaining balance.
										l.setPoints(vrednostBodova / l.getSellingPointsValue());
									} else {
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(p.getDiscount());
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(p.getDiscount());
										populateLableGuest();
										l.setPoints(vrednostBodova / l.getSellingPointsValue());

									}

									controller.getCurrentBill().getPerson().setLoyality(l);
								}
							} else {
								// The "loyalty.point.action" setting enables point spending when
								// no limit is active.
								if (Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))) {
									// Ako je true prikazuje se dialog kome se unosi koliko korisnik zeli da upotrebi bodova od ukupnog broja na racunu
									hm.put("LoyalitiName", p.getFirstLastName());
									hm.put("LoyalityPoints", l.getPoints());
									hm.put("LoyalityPointsValue", l.getPoints() * l.getSellingPointsValue());

									if (controller.getLoyalitySettings().getActualByName(controller, "point.value.round").equals("true")) {
										int resultPoints = controller.showModalDialog("Izbor poena",
												ScreensController.DIALOG_LOYALITY_POINTS, hm,
												rootPane.getScene().getWindow());
										if (resultPoints == ScreensController.MODAL_RESULT_YES) {
											controller.getCurrentBill().setUsingPoints(true);
											int resultPickPoints = controller.showModalDialog("Izbor vrednosti bodova",
													ScreensController.DIALOG_LOYALITY_POINTS_PICK, hm,
													rootPane.getScene().getWindow());
											if (resultPickPoints == ScreensController.MODAL_RESULT_YES) {
												vrednostBodova = ((double) hm.get("vrednostBodova")) * l.getSellingPointsValue();
											}
										}
									}
									if (controller.getLoyalitySettings().getActualByName(controller, "bill.number.discount.active")
											.equals("true")
											&& l.getNumberEntry() == l.getCurrentNumberEntry()) {
										p.setDiscount(l.getDiscountEntry());
										vrednostBodova = 0;
									}
									controller.getBillList().get(controller.getActiveBill()).setPerson(p);

									if (vrednostBodova > 0) {
										double discountLoyalitySum = 100 - (p.getDiscount() + (100 * (controller
												.getBillList().get(controller.getActiveBill()).getSumWithDiscout() - vrednostBodova)
												/ controller.getBillList().get(controller.getActiveBill())
														.getSumWithDiscout()));
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(discountLoyalitySum);
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(discountLoyalitySum);
										labelGuest.setText(" Kupac: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getFirstLastName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true)
														.format(controller.getBillList()
																.get(controller.getActiveBill()).getPerson()
																.getDiscount())
												+ "%");
										l.setPoints(vrednostBodova / l.getSellingPointsValue());
									} else {
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(p.getDiscount());
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(p.getDiscount());
										populateLableGuest();
										l.setPoints(vrednostBodova / l.getSellingPointsValue());

									}
								}
								p.setLoyality(l);
								// The period bill sum and open reservation sum feed the financial
								// discount tier; a result of 0 keeps the earlier discount.
								value = Document.getSumBillForPeriodByLoyaltyID(l, controller);
								reservationValue = Document.getActiveReservationsSumForPeriod(l, controller);
								double discount = 0.0;
								System.out.println(value);
								discount = FinancialDiscount.getDiscountforFinancialDiscount(l, value,
										reservationValue, controller);
								if (discount != 0.0) {
									p.setDiscount(discount);
								}
							}
							controller.getBillList().get(controller.getActiveBill()).setPerson(p);
							populateLableGuest();

							// The specification dialog shown depends on the same
							// "loyalty.point.action" setting.
							if (controller.getBillList().get(controller.getActiveBill()).getPerson()
									.getLoyality() != null) {
								hm.put("person", controller.getBillList().get(controller.getActiveBill()).getPerson());

								hm.put("personValue", value);
								hm.put("reservatedValue", reservationValue);
								if (Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))) {
									// Ako je true prikazuje se dialog sa specifikacijom
									controller.showModalDialog("Specifikacija stalnog kupca",
											ScreensController.SCREEN_LOYALTY_POINTS_SPECIFICATION, hm,
											rootPane.getScene().getWindow());

								} else {
									// Ako je false prikazuje se dialog sa specifikacijom
									controller.showModalDialog("Specifikacija stalnog kupca",
											ScreensController.SCREEN_LOYALTY_SPECIFICATION, hm,
											rootPane.getScene().getWindow());
								}

							}
						} else {
							controller.getBillList().get(controller.getActiveBill()).setPerson(p);
							populateLableGuest();
						}
					}
				}
			}
			
			if(gCard != null) {
				// An inactive card is only reported and is not attached to the bill.
				if(!gCard.isActive()){
					controller.alert("Upozorenje", "Izabrana kartica nije aktivna",
							rootPane.getScene().getWindow());
				}else {
					controller.getBillList().get(controller.getActiveBill()).setGiftCard(gCard);
					hm.put("giftCard", gCard);
					hm.put("giftCardBill", controller.getBillList().get(controller.getActiveBill()));
					String iznos = null;
					int resultPoints = controller.showModalDialog("Pregled Kartice",
							ScreensController.DIALOG_GIFT_CARD_AMOUNT, hm,
							rootPane.getScene().getWindow());
					
					if (resultPoints == ScreensController.MODAL_RESULT_OK) {
						iznos = (String) hm.get("amountUsed");
						try {
						// A negative difference between card amount and bill sum is shown as an
						// amount to pay, a positive one as what remains on the card. A null amount
						// from the dialog makes parsing throw, which clears the label.
						labelGuest.setText("Poklon kartica" + "\nVrednost: " + Double.parseDouble(iznos)
								+ (Double.parseDouble(iznos) - controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout()  < 0 ? ", Doplatiti: " + (Double.parseDouble(iznos) - controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout()) * (-1) 
										: ", Ostalo na kartici: " + (Double.parseDouble(iznos) - controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout())));
						
						}catch(java.lang.NullPointerException e) {
							labelGuest.setText("");
						}
					} else {
						// Closing the amount dialog without OK removes the card from the bill.
						controller.getCurrentBill().setGiftCard(null);
						hm.remove("giftCard");
					}
				}
			}
			summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);

		} else {
			// Cancelling the customer dialog leaves bill 0 with no customer.
			controller.getBillList().get(controller.getActiveBill()).setPerson(null);
		}
	}
	
}
