/*
 * Renders one round item of a bill as a single JavaFX grid row with the product name, one column
 * per additional product field, then quantity, unit price and line total. The constructor builds
 * the column constraints and labels in that order and puts a mouse-release filter on each label.
 * The filter toggles selection and asks the pane's shared summary object to refresh, either for
 * this item or for the whole bill. refresh and refresh1 place the same labels again and work out a
 * discount from the bill's person. They write that discount into the product and then rewrite the
 * total as quantity times the discounted price. Selection and "last colored" highlighting swap CSS
 * style classes, and setSelected and setLastColored cast the parent to BillSummaryRoundPekara to
 * coordinate with the sibling rows.
 */
package rs.dorvenor.master.gui.pekara;

import java.text.NumberFormat;
import java.util.ArrayList;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.BuyerOfferPriceDetailes;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Product;

public class BillSummaryItemPekara extends GridPane{
	/**
	 * The displayed item; the refresh methods read its product's price and discount and overwrite
	 * them in place.
	 */
	private RoundItem roundItem;
	/**
	 * Flipped through setSelected by the mouse filter; unselectAll and setSelected(false) clear
	 * it.
	 */
	private boolean selected;
	private Bill bill;
	/**
	 * Set by setLastColored(true) and cleared by uncolorAll or setLastColored(false).
	 */
	private boolean lastColored;
	Label lArtikal;
	Label lKolicina;
	Label lCena;
	Label lUkupno;
	/**
	 * Two fixed decimals with grouping in the default locale, so 1234.5 shows as "1,234.50" in an
	 * English locale; used for price and total but not quantity.
	 */
	NumberFormat nf = NumberFormat.getNumberInstance();
	/**
	 * Each entry adds one column between the name column and the quantity column.
	 */
	ArrayList<AditionalField> aditionalColNames;
	/**
	 * Holds the extra-field labels so the refresh methods can put them back in the same columns.
	 */
	ArrayList<Label> aditionalLabels = new ArrayList<Label>();
	/**
	 * Still 0 when the constructor applies it to the grid's min, pref and max height; the refresh
	 * methods set it to summaryItemHeight.
	 */
	private int itemHeight = 0;
	/**
	 * Height of the single row and of every label in it.
	 */
	public static int summaryItemHeight = 20;
	/**
	 * Minimum and preferred widths; every column can still grow up to Double.MAX_VALUE with Hgrow
	 * ALWAYS, so the columns share any extra space.
	 */
	private static int artikalWidth = 120;
	private static int kolicinaWidth = 40;
	private static int cenaWidth = 60;
	private static int ukupnoWidth = 100;

