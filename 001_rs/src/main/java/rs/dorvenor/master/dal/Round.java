package rs.dorvenor.master.dal;

import java.util.ArrayList;

/**
 * One round of a bill: the lines rung up together. The shop till keeps all lines in the first
 * round; more rounds are the restaurant way of adding to an open bill.
 */
public class Round {
	private ArrayList<RoundItem> itemList = new ArrayList<RoundItem>();

	/** Quantity of the given product over all lines of this round, e.g. lines of 2 and 3 give 5. */
	public double getSumQuantity(long productID) {
		double sum = 0;
		// Lines without a product department are skipped and never match.
		for (RoundItem ri : itemList) {
			if (ri.getProductDepartment() != null && ri.getProductDepartment().getProductID() == productID) {
				sum += ri.getQuantity();
			}
		}
		return sum;
	}

	/** Round total before discounts. */
	public double getSum() {
		// Adds the line totals that are already rounded, so the round total equals the sum of the
		// printed lines. Entries in a line's additionalList are not included.
		double sum = 0;
		for (RoundItem ri : itemList) {
			sum += ri.getSum();
		}
		return sum;
	}

	/** Round total after line discounts. */
	public double getSumWithDiscount() {
		double sum = 0;
		for (RoundItem ri : itemList) {
			sum += ri.getSumWithDiscount();
		}
		return sum;
	}

	public ArrayList<RoundItem> getItemList() {
		return itemList;
	}

	public void setItemList(ArrayList<RoundItem> itemList) {
		this.itemList = itemList;
	}
}
