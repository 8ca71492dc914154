/*
 * Holds one invoice header and maps it to rows of the document table. insert and update pass the
 * fields through a Document object, while delete, both list queries and the excise check run SQL
 * directly. insert sets documentID, and update and delete then use it to find the row. getList and
 * getWarehouseCentralList return documents whose type has code "VPF", in a day range, filtered by
 * department or by warehouse, and optionally by buyer. They fill different subsets of fields, so
 * an object's contents depend on which query built it.
 */
package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.person.Person;

/**
 * Objects from getList have no documentTypeId, warehouseId, documentStatus or discount set.
 * Objects from getWarehouseCentralList have no departmentID or locked either. Callers that pass a
 * listed object on to update must set documentStatus first.
 */
public class VeleprodajnaFaktura {

    /**
     * Zero until insert stores the new ID or a list query fills it. update and delete find the row
     * by this value alone.
     */
    private long documentID;
    private int departmentID;
    private int documentTypeId;
    private int number;
    private int warehouseId;
    private String note;
    private Date date;
    private Date deliveryDate;
    /**
     * Stored in the CurrencyDate column, both on write and on read.
     */
    private Date paymentDate;
    /**
     * insert and update both call getPersonID on it, so it must be non-null before either runs.
     */
    private Person buyer;
    /**
     * insert ignores this field and always writes status ID 1. Only update writes it, and the list
     * queries leave it null.
     */
    private DocumentStatus documentStatus;
    private double sum;
    private double sumWithDiscount;
    private double discount;
    /**
     * Read from the documentLocked column by getList only. Neither insert nor update writes it.
     */
    private boolean locked;

    public long getDocumentID() {
        return documentID;
    }

    public void setDocumentID(long documentID) {
        this.documentID = documentID;
    }

    public int getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(int departmentID) {
        this.departmentID = departmentID;
    }

    public int getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(int warehouseId) {
        this.warehouseId = warehouseId;
    }

