/*
 * Adds and looks up rows of the relationshiptype table through the connection held by the
 * controller's settings. insert writes only a Name, and getByName loads a matching row into a new
 * RelationshipType, returning null instead of throwing when the lookup fails.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import rs.dorvenor.master.ScreensController;

public class RelationshipType {
    int RelationshipTypeID;
    String Name;

    public int getRelationshipTypeID() {
        return RelationshipTypeID;
    }

    public void setRelationshipTypeID(int relationshipTypeID) {
        RelationshipTypeID = relationshipTypeID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * Only Name is bound, so the RelationshipTypeID is left for the database to assign. An
     * SQLException is printed and not rethrown, so the method returns normally either way.
     */
    public static void insert(ScreensController controller, String name) {

        try {
            PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement("INSERT INTO `relationshiptype` (`Name`) VALUES (?);");
            pStatement.setString(1, name);

            pStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public static RelationshipType getByName(ScreensController controller, String name) {

        String query = "SELECT * FROM relationshiptype rt WHERE rt.Name = ?";

        PreparedStatement pStatement;

        ResultSet rSet;

        RelationshipType relationshipType = new RelationshipType();

        try {
            pStatement = controller.getSettings().getConnection().prepareStatement(query);
            pStatement.setString(1, name);
            rSet = pStatement.executeQuery();
            // With no matching row, next() returns false and the column reads below throw
            // SQLException, which the catch turns into a null result. With several matches, only
            // the first row is used.
            rSet.next();
            relationshipType.setRelationshipTypeID(rSet.getInt("RelationshipTypeID"));
            relationshipType.setName(rSet.getString("Name"));
        } catch (SQLException e) {
            relationshipType = null;
        }

        return relationshipType;
    }
}
