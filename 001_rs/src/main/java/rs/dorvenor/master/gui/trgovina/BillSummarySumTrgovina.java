/*
 * Shows a bill's summary in a JavaFX grid of two columns and three rows: the bill total, the
 * discount as a percent, and the amount to pay, with captions on the left and values on the right.
 * The constructor fixes the layout and the number format. refresh(Bill, ScreensController) walks
 * the first round's items, sums each item's discount amount by a rule chosen from the bill's
 * person and discounts, and shows that sum as a percent of the bill total. refresh(Bill,
 * RoundItem) shows one item's discount and subtracts the discount amount stored by the last full
 * refresh, so the discount field links the two methods. The middle value is an editable text field
 * that callers reach through its getter and setter.
 */
package rs.dorvenor.master.gui.trgovina;

import java.text.NumberFormat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.BuyerOfferPriceDetailes;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.Product;

public class BillSummarySumTrgovina extends GridPane {

	private Label lBillTotalValue = new Label("0,00");
	private TextField lBillDiscountValue = new TextField("0,00");
	private Label lBillTotalSumValue = new Label("0,00");

	/**
	 * Formats every shown number with exactly two decimals and thousands grouping in the default
	 * locale, so 1234.5 shows as 1,234.50 under an English locale; the "0,00" start texts are
	 * fixed strings until the first refresh replaces them.
	 */
	NumberFormat nf = NumberFormat.getNumberInstance();
	/**
	 * Money amount of discount, not a percent, summed by refresh(Bill, ScreensController);
	 * refresh(Bill, RoundItem) subtracts it, and it stays 0 until the full refresh first runs.
	 */
	double discount;

