/*
 * Writes persons and addresses through their own classes and reads them back by PIB, id, name and
 * category. The checks cover the category ids and names the screens rely on, the farm VAT type,
 * and how price-list and e-invoice values come back. company() builds a legal person, and each
 * case takes PIBs from the clock so that lookups by PIB find only its own rows. Most cases log
 * changes as a user read by a fixed code and compare the user ids stored on the row.
 */
package rs.dorvenor.master.dal.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.User;

/**
 * Buyers and addresses written and read back, and the category and VAT type rules the dialogs,
 * the receipt (buyer id "11:" + MB) and the e-invoice branch rest on.
 */
class PersonRulesTest {

    /**
     * Run-unique name part: nanoTime modulo 10^6. Person.getList searches by it.
     */
    private static final String TAG = "tperson" + System.nanoTime() % 1000000;

    /** A legal person the way PersonNewBuyerDialogController builds one. */
    private static Person company(int categoryId, int vatTypeId, String pib) {
        Person p = new Person();
        p.setPersonTypeID(2);
        p.setPersonCategoryID(categoryId);
        p.setPersonVatTypeID(vatTypeId);
        p.setName(TAG + " d.o.o. " + pib);
        p.setAddress("Njegoševa 7");
        p.setCity("Novi Sad");
        p.setZIP("21000");
        p.setPIB(pib);
        // MB is the PIB with its first digit replaced by 0, so PIB 123456789 gives MB 023456789.
        p.setMB("0" + pib.substring(1));
        // 0 stands for regular prices, the value it reads back as.
        p.setBuyerOfferPriceID(0L);
        p.setActive(true);
        return p;
    }

    private static int vatTypeId(Connection c, String name) {
        // Picks the VAT type by exact name among all listed, and fails the case instead of falling
        // back to a default when there is none.
        return PersonVatType.getList(c).stream().filter(t -> t.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no VAT type " + name)).getPersonVatTypeID();
    }

    @Test
    void buyerIsWrittenFoundByPibAndMovedToCompanyCategory() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        User admin = User.getFromDb("928374", c);
        // A nine-digit PIB built from the clock, so getByPIB meets no earlier run's buyer.
        String pib = String.valueOf(100000000 + System.nanoTime() % 899999999);

        Person buyer = company(PersonCategoryEnum.BUYER.getPersonCategoryId(), 1, pib);
        // JBKJ value: "JB" followed by the PIB from its fifth digit on.
        buyer.setTfJBKJ("JB" + pib.substring(4));
        buyer.seteFaktura(true);
        buyer.setNote("napomena");
        buyer.setDiscount(2.5);
        long id = buyer.insert(admin, c);
        assertTrue(id > 0);
        assertNull(Person.getByPIB(pib + "9", c), "an unknown PIB unlocks data entry");

        Person read = Person.getByPIB(pib, c);
        assertEquals(id, read.getPersonID());
        // toString gives the stored name.
        assertEquals(buyer.getName(), read.toString());
        assertEquals("Njegoševa 7", read.getAddress());
        assertEquals(buyer.getMB(), read.getMB());
        assertEquals(buyer.getTfJBKJ(), read.getTfJBKJ());
        assertEquals(Boolean.TRUE, read.geteFaktura(), "e-invoice is sent to this buyer");
        assertEquals(2.5, read.getDiscount(), 1e-9);
        assertEquals(0L, read.getBuyerOfferPriceID(), "no price list reads back as 0 (regular prices)");
        assertEquals(admin.getUserID(), read.getSysUserAddID());
        assertTrue(read.isBuyer(c));

        // A cash buyer without e-invoice flag: null, not false, and not a company buyer.
        String cashPib = String.valueOf(Long.parseLong(pib) + 1);
        // Neighbouring PIB (pib + 1), so the two persons cannot be confused by getByPIB.
        Person cash = company(PersonCategoryEnum.FIZICKO_LICE.getPersonCategoryId(), 1, cashPib);
        cash.insert(admin, c);
        cash = Person.getById(cash.getPersonID(), sc);
        assertNull(cash.geteFaktura());
        assertFalse(cash.isBuyer(c));

        // confirmPIB: a cash buyer (7) found by PIB becomes a company (4) with the regular prices.
        cash.setPersonCategoryID(4);
        // -1 is what the confirm step passes; it reads back as 0.
        cash.setBuyerOfferPriceID(-1L);
        cash.setNote("kupac na virman");
        cash.update(admin, c);
        Person moved = Person.getByPIB(cashPib, c);
        assertEquals(4, moved.getPersonCategoryID());
        assertEquals(0L, moved.getBuyerOfferPriceID(), "-1 is stored as no price list (callers test != 0)");
        assertEquals("kupac na virman", moved.getNote());
        // update records the editing user apart from the adding user checked above.
        assertEquals(admin.getUserID(), moved.getSysUserEditID());
        assertTrue(moved.isBuyer(c));

        // The supplier dialog's update keeps the columns it does not edit.
        moved.setNote("ignored");
        moved.setTfJBKJ("ignored");
        moved.setCity("Subotica");
        // updateDobavljaci writes the city, but the note keeps its old text and JBKJ stays null as
        // it was before the call.
        moved.updateDobavljaci(admin, c);
        moved = Person.getById(moved.getPersonID(), sc);
        assertEquals("Subotica", moved.getCity());
        assertEquals("kupac na virman", moved.getNote());
        assertNull(moved.getTfJBKJ());

        // The id to delete is passed explicitly, although the method is called on the object.
        moved.delete(moved.getPersonID(), c);
        assertNull(Person.getById(moved.getPersonID(), sc));
        // The first buyer is still found by its PIB.
        assertEquals(id, Person.getByPIB(pib, c).getPersonID(), "delete removes only the given id");
    }

