/*
 * Shows one bill line in a single-row JavaFX grid: code, name, one column per additional field,
 * then quantity, discount, unit price and line total. The constructor builds the column
 * constraints and labels in one fixed column order. The refresh methods clear the grid, re-add the
 * same label objects in that order, work out the product's discount from the bill's person,
 * loyalty data, buyer offer prices or bill discount, and then rewrite the numeric labels. Clicking
 * any label toggles selection and refreshes the shared BillSummaryPaneTrgovina. The selection and
 * highlight methods cast getParent() to BillSummaryRoundTrgovina, so the row must sit inside such
 * a parent before they run.
 */
package rs.dorvenor.master.gui.trgovina;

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

public class BillSummaryItemTrgovina extends GridPane {
	/**
	 * The bill line shown by this row; the refresh methods change its product's price and discount
	 * in place.
	 */
	private RoundItem roundItem;
	/**
	 * Set by setSelected and unselectAll; the click handler reads it to decide which way to
	 * toggle.
	 */
	private boolean selected;
	private Bill bill;
	/**
	 * Marks this row as the light-green highlighted one among its siblings; hasColoredItems
	 * reports it.
	 */
	private boolean lastColored;

	Label lSifra;
	Label lArtikal;
	Label lKolicina;
	Label lPopust;
	Label lCena;
	Label lUkupno;

	
    /**
     * Set in the constructor to exactly two decimals with grouping, and used for the discount,
     * price and total; quantity uses its own three-decimal format instead.
     */
    NumberFormat nf = NumberFormat.getNumberInstance();
	/**
	 * One extra column is added per entry, between the name column and the quantity column, in
	 * list order.
	 */
	ArrayList<AditionalField> aditionalColNames;
	/**
	 * Kept so that the refresh methods can put the additional-field labels back in the same
	 * columns after clearing the grid.
	 */
	ArrayList<Label> aditionalLabels = new ArrayList<Label>();

	
	/**
	 * The refresh methods set this to summaryItemHeight; getItemHeight exposes it to callers.
	 */
	private int itemHeight=0;

	/**
	 * Fixed height of the single grid row and of every label in it.
	 */
	public static int summaryItemHeight = 20;
	
	/**
	 * Minimum and preferred pixel widths per column; the additional-field columns reuse
	 * kolicinaWidth.
	 */
	private static int sifraWidth = 80;
	private static int artikalWidth = 80;
	private static int kolicinaWidth = 60;
	private static int popustWidth = 60;
	private static int cenaWidth = 80;
	private static int ukupnoWidth = 80;
	

