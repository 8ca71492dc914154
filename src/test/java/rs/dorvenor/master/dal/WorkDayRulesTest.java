/*
 * Checks when the till's work day may be closed and what closing and reopening do in the database.
 * The helpers build on BillRulesTest: bill writes a one-line bill for a new article, and newDay
 * closes any open day and opens a fresh one. otherTill adds an inactive second till linked to
 * department 1. The first test moves bills through the fiscalised, paid and cancelled states and
 * reads allowClose at each step. The second locks the table, closes the day while another till of
 * the department is open, then opens the next day.
 */
package rs.dorvenor.master.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.DocumentPayment;

/** Opening and closing the till's work day (the till closes, then opens the next day). */
class WorkDayRulesTest {

    static boolean allowed(ScreensController sc) throws Exception {
        // allowClose returns a map: "allowed" holds the verdict and "text" the explanation, which
        // one assertion uses as its message.
        return (boolean) WorkDay.allowClose(sc).get("allowed");
    }

    static long bill(ScreensController sc, double price) throws Exception {
        Bill bill = BillRulesTest.newBill(sc);
        BillRulesTest.ringUp(sc, bill, BillRulesTest.article(sc, price, true), 1);
        // The bill is written but neither fiscalised nor paid, so it holds its day until the test
        // handles it.
        return Bill.writeBill(null, bill, sc.getPointOfSale(), false, "", false, sc, null, null);
    }

    /** Closes the till's open day, if any, and opens a new one, as the till does at day's end. */
    static WorkDay newDay(ScreensController sc, Connection c) throws Exception {
        WorkDay open = WorkDay.getFromDb(sc.getPointOfSale(), c);
        // Only a day without DateTo is closed, so a day that is already closed is not closed a
        // second time.
        if (open != null && open.getDateTo() == null) {
            open.closeWorkDay(User.getFromDb("1111", c), sc.getPointOfSale(), c);
        }
        WorkDay.openWorkDay(sc.getPointOfSale().getPointOfSaleID(), 1, c);
        return WorkDay.getFromDb(sc.getPointOfSale(), c);
    }

    /** A second point of sale of department 1, as another till of the shop. */
    static PointOfSale otherTill(Connection c) throws Exception {
        // Active is 0, so the extra till is inactive; its name and PosCode are both TAG.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO pointofsale (ObjectID, Name, PosCode, Active) VALUES (1, ?, ?, 0)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, BillRulesTest.TAG);
            ps.setString(2, BillRulesTest.TAG);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            PointOfSale pos = new PointOfSale(keys.getInt(1), BillRulesTest.TAG);
            try (PreparedStatement link = c.prepareStatement("INSERT INTO pointofsaledepartment (PointOfSaleID, DepartmentID) VALUES (?, 1)")) {
                link.setInt(1, pos.getPointOfSaleID());
                link.executeUpdate();
            }
            return pos;
        }
    }

    @Test
    void dayClosesOnlyWhenItsBillsAreFiscalisedAndPaid() throws Exception {
        ScreensController sc = BillRulesTest.till();
        Connection c = sc.getSettings().getConnection();
        WorkDay wd = newDay(sc, c);
        assertNull(wd.getDateTo());
        assertEquals(LocalDate.now(), new java.sql.Date(wd.getDate().getTime()).toLocalDate());
        assertEquals(wd.getWorkDayID(), WorkDay.getLastOpenWD(sc).getWorkDayID());
        // A fresh day has no bills, so closing is allowed.
        assertTrue(allowed(sc), "a day without bills");

        long id = bill(sc, 100);
        assertFalse(allowed(sc), "a bill without fiscal number");
        // Storing the invoice number TAG-WD on the document fiscalises the bill, but closing still
        // waits for payment.
        Bill.updateDocument(null, null, "CASH", "", "", id, BillRulesTest.TAG + "-WD", "", sc);
        assertFalse(allowed(sc), "a fiscalised bill without payment");
        // Paying the full 100 meets the last condition.
        DocumentPayment.insert(id, 1, 100, c);
        assertTrue(allowed(sc), (String) WorkDay.allowClose(sc).get("text"));
        long failed = bill(sc, 40);
        assertFalse(allowed(sc));
        // The failed bill gets number 0 and status 3, which stops it from holding the day.
        Bill.updateDocumentNumber(failed, sc);
        assertTrue(allowed(sc), "a cancelled bill (failed fiscal request) does not hold the day");
    }

    @Test
    void closingLocksTheTableClosesTheDayAndTheNextDayStartsEmpty() throws Exception {
        ScreensController sc = BillRulesTest.till();
        Connection c = sc.getSettings().getConnection();
        PointOfSale pos = sc.getPointOfSale();
        User user = User.getFromDb("1111", c);
        WorkDay wd = newDay(sc, c);
        bill(sc, 10);
        PointOfSale other = otherTill(c);
        WorkDay.openWorkDay(other.getPointOfSaleID(), 1, c);

        // isOpenInDep stays true while any till of the department has an open day, here the other
        // till's.
        assertTrue(wd.isOpenInDep(c), "another till of the department has the day open");
        // The lock is set before closing and released after it, and while it is set the till's
        // open day reports that closing is in progress.
        wd.setLockTable(true, c);
        assertTrue(WorkDay.isTableLocked(c));
        assertTrue(WorkDay.getFromDb(pos, c).isClosingInProgress());
        wd.closeWorkDay(user, pos, c);
        wd.setLockTable(false, c);
        assertFalse(WorkDay.isTableLocked(c));
        WorkDay closed = WorkDay.getFromDbZatvorenDan(pos, c);
        assertEquals(wd.getWorkDayID(), closed.getWorkDayID());
        assertNotNull(closed.getDateTo());
        // Once the other till's day is closed too, the department has no open day.
        WorkDay.getFromDb(other, c).closeWorkDay(user, other, c);
        assertFalse(wd.isOpenInDep(c), "all tills of the department closed");

        WorkDay.openWorkDay(pos.getPointOfSaleID(), user.getUserID(), c);
        WorkDay next = WorkDay.getFromDb(pos, c);
        assertNotEquals(wd.getWorkDayID(), next.getWorkDayID());
        assertNull(next.getDateTo());
        assertEquals(next.getWorkDayID(), WorkDay.getLastOpenWD(sc).getWorkDayID());
        // The unfiscalised bill of 10 was written in the closed day, so the new day may be closed
        // at once.
        assertTrue(allowed(sc), "the closed day's unfiscalised bill stays with it");
    }
}
