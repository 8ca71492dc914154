package rs.dorvenor.master.gui.trgovina;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.AditionalField;

/**
 * The rows of one round of a bill, one BillSummaryItemTrgovina per RoundItem in the round's order,
 * so a row's position is its item's index. The rows' selection and coloring go through here.
 */
public class BillSummaryRoundTrgovina extends VBox {

	private Round round;
	private ArrayList<BillSummaryItemTrgovina> itemList = new ArrayList<>();

	public BillSummaryRoundTrgovina(Round round, Bill bill, ArrayList<AditionalField> aditionalColNames, ScreensController controller) {
		this.round = round;
		getStyleClass().add("billSummaryRound");
		for (RoundItem roundItem : round.getItemList()) {
			BillSummaryItemTrgovina item = new BillSummaryItemTrgovina(roundItem, bill, aditionalColNames, controller);
			fitHeight(item);
			itemList.add(item);
			getChildren().add(item);
		}
	}

	public Round getRound() {
		return round;
	}

	public ArrayList<BillSummaryItemTrgovina> getItemList() {
		return itemList;
	}

	/** Recomputes every row (prices and discounts) from the bill. */
	public void refresh(ScreensController controller) {
		for (BillSummaryItemTrgovina item : itemList) {
			item.refresh(controller);
			fitHeight(item);
		}
	}

	/** A row starts with no height of its own; it gets the height its refresh worked out. */
	private void fitHeight(BillSummaryItemTrgovina item) {
		double height = Math.max(item.getItemHeight(), BillSummaryItemTrgovina.summaryItemHeight);
		item.setMinHeight(height);
		item.setPrefHeight(height);
		item.setMaxHeight(height);
	}

	public void unselectAll() {
		unselectAllExcept(null);
	}

	public void unselectAllExcept(BillSummaryItemTrgovina except) {
		for (BillSummaryItemTrgovina item : itemList) {
			if (item != except) {
				item.unselectAll();
			}
		}
	}

	public void uncolorAll() {
		uncolorAllExcept(null);
	}

	public void uncolorAllExcept(BillSummaryItemTrgovina except) {
		for (BillSummaryItemTrgovina item : itemList) {
			if (item != except) {
				item.uncolorAll();
			}
		}
	}

	public boolean hasSelectedItems() {
		return getSelectedItemIndex() != -1;
	}

	public boolean hasColoredItems() {
		for (BillSummaryItemTrgovina item : itemList) {
			if (item.hasColoredItems()) {
				return true;
			}
		}
		return false;
	}

	/** Index of the selected row, or -1. */
	public int getSelectedItemIndex() {
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.get(i).hasSelectedItems()) {
				return i;
			}
		}
		return -1;
	}

	/** Selects the row at the index, as a click on it does (the others are unselected). */
	public BillSummaryItemTrgovina select(int index) {
		if (index < 0 || index >= itemList.size()) {
			return null;
		}
		itemList.get(index).setSelected(true);
		return itemList.get(index);
	}

	/** Colors the row at the index as the last one changed. */
	public void color(int index) {
		if (index >= 0 && index < itemList.size()) {
			itemList.get(index).setLastColored(true);
		}
	}

	/** Node of the row at the index, for scrolling to it. */
	Node getRow(int index) {
		return index >= 0 && index < itemList.size() ? itemList.get(index) : null;
	}
}