	/**
	 * Builds the columns, creates and fills the labels from the round item's product, places them
	 * in order and wires the click handler. The label texts here are initial values: the refresh
	 * methods recompute price, discount and total.
	 */
	public BillSummaryItemTrgovina(RoundItem roundItem, Bill bill, ArrayList<AditionalField> aditionalColNames, ScreensController controller) {
		
		this.bill = bill;
		this.roundItem = roundItem;
		this.aditionalColNames=aditionalColNames;
		
        // With two fixed decimals, 1234.5 prints as 1,234.50 under an English locale; the grouping
        // separator depends on the default locale.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(true);
        Product p = roundItem.getProductDepartment().getProduct(); 
        
		this.getStyleClass().add("billSummaryItem");
		this.setMinHeight(itemHeight);
		this.setPrefHeight(itemHeight);
		this.setMaxHeight(itemHeight);
		
		// A percent width takes priority over the min, pref and max widths passed to
		// ColumnConstraints, so the percentages drive the layout.
		ColumnConstraints sifra = new ColumnConstraints(sifraWidth,sifraWidth, Double.MAX_VALUE);
		sifra.setFillWidth(true);
		sifra.setHgrow(Priority.NEVER);
		sifra.setPercentWidth(18);
		
		ColumnConstraints artikal = new ColumnConstraints(artikalWidth,artikalWidth, Double.MAX_VALUE);
		artikal.setFillWidth(true);
		artikal.setHgrow(Priority.ALWAYS);
		// The name column shares 70 percent by integer division across the additional columns: one
		// extra column gives 70, two give 35, three give 23. With no extra columns it gets 50.
		artikal.setPercentWidth(aditionalColNames.size()>0 ?70/aditionalColNames.size(): 50);
		
		ColumnConstraints kolicina = new ColumnConstraints(kolicinaWidth,kolicinaWidth, Double.MAX_VALUE);
		kolicina.setFillWidth(true);
		kolicina.setHgrow(Priority.ALWAYS);
		kolicina.setPercentWidth(10);
		
		ColumnConstraints popust = new ColumnConstraints(popustWidth, popustWidth, Double.MAX_VALUE);
		popust.setFillWidth(true);
		popust.setHgrow(Priority.ALWAYS);
		popust.setPercentWidth(10);
		
		ColumnConstraints cena = new ColumnConstraints(cenaWidth,cenaWidth, Double.MAX_VALUE);
		cena.setFillWidth(true);
		cena.setHgrow(Priority.ALWAYS);
		cena.setPercentWidth(12.5);
		
		ColumnConstraints ukupno = new ColumnConstraints(ukupnoWidth,ukupnoWidth, Double.MAX_VALUE);
		ukupno.setFillWidth(true);
		ukupno.setHgrow(Priority.ALWAYS);
		ukupno.setPercentWidth(12.5);

		// The order in which constraints are added must match the column indices used when the
		// labels are added below. Otherwise widths land on the wrong columns.
		this.getColumnConstraints().addAll(sifra, artikal);
        for(AditionalField aditionalField:aditionalColNames){
			ColumnConstraints aditionalCol = new ColumnConstraints(kolicinaWidth,kolicinaWidth, Double.MAX_VALUE);
			aditionalCol.setFillWidth(true);
			aditionalCol.setHgrow(Priority.ALWAYS);
			aditionalCol.setPercentWidth(12.5);
			this.getColumnConstraints().add(aditionalCol);
        }
		
		this.getColumnConstraints().addAll(kolicina, popust, cena, ukupno);
		
		// A single row with min, pref and max all equal to summaryItemHeight, so the row cannot
		// grow or shrink.
		RowConstraints row1 = new RowConstraints(summaryItemHeight, summaryItemHeight, summaryItemHeight);
		row1.setVgrow(Priority.ALWAYS);
		row1.setValignment(VPos.CENTER);
		this.getRowConstraints().add(row1);
		
		
		lSifra= new Label();
		lSifra.getStyleClass().add("billSummaryItemLabel");
		// Only the code column gets a 15-pixel left inset.
		lSifra.setPadding(new Insets(0, 0, 0, 15));
		lSifra.setAlignment(Pos.CENTER_LEFT);
		lSifra.setMinWidth(sifraWidth);
		lSifra.setPrefWidth(sifraWidth);
		lSifra.setMaxWidth(Double.MAX_VALUE);
		lSifra.setMinHeight(summaryItemHeight);
		lSifra.setPrefHeight(summaryItemHeight);
		lSifra.setMaxHeight(summaryItemHeight);
		
		lArtikal= new Label();
		lArtikal.getStyleClass().add("billSummaryItemLabel");
		lArtikal.setAlignment(Pos.CENTER_LEFT);
		lArtikal.setMinWidth(artikalWidth);
		lArtikal.setPrefWidth(artikalWidth);
		lArtikal.setMaxWidth(Double.MAX_VALUE);
		lArtikal.setMinHeight(summaryItemHeight);
		lArtikal.setPrefHeight(summaryItemHeight);
		lArtikal.setMaxHeight(summaryItemHeight);
		
		lKolicina= new Label();
		lKolicina.getStyleClass().add("billSummaryItemLabel");
		lKolicina.setAlignment(Pos.CENTER_RIGHT);
		lKolicina.setMinWidth(kolicinaWidth);
		lKolicina.setPrefWidth(kolicinaWidth);
		lKolicina.setMaxWidth(Double.MAX_VALUE);
		lKolicina.setMinHeight(summaryItemHeight);
		lKolicina.setPrefHeight(summaryItemHeight);
		lKolicina.setMaxHeight(summaryItemHeight);
		
		lPopust= new Label();
		lPopust.getStyleClass().add("billSummaryItemLabel");
		lPopust.setAlignment(Pos.CENTER_RIGHT);
		lPopust.setMinWidth(popustWidth);
		lPopust.setPrefWidth(popustWidth);
		lPopust.setMaxWidth(Double.MAX_VALUE);
		lPopust.setMinHeight(summaryItemHeight);
		lPopust.setPrefHeight(summaryItemHeight);
		lPopust.setMaxHeight(summaryItemHeight);
		
		lCena= new Label();
		lCena.getStyleClass().add("billSummaryItemLabel");
		lCena.setAlignment(Pos.CENTER_RIGHT);
		lCena.setMinWidth(cenaWidth);
		lCena.setPrefWidth(cenaWidth);
		lCena.setMaxWidth(Double.MAX_VALUE);
		lCena.setMinHeight(summaryItemHeight);
		lCena.setPrefHeight(summaryItemHeight);
		lCena.setMaxHeight(summaryItemHeight);
		
		lUkupno= new Label();
		lUkupno.getStyleClass().add("billSummaryItemLabel");
		lUkupno.setPadding(new Insets(0, 0, 0, 0));
		lUkupno.setAlignment(Pos.CENTER_RIGHT);
		lUkupno.setMinWidth(ukupnoWidth);
		lUkupno.setPrefWidth(ukupnoWidth);
		lUkupno.setMaxWidth(Double.MAX_VALUE);
		lUkupno.setMinHeight(summaryItemHeight);
		lUkupno.setPrefHeight(summaryItemHeight);
		lUkupno.setMaxHeight(summaryItemHeight);
		
		
		// Falls back to the product's last barcode when its code is null or an empty string.
		lSifra.setText(p.getCode()==null||p.getCode().equals("")?p.getBarcodeLast():p.getCode());
		lArtikal.setText(roundItem.getProductDepartment().getProduct().getName());
		// Quantity keeps three decimals through Settings rather than the two-decimal nf.
		lKolicina.setText(Settings.getNumberFormat(3, true).format(roundItem.getQuantity())+"");
		// Initial discount text carries a percent sign; the refresh methods later write it without
		// one.
		lPopust.setText(nf.format(roundItem.getDiscount())+"%");
		lCena.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()));
		// Initial total is price times quantity with no discount; refresh replaces it with the
		// discounted figure.
		lUkupno.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()*roundItem.getQuantity()));

		
        // Running column index, so each label lands in the column whose constraints were added in
        // the same position.
        int indexKolone = 0;
        
		this.add(lSifra,indexKolone++, 0);
		this.add(lArtikal, indexKolone++, 0);
        for(AditionalField aditionalField:aditionalColNames){
        	Label lAditionalCol = new Label();

        	try{
	        	// Scans the product's additional-field details for the current field id. If
	        	// several match, the last one wins; with no match the label stays empty.
	        	for(AditionalFieldDetailsProduct afdp:roundItem.getProductDepartment().getProduct().getListAditionalFieldDetailsProduct()){
	        		if(afdp.getAditionalFieldID() == aditionalField.getAditionalFieldID()){
	        			lAditionalCol.setText(afdp.getAditionalFieldDetails().getName()+"");
	        		}
	        		
	        	}
			}catch(NullPointerException e){
				// A missing detail list or detail on the product yields a blank cell instead of
				// aborting row construction.
				lAditionalCol.setText("");
			}

			lAditionalCol.getStyleClass().add("billSummaryItemLabel");
			lAditionalCol.setAlignment(Pos.CENTER_LEFT);
			lAditionalCol.setMinWidth(kolicinaWidth);
			lAditionalCol.setPrefWidth(kolicinaWidth);
			lAditionalCol.setMaxWidth(Double.MAX_VALUE);
			lAditionalCol.setMinHeight(summaryItemHeight);
			lAditionalCol.setPrefHeight(summaryItemHeight);
			lAditionalCol.setMaxHeight(summaryItemHeight);
			// Wrapping lets long field values break onto another line within the fixed-height
			// cell.
			lAditionalCol.setWrapText(true);

			aditionalLabels.add(lAditionalCol);
			this.add(lAditionalCol, indexKolone++, 0);

        }
		this.add(lKolicina, indexKolone++, 0);
		this.add(lPopust, indexKolone++, 0);
		this.add(lCena, indexKolone++, 0);
		this.add(lUkupno, indexKolone++, 0);

		
		// Toggles this row's selection. When the row becomes selected, the shared summary pane is
		// refreshed for this line. When it becomes unselected, the pane is refreshed for the whole
		// bill. The handler captures the constructor's roundItem argument, so a later setRoundItem
		// does not change what it passes.
		EventHandler<Event> toggleSelectionHandler = new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				setSelected(!selected);
				if(selected){
					BillSummaryPaneTrgovina.getBss().refresh(bill,roundItem);
				}else{
					BillSummaryPaneTrgovina.getBss().refresh(bill,controller);

				}
			}
		};
		
		// Attaches the handler to every label added above. As an event filter on MOUSE_RELEASED,
		// it runs in the capture phase. Because the refresh methods re-add these same label
		// objects, the filters survive a refresh.
		for(Node node:this.getChildren()){
			if(node instanceof Label){
				((Label)node).addEventFilter(MouseEvent.MOUSE_RELEASED, toggleSelectionHandler);
			}
		}
	}
	
	public int getItemHeight() {
		return itemHeight;
	}
	
	public void setItemHeight(int height) {
		this.itemHeight = height;
	}

	public RoundItem getRoundItem() {
		return roundItem;
	}

	/**
	 * Replacing the item does not update any label until a refresh method runs.
	 */
	public void setRoundItem(RoundItem roundItem) {
		this.roundItem = roundItem;
	}

    /**
     * Re-lays out the labels and recomputes the discount. When the person has a nonzero discount
     * and the product allows discounts, it also reloads the product price. The total here is not
     * rounded per unit.
     */
    public void refresh1(ScreensController controller){
    	// Clears the grid and re-adds the same label instances in constructor column order, so the
    	// column constraints still line up.
    	this.getChildren().clear();
    	int indexKolone = 0;
		this.add(lSifra,indexKolone++, 0);
		this.add(lArtikal, indexKolone++, 0);
		for(Label label:aditionalLabels){
			this.add(label, indexKolone++, 0);
		}
		this.add(lKolicina, indexKolone++, 0);
		this.add(lPopust, indexKolone++, 0);
		this.add(lCena, indexKolone++, 0);
		this.add(lUkupno, indexKolone++, 0);
		
		// The product price is reloaded using the loyalty VIP-price flag. The discount then
		// becomes the loyalty discount plus the points value as a percent of the bill sum with
		// discount. For example, loyalty 5, points 20, point value 1 and sum 400 give 5 +
		// 100*20*1/400 = 10.
		if(bill.getPerson()!=null&&bill.getPerson().getDiscount()!=0&&
			roundItem.getProductDepartment().getProduct().isDiscountAllowed()){
			roundItem.getProductDepartment().getProduct().setPrice(Product.getCurrentPrice(roundItem.getProductDepartment().getProductID(),
					controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
							controller.getSettings().getConnection()),
					bill.getPerson().getLoyality().isVipLoyaltyPrice(), controller.getSettings().getConnection()));
			
			// Reads the loyalty discount through the controller's current bill but the points
			// through this bill, so both must have a person with loyalty data.
			roundItem.getProductDepartment().getProduct().setDiscount(controller.getCurrentBill().getPerson().getLoyality().getDiscount()+
					100.0 * bill.getPerson().getLoyality().getPoints()*
					bill.getPerson().getLoyality().getSellingPointsValue() / (bill.getSumWithDiscout()));
						
		}
		// A person without an own discount gets the same loyalty-plus-points formula, but the
		// price is not reloaded.
		if(bill.getPerson()!=null&&bill.getPerson().getDiscount()==0&&
			roundItem.getProductDepartment().getProduct().isDiscountAllowed())
			roundItem.getProductDepartment().getProduct().setDiscount(controller.getCurrentBill().getPerson().getLoyality().getDiscount()+
					100.0 * bill.getPerson().getLoyality().getPoints()*
					bill.getPerson().getLoyality().getSellingPointsValue() / (bill.getSumWithDiscout()));
    	
		// With no person on the bill, the bill-level discount is copied to any product that allows
		// discounts.
		if(bill.getPerson()==null&&
				bill.getDiscount()!=0&&
				roundItem.getProductDepartment().getProduct().isDiscountAllowed())
				roundItem.getProductDepartment().getProduct().setDiscount(bill.getDiscount());
		
		// Runs last, so a product that disallows discounts always ends at zero whatever the
		// branches above set.
		if(!roundItem.getProductDepartment().getProduct().isDiscountAllowed())
			roundItem.getProductDepartment().getProduct().setDiscount(0);
		
		// Both branches write the same total formula. In the offer-price branch,
		// getCurrentPriceAndDiscountOfferPrice runs after the total is written, so the price and
		// discount labels below can show values that were updated after the total was computed.
		if(roundItem.getOfferPriceDetails()!=null){
			lUkupno.setText(nf.format(roundItem.getQuantity()*(roundItem.getProductDepartment().getProduct().getPrice()-
					roundItem.getProductDepartment().getProduct().getPrice()*
					(roundItem.getProductDepartment().getProduct()
							.getDiscount()/100d))));
			
			roundItem.getProductDepartment().getProduct().getCurrentPriceAndDiscountOfferPrice(controller.getPointOfSale(), controller.getSettings().getConnection());
		}else
				lUkupno.setText(nf.format(roundItem.getQuantity()*(roundItem.getProductDepartment().getProduct().getPrice()-
							roundItem.getProductDepartment().getProduct().getPrice()*
							(roundItem.getProductDepartment().getProduct()
									.getDiscount()/100d))));
			
		lCena.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()));
		// Discount text is written without a percent sign here.
		lPopust.setText(nf.format(roundItem.getProductDepartment().getProduct().getDiscount())+"");
		lKolicina.setText(Settings.getNumberFormat(3, true).format(roundItem.getQuantity()));

		itemHeight = summaryItemHeight*(roundItem.getAdditionalList().size()+1);
		// Overwrites the previous assignment, so the stored height is always one row.
		itemHeight= summaryItemHeight;
	}
	
	/**
	 * Re-lays out the labels, then sets the product discount. A person with an own discount gets
	 * the loyalty or personal discount. A person without one gets a buyer offer price, the loyalty
	 * points discount, or zero. With no person, the bill discount applies. Last, a product that
	 * disallows discounts is forced to zero, and the labels are rewritten.
	 */
	public void refresh(ScreensController controller){
    	this.getChildren().clear();
    	
    	int indexKolone = 0;
		this.add(lSifra,indexKolone++, 0);
		this.add(lArtikal, indexKolone++, 0);
		for(Label label:aditionalLabels){
			this.add(label, indexKolone++, 0);
		}

		this.add(lKolicina, indexKolone++, 0);
		this.add(lPopust, indexKolone++, 0);
		this.add(lCena, indexKolone++, 0);
		this.add(lUkupno, indexKolone++, 0);
		
		// This branch applies only to a person with an own discount and, below, only to products
		// that allow discounts.
		if( bill.getPerson()!=null&&
			bill.getPerson().getDiscount()!=0){
			Product p=roundItem.getProductDepartment().getProduct();
			if(p.isDiscountAllowed()){
			double cenaNova=0;
			try{
				// Computes the current price minus the loyalty discount percent, using the VIP
				// loyalty-price flag.
				cenaNova = Product.getCurrentPrice(p.getProductID(),
							controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
									controller.getSettings().getConnection()),
								bill.getPerson().getLoyality().isVipLoyaltyPrice(),
								controller.getSettings().getConnection())-
					Product.getCurrentPrice(p.getProductID(),
							controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
									controller.getSettings().getConnection()),
								bill.getPerson().getLoyality().isVipLoyaltyPrice(),
								controller.getSettings().getConnection())*
					controller.getCurrentBill().getPerson().getLoyality().getDiscount()/100;
			}catch(NullPointerException e){
				// When loyalty data is missing and a NullPointerException is thrown, the price is
				// recomputed without the VIP flag and with the person's own discount instead.
				cenaNova = Product.getCurrentPrice(p.getProductID(),
						controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
								controller.getSettings().getConnection()),
							false,
							controller.getSettings().getConnection())-
				Product.getCurrentPrice(p.getProductID(),
						controller.getObject().getDepartmentID(controller.getObject().getObjectID(),
								controller.getSettings().getConnection()),
							false,
							controller.getSettings().getConnection())*
				controller.getCurrentBill().getPerson().getDiscount()/100;
			}
			// Boolean.parseBoolean treats a missing setting or any value other than true, in any
			// case, as false.
			if(Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))){
				
				/** popust = popust lojalnosti + vrednost poena u procentima sume sa popustom */
				double sumWithDiscount = bill.getSumWithDiscout();
				double sellingPointValue = bill.getPerson().getLoyality().getSellingPointsValue();
				double points = bill.getPerson().getLoyality().getPoints();
				double loyaltyDiscount = controller.getCurrentBill().getPerson().getLoyality().getDiscount();
				
				// Loyalty discount 3, points 50, point value 2 and sum 1000 give 3 + 100*50*2/1000
				// = 13 percent.
				double discount = loyaltyDiscount+ 100.0 * points*sellingPointValue / sumWithDiscount;
				
				roundItem.getProductDepartment().getProduct().
				setDiscount(discount);
			}else{
				// The person's own discount replaces the product discount only when the product
				// has none yet; an existing product discount is kept.
				if (p.getDiscount() == 0 ){
					roundItem.getProductDepartment().getProduct().setDiscount(bill.getPerson().getDiscount());
				}
			}
		}}
		if(bill.getPerson()!=null&&bill.getPerson().getDiscount()==0){

			// A non-null offer-price id means the person is linked to a buyer offer price list.
			BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(bill.getPerson().getBuyerOfferPriceID(),controller.getSettings().getConnection());
			if(buyerOfferPrice.getBuyerOfferPriceID()!=null){
				BuyerOfferPriceDetailes buyerOfferPriceDetailes =BuyerOfferPriceDetailes.getRoundActive(roundItem.getProductDepartment().getProduct().getProductID(), buyerOfferPrice.getBuyerOfferPriceID(),controller.getSettings().getConnection());
				
				// A detail id of 0 means no active offer for this product. Otherwise the offer
				// price becomes a percent off the list price: price 200 and offer 150 give
				// (200-150)*100/200 = 25.
				if(buyerOfferPriceDetailes.getBuyerOfferPriceDetailsID()!=0)
					roundItem.getProductDepartment().getProduct().setDiscount((roundItem.getProductDepartment().getProduct().getPrice()-
							buyerOfferPriceDetailes.getPrice())*100/roundItem.getProductDepartment().getProduct()
									.getPrice());
			}else if(controller.getCurrentBill().getPerson().getLoyality() != null){
				
				// The points discount applies only when the product allows discounts, the points
				// setting is on and the bill uses points. Otherwise the discount is left as it
				// was.
				if(roundItem.getProductDepartment().getProduct()
						.isDiscountAllowed()
						&&Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))&&bill.isUsingPoints()){

				roundItem.getProductDepartment().getProduct()
						.setDiscount(controller.getCurrentBill().getPerson().getLoyality().getDiscount()
								+100.0 * bill.getPerson().getLoyality().getPoints()*bill.getPerson().getLoyality().
								getSellingPointsValue()/bill.getSumWithDiscout()); }
			}else{
				// A person with no own discount, no offer list and no loyalty record gets no
				// discount.
				roundItem.getProductDepartment().getProduct().
					setDiscount(0);
			}
			
		}
		if(bill.getPerson()==null&&
				bill.getDiscount()!=0&&
				roundItem.getProductDepartment().getProduct().isDiscountAllowed())
				roundItem.getProductDepartment().getProduct().setDiscount(bill.getDiscount());
			
		if(!roundItem.getProductDepartment().getProduct().isDiscountAllowed())
			roundItem.getProductDepartment().getProduct().setDiscount(0);
		
		// The discounted unit price is rounded before multiplying by quantity, and the total is
		// rounded again. For example, price 100, discount 10 and quantity 3 give a unit price of
		// 90 and a total of 270.
		double quantity = roundItem.getQuantity();
		double price = roundItem.getProductDepartment().getProduct().getPrice();
		double discount = roundItem.getProductDepartment().getProduct().getDiscount();
		double total=quantity*Settings.roundOnTwo(price-price*discount/100);
		
		lUkupno.setText(nf.format(Settings.roundOnTwo(total)));
		lCena.setText(nf.format(roundItem.getProductDepartment().getProduct().getPrice()));
		lPopust.setText(nf.format(roundItem.getProductDepartment().getProduct().getDiscount())+"");
		lKolicina.setText(Settings.getNumberFormat(3, true).format(roundItem.getQuantity()));

		itemHeight = summaryItemHeight*(roundItem.getAdditionalList().size()+1);
		itemHeight= summaryItemHeight;
	}

	/**
	 * Clears this row's selection and, through the parent, every sibling's last-colored highlight.
	 * When selecting, it asks the parent to unselect the other rows and swaps each label's
	 * transparent style for green; when unselecting, it swaps green for transparent.
	 */
	public void setSelected(boolean selected){
		unselectAll();
		((BillSummaryRoundTrgovina)this.getParent()).uncolorAll();
		if(selected){
			this.selected=true;
			((BillSummaryRoundTrgovina)this.getParent()).unselectAllExcept(this);
			for(Node node:this.getChildren()){
				if(node instanceof Label){
					((Label)node).getStyleClass().remove("backGroundTransparent");
					((Label)node).getStyleClass().add("backGroundGreen");
				}
			}
		}else{
			this.selected=false;
			for(Node node:this.getChildren()){
				if(node instanceof Label){
					((Label)node).getStyleClass().remove("backGroundGreen");
					((Label)node).getStyleClass().add("backGroundTransparent");
				}
			}
		}
	}
	
	/**
	 * Clears this row's highlight first. When coloring, it asks the parent to uncolor the other
	 * rows and paints the labels light green. Selection state is not touched.
	 */
	public void setLastColored(boolean colored){
		uncolorAll();
		if(colored){
			this.lastColored=true;
			((BillSummaryRoundTrgovina)this.getParent()).uncolorAllExcept(this);
			for(Node node:this.getChildren()){
				if(node instanceof Label){
					((Label)node).getStyleClass().remove("backGroundTransparent");
					((Label)node).getStyleClass().add("backGroundLightGreen");
				}
			}
		}else{
			this.lastColored=false;
			for(Node node:this.getChildren()){
				if(node instanceof Label){
					((Label)node).getStyleClass().remove("backGroundLightGreen");
					((Label)node).getStyleClass().add("backGroundTransparent");
				}
			}
		}
	}

	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Affects only this row: clears the flag and replaces the green style with the transparent one
	 * on every label.
	 */
	public void unselectAll(){
		selected=false;
		for(Node node:this.getChildren()){
			if(node instanceof Label){
				((Label)node).getStyleClass().remove("backGroundGreen");
				((Label)node).getStyleClass().add("backGroundTransparent");
			}
		}
	}
	
	/**
	 * Affects only this row: clears the flag and replaces the light-green style with the
	 * transparent one.
	 */
	public void uncolorAll(){
		lastColored=false;
		for(Node node:this.getChildren()){
			if(node instanceof Label){
				((Label)node).getStyleClass().remove("backGroundLightGreen");
				((Label)node).getStyleClass().add("backGroundTransparent");
			}
		}
	}
	
	/**
	 * Reports only this row's selected flag.
	 */
	public boolean hasSelectedItems(){
		if(selected){
			return true;
		}
		return false;
	}
	
	public boolean hasColoredItems(){
		if(lastColored){
			return true;
		}
		return false;
	}
	
	
}
