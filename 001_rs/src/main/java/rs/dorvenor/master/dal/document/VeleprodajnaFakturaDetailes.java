/*
 * Holds one line item of an invoice, with product, quantity, prices and per-line totals. getlist
 * reads the lines of a document with their product columns. For each line it derives the
 * undiscounted price, VAT share, excise, unit code and sums, looking up Product, Vat,
 * ExciseProduct, Excise and Unit one row at a time. The insert, update and delete methods copy
 * selected fields into a DocumentDetails object and let it write the row. The insert and update
 * variants write different field sets, as the comments on each method describe.
 */
package rs.dorvenor.master.dal.document;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Excise;
import rs.dorvenor.master.dal.ExciseProduct;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.Product;

public class VeleprodajnaFakturaDetailes {

    /**
     * Set by getlist or by insert, and used by update, updateWithDiscount and delete to find the
     * row. insertWithDiscount returns the new ID without storing it here.
     */
    private long DocumentDetailsID;
    private long DocumentID;
    private long ProductID;
    private double PriceWithDiscount;
    private double Price;
    /**
     * getlist computes Sum and SumWitoutVat from this price, not from Price.
     */
    private double NewPrice;
    /**
     * Computed by getlist as Price minus Price times VatValue. With Price 100 and VatValue 0.2
     * this gives 80.
     */
    private double priceWithoutVat;
    private String ProductCode;
    private String ProductName;
    private Product product;
    private double Quantity;
    private double Sum;
    private double Discount;
    private double ExciseValue;
    private double SumWithDiscount;
    private double SumWitoutVat;
    private double SumVat;
    /**
     * A fraction applied to gross amounts, taken from the Vat row's getValue3.
     */
    private double VatValue;
    /**
     * getlist fills this with the document's delivery date, or with the line's creation time when
     * that is null.
     */
    private LocalDateTime dateEdit;
    /**
     * Not read or filled by any query here; only its setter sets it.
     */
    private LocalDateTime dateCreate;
    /**
     * The unit code, which getlist looks up from the line's UnitID.
     */
    private String jedinicaMere;

    public void setDateCreate(LocalDateTime dateCreate) {
        this.dateCreate = dateCreate;
    }

    public LocalDateTime getDateCreate() {
        return dateCreate;
    }

    public void setDateEdit(LocalDateTime dateEdit) {
        this.dateEdit = dateEdit;
    }