	public BillSummarySumTrgovina() {

		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
                nf.setGroupingUsed(true);

		// 64 is the sum of the three row minimums, 16 + 16 + 32.
		setMinHeight(64);
		setPrefHeight(64);
		setMaxHeight(Double.MAX_VALUE);
		getStyleClass().add("billSummarySum");
		getStyleClass().add("borderTopBottom");

		// Both columns start at 96 and grow equally, so captions and values split extra width
		// evenly.
		ColumnConstraints column1 = new ColumnConstraints(96, 96, Double.MAX_VALUE);
		column1.setFillWidth(true);
		column1.setHgrow(Priority.ALWAYS);
		ColumnConstraints column2 = new ColumnConstraints(96, 96, Double.MAX_VALUE);
		column2.setFillWidth(true);
		column2.setHgrow(Priority.ALWAYS);
		getColumnConstraints().addAll(column1, column2);

		RowConstraints row1 = new RowConstraints(16, 16, Double.MAX_VALUE);
		row1.setVgrow(Priority.ALWAYS);
		row1.setValignment(VPos.CENTER);
		getRowConstraints().add(row1);

		RowConstraints row2 = new RowConstraints(16, 16, Double.MAX_VALUE);
		row2.setVgrow(Priority.ALWAYS);
		row2.setValignment(VPos.CENTER);
		getRowConstraints().add(row2);

		// The third row is twice as tall as the others to hold the larger amount-to-pay caption
		// and value.
		RowConstraints row3 = new RowConstraints(32, 32, Double.MAX_VALUE);
		row3.setVgrow(Priority.ALWAYS);
		row3.setValignment(VPos.CENTER);
		getRowConstraints().add(row3);

		Label lBillTotal = new Label("Total račun");
		lBillTotal.getStyleClass().add("totalLabel");
		lBillTotal.setPadding(new Insets(0, 0, 0, 15));
		lBillTotal.setAlignment(Pos.CENTER_LEFT);
		lBillTotal.setMinWidth(96);
		lBillTotal.setPrefWidth(96);
		lBillTotal.setMaxWidth(Double.MAX_VALUE);
		lBillTotal.setMinHeight(16);
		lBillTotal.setPrefHeight(16);
		// Double.MIN_VALUE is the smallest positive double, not a large bound; being below the
		// minimum height, it leaves the label at its minimum of 16.
		lBillTotal.setMaxHeight(Double.MIN_VALUE);

		Label lBillDiscount = new Label("Popust");
		lBillDiscount.getStyleClass().add("totalLabel");
		lBillDiscount.setPadding(new Insets(0, 0, 0, 15));
		lBillDiscount.setAlignment(Pos.CENTER_LEFT);
		lBillDiscount.setMinWidth(96);
		lBillDiscount.setPrefWidth(96);
		lBillDiscount.setMaxWidth(Double.MAX_VALUE);
		lBillDiscount.setMinHeight(16);
		lBillDiscount.setPrefHeight(16);
		lBillDiscount.setMaxHeight(Double.MIN_VALUE);

		Label lBillTotalSum = new Label("Total za naplatu");
		lBillTotalSum.getStyleClass().add("totalLabelSum");
		lBillTotalSum.setPadding(new Insets(0, 0, 0, 15));
		lBillTotalSum.setAlignment(Pos.CENTER_LEFT);
		lBillTotalSum.setMinWidth(96);
		lBillTotalSum.setPrefWidth(96);
		lBillTotalSum.setMaxWidth(Double.MAX_VALUE);
		lBillTotalSum.setMinHeight(32);
		lBillTotalSum.setPrefHeight(32);
		lBillTotalSum.setMaxHeight(Double.MIN_VALUE);

		lBillTotalValue.getStyleClass().add("totalValue");
		// Right padding 35 and right alignment line the values up against the right edge,
		// mirroring the captions' left padding of 15.
		lBillTotalValue.setPadding(new Insets(0, 35, 0, 0));
		lBillTotalValue.setAlignment(Pos.CENTER_RIGHT);
		lBillTotalValue.setMinWidth(96);
		lBillTotalValue.setPrefWidth(96);
		lBillTotalValue.setMaxWidth(Double.MAX_VALUE);
		lBillTotalValue.setMinHeight(16);
		lBillTotalValue.setPrefHeight(16);
		lBillTotalValue.setMaxHeight(Double.MIN_VALUE);

		lBillDiscountValue.getStyleClass().add("totalValue");
		lBillDiscountValue.setPadding(new Insets(0, 35, 0, 0));
		lBillDiscountValue.setAlignment(Pos.CENTER_RIGHT);
		lBillDiscountValue.setMinWidth(96);
		lBillDiscountValue.setPrefWidth(96);
		lBillDiscountValue.setMaxWidth(Double.MAX_VALUE);
		lBillDiscountValue.setMinHeight(16);
		lBillDiscountValue.setPrefHeight(16);
		lBillDiscountValue.setMaxHeight(Double.MIN_VALUE);
		// A transparent background makes the editable field look like the labels around it; each
		// refresh overwrites whatever text was typed.
		lBillDiscountValue.setStyle("-fx-background-color: transparent;");
		lBillDiscountValue.setEditable(true);

		lBillTotalSumValue.getStyleClass().add("totalValueSum");
		lBillTotalSumValue.setPadding(new Insets(0, 35, 0, 0));
		lBillTotalSumValue.setAlignment(Pos.CENTER_RIGHT);
		lBillTotalSumValue.setMinWidth(96);
		lBillTotalSumValue.setPrefWidth(96);
		lBillTotalSumValue.setMaxWidth(Double.MAX_VALUE);
		lBillTotalSumValue.setMinHeight(32);
		lBillTotalSumValue.setPrefHeight(32);
		lBillTotalSumValue.setMaxHeight(Double.MIN_VALUE);

		// GridPane.add takes the column index before the row index, so captions fill column 0 and
		// values column 1, row by row.
		add(lBillTotal, 0, 0);
		add(lBillDiscount, 0, 1);
		add(lBillTotalSum, 0, 2);

		add(lBillTotalValue, 1, 0);
		add(lBillDiscountValue, 1, 1);
		add(lBillTotalSumValue, 1, 2);

	}

