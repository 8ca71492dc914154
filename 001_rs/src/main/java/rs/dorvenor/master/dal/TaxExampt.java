/*
 * Converts every item price on a bill to a price without VAT. It changes the bill's items and
 * their products in place and returns the same bill.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;

import rs.dorvenor.master.dal.product.Product;

public class TaxExampt {
	
	public static Bill getTaxExamptBill(Bill bill, Connection connection) {
		
		Product p = null;
		double price = 0;
		double sum = 0;
		for (Round r : bill.getRoundList()) {
			for (RoundItem ri : r.getItemList()) {
				p = ri.getProductDepartment().getProduct();
				System.out.println(ri.getRegularPrice()+" "+p.getName()+" "+p.getPrice()+p.getVatID());
				System.out.println(ri.getSumWithDiscount());
				// Must run before setVatID(1) below, because the lookup reads the product's
				// current VAT ID. For example, 120 with a rate of 0.2 gives 120 - 24 = 96 before
				// rounding.
				price = getPriceWithoutWat(p, connection); 
				ri.setRegularPrice(price);
				p.setPrice(price);
				p.setVatID(1);
				ri.getProductDepartment().setProduct(p);
				sum += ri.getSumWithDiscount();
			}
		}
		// This second pass only prints the changed values.
		for (Round r : bill.getRoundList()) {
			for (RoundItem ri : r.getItemList()) {
				p = ri.getProductDepartment().getProduct();
				System.out.println(ri.getRegularPrice()+" "+p.getName()+" "+p.getPrice()+" "+p.getVatID());
				System.out.println(ri.getSumWithDiscount());
			}
		}	
		return bill;
	}
	
	private static double getPriceWithoutWat(Product p, Connection connection) {
		Vat vat = Vat.getById(p.getVatID(), connection);
		return Settings.roundOnTwo(p.getPrice()-(p.getPrice()*vat.getValue3()));
	}
}