    @Test
    void categoriesKeepTheIdsTheScreensBranchOn() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // Each enum constant must match the database both ways, name to id and id to name.
        for (PersonCategoryEnum e : PersonCategoryEnum.values()) {
            PersonCategory pc = PersonCategory.getByName(e.getName(), c);
            assertNotNull(pc, e.getName());
            assertEquals(e.getPersonCategoryId(), pc.getPersonCategoryID(), e.getName());
            assertEquals(e.getName(), PersonCategory.getByID(e.getPersonCategoryId(), c).getName());
        }
        assertEquals(PersonCategoryEnum.BUYER.getName(), PersonCategory.BUYER);
        assertEquals(PersonCategoryEnum.SUPPLIER.getName(), PersonCategory.SUPPLIER);
        assertEquals(PersonCategoryEnum.INTERNAL_BUYER.getName(), PersonCategory.INTERN_BUYER);
        assertEquals(PersonCategoryEnum.LOYALITY.getName(), PersonCategory.LOYALTY);
        // Kupac is present once, however many times the start has run.
        assertEquals(1, PersonCategory.getList(c).stream().filter(pc -> pc.getName().equals("Kupac")).count(), "the start adds Kupac once");

        // The document screens list partners by category name, the partner screen by ids.
        User admin = User.getFromDb("928374", c);
        String pib = String.valueOf(100000000 + (System.nanoTime() + 7) % 899999999);
        // Two category-3 persons, one of them inactive, and one category-4 company. The supplier
        // list by name must contain only the active category-3 person.
        Person supplier = company(3, 1, pib);
        supplier.insert(admin, c);
        Person inactive = company(3, 1, String.valueOf(Long.parseLong(pib) + 1));
        inactive.setActive(false);
        inactive.insert(admin, c);
        Person firm = company(4, 1, String.valueOf(Long.parseLong(pib) + 2));
        firm.insert(admin, c);
        List<Long> suppliers = ids(Person.getListByCategory(PersonCategory.SUPPLIER, true, c));
        assertTrue(suppliers.contains(supplier.getPersonID()));
        assertFalse(suppliers.contains(inactive.getPersonID()) || suppliers.contains(firm.getPersonID()));
        // Active persons whose text matches TAG in categories "2, 4,7". The spaced list form still
        // finds the category-4 company and leaves out the supplier.
        List<Long> partners = ids(Person.getList(true, TAG, "2, 4,7", c));
        assertTrue(partners.contains(firm.getPersonID()));
        assertFalse(partners.contains(supplier.getPersonID()));
        // With false and the inactive person's PIB in category 3, the list holds exactly that
        // person.
        assertEquals(List.of(inactive.getPersonID()), ids(Person.getList(false, inactive.getPIB(), "3", c)));
    }

    @Test
    void farmVatTypeIsKnownAtStartAndMarksTheBuyer() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The farm type's id is looked up by name, so the check does not depend on a fixed id.
        int farm = vatTypeId(c, PersonVatType.POLJOPRIVREDNO_GAZDINSTVO);
        assertTrue(Person.isPoljoprivrednoGazdinstvo(farm, sc), "farm buyers are identified by 11:MB on the receipt");
        assertFalse(Person.isPoljoprivrednoGazdinstvo(1, sc));
        assertFalse(Person.isPoljoprivrednoGazdinstvo(-1, sc));

        // The start adds the type on every run; a second run must not add it again.
        PersonVatType.checkPersonVatType(c, PersonVatType.POLJOPRIVREDNO_GAZDINSTVO);
        // After the second check, the count by name is still 1.
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM personvattype WHERE Name = ?")) {
            ps.setString(1, PersonVatType.POLJOPRIVREDNO_GAZDINSTVO);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void addressIsWrittenUpdatedAndReadBack() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        Address a = new Address();
        a.setAddressTypeID(1);
        a.setAddress(TAG + " Bulevar 12");
        a.setCity("Kragujevac");
        a.setZip("34000");
        a.setState("Srbija");
        a.setMunicipality("Stanovo");
        a.setIsPrimary(true);
        a.setActive(true);
        // insert returns the new id, which is > 0 on success.
        long id = a.insert(sc);
        assertTrue(id > 0);
        Address read = Address.getByID(id, c);
        assertEquals(TAG + " Bulevar 12", read.getAddress());
        assertEquals("34000", read.getZip());
        assertEquals("Srbija", read.getState());
        assertEquals("Stanovo", read.getMunicipality());
        assertTrue(read.getIsPrimary() && read.isActive());

        // The second round changes the city and clears the primary flag, then reads both back.
        read.setCity("Kraljevo");
        read.setIsPrimary(false);
        read.update(sc);
        Address again = Address.getByID(id, c);
        assertEquals("Kraljevo", again.getCity(), "documents print the object's city as the place");
        assertFalse(again.getIsPrimary());
        // An id that does not exist gives null.
        assertNull(Address.getByID(-1, c));
    }

    private static List<Long> ids(List<Person> persons) {
        return persons.stream().map(Person::getPersonID).collect(Collectors.toList());
    }
}