	/**
	 * Recomputes the discount over the items of the first round only. At most two branches run: a
	 * person with a nonzero or zero discount, or no person with a zero or nonzero bill discount.
	 * Item products can be changed as a side effect.
	 */
	public void refresh(Bill bill, ScreensController controller) {

            // Reset on each call so amounts from an earlier refresh are not added again.
            discount = 0;
            // Read again after each person branch, since those loops may change item products
            // first.
            double value = bill.getSumWithDiscout();
            double pDiscount = 0;
            // Only NullPointerException is caught; one thrown mid-loop keeps the amount summed so
            // far, and the labels below are still updated.
            try {
                // Exactly one of the four conditions holds, split by whether a person is set and
                // by the person's or the bill's discount being zero. Here the person has a
                // discount: each allowed item takes the product's own discount if nonzero,
                // otherwise the person's, possibly recalculated from loyalty prices.
                if (bill.getPerson() != null && bill.getPerson().getDiscount() != 0) {
                    for (int i = 0; i < bill.getRoundList().get(0).getItemList().size(); i++) {
                        Product p1 = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct();
                        if (p1.isDiscountAllowed()) {
                            double cenaNova = 0;
                            double personDiscount = bill.getPerson().getDiscount();
                            // Boolean.parseBoolean is true only for "true" in any letter case, so
                            // a missing or different setting value skips the loyalty
                            // recalculation.
                            if (Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))) {
                                // Any NullPointerException in the VIP lookup, such as from a
                                // person without loyalty data, repeats the lookup with the VIP
                                // flag false.
                                try {
                                    // The current price less the person's percent: a current price
                                    // of 250 and a discount of 20 give 250 − 50 = 200. The same
                                    // lookup runs once for each operand.
                                    cenaNova = Product.getCurrentPrice(p1.getProductID(), controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection()) 
                                            - Product.getCurrentPrice(p1.getProductID(), controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection())
                                            * personDiscount / 100;
                                } catch (java.lang.NullPointerException e) {
                                    cenaNova = Product.getCurrentPrice(p1.getProductID(), controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), false, controller.getSettings().getConnection())
                                            - Product.getCurrentPrice(p1.getProductID(), controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), false, controller.getSettings().getConnection())
                                            * personDiscount / 100;
                                }
                                // Turns the recalculated price back into a percent of
                                // p1.getPrice() for this item only; the person's discount stays
                                // as it is. Price 200 and cenaNova 180 give 10. A zero price
                                // divides by zero.
                                personDiscount = ((p1.getPrice() - cenaNova) * 100) / p1.getPrice();

                            }
                            // The product's own discount wins over the person's; either percent is
                            // turned into a fraction, 15 giving 0.15.
                            if (p1.getDiscount() == 0) {
                                pDiscount = personDiscount / 100;
                            } else {
                                pDiscount = p1.getDiscount() / 100;
                            }
                        } else {
                            // Disallowed items add nothing and raise one alert each, so several
                            // such items give several alerts.
                            pDiscount = 0;
                            controller.alert("Nedozvoljen popust ", "Artiklu: " + bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getName() + "\n nije dozvoljen popust ", controller.getRoot().getScene().getWindow());
                        }
                        // The amount uses the product's stored price: price 100, fraction 0.1 and
                        // quantity 3 add 30.
                        double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
                        double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
                        discount += pPrice * pDiscount * pQuantity;
                    }
                    value = bill.getSumWithDiscout();
                }
                // Person without a discount: the person's buyer offer price list decides first;
                // without one, loyalty data decides.
                if (bill.getPerson() != null && bill.getPerson().getDiscount() == 0) {
                    for (int i = 0; i < bill.getRoundList().get(0).getItemList().size(); i++) {
                        // Looked up again for each item with the same ID; a result whose ID is
                        // null means the person has no offer list.
                        BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(bill.getPerson().getBuyerOfferPriceID(), controller.getSettings().getConnection());
                        if (buyerOfferPrice.getBuyerOfferPriceID() != null) {
                            // An ID of 0 on the result means the offer list has no active line for
                            // this product.
                            BuyerOfferPriceDetailes buyerOfferPriceDetailes = BuyerOfferPriceDetailes.getRoundActive(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getProductID(), buyerOfferPrice.getBuyerOfferPriceID(), controller.getSettings().getConnection());
                            // pDiscount is reset first, so an item without a matching offer line
                            // adds no discount.
                            pDiscount = 0;
                            if (buyerOfferPriceDetailes.getBuyerOfferPriceDetailsID() != 0) {
                                // Stores on the product how far the offer price lies below its
                                // price, as a percent: price 120 and offer 90 give 25, then
                                // pDiscount 0.25. The change stays on the shared product object.
                                bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().setDiscount(((bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice() - buyerOfferPriceDetailes.getPrice()) * 100 / bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice()));
                                pDiscount = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getDiscount() / 100;
                            }
                        } else {
                            // Without an offer list, a person with no loyalty data gets no
                            // discount on the item.
                            if (bill.getPerson().getLoyality() != null) {
                                if (bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().isDiscountAllowed()) {
                                    Product p1 = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct();
                                    // The current price, VIP or regular by the loyalty flag, is
                                    // written onto the product so the amount at the loop end uses
                                    // it.
                                    double p1Price = Product.getCurrentPrice(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProductID(), controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection());
                                    p1.setPrice(p1Price);
                                    double personDiscount = bill.getPerson().getDiscount();
                                    if (Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))) {
                                        // Adds the value of the points as a percent of the bill:
                                        // discount 5, 100 points worth 0.5 each on a 1000 bill
                                        // give 5 + 5 = 10. Kept here, so the person's discount
                                        // stays zero and the next refresh takes this branch again.
                                        personDiscount = controller.getCurrentBill().getPerson().getLoyality().getDiscount() + (100 * controller.getCurrentBill().getPerson().getLoyality().getPoints() * controller.getCurrentBill().getPerson().getLoyality().getSellingPointsValue()) / bill.getSumWithDiscout();
                                    }

                                    // A positive product discount wins over the loyalty one.
                                    if (p1.getDiscount() > 0) {
                                        pDiscount = p1.getDiscount() / 100;
                                    } else {
                                        pDiscount = personDiscount / 100;
                                    }
                                } else {
                                    pDiscount = 0;
                                    controller.alert("Nedozvoljen popust ", "Artiklu: " + bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getName() + "\n nije dozvoljen popust ", controller.getRoot().getScene().getWindow());
                                }
                            } else {
                                pDiscount = 0;
                            }
                        }
                        double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
                        double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
                        discount += pPrice * pDiscount * pQuantity;
                    }
                    value = bill.getSumWithDiscout();
                }
                // No person and no bill discount: each item keeps the product's own stored
                // discount.
                if (bill.getPerson() == null && bill.getDiscount() == 0) {
                    for (int i = 0; i < bill.getRoundList().get(0).getItemList().size(); i++) {
                        double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
                        pDiscount = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getDiscount() / 100;
                        double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
                        discount += pPrice * pDiscount * pQuantity;
                    }
                }
                // No person but a bill discount: the bill percent is written onto every item's
                // product, replacing its own, so a bill discount of 5 gives each item 0.05.
                if (bill.getPerson() == null && bill.getDiscount() != 0) {
                    for (int i = 0; i < bill.getRoundList().get(0).getItemList().size(); i++) {
                        bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().setDiscount(bill.getDiscount());
                        double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
                        pDiscount = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getDiscount() / 100;
                        double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
                        discount += pPrice * pDiscount * pQuantity;
                    }
                }
            } catch (java.lang.NullPointerException e) {
                // Only printed; processing goes on to update the labels.
                e.printStackTrace();
            }
            lBillTotalValue.setText(nf.format(value));
            // Zero shows as a formatted zero percent; otherwise the amount is shown as a percent
            // of value, so 50 off a 1000 total shows 5.00.
            if (discount == 0) {
                lBillDiscountValue.setText(nf.format(discount) + "%");
            } else {
                lBillDiscountValue.setText(nf.format((discount / value) * 100) + "%");
            }
            // The payable amount comes from the bill itself, not from value minus the amount
            // computed here.
            lBillTotalSumValue.setText(nf.format(bill.getFinalSumWithDiscout()));

	}

        /**
         * Lighter refresh for one changed item: shows that item's product discount instead of a
         * bill-wide one, and shows the payable amount as the bill total less the discount amount
         * left by the last full refresh, not the bill's own final sum.
         */
        public void refresh(Bill bill, RoundItem ri) {
            double value = bill.getSumWithDiscout();
            // The percent becomes a fraction and is multiplied back for display, so 12.5 shows as
            // 12.50%.
            double pDiscount = ri.getProductDepartment().getProduct().getDiscount() / 100;
            lBillTotalValue.setText(nf.format(value));
            if (pDiscount == 0) {
                lBillDiscountValue.setText(nf.format(pDiscount) + "%");
            } else {
                lBillDiscountValue.setText(nf.format(pDiscount*100) + "%");
            }
            lBillTotalSumValue.setText(nf.format(value-discount));
        }
    /**
     * @return the lBillDiscountValue
     */
    public TextField getlBillDiscountValue() {
        // Returns the field itself, so callers can read typed text or attach listeners.
        return lBillDiscountValue;
    }

    /**
     * @param lBillDiscountValue the lBillDiscountValue to set
     */
    public void setlBillDiscountValue(TextField lBillDiscountValue) {
        // Replaces only the reference: the grid keeps the field added in the constructor, while
        // later refresh calls write to the new one.
        this.lBillDiscountValue = lBillDiscountValue;
    }
}
