/*
 * Maps gift cards to and from the giftcard table, each with a name, a code, an amount and an
 * active flag. getList reads every row through the controller's connection. updateAmount writes
 * only the amount, while update writes all four fields, and both match on giftCardID. Apart from
 * insert, which throws, the methods print SQLExceptions and carry on.
 */
package rs.dorvenor.master.dal.person;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class GiftCard {

	private long giftCardID;
	private String name;
	private String code;
	/**
	 * Kept as BigDecimal so the amount is read and written without binary floating-point rounding.
	 */
	private BigDecimal amount;
	private boolean active;

	public long getGiftCardID() {
		return giftCardID;
	}

	public void setGiftCardID(long giftCardID) {
		this.giftCardID = giftCardID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Loads every gift card, active or not, and on error returns the rows read so far.
	 */
	public static ObservableList<GiftCard> getList(ScreensController controller) {
		ObservableList<GiftCard> list = FXCollections.observableArrayList();
		
		String query = "SELECT * FROM giftcard gc";
		
		try{
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			while(rSet.next()){
				GiftCard gCard = new GiftCard();
				gCard.setGiftCardID(rSet.getLong("GiftCardID"));
				gCard.setCode(rSet.getString("Code"));
				gCard.setAmount(rSet.getBigDecimal("Amount"));
				gCard.setActive(rSet.getBoolean("Active"));
				gCard.setName(rSet.getString("Name"));
				
				list.add(gCard);
			}
		  pStatement.close();
		  rSet.close();
		}catch(SQLException e){
			e.printStackTrace();
		}	
		return list;
	}

	/**
	 * Writes only the current amount of the card identified by giftCardID, leaving code, name and
	 * active untouched. A giftCardID that matches no row updates nothing and raises no error.
	 */
	public void updateAmount(ScreensController controller) {
		String query = "UPDATE giftcard SET Amount = ? WHERE GiftCardID = ?";
		try {
			PreparedStatement preparedStatement = controller.getSettings().getConnection().prepareStatement(query);
			preparedStatement.setBigDecimal(1, amount);
			preparedStatement.setLong(2, giftCardID);
			preparedStatement.executeUpdate();
			preparedStatement.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Inserts a new card without requesting the generated key, so giftCardID on this object keeps
	 * its old value after the call. An SQLException propagates to the caller.
	 */
	public void insert(ScreensController controller) throws SQLException {
		String query = "INSERT INTO `giftcard` (`Code`, `Name`, `Amount`, `Active`) VALUES (?,? , ?, ?)";
		PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
		pStatement.setString(1, code);
		pStatement.setString(2, name);
		pStatement.setBigDecimal(3, amount);
		pStatement.setBoolean(4, active);
		pStatement.executeUpdate();
		pStatement.close();
		
	}

	public void update(ScreensController controller) {
		String query = "UPDATE giftcard SET Code = ?,Name = ?, Amount = ?, Active = ? WHERE GiftCardID = ?";
		try{
		PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
		pStatement.setString(1, code);
		pStatement.setString(2, name);
		pStatement.setBigDecimal(3, amount);
		pStatement.setBoolean(4, active);
		pStatement.setLong(5, giftCardID);
		pStatement.executeUpdate();
		pStatement.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Deletes the card with the given id, which need not be this object's giftCardID; failures are
	 * only printed.
	 */
	public void delete(long giftCardID,Connection connection){
		try{
			PreparedStatement ps = connection.prepareStatement("DELETE FROM giftcard WHERE GiftCardID = ?");
			ps.setLong(1,giftCardID);
			ps.executeUpdate();
			ps.close();
		}catch(SQLException e) {
         e.printStackTrace();
		}
	}
}
