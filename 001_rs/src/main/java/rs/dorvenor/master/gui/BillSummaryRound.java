package rs.dorvenor.master.gui;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.AditionalField;

/**
 * The rows of one round of a bill, one row I per RoundItem in the round's order, so a row's
 * position is its item's index. The rows' selection and coloring go through here; each till's
 * subclass makes its own rows and passes the calls on to them.
 */
public abstract class BillSummaryRound<I extends GridPane> extends VBox {

	private Round round;
	/**
	 * Same order as round.getItemList() and as the children, so the indices used below are valid
	 * in all three.
	 */
	private ArrayList<I> itemList = new ArrayList<>();

	protected BillSummaryRound(Round round, Bill bill, ArrayList<AditionalField> aditionalColNames, ScreensController controller) {
		this.round = round;
		getStyleClass().add("billSummaryRound");
		for (RoundItem roundItem : round.getItemList()) {
			I item = newItem(roundItem, bill, aditionalColNames, controller);
			// Each row is sized once as soon as it is built, before it joins the VBox, so it never
			// shows at a size the VBox picked for it.
			fitHeight(item);
			itemList.add(item);
			getChildren().add(item);
		}
	}

	protected abstract I newItem(RoundItem roundItem, Bill bill, ArrayList<AditionalField> aditionalColNames, ScreensController controller);
	/** The row's own height, at least the till's summaryItemHeight. */
	protected abstract double height(I item);
	protected abstract void refresh(I item, ScreensController controller);
	protected abstract void unselect(I item);
	protected abstract void uncolor(I item);
	protected abstract boolean isSelected(I item);
	protected abstract boolean isColored(I item);
	protected abstract void select(I item);
	protected abstract void color(I item);
	protected abstract RoundItem getRoundItem(I item);

	public Round getRound() {
		return round;
	}

	public ArrayList<I> getItemList() {
		return itemList;
	}

	/** Recomputes every row (prices and discounts) from the bill. */
	public void refresh(ScreensController controller) {
		for (I item : itemList) {
			refresh(item, controller);
			// A refresh can change a row's content and its height, so the pinned height is worked
			// out again after every refresh.
			fitHeight(item);
		}
	}

	/** A row starts with no height of its own; it gets the height its refresh worked out. */
	private void fitHeight(I item) {
		double height = height(item);
		item.setMinHeight(height);
		item.setPrefHeight(height);
		item.setMaxHeight(height);
	}

	public void unselectAll() {
		unselectAllExcept(null);
	}

	public void unselectAllExcept(I except) {
		for (I item : itemList) {
			// Compared by identity; a null except matches no row, so unselectAll reaches every
			// row.
			if (item != except) {
				unselect(item);
			}
		}
	}

	public void uncolorAll() {
		uncolorAllExcept(null);
	}

	public void uncolorAllExcept(I except) {
		for (I item : itemList) {
			if (item != except) {
				uncolor(item);
			}
		}
	}

	public boolean hasSelectedItems() {
		return getSelectedItemIndex() != -1;
	}

	public boolean hasColoredItems() {
		for (I item : itemList) {
			if (isColored(item)) {
				return true;
			}
		}
		return false;
	}

	/** Index of the selected row, or -1. */
	public int getSelectedItemIndex() {
		for (int i = 0; i < itemList.size(); i++) {
			// The first selected row wins if more than one reports a selection; an empty round
			// gives -1.
			if (isSelected(itemList.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Selects the row at the index, as a click on it does (the others are unselected). */
	public I select(int index) {
		// An out-of-range index, including the -1 from getSelectedItemIndex, changes nothing and
		// returns null.
		if (index < 0 || index >= itemList.size()) {
			return null;
		}
		select(itemList.get(index));
		return itemList.get(index);
	}

	/** Colors the row at the index as the last one changed. */
	public void color(int index) {
		// An out-of-range index is ignored without notice.
		if (index >= 0 && index < itemList.size()) {
			color(itemList.get(index));
		}
	}

	/** Node of the row at the index, for scrolling to it. */
	Node getRow(int index) {
		return index >= 0 && index < itemList.size() ? itemList.get(index) : null;
	}
}
