package rs.dorvenor.master.dal.product;

/**
 * A product entry of a quick group (a quickgroup row whose ParentID names the group), as held
 * by a till quick button.
 */
public class QuickGroupProduct {

    /**
     * The entry's own row ID. ParentID is the ID of the group row.
     */
    private long QuickGroupID;
    private long ParentID;
    private String Name;
    /**
     * The product the button stands for. This class only holds it.
     */
    private Product product;

    public long getQuickGroupID() {
        return QuickGroupID;
    }

    public void setQuickGroupID(long quickGroupID) {
        QuickGroupID = quickGroupID;
    }

    public long getParentID() {
        return ParentID;
    }

    public void setParentID(long parentID) {
        ParentID = parentID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
