/*
 * Holds one row of the netamounttype table and loads these rows either all at once, ordered by ID,
 * or singly by ID. Identity is the numeric ID alone: equals and hashCode ignore code and name, and
 * toString returns the name for display.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class NetAmountType {

	private int NetAmountTypeID;
	private String Code;
	private String Name;

	/**
	 * @return the typeID
	 */
	public int getNetAmountTypeID() {
		return NetAmountTypeID;
	}

	/**
	 * @param typeID the typeID to set
	 */
	public void setNetAmountTypeID(int typeID) {
		this.NetAmountTypeID = typeID;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return Code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.Code = code;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return Name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.Name = name;
	}

	/**
	 * List controls that render items through toString show the name; a null Name yields null.
	 */
	@Override
	public String toString() {
		return this.Name;
	}
	
	/**
	 * Rows come in ascending ID order. On an SQL failure the list holds the rows read so far and
	 * is never null.
	 */
	public static ObservableList<NetAmountType> getList(Connection connection) {
		ObservableList<NetAmountType> list = FXCollections.observableArrayList();
		String query = "select * from netamounttype order by NetAmountTypeID";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				NetAmountType u = new NetAmountType();
				u.setNetAmountTypeID(rs1.getInt("NetAmountTypeID"));
				u.setCode(rs1.getString("Code"));
				u.setName(rs1.getString("Name"));
				list.add(u);
			}
			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
        @Override
        public boolean equals(java.lang.Object obj) {
           // Only the ID is compared, so an instance from getNetTypById equals the one with the
           // same ID in a getList result, though they are separate objects.
           return obj instanceof NetAmountType ? ((NetAmountType)obj).NetAmountTypeID == getNetAmountTypeID() : false;
        }
        
        @Override
        public int hashCode() {
           // The hash follows equals: objects that are equal by ID hash the same.
           return Integer.hashCode(NetAmountTypeID); 
        }
        
    /**
     * Returns the first row found for the ID, or null when no row has it or the query fails.
     */
    public static NetAmountType getNetTypById(int id, Connection connection) {
        String query = "select * from netamounttype where NetAmountTypeID = ? order by NetAmountTypeID";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
              NetAmountType u = new NetAmountType();
              u.setNetAmountTypeID(rs1.getInt("NetAmountTypeID"));
              u.setCode(rs1.getString("Code"));
              u.setName(rs1.getString("Name"));
              return u;
            }
            rs1.close();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
