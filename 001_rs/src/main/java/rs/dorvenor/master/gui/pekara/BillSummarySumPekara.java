/*
 * Shows a bill's totals in a grid of two columns and three rows: the bill sum, a discount shown as
 * a percent, and the sum left to pay. The middle value sits in an editable text field. The
 * constructor builds the layout once, and the two refresh methods then rewrite the three value
 * texts. The controller-based refresh walks the items of the bill's first round and picks one of
 * three pricing paths based on the bill's person. It sums a money discount into a field and may
 * change product prices and discounts or raise alerts on the way. The item-based refresh shows one
 * item's product discount and subtracts whatever discount the last controller-based refresh left
 * in that field.
 */
package rs.dorvenor.master.gui.pekara;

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

public class BillSummarySumPekara extends GridPane {
	
	/**
	 * The value cells show the literal text "0,00" until a refresh formats real numbers with nf,
	 * whose separators follow the default locale.
	 */
	private Label lBillTotalValue = new Label("0,00");
	private TextField lBillDiscountValue = new TextField("0,00");
	private Label lBillTotalSumValue =  new Label("0,00");
	/**
	 * Shared formatter for all three values; the constructor sets it to show exactly two decimals
	 * with grouping, so 1234.5 prints with a thousands separator and two decimals.
	 */
	NumberFormat nf = NumberFormat.getNumberInstance();
	/**
	 * Money amount of discount summed by the controller-based refresh. Only that method resets it,
	 * and it is kept between calls, so the item-based refresh reuses the last amount, which is
	 * zero before any controller-based refresh.
	 */
	double discount;
	
	public BillSummarySumPekara()
	{
		
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(true);
		
		setMinHeight(64);
		setPrefHeight(64);
		setMaxHeight(Double.MAX_VALUE);
		getStyleClass().add("billSummarySum");
		getStyleClass().add("borderTopBottom");
		
		// Both columns start at 96 pixels and share any extra width equally; the first holds
		// captions and the second holds values.
		ColumnConstraints column1 = new ColumnConstraints(96, 96, Double.MAX_VALUE);
		column1.setFillWidth(true);
		column1.setHgrow(Priority.ALWAYS);
		ColumnConstraints column2 = new ColumnConstraints(96, 96, Double.MAX_VALUE);
		column2.setFillWidth(true);
		column2.setHgrow(Priority.ALWAYS);
		getColumnConstraints().addAll(column1, column2);
		
		// The first two rows take at least 16 pixels and the last takes 32, matching the heights
		// given to the larger total-to-pay cells.
		RowConstraints row1 = new RowConstraints(16, 16, Double.MAX_VALUE);
		row1.setVgrow(Priority.ALWAYS);
		row1.setValignment(VPos.CENTER);
		getRowConstraints().add(row1);
		RowConstraints row2 = new RowConstraints(16, 16, Double.MAX_VALUE);
		row2.setVgrow(Priority.ALWAYS);
		row2.setValignment(VPos.CENTER);
		getRowConstraints().add(row2);
		RowConstraints row3 = new RowConstraints(32, 32, Double.MAX_VALUE);
		row3.setVgrow(Priority.ALWAYS);
		row3.setValignment(VPos.CENTER);
		getRowConstraints().add(row3);
		
		Label lBillTotal = new Label("Total ra\u010dun");
		lBillTotal.getStyleClass().add("totalLabel");
		lBillTotal.setPadding(new Insets(0, 0, 0, 15));
		lBillTotal.setAlignment(Pos.CENTER_LEFT);
		lBillTotal.setMinWidth(96);
		lBillTotal.setPrefWidth(96);
		lBillTotal.setMaxWidth(Double.MAX_VALUE);
		lBillTotal.setMinHeight(16);
		lBillTotal.setPrefHeight(16);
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

		// The transparent background makes the editable discount field look like the label cells;
		// each refresh overwrites anything typed there.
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
		
		// Column 0 carries the captions and column 1 the matching values, row by row.
		this.add(lBillTotal, 0, 0);
		this.add(lBillDiscount, 0, 1);
		this.add(lBillTotalSum, 0, 2);
		
		this.add(lBillTotalValue, 1, 0);
		this.add(lBillDiscountValue, 1, 1);
		this.add(lBillTotalSumValue, 1, 2);
	}

