package rs.dorvenor.master.dal.product;

/**
 * A product shown in a till button group on one point of sale (a groupproduct row seen through
 * the group's grouppointofsale placement). Held in lists by the products screen.
 */
public class GroupPointOfSaleProduct {

    /**
     * A plain holder: nothing here reads or writes the database, and the fields only hold what the
     * setters give.
     */
    private long GroupProductID;
    private int GroupID;
    private int PointOfSaleID;
    private long ProductID;

    public long getGroupProductID() {
        return GroupProductID;
    }

    public void setGroupProductID(long groupProductID) {
        GroupProductID = groupProductID;
    }

    public int getGroupID() {
        return GroupID;
    }

    public void setGroupID(int groupID) {
        GroupID = groupID;
    }

    public int getPointOfSaleID() {
        return PointOfSaleID;
    }

    public void setPointOfSaleID(int pointOfSaleID) {
        PointOfSaleID = pointOfSaleID;
    }

    public long getProductID() {
        return ProductID;
    }

    public void setProductID(long productID) {
        ProductID = productID;
    }
}