    public int getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(int documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public Person getBuyer() {
        return buyer;
    }

    public void setBuyer(Person buyer) {
        this.buyer = buyer;
    }

    public DocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(DocumentStatus documentStatus) {
        this.documentStatus = documentStatus;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getSumWithDiscount() {
        return sumWithDiscount;
    }

    public void setSumWithDiscount(double sumWithDiscount) {
        this.sumWithDiscount = sumWithDiscount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Builds a new Document from these fields with status 1 and adds the current user and point of
     * sale, which therefore must be non-null. A SQLException from Document.insert reaches the
     * caller and documentID stays unchanged.
     */
    public long insert(ScreensController controller) throws SQLException {
        Document document = new Document();

        document.setDocumentTypeID(documentTypeId); // DocumentTypeID
        document.setDocumentStatusID(1); // DocumentStatusID
        // The year comes from the clock at insert time, not from date. An invoice dated in
        // December but saved in January therefore gets January's year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        document.setYear(cal.get(Calendar.YEAR));
        document.setDate(date); // Date
        document.setDeliveryDate(deliveryDate); // DeliveryDate
        document.setCurrencyDate(paymentDate); // CurrencyDate
        document.setNumber(number);
        document.setSysUserAddID(controller.getUser().getUserID());
        document.setDepartmentID(departmentID);
        document.setWarehouseID(warehouseId);
        document.setNote(note);
        document.setPersonID(buyer.getPersonID()); // PersonID
        document.setSum(sum);
        document.setSumWithDiscount(sumWithDiscount);
        document.setDiscount(discount);
        document.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
        // Storing the new ID here lets a later update or delete on this same object target the row
        // just created.
        documentID = document.insert(controller);
        return document.getDocumentID();
    }

    /**
     * Reloads the stored document and overwrites only the editable fields, so type, number,
     * department and year keep their stored values. buyer and documentStatus must be non-null. A
     * SQLException goes to the caller, so a failed save is not taken for a saved one.
     */
    public void update(ScreensController controller) throws SQLException {
        Document document = Document.getByID(documentID, controller.getSettings().getConnection());
        document.setDate(date); // Date
        document.setDeliveryDate(deliveryDate); // DeliveryDate
        document.setCurrencyDate(paymentDate); // CurrencyDate
        document.setPersonID(buyer.getPersonID()); // PersonID
        document.setDocumentStatusID(documentStatus.getDocumentStatusID());
        document.setNote(note);
        document.setSysUserAddID(controller.getUser().getUserID());
        document.setSum(sum);
        document.setSumWithDiscount(sumWithDiscount);
        document.setDiscount(discount);
        try {
            document.update(controller);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Runs on the connection passed in rather than the controller's one, so the caller chooses the
     * connection and any transaction it belongs to. Only the document row with this ID is deleted
     * by this statement.
     */
    public void delete(Connection connection) throws SQLException {
        String query = "delete from document where DocumentID = ?";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setLong(1, documentID);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Binds six parameters, then builds one object per row, newest first, with one Person lookup
     * for each row. On a SQLException the stack trace is printed and the list is returned with
     * whatever rows were added so far, possibly none.
     */
    public static ObservableList<VeleprodajnaFaktura> getList(Date dateFrom, Date dateTo, Department department,
            long selectedPerson, ScreensController controller) {
        ObservableList<VeleprodajnaFaktura> list = FXCollections.observableArrayList();
        // The range covers whole days: the time of day in dateFrom and dateTo is dropped. With
        // dateFrom on day 3 at 15:00 and dateTo on day 5 at 09:00, a row stamped day 5 at 23:59
        // matches, because the upper bound is the start of day 6. A buyer ID of -1 makes the last
        // condition true for every row.
        String query =
                "select *   from document d where DocumentTypeID = ?   and DATE(Date) >= DATE(?)    and Date < DATE_ADD(DATE(?),INTERVAL 1 DAY)    and DepartmentID = ?   and (? = -1 or d.PersonID = ?) order by Date desc";

        try {
            PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);

            // DocumentTypeID
            ps.setLong(1, DocumentType.getByCode("VPF", controller.getSettings().getConnection()).getDocumentTypeID());
            ps.setTimestamp(2, new Timestamp(dateFrom.getTime()));
            ps.setTimestamp(3, new Timestamp((dateTo.getTime())));

            ps.setInt(4, department.getDepartmentID()); // DepartmentID

            // The same value fills both placeholders, because the SQL tests it once against -1 and
            // once against PersonID.
            ps.setLong(5, selectedPerson); // PersonID
            ps.setLong(6, selectedPerson); // PersonID

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {
                VeleprodajnaFaktura veleprodajnaFaktura = new VeleprodajnaFaktura();

                veleprodajnaFaktura.documentID = rs1.getLong("DocumentID");
                veleprodajnaFaktura.number = rs1.getInt("Number");
                veleprodajnaFaktura.date = rs1.getTimestamp("Date");
                veleprodajnaFaktura.deliveryDate = rs1.getTimestamp("DeliveryDate");
                veleprodajnaFaktura.paymentDate = rs1.getTimestamp("CurrencyDate");
                long personID = rs1.getLong("PersonID");
                veleprodajnaFaktura.buyer = Person.getById(personID, controller);
                veleprodajnaFaktura.note = rs1.getString("Note");
                veleprodajnaFaktura.departmentID = rs1.getInt("DepartmentID");
                veleprodajnaFaktura.sum = rs1.getDouble("Sum");
                veleprodajnaFaktura.sumWithDiscount = rs1.getDouble("SumWithDiscount");
                veleprodajnaFaktura.locked = rs1.getBoolean("documentLocked");
                list.add(veleprodajnaFaktura);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Works like getList but filters on WarehouseID instead of DepartmentID. Each row fills
     * warehouseId and leaves departmentID at 0 and locked at false.
     */
    public static ObservableList<VeleprodajnaFaktura> getWarehouseCentralList(Date dateFrom, Date dateTo,
            WarehouseCentral warehouseCentral, long selectedPerson, ScreensController controller) {
        ObservableList<VeleprodajnaFaktura> list = FXCollections.observableArrayList();
        String query =
                "select *   from document d where DocumentTypeID = ?   and DATE(Date) >= DATE(?)    and Date < DATE_ADD(DATE(?),INTERVAL 1 DAY)    and WarehouseID = ?   and (? = -1 or d.PersonID = ?) order by Date desc";

        try {
            PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);

            // DocumentTypeID
            ps.setLong(1, DocumentType.getByCode("VPF", controller.getSettings().getConnection()).getDocumentTypeID());
            ps.setTimestamp(2, new Timestamp(dateFrom.getTime()));
            ps.setTimestamp(3, new Timestamp((dateTo.getTime())));

            ps.setInt(4, warehouseCentral.getWarehouseId()); // WarehouseID

            ps.setLong(5, selectedPerson); // PersonID
            ps.setLong(6, selectedPerson); // PersonID

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {
                VeleprodajnaFaktura veleprodajnaFaktura = new VeleprodajnaFaktura();

                veleprodajnaFaktura.documentID = rs1.getLong("DocumentID");
                veleprodajnaFaktura.number = rs1.getInt("Number");
                veleprodajnaFaktura.date = rs1.getTimestamp("Date");
                veleprodajnaFaktura.deliveryDate = rs1.getTimestamp("DeliveryDate");
                veleprodajnaFaktura.paymentDate = rs1.getTimestamp("CurrencyDate");
                long personID = rs1.getLong("PersonID");
                veleprodajnaFaktura.buyer = Person.getById(personID, controller);
                veleprodajnaFaktura.note = rs1.getString("Note");
                veleprodajnaFaktura.warehouseId = rs1.getInt("WarehouseID");
                veleprodajnaFaktura.sum = rs1.getDouble("Sum");
                veleprodajnaFaktura.sumWithDiscount = rs1.getDouble("SumWithDiscount");
                list.add(veleprodajnaFaktura);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns true when at least one line of this document has a product with a row in
     * exciseproduct. The WHERE on dd.DocumentID discards every exciseproduct row that has no
     * matching line, so only real matches remain. The count itself is never read; only whether a
     * row exists matters. A SQLException prints its stack trace and yields false.
     */
    public boolean getWithExcise(ScreensController controller) {
        String query =
                "select count(*) as brr from documentdetails dd right join exciseproduct ep on ep.ProductID = dd.ProductID  where dd.DocumentID = ? group by dd.ProductID limit 1";
        boolean check = false;
        try {
            PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
            pStatement.setLong(1, this.documentID);
            ResultSet rSet = pStatement.executeQuery();

            if (rSet.next())
                check = true;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return check;
    }
}
