package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.product.Product;

/**
 * One line of a goods receipt or supplier return (documentdetails row) as edited on the receipt
 * screen: purchase price before and after the supplier discount, VAT factor, sums, current and new
 * sell price and margin. Written through DocumentDetails. The same line as the central
 * warehouse's receipt, but the sell prices are the department's.
 */
public class PrijemnicaDetailes extends PrijemnicaCentralniMagacinDetailes {

	/**
	 * Builds one entry per document detail row of the given receipt. departmentID selects the
	 * prices used for the sell price. On an SQL error the rows read so far are returned and the
	 * error is only printed.
	 */
	public static ObservableList<PrijemnicaDetailes> getlist(Prijemnica prijemnica, int departmentID, ScreensController controller){
		
		ObservableList<PrijemnicaDetailes> list = FXCollections.observableArrayList();
		// The LEFT JOIN on product means a row whose product is missing still returns, but Code
		// and Name are then null. Rows come back in DocumentDetailsID order, which is the order
		// they were inserted.
		String query = "SELECT d.*, p.*, doc.DeliveryDate FROM documentdetails d LEFT JOIN document doc ON doc.DocumentID = d.DocumentID LEFT JOIN product p ON p.ProductID = d.ProductID WHERE d.DocumentID = ? ORDER BY d.documentdetailsid ASC";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.setLong(1, prijemnica.getDocumentID());
			// Only the receipt's id is used; its other fields are not read.
			ResultSet resultSet = ps.executeQuery();
			while(resultSet.next()){
				PrijemnicaDetailes pd = new PrijemnicaDetailes();
				pd.setDocumentDetailsID(resultSet.getLong("DocumentDetailsID"));
				pd.setDocumentID(resultSet.getLong("DocumentID"));
				// getLong reads a NULL ProductID as 0.
				pd.setProductID(resultSet.getLong("ProductID"));
				pd.setProductCode(resultSet.getString("Code"));
				pd.setProductName(resultSet.getString("Name"));
				pd.setQuantity(resultSet.getDouble("Quantity"));
				pd.setPrice(resultSet.getDouble("Price"));
				pd.setDiscount(resultSet.getDouble("Discount"));
				pd.setPriceWithDiscount(resultSet.getDouble("PriceWithDiscount"));
				pd.setPurchasePrice(resultSet.getDouble("PurchacePrice"));
				// Discount is a percentage taken off the pre-discount price, so the stored
				// purchase price is grossed back up by dividing out (100 - Discount). Example:
				// PurchasePrice 90 and Discount 10 give 90 + 90*10/90 = 100. A Discount of exactly
				// 100 divides by zero and yields an infinite or NaN value.
				pd.setPurchasePriceWithoutRabat(pd.getPurchasePrice()+(pd.getPurchasePrice()*pd.getDiscount()/(100-pd.getDiscount())));
				// Rows whose document has no DeliveryDate fall back to the row's sysDTCreated
				// timestamp. dateEdit must be non-null here because the price lookup below reads it.
				try{
				pd.setDateEdit(resultSet.getTimestamp("DeliveryDate").toLocalDateTime());
				}catch(NullPointerException e){
					e.printStackTrace();
					pd.setDateEdit(resultSet.getTimestamp("sysDTCreated").toLocalDateTime());
				}
				// Every row reloads its product, and its unit, through separate lookups on the
				// same connection, so each detail row costs extra queries.
				pd.setProduct(Product.getByID(pd.getProductID(), controller));
				pd.setVat(pd.getProduct().getVatValue());
				// The unit is looked up by the UnitID column of the joined row.
				pd.setJedinicaMere(Unit.getUnitById(resultSet.getInt("UnitID"), controller.getSettings().getConnection()).getName());
				// Sum is based on the pre-discount purchase price, and SumWithDiscount on the
				// discounted one. SumWithVat multiplies by Vat as stored on the product, so its
				// result depends on whether that value is a factor or a rate.
				pd.setSum(pd.getPurchasePriceWithoutRabat()*pd.getQuantity());
				pd.setSumWithDiscount(pd.getPurchasePrice()*pd.getQuantity());
				pd.setSumWithVat(pd.getSum()*pd.getVat());
				// The sell price is the one in force at the delivery moment, not today. Later
				// price changes therefore do not alter an old receipt's line.
				pd.setSellPrice(pd.getProduct().getCurrentPriceBeforeDate(pd.getDateEdit(), departmentID, controller.getSettings().getConnection()));
				// A stored NewPrice of 0 means no new price was set, so the price valid on the
				// delivery day is used instead.
				if(resultSet.getDouble("NewPrice")==0){
					pd.setNewSellPrice(pd.getSellPrice());
				}else{
					pd.setNewSellPrice(resultSet.getDouble("NewPrice"));
				}
				
				
				////************** margina = ((nova prodajna cena-nabavna cena)/nabavna cena)*100 ********************
				pd.setMargin(((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100);
				list.add(pd);
			}
			// This close is skipped when an exception is thrown partway through reading the rows.
			ps.close();
			resultSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// An empty list means either that the receipt has no lines or that the query failed.
		return list;
	}

	/**
	 * Takes a line removed on the receipt screen out of the stored receipt, so the stock it
	 * brought in is no longer counted.
	 */
	public void updatePrijemnica(Connection connection){
		// Removes only this line's row; the receipt header and its other lines are not rewritten.
		delete(connection);
	}
}