	/**
	 * Computes the discount as a money amount from the bill's first round only, then writes the
	 * three value texts. The three person checks below are mutually exclusive, as no loop changes
	 * the person's own discount. Any NullPointerException inside the calculation is printed and
	 * swallowed, and the labels are still written with whatever value and discount had been
	 * reached.
	 */
	public void refresh(Bill bill, ScreensController controller) {

		discount = 0.0;
		double pDiscount = 0.0;
		
		// This starting value is what gets shown when no person is set; the person branches read
		// the sum again after their loops.
		double value = bill.getSumWithDiscout();
		try {
		if(bill.getPerson() != null && bill.getPerson().getDiscount() != 0.0){
			for(int i=0; i<bill.getRoundList().get(0).getItemList().size(); i++)
			{
				if(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().isDiscountAllowed()){
					
					double cenaNova = 0.0;
					// Loyalty path first: the current price, which is the VIP price if the loyalty
					// says so, less the loyalty percent of it. The percent comes from the
					// controller's current bill, not from the bill argument. Example: current
					// price 200 and loyalty 10 give 180.
					try {
						cenaNova = Product.getCurrentPrice(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProductID(), 
								controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()),
								bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection()) - Product.getCurrentPrice(
										bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProductID(), controller.getObject().getDepartmentID(controller.getObject().getObjectID(), 
												controller.getSettings().getConnection()), bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection()) * controller.getCurrentBill().getPerson().getLoyality().getDiscount()/100.0;
					} catch (NullPointerException e) {
						// Reached when the loyalty chain or any call above throws
						// NullPointerException; it uses the regular current price and the current
						// bill person's own discount percent instead.
						cenaNova = Product.getCurrentPrice(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProductID(), 
								controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), false, controller.getSettings().getConnection()) 
								- Product.getCurrentPrice(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProductID(), 
										controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()), false, controller.getSettings().getConnection()) * controller.getCurrentBill().getPerson().getDiscount()/100.0;
					}
					// The item's discount as a percent of its catalog price, for this item only; the
					// person's discount stays as it is. Example: catalog price 200 and new price 180
					// give 10.
					double personDiscount = (bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice() - cenaNova)*100 / bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
					// Stored as a fraction, so 10 percent becomes 0.10 for the sum below.
					pDiscount=personDiscount/100.0;
					
				}else{
					pDiscount = 0.0;
					// An item whose product forbids discounts adds nothing and raises its own
					// alert, on every refresh, over the root scene's window.
					controller.alert("Nedozvoljen popust ", "Artiklu: " +  bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getName() + "\n nije dozvoljen popust " , controller.getRoot().getScene().getWindow());
				}
				// Each item adds catalog price times fraction times quantity. Example: price 200,
				// fraction 0.10 and quantity 3 add 60.
				double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
				double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
				discount+=pPrice*pDiscount*pQuantity;	
					
			}
			value = bill.getSumWithDiscout();
		}


		// This branch runs only while the person's discount is exactly zero.
		if(bill.getPerson() != null && bill.getPerson().getDiscount() == 0.00 ){
			for(int i=0; i<bill.getRoundList().get(0).getItemList().size(); i++)
			{
				//provjera da li ima popust na tom artiklu
				BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(bill.getPerson().getBuyerOfferPriceID(), controller.getSettings().getConnection());
				// The person's offer price list is fetched again for each item; a null ID means
				// there is none, and the loyalty path is tried instead.
				if(buyerOfferPrice.getBuyerOfferPriceID() != null)
				{
					BuyerOfferPriceDetailes buyerOfferPriceDetailes = BuyerOfferPriceDetailes.getRoundActive(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getProductID(), buyerOfferPrice.getBuyerOfferPriceID(), controller.getSettings().getConnection());
					// Reset per item so a fraction from the previous item cannot carry over.
					pDiscount = 0.0;
					if(buyerOfferPriceDetailes.getBuyerOfferPriceDetailsID() != 0){
						// The product discount is derived from the offer price. Example: price 100
						// and offer price 80 give 20 percent. Items without an active offer row
						// add no discount.
						bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().setDiscount(  (bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice() - buyerOfferPriceDetailes.getPrice())*100 / bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice() );
						// Reads back the percent just stored on the product and turns it into a
						// fraction; the product keeps the new percent after this call.
						pDiscount = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getDiscount()/100.00;
					}
				}else if(bill.getPerson().getLoyality() != null) {
					
					if(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().isDiscountAllowed()){
						// Replaces the product's catalog price with its current price, so pPrice
						// below uses that price.
						bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().setPrice( Product.getCurrentPrice(bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProductID(), 
								controller.getObject().getDepartmentID(controller.getObject().getObjectID(), controller.getSettings().getConnection()),
								bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection()));
						// Loyalty percent plus redeemed points expressed as a percent of the bill.
						// Example: 5 percent plus 50 points worth 1 each on a 1000 bill gives 5 +
						// 100*50*1/1000 = 10 percent. The person's discount stays zero, so the next
						// refresh takes this branch again.
						pDiscount=(controller.getCurrentBill().getPerson().getLoyality().getDiscount() + 100* controller.getCurrentBill().getPerson().getLoyality().getPoints() * controller.getCurrentBill().getPerson().getLoyality().getSellingPointsValue() / bill.getSumWithDiscout() )/100.0;
					}else{
						pDiscount = 0.0;
						controller.alert("Nedozvoljen popust ", "Artiklu: " +  bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getName() + "\n nije dozvoljen popust " , controller.getRoot().getScene().getWindow());
					}
				}else{
					// With no offer list and no loyalty, the item adds no discount.
					pDiscount = 0.0;
				}
				
				double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
				double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
				discount+=pPrice*pDiscount*pQuantity;
			}
			// The sum is read again after the loop has changed product prices and discounts.
			value = bill.getSumWithDiscout();
		}

		// No person: each item's stored product discount percent applies directly, with no alerts
		// and no database lookups. Example: price 50, discount 20 and quantity 2 add 20.
		if(bill.getPerson() == null ){
			for(int i=0; i<bill.getRoundList().get(0).getItemList().size(); i++)
			{
				double pPrice = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getPrice();
				pDiscount = bill.getRoundList().get(0).getItemList().get(i).getProductDepartment().getProduct().getDiscount()/100.0;
				double pQuantity = bill.getRoundList().get(0).getItemList().get(i).getQuantity();
				discount+=pPrice*pDiscount*pQuantity;
			}
		}
		
		}catch (NullPointerException e) {
			// Prints and drops the exception; the discount summed up to that point still reaches
			// the labels below.
			e.printStackTrace();
		}
		
		lBillTotalValue.setText((nf.format(value)));
		// A zero amount is shown directly as zero; otherwise the amount is shown as a percent of
		// the bill sum. Example: value 1000 and discount 150 show 15 with two decimals.
		if(discount == 0)
			lBillDiscountValue.setText((nf.format(discount))+"%");
		else
			lBillDiscountValue.setText((nf.format(discount/value *100))+"%");
		// The total to pay subtracts the money amount, not the percent: 1000 less 150 gives 850.
		lBillTotalSumValue.setText(nf.format(value-discount));
		
	}

	/**
	 * Shows the sum and one item's product discount percent, then subtracts the discount amount
	 * kept from the last controller-based refresh; this method does not recompute that amount.
	 */
	public void refresh(Bill bill, RoundItem ri) {
		double value = bill.getSumWithDiscout();
		// The percent becomes a fraction and back again for display: a product discount of 15
		// gives 0.15 and shows as 15 with two decimals.
		double pDiscount = ri.getProductDepartment().getProduct().getDiscount()/100.0;
	
		lBillTotalValue.setText((nf.format(value)));

		if(pDiscount==0)
			lBillDiscountValue.setText(nf.format(pDiscount)+"%");
		else
			lBillDiscountValue.setText((nf.format(pDiscount*100))+"%");
		lBillTotalSumValue.setText(nf.format(value-discount));
	}

	public TextField getlBillDiscountValue() {
		return lBillDiscountValue;
	}

	/**
	 * Replaces only the field that the refresh methods write to; the grid keeps showing the node
	 * added in the constructor.
	 */
	public void setlBillDiscountValue(TextField lBillDiscountValue) {
		this.lBillDiscountValue = lBillDiscountValue;
	}
	
}