	public BillSummaryItemPekara(RoundItem roundItem, Bill bill, ArrayList<AditionalField> aditionalColNames,
			ScreensController controller) {
		super();
		this.bill = bill;
		this.roundItem = roundItem;
		this.aditionalColNames = aditionalColNames;
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(true);
		getStyleClass().add("billSummaryItem");
		setMinHeight(itemHeight);
		setPrefHeight(itemHeight);
		setMaxHeight(itemHeight);

		ColumnConstraints artikal = new ColumnConstraints(artikalWidth, artikalWidth, Double.MAX_VALUE);
		artikal.setFillWidth(true);
		artikal.setHgrow(Priority.ALWAYS);
		ColumnConstraints kolicina = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
		kolicina.setHgrow(Priority.ALWAYS);
		ColumnConstraints cena = new ColumnConstraints(cenaWidth, cenaWidth, Double.MAX_VALUE);
		cena.setHgrow(Priority.ALWAYS);
		ColumnConstraints ukupno = new ColumnConstraints(ukupnoWidth, ukupnoWidth, Double.MAX_VALUE);
		ukupno.setHgrow(Priority.ALWAYS);

		// Column order is name, one column per additional field, quantity, price, total; the add
		// calls below must follow the same order so each label gets its matching constraint.
		getColumnConstraints().addAll(artikal);
		for (AditionalField aditionalField : aditionalColNames) {
			ColumnConstraints aditionalCol = new ColumnConstraints(kolicinaWidth, kolicinaWidth, Double.MAX_VALUE);
			aditionalCol.setHgrow(Priority.ALWAYS);
			getColumnConstraints().add(aditionalCol);
		}
		getColumnConstraints().addAll(kolicina, cena, ukupno);

		// Min, pref and max are all summaryItemHeight, so the row stays fixed at that height.
		RowConstraints row1 = new RowConstraints(summaryItemHeight, summaryItemHeight, summaryItemHeight);
		row1.setVgrow(Priority.ALWAYS);
		row1.setValignment(VPos.CENTER);

		getRowConstraints().add(row1);

		lArtikal = new Label();
		lArtikal.getStyleClass().add("billSummaryItemLabel");
		lArtikal.setAlignment(Pos.CENTER_LEFT);
		lArtikal.setMinWidth(artikalWidth);
		lArtikal.setPrefWidth(artikalWidth);
		lArtikal.setMaxWidth(Double.MAX_VALUE);
		lArtikal.setMinHeight(summaryItemHeight);
		lArtikal.setPrefHeight(summaryItemHeight);
		lArtikal.setMaxHeight(summaryItemHeight);

		lKolicina = new Label();
		lKolicina.getStyleClass().add("billSummaryItemLabel");
		lKolicina.setAlignment(Pos.CENTER_RIGHT);
		lKolicina.setMinWidth(kolicinaWidth);
		lKolicina.setPrefWidth(kolicinaWidth);
		lKolicina.setMaxWidth(Double.MAX_VALUE);
		lKolicina.setMinHeight(summaryItemHeight);
		lKolicina.setPrefHeight(summaryItemHeight);
		lKolicina.setMaxHeight(summaryItemHeight);

		lCena = new Label();
		lCena.getStyleClass().add("billSummaryItemLabel");
		lCena.setAlignment(Pos.CENTER_RIGHT);
		lCena.setMinWidth(cenaWidth);
		lCena.setPrefWidth(cenaWidth);
		lCena.setMaxWidth(Double.MAX_VALUE);
		lCena.setMinHeight(summaryItemHeight);
		lCena.setPrefHeight(summaryItemHeight);
		lCena.setMaxHeight(summaryItemHeight);

		lUkupno = new Label();
		lUkupno.getStyleClass().add("billSummaryItemLabel");
		// The 35-pixel right padding keeps the right-aligned total off the row's right edge.
		lUkupno.setPadding(new Insets(0, 35,0, 0));
		lUkupno.setAlignment(Pos.CENTER_RIGHT);
		lUkupno.setMinWidth(ukupnoWidth);
		lUkupno.setPrefWidth(ukupnoWidth);
		lUkupno.setMaxWidth(Double.MAX_VALUE);
		lUkupno.setMinHeight(summaryItemHeight);
		lUkupno.setPrefHeight(summaryItemHeight);
		lUkupno.setMaxHeight(summaryItemHeight);

		lArtikal.setText(roundItem.getProductDepartment().getProduct().getName());
		// Quantity uses the shared Settings format rather than nf, so it can show more decimals
		// than price and total.
		lKolicina.setText(Settings.getNumberFormat(4, true).format(roundItem.getQuantity()));
		lCena.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()));
		// The first total has no discount: price 150 and quantity 2 show "300.00". The refresh
		// methods apply the discount later.
		lUkupno.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice() * roundItem.getQuantity()));

		int indexKolone = 0;
		add(lArtikal, indexKolone++, 0);
		
		// Scans the product's field details for an entry with this field's ID. If several match,
		// the last one wins; if none match, the label stays empty.
		for (AditionalField aditionalField : aditionalColNames) {
			Label lAditionalCol = new Label();
			for (AditionalFieldDetailsProduct afdp : roundItem.getProductDepartment().getProduct().getListAditionalFieldDetailsProduct()) {
				if(afdp.getAditionalFieldID() == aditionalField.getAditionalFieldID()){
					lAditionalCol.setText(afdp.getAditionalFieldDetails().getName()+"");
				}
			}
			lAditionalCol.getStyleClass().add("billSummaryItemLabel");
			lAditionalCol.setPadding(new Insets(0, 0, 0, 15));
			lAditionalCol.setAlignment(Pos.CENTER_LEFT);
			lAditionalCol.setMinWidth(kolicinaWidth);
			lAditionalCol.setPrefWidth(kolicinaWidth);
			lAditionalCol.setMaxWidth(Double.MAX_VALUE);
			lAditionalCol.setMinHeight(summaryItemHeight);
			lAditionalCol.setPrefHeight(summaryItemHeight);
			lAditionalCol.setMaxHeight(summaryItemHeight);
			aditionalLabels.add(lAditionalCol);
			// indexKolone continues after the name column, so with two additional fields they take
			// columns 1 and 2 and quantity, price and total follow at 3, 4 and 5.
			add(lAditionalCol, indexKolone++, 0);
		}

		add(lKolicina, indexKolone++, 0);
		add(lCena, indexKolone++, 0);
		add(lUkupno, indexKolone++, 0);

		// Releasing the mouse on any label toggles the selection of this item.
		EventHandler<Event> toggleSelectionHandler = new EventHandler<Event>() {
			@Override
			public void handle(Event event) {

				// !selected is evaluated before setSelected runs unselectAll, which resets the
				// field, so the toggle uses the state from before the click.
				setSelected(!selected);
				if (selected) {
					// Selecting refreshes the shared summary for this item alone; deselecting
					// refreshes it for the whole bill with the controller.
					BillSummaryPanePekara.getBss().refresh(bill, roundItem);
				} else {
					BillSummaryPanePekara.getBss().refresh(bill, controller);
				}
			}
		};
		// Every child here is a label. The filters are attached to the label objects, so they
		// survive the refresh methods clearing and re-adding those labels.
		for (Node node : getChildren()) {
			if (node instanceof Label) {
				((Label) node).addEventFilter(MouseEvent.MOUSE_RELEASED, toggleSelectionHandler);
			}
		}

	}

	public int getItemHeight() {
		return itemHeight;
	}

	/**
	 * Only stores the value; it does not resize the grid.
	 */
	public void setItemHeight(int height) {
		this.itemHeight = height;
	}

	public RoundItem getRoundItem() {
		return roundItem;
	}

	public void setRoundItem(RoundItem roundItem) {
		this.roundItem = roundItem;
	}

	/**
	 * Re-places the labels and recomputes the product's discount from loyalty data. When the item
	 * has offer price details, it first reloads the product's price and discount, then rewrites
	 * total, price and quantity.
	 */
	public void refresh1(ScreensController controller) {
		// Children are cleared and the same label instances are added back in the constructor's
		// column order, one column per entry of aditionalLabels.
		getChildren().clear();
		int indexKolone = 0;
		add(lArtikal, indexKolone++, 0);
		for (Label label : aditionalLabels) {
			add(label, indexKolone++, 0);
		}
		add(lKolicina, indexKolone++, 0);
		add(lCena, indexKolone++, 0);
		add(lUkupno, indexKolone++, 0);

		// This branch needs a nonzero own discount, a product that allows discounts and loyalty
		// data. It reloads the price with the loyalty VIP flag before setting the loyalty-based
		// discount.
		if (bill.getPerson() != null && bill.getPerson().getDiscount() != 0
				&& roundItem.getProductDepartment().getProduct().isDiscountAllowed()
				&& bill.getPerson().getLoyality() != null) {
			roundItem.getProductDepartment().getProduct()
					.setPrice(Product.getCurrentPrice(roundItem.getProductDepartment().getProductID(),
							controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
									controller.getSettings().getConnection()),
							bill.getPerson().getLoyality().isVipLoyaltyPrice(),
							controller.getSettings().getConnection()));
			// The discount is the loyalty discount plus the value of the points as a percent of
			// the bill's discounted sum. With discount 3, points 100, point value 2 and sum 4000,
			// that is 3 + 100*100*2/4000 = 8.
			roundItem.getProductDepartment().getProduct()
					.setDiscount(controller.getCurrentBill().getPerson().getLoyality().getDiscount()
							+ (100 * bill.getPerson().getLoyality().getPoints()
									* bill.getPerson().getLoyality().getSellingPointsValue()
									/ bill.getSumWithDiscout()));
		}
		// Same discount formula when the person's own discount is 0, but the price is not
		// reloaded.
		if (bill.getPerson() != null && bill.getPerson().getDiscount() == 0
				&& roundItem.getProductDepartment().getProduct().isDiscountAllowed()
				&& bill.getPerson().getLoyality() != null) {
			roundItem.getProductDepartment().getProduct()
					.setDiscount(controller.getCurrentBill().getPerson().getLoyality().getDiscount()
							+ (100 * bill.getPerson().getLoyality().getPoints()
									* bill.getPerson().getLoyality().getSellingPointsValue()
									/ bill.getSumWithDiscout()));
		}
		// This check runs after both branches, so a product that disallows discounts always ends
		// here with discount 0.
		if (!roundItem.getProductDepartment().getProduct().isDiscountAllowed()) {
			roundItem.getProductDepartment().getProduct().setDiscount(0);
		}
		// Both branches compute the total the same way; with offer price details, the product's
		// price and discount are reloaded from the point of sale first.
		if (roundItem.getOfferPriceDetails() != null) {
			roundItem.getProductDepartment().getProduct().getCurrentPriceAndDiscountOfferPrice(
					controller.getPointOfSale(), controller.getSettings().getConnection());
			// Total is quantity times price less the discount percent: price 200, discount 10 and
			// quantity 3 give 3 * 180 = "540.00".
			lUkupno.setText(nf.format(roundItem.getQuantity() * (roundItem.getProductDepartment().getProduct().getPrice()
					- (roundItem.getProductDepartment().getProduct().getPrice()
							* (roundItem.getProductDepartment().getProduct().getDiscount() / 100)))));
		} else {

			lUkupno.setText(nf.format(roundItem.getQuantity() * (roundItem.getProductDepartment().getProduct().getPrice()
					- (roundItem.getProductDepartment().getProduct().getPrice()
							* (roundItem.getProductDepartment().getProduct().getDiscount() / 100)))));
		}
		// The price column shows the product's price without the discount; only the total reflects
		// it.
		lCena.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()));
		lKolicina.setText(Settings.getNumberFormat(4, true).format(roundItem.getQuantity()));
		// The second assignment leaves itemHeight at summaryItemHeight whatever the size of the
		// additional list.
		itemHeight = summaryItemHeight * (roundItem.getAdditionalList().size() + 1);
		itemHeight = summaryItemHeight;
	}

	/**
	 * Re-places the labels, chooses the product's discount from the bill's person, then rewrites
	 * total, price and quantity from the product's price and that discount.
	 */
	public void refresh(ScreensController controller) {
		getChildren().clear();
		int indexKolone = 0;
		add(lArtikal, indexKolone++, 0);
		for (Label label : aditionalLabels) {
			add(label, indexKolone++, 0);
		}
		add(lKolicina, indexKolone++, 0);
		add(lCena, indexKolone++, 0);
		add(lUkupno, indexKolone++, 0);

		// Own-discount branch; the product must allow discounts.
		if (bill.getPerson() != null && bill.getPerson().getDiscount() != 0
				&& roundItem.getProductDepartment().getProduct().isDiscountAllowed()) {
			double cenaNova = 0;
			try {
				// cenaNova is P - P*d/100, where P is the current price (VIP flag taken from
				// loyalty) and d is the loyalty discount of the controller's current bill's
				// person.
				cenaNova = Product.getCurrentPrice(roundItem.getProductDepartment().getProductID(),
						controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
								controller.getSettings().getConnection()),
						bill.getPerson().getLoyality().isVipLoyaltyPrice(),
						controller.getSettings().getConnection())
						- Product.getCurrentPrice(roundItem.getProductDepartment().getProductID(),
								controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
										controller.getSettings().getConnection()),
								bill.getPerson().getLoyality().isVipLoyaltyPrice(),
								controller.getSettings().getConnection())
								* controller.getCurrentBill().getPerson().getLoyality().getDiscount() / 100d;
			} catch (NullPointerException e) {
				// Without loyalty data, use the regular price and the person's own discount.
				cenaNova = Product.getCurrentPrice(roundItem.getProductDepartment().getProductID(),
						controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
								controller.getSettings().getConnection()),
						false, controller.getSettings().getConnection())
						- Product.getCurrentPrice(roundItem.getProductDepartment().getProductID(),
								controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
										controller.getSettings().getConnection()),
								false, controller.getSettings().getConnection())
								* controller.getCurrentBill().getPerson().getDiscount() / 100d;
			}

			// Turns cenaNova into a percent off the product's stored price, not the reloaded one.
			// With a stored price of 250, P 200 and d 10, cenaNova is 180 and the discount is
			// (250-180)*100/250 = 28.
			roundItem.getProductDepartment().getProduct().setDiscount(
					(roundItem.getProductDepartment().getProduct().getPrice()
							- cenaNova)
							* 100d
							/ roundItem.getProductDepartment().getProduct().getPrice());
		}
		// With no own discount, the person's buyer offer price list comes first, then loyalty, and
		// otherwise the discount is 0.
		if (bill.getPerson() != null && bill.getPerson().getDiscount() == 0) {
			BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(bill.getPerson().getBuyerOfferPriceID(),
					controller.getSettings().getConnection());
			// A null ID on the fetched offer means the person has no offer price list.
			if (buyerOfferPrice.getBuyerOfferPriceID() != null) {
				BuyerOfferPriceDetailes buyerOfferPriceDetailes = BuyerOfferPriceDetailes
						.getRoundActive(roundItem.getProductDepartment().getProduct().getProductID(),
								buyerOfferPrice.getBuyerOfferPriceID(), controller.getSettings().getConnection());
				// Detail ID 0 means no active offer for this product, and the discount is left
				// unchanged. Otherwise price 120 with offer price 90 gives (120-90)*100/120 = 25.
				if (buyerOfferPriceDetailes.getBuyerOfferPriceDetailsID() != 0) {
					roundItem.getProductDepartment().getProduct()
							.setDiscount((roundItem.getProductDepartment().getProduct().getPrice()
									- buyerOfferPriceDetailes.getPrice()) * 100d
									/ roundItem.getProductDepartment().getProduct().getPrice());
				}
			} else if (controller.getCurrentBill().getPerson().getLoyality() != null) {
				if (roundItem.getProductDepartment().getProduct().isDiscountAllowed()) {
					roundItem.getProductDepartment().getProduct()
							.setDiscount(controller.getCurrentBill().getPerson().getLoyality().getDiscount()
									+ (100 * bill.getPerson().getLoyality().getPoints()
											* bill.getPerson().getLoyality().getSellingPointsValue()
											/ bill.getSumWithDiscout()));
				}
			} else {
				roundItem.getProductDepartment().getProduct().setDiscount(0);
			}
		}
		// Runs last, so it also cancels an offer price discount for products that disallow
		// discounts.
		if (!roundItem.getProductDepartment().getProduct().isDiscountAllowed()) {
			roundItem.getProductDepartment().getProduct().setDiscount(0);
		}

		lUkupno.setText(nf.format(roundItem.getQuantity() * (roundItem.getProductDepartment().getProduct().getPrice()
				- (roundItem.getProductDepartment().getProduct().getPrice()
						* (roundItem.getProductDepartment().getProduct().getDiscount() / 100)))));
		lCena.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()));
		lKolicina.setText(Settings.getNumberFormat(4, true).format(roundItem.getQuantity()));

		// The second assignment leaves itemHeight at summaryItemHeight.
		itemHeight = summaryItemHeight * (roundItem.getAdditionalList().size() + 1);
		itemHeight = summaryItemHeight;
	}

	/**
	 * Clears this item's selection and the parent's last-colored highlight before applying the new
	 * state; the parent is cast to BillSummaryRoundPekara.
	 */
	public void setSelected(boolean selected) {
		unselectAll();
		((BillSummaryRoundPekara) getParent()).uncolorAll();

		if (selected) {
			this.selected = true;
			((BillSummaryRoundPekara) getParent()).unselectAllExcept(this);
			for (Node node : getChildren()) {
				if (node instanceof Label) {
					((Label) node).getStyleClass().remove("backGroundTransparent");
					((Label) node).getStyleClass().add("backGroundGreen");
				}
			}
		} else {

			this.selected = false;
			for (Node node : getChildren()) {
				if (node instanceof Label) {
					((Label) node).getStyleClass().remove("backGroundGreen");
					((Label) node).getStyleClass().add("backGroundTransparent");
				}
			}

		}
	}

	public void setLastColored(boolean colored) {
		// Same pattern as setSelected but with light green and lastColored; it leaves the
		// selection state alone.
		uncolorAll();

		if (colored) {
			this.lastColored = true;
			((BillSummaryRoundPekara) getParent()).uncolorAllExcept(this);
			for (Node node : getChildren()) {
				if (node instanceof Label) {
					((Label) node).getStyleClass().remove("backGroundTransparent");
					((Label) node).getStyleClass().add("backGroundLightGreen");
				}
			}
		} else {

			this.lastColored = false;
			for (Node node : getChildren()) {
				if (node instanceof Label) {
					((Label) node).getStyleClass().remove("backGroundLightGreen");
					((Label) node).getStyleClass().add("backGroundTransparent");
				}
			}

		}
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Affects only this item's flag and labels; setSelected calls it first.
	 */
	public void unselectAll() {
		this.selected = false;
		for (Node node : getChildren()) {
			if (node instanceof Label) {
				((Label) node).getStyleClass().remove("backGroundGreen");
				((Label) node).getStyleClass().add("backGroundTransparent");
			}
		}
	}

	/**
	 * Affects only this item's light-green highlight and flag; setLastColored calls it first.
	 */
	public void uncolorAll() {
		this.lastColored = false;
		for (Node node : getChildren()) {
			if (node instanceof Label) {
				((Label) node).getStyleClass().remove("backGroundLightGreen");
				((Label) node).getStyleClass().add("backGroundTransparent");
			}
		}
	}

	/**
	 * Returns only this item's own flag.
	 */
	public boolean hasSelectedItems() {
		if (selected) {
			return true;
		}

		return false;
	}

	public boolean hasColoredItems() {
		if (lastColored) {
			return true;
		}

		return false;
	}

}