    public LocalDateTime getDateEdit() {
        return dateEdit;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public void setVatValue(double vatValue) {
        this.VatValue = vatValue;
    }

    public double getVatValue() {
        return VatValue;
    }

    public void setSumWithDiscount(double sumWithDiscount) {
        this.SumWithDiscount = sumWithDiscount;
    }

    public double getSumWithDiscount() {
        return SumWithDiscount;
    }

    public double getSumWitoutVat() {
        return SumWitoutVat;
    }

    public void setSumWitoutVat(double sumWitoutVat) {
        this.SumWitoutVat = sumWitoutVat;
    }

    public double getSumVat() {
        return SumVat;
    }

    public void setSumVat(double sumVat) {
        this.SumVat = sumVat;
    }

    public void setSum(double sum) {
        this.Sum = sum;
    }

    public double getSum() {
        return Sum;
    }

    public long getDocumentDetailsID() {
        return DocumentDetailsID;
    }

    public void setDocumentDetailsID(long documentDetailsID) {
        DocumentDetailsID = documentDetailsID;
    }

    public long getDocumentID() {
        return DocumentID;
    }

    public void setDocumentID(long documentID) {
        DocumentID = documentID;
    }

    public long getProductID() {
        return ProductID;
    }

    public void setProductID(long productID) {
        ProductID = productID;
    }

    public String getProductCode() {
        return ProductCode;
    }

    public void setProductCode(String productCode) {
        ProductCode = productCode;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double quantity) {
        Quantity = quantity;
    }

    public void setPrice(double price) {
        Price = price;
    }

    public double getPrice() {
        return Price;
    }

    public double getNewPrice() {
        return NewPrice;
    }

    public void setNewPrice(double newPrice) {
        NewPrice = newPrice;
    }

    public double getPriceWithoutVat() {
        return priceWithoutVat;
    }

    public void setPriceWithoutVat(double priceWithoutVat) {
        this.priceWithoutVat = priceWithoutVat;
    }

    public double getDiscount() {
        return Discount;
    }

    public void setDiscount(double discount) {
        Discount = discount;
    }

    public double getExciseValue() {
        return ExciseValue;
    }

    public void setExciseValue(double exciseValue) {
        ExciseValue = exciseValue;
    }

    public double getPriceWithDiscount() {
        return PriceWithDiscount;
    }

    public void setPriceWithDiscount(double priceWithDiscount) {
        PriceWithDiscount = priceWithDiscount;
    }

    public String getJedinicaMere() {
        return jedinicaMere;
    }

    public void setJedinicaMere(String jedinicaMere) {
        this.jedinicaMere = jedinicaMere;
    }

    /**
     * Returns the lines of the given invoice in ascending line-ID order. Each row triggers several
     * single-row lookups, so cost grows with the line count. On a SQLException the stack trace is
     * printed and the lines collected so far are returned.
     */
    public static ObservableList<VeleprodajnaFakturaDetailes> getlist(VeleprodajnaFaktura veleprodajnaFaktura,
            long departmentID, ScreensController controller) {
        ObservableList<VeleprodajnaFakturaDetailes> list = FXCollections.observableArrayList();
        String query =
                "SELECT d.*, p.*, doc.DeliveryDate FROM documentdetails d LEFT JOIN document doc ON doc.DocumentID = d.DocumentID LEFT JOIN product p ON p.ProductID = d.ProductID WHERE d.DocumentID = ? ORDER BY d.documentdetailsid ASC";

        try {
            PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
            ps.setLong(1, veleprodajnaFaktura.getDocumentID());
            ResultSet resultSet = ps.executeQuery();

            while (resultSet.next()) {
                VeleprodajnaFakturaDetailes pd = new VeleprodajnaFakturaDetailes();
                pd.DocumentDetailsID = resultSet.getLong("DocumentDetailsID");
                pd.DocumentID = resultSet.getLong("DocumentID");
                pd.ProductID = resultSet.getLong("ProductID");
                // Code and Name come from the joined product columns, selected through p.*.
                pd.ProductCode = resultSet.getString("Code");
                pd.ProductName = resultSet.getString("Name");
                pd.Quantity = resultSet.getDouble("Quantity");
                pd.NewPrice = resultSet.getDouble("NewPrice");
                pd.Discount = resultSet.getDouble("Discount");
                pd.PriceWithDiscount = resultSet.getDouble("PriceWithDiscount");
                // Reconstructs the undiscounted price from the discounted one. For example, 90 at
                // a 10% discount gives 90*100/90 = 100. A discount of 100 keeps the stored price,
                // since it cannot be reconstructed.
                pd.Price = pd.Discount == 100 ? resultSet.getDouble("Price")
                        : (pd.PriceWithDiscount * 100) / (100 - pd.Discount);
                pd.product = Product.getByID(pd.ProductID, controller);
                // Assumes the line's product exists: getVatID is called on the Product lookup
                // result without a null check.
                pd.VatValue = Vat.getById(pd.product.getVatID(), controller.getSettings().getConnection()).getValue3();
                pd.priceWithoutVat = pd.getPrice() - (pd.getPrice() * pd.VatValue);
                ExciseProduct exciseProduct =
                        ExciseProduct.getByProductId(controller.getSettings().getConnection(), pd.product.getProductID());
                // The excise is the excise rate's value times the product's own excise quantity.
                // For example, 2.5 times 0.7 gives 1.75. A product with no exciseproduct row gets
                // 0.
                if (exciseProduct != null) {
                    pd.ExciseValue =
                            Excise.getById(controller, exciseProduct.getExciseId()).getValue() * exciseProduct.getValue();
                } else {
                    pd.ExciseValue = 0;
                }
                // Falls back to the creation time when the document has no delivery date
                try {
                    pd.dateEdit = resultSet.getTimestamp("DeliveryDate").toLocalDateTime();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    pd.dateEdit = resultSet.getTimestamp("sysDTCreated").toLocalDateTime();
                }
                // The unit is looked up by the UnitID column of the row, not through the loaded
                // Product.
                pd.setJedinicaMere(
                        Unit.getUnitById(resultSet.getInt("UnitID"), controller.getSettings().getConnection()).getCode());
                // Sum and SumWitoutVat use NewPrice, while SumWithDiscount uses PriceWithDiscount.
                // The VAT part is taken off the whole line. For
                // example, quantity 2, NewPrice 120 and VAT 0.1667 give Sum 240 and SumWitoutVat
                // 240 - 40.0 = 200.0, so SumVat is 40.0.
                pd.Sum = pd.getNewPrice() * pd.Quantity;
                pd.SumWitoutVat = (pd.getQuantity() * pd.getNewPrice()) - (pd.getQuantity() * pd.getNewPrice() * pd.VatValue);
                // For example, quantity 2 at PriceWithDiscount 90 gives 180, independent of
                // NewPrice.
                pd.SumWithDiscount = pd.getPriceWithDiscount() * pd.Quantity;
                pd.setSumVat(pd.getSum() - pd.getSumWitoutVat());
                list.add(pd);
            }

            ps.close();
            resultSet.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds a DocumentDetails carrying only this line's ID and deletes it through that object.
     * Any exception is caught and discarded, so the method returns normally whether or not the row
     * was removed.
     */
    public void delete(ScreensController controller) {

        try {
            DocumentDetails dd = new DocumentDetails();
            dd.setDocumentDetailsID(DocumentDetailsID);
            dd.delete(controller.getSettings().getConnection());
        } catch (Exception e) {

        }

    }

    /**
     * Reloads the stored line and overwrites only Price, Quantity and PriceWithDiscount. Discount,
     * NewPrice and the product keep their stored values.
     */
    public void update(ScreensController controller) {
        DocumentDetails dd = DocumentDetails.getByID(DocumentDetailsID, controller.getSettings().getConnection());
        dd.setPrice(Price);
        dd.setQuantity(Quantity);
        dd.setPriceWithDiscount(PriceWithDiscount);
        dd.update(controller);
    }

    /**
     * Like update, but also writes ProductID and Discount, so a changed product or discount
     * reaches the row.
     */
    public void updateWithDiscount(ScreensController controller) {
        DocumentDetails dd = DocumentDetails.getByID(DocumentDetailsID, controller.getSettings().getConnection());
        dd.setProductID(ProductID);
        dd.setPrice(Price);
        dd.setQuantity(Quantity);
        dd.setPriceWithDiscount(PriceWithDiscount);
        dd.setDiscount(Discount);
        dd.update(controller);
    }

    /**
     * Takes unit and VAT IDs from the product looked up by ProductID. Discount and NewPrice are
     * not written. The new ID is stored in DocumentDetailsID and also returned.
     */
    public long insert(ScreensController controller) {
        Product p = Product.getByID(ProductID, controller);
        DocumentDetails dd = new DocumentDetails();
        dd.setDocumentID(DocumentID);
        dd.setProductID(ProductID);
        dd.setUnitID(p.getUnitID());
        dd.setVatID(p.getVatID());
        dd.setPrice(Price);
        dd.setQuantity(Quantity);
        dd.setPriceWithDiscount(PriceWithDiscount);
        dd.setSysUserAddID(controller.getUser().getUserID());
        long result = dd.insert(controller.getSettings().getConnection());
        this.DocumentDetailsID = result;
        return result;
    }

    /**
     * Reads unit, VAT and ID from the product field, which must be set beforehand. Discount and
     * NewPrice are written here.
     */
    public long insertWithDiscount(ScreensController controller) {
        DocumentDetails dd = new DocumentDetails();
        dd.setDocumentID(DocumentID);
        dd.setProductID(ProductID);
        dd.setUnitID(product.getUnitID());
        dd.setVatID(product.getVatID());
        dd.setDiscount(Discount);
        dd.setNewPrice(NewPrice);
        // The stored Price is the product's current price in the department of the controller's
        // point of sale, not this object's Price field.
        dd.setPrice(Product.getCurrentPrice(product.getProductID(),
                Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
                false, controller.getSettings().getConnection()));
        dd.setQuantity(Quantity);
        dd.setPriceWithDiscount(PriceWithDiscount);
        dd.setSysUserAddID(controller.getUser().getUserID());
        dd.setProduct(product);
        return dd.insert(controller.getSettings().getConnection());
    }

    /**
     * Both equals and hashCode delegate to Object, so equality is identity. Two objects loaded for
     * the same line are unequal, and an ObservableList's contains or remove finds only the exact
     * instance.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
