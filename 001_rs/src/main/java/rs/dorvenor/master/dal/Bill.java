package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.GiftCard;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;

/**
 * Open bill of the till: its rounds and lines, the buyer, payment method, bill discount, gift card
 * and loyalty points in use. Paid bills are written as a document (type R, or AVANS, PROF, OT,
 * RACTRE by payment code) with one documentdetails row per line; the payments are written by the
 * payment screen. Line discounts live on the lines' products; the summary pane copies a bill
 * discount onto them, so the sums below are always computed from the lines.
 */
public class Bill {
	private User user;
	private ArrayList<Round> roundList = new ArrayList<Round>();
	private Person person;
	private PaymentMethod paymentMethod;
	private double discount;
	private String napomena;
	private double paid;
	private boolean usingPoints;
	private GiftCard giftCard;
	private Date dateCreated = new Date();
	// Identifiers the e-invoice service returned for this sale.
	private Long invoiceId;
	private Long salesInvoiceId;
	private Long purchaseInvoiceId;
	// Filled only by getLastInsertedBill from the written document.
	private double sumWithDiscountLastBill;
	private double paidLastBill;
	private Date dateCreatedLastBill;

	public Bill() {
	}

	public Bill(User user) {
		this.user = user;
	}

	public Round getLastRound() {
		// null when the bill has no rounds yet.
		return roundList.isEmpty() ? null : roundList.get(roundList.size() - 1);
	}

	/** Sum of all lines before discounts (unit price x quantity). */
	public double getSumWithDiscout() {
		double sum = 0;
		for (Round r : roundList) {
			sum += r.getSum();
		}
		// Rounded once at the end, not per round.
		return Settings.round(sum, 2);
	}

	/** Amount to pay: sum of all lines after their discounts, as the fiscal request totals them. */
	public double getFinalSumWithDiscout() {
		double sum = 0;
		for (Round r : roundList) {
			sum += r.getSumWithDiscount();
		}
		return Settings.round(sum, 2);
	}

	/** Whole discount as a percent of the sum: 1000 reduced to 850 gives 15. */
	public double getDiscountBillPercent() {
		double sum = getSumWithDiscout();
		// A zero sum gives 0 rather than dividing by zero.
		return sum == 0 ? 0 : Settings.round((sum - getFinalSumWithDiscout()) * 100 / sum, 2);
	}

	/**
	 * Applies the offer (action) prices to the lines that carry one. An offer counts in whole packs
	 * of its Quantity over all lines of the same product: pack 3 with 7 pieces on the bill gives 6
	 * pieces at the offer price (its Price, or its Discount percent when Price is 0) and 1 at the
	 * regular price; the result is set as the products' discount percent. Offers no longer active
	 * are dropped from their lines.
	 */
	public void recalculateOfferPrices(ScreensController controller) {
		HashMap<Long, List<RoundItem>> byProduct = new HashMap<Long, List<RoundItem>>();
		// Caches each offer's active state so the database is asked once per offer per call, not
		// once per line.
		HashMap<Long, Boolean> active = new HashMap<Long, Boolean>();
		for (Round r : roundList) {
			for (RoundItem ri : r.getItemList()) {
				OfferPriceDetailes opd = ri.getOfferPriceDetails();
				// Lines without an offer or without a product department are skipped and their
				// discount is left as it is.
				if (opd == null || ri.getProductDepartment() == null) {
					continue;
				}
				long productID = ri.getProductDepartment().getProductID();
				if (!active.containsKey(opd.getOfferPriceDetailsID())) {
					boolean found = false;
					for (OfferPriceDetailes o : OfferPriceDetailes.getByProduct(productID, controller.getSettings().getConnection())) {
						// An offer counts as active while its ID is still among the product's
						// current offers.
						found |= o.getOfferPriceDetailsID() == opd.getOfferPriceDetailsID();
					}
					active.put(opd.getOfferPriceDetailsID(), found);
				}
				if (!active.get(opd.getOfferPriceDetailsID())) {
					ri.setOfferPriceDetails(null);
					// Dropping the offer also zeroes the product's discount, so a bill discount
					// put on it earlier goes too.
					ri.getProductDepartment().getProduct().setDiscount(0);
					continue;
				}
				byProduct.computeIfAbsent(productID, k -> new ArrayList<RoundItem>()).add(ri);
			}
		}
		for (List<RoundItem> items : byProduct.values()) {
			// All lines of a product are priced by the offer of its first line.
			OfferPriceDetailes opd = items.get(0).getOfferPriceDetails();
			double total = 0;
			for (RoundItem ri : items) {
				total += ri.getQuantity();
			}
			// A pack Quantity of 0 or less counts as 1, so every piece gets the offer price.
			double pack = opd.getQuantity() > 0 ? opd.getQuantity() : 1;
			// Rounding before floor keeps float error from losing a pack. 0.3 kg in packs of 0.1
			// divides to 2.9999999999999996, which floors to 2; rounded to 6 places it gives 3.
			double offered = Math.floor(Settings.round(total / pack, 6)) * pack;
			for (RoundItem ri : items) {
				double price = ri.getUnitPrice();
				// A positive Price is the offer unit price and the saving is the difference;
				// otherwise Discount is a percent of the unit price.
				double unitOff = opd.getPrice() > 0 ? price - opd.getPrice() : price * opd.getDiscount() / 100;
				// The offer's saving is spread over every piece of the product. For pack 3, 7
				// pieces at 100 and offer price 80: 6 x 20 off = 120 of 700, which is 17.142857
				// percent.
				double percent = (total == 0 || price == 0) ? 0 : offered * unitOff * 100 / (total * price);
				// Capped at 0 so an offer price above the regular price never becomes a surcharge.
				ri.getProductDepartment().getProduct().setDiscount(Math.max(0, percent));
			}
		}
	}

	/** Document type code the bill is written under, by payment code, advance flow and training mode. */
	private static String documentTypeCode(String paymentCode, String avanstin, ScreensController controller) {
		if ("AVANS".equals(paymentCode)) {
			// Only the avanstin value "refundacija" turns an advance into an advance refund.
			return "refundacija".equals(avanstin) ? "avans-refundacija" : "AVANS";
		}
		if ("PROF".equals(paymentCode)) {
			return "PROF";
		}
		if ("OTP".equals(paymentCode)) {
			return "OT";
		}
		// Every other payment code is a regular bill, or a training bill in training mode.
		return controller.getSettings().isTrainingMode() ? "RACTRE" : "R";
	}

	/**
	 * Writes the bill as a document of the point of sale's current work day, with one detail row
	 * per line (price, line discount, price with discount), and returns the new DocumentID. The
	 * fiscal answer, when already there (proforma path), is stored as the referent number and time;
	 * the buyer identification is stored when a "gotovinski" receipt is asked for. payCard is the
	 * payment screen's card-button flag and does not change what is written; fullNumber is the
	 * document's full (BI) number, empty when not known yet.
	 */
	public static long writeBill(String avanstin, Bill bill, PointOfSale pos, boolean payCard, String fullNumber,
			boolean stampaGotovinskog, ScreensController controller, InvoiceResponse response, InvoiceBody body) throws SQLException {
		Connection connection = controller.getSettings().getConnection();
		// A bill without a payment method is written as cash, that is as type R or RACTRE.
		String paymentCode = bill.getPaymentMethod() != null ? bill.getPaymentMethod().getCode() : "CASH";
		Document document = new Document();
		document.setDocumentTypeID(DocumentType.getByCode(documentTypeCode(paymentCode, avanstin, controller), connection).getDocumentTypeID());
		document.setDocumentStatusID(1);
		document.setPointOfSaleID(pos.getPointOfSaleID());
		document.setNumber(Document.getNextNumber(document.getDocumentTypeID(), document.getPointOfSaleID(), controller));
		document.setYear(Year.now().getValue());
		Date now = new Date();
		document.setDate(now);
		document.setDeliveryDate(now);
		document.setCurrencyDate(now);
		if (bill.getPerson() != null) {
			document.setPersonID(bill.getPerson().getPersonID());
		}
		document.setNote(bill.getNapomena() != null ? bill.getNapomena() : "");
		document.setFullNumber(fullNumber);
		if (controller.getObject() != null) {
			Address address = Address.getByID(controller.getObject().getAddressID(), connection);
			// Place is the city of the object's address, "" when that address is not found, and
			// left unset without an object.
			document.setPlace(address != null ? address.getCity() : "");
		}
		if (bill.getPaymentMethod() != null) {
			document.setPaymentMethodID(bill.getPaymentMethod().getPaymentMethodID());
		}
		document.setWorkDayID(WorkDay.getFromDb(pos, connection).getWorkDayID());
		document.setSysDTCreated(now);
		document.setSysDTEdit(now);
		// The bill's user if it has one, otherwise the logged-in user; the same ID goes on every
		// detail row.
		document.setSysUserAddID((bill.getUser() != null ? bill.getUser() : controller.getUser()).getUserID());
		if (stampaGotovinskog && body != null && body.getBuyerId() != null) {
			document.setBuyerIdentification(body.getBuyerId());
			document.setBuyerCostCenterId(body.getBuyerCostCenterId());
		}
		if (response != null && response.getInvoiceNumber() != null) {
			document.setReferentNumber(response.getInvoiceNumber());
			document.setReferentDateTime(response.getSdcDateTime());
		}
		// The header is inserted first because the detail rows need its DocumentID; the totals are
		// written by the update below.
		long documentID = document.insert(controller);

		for (Round r : bill.getRoundList()) {
			for (RoundItem ri : r.getItemList()) {
				// Every line needs a product department here, unlike in recalculateOfferPrices,
				// which skips such lines.
				Product p = ri.getProductDepartment().getProduct();
				DocumentDetails dd = new DocumentDetails();
				dd.setDocumentID(documentID);
				dd.setProductID(p.getProductID());
				dd.setProductName(p.getName());
				dd.setQuantity(ri.getQuantity());
				dd.setPrice(ri.getUnitPrice());
				dd.setDiscount(ri.getDiscount());
				dd.setPriceWithDiscount(ri.getPriceWithDiscount());
				dd.setVatID(p.getVatID());
				dd.setUnitID(p.getUnitID());
				dd.setSysDTCreated(now);
				dd.setSysUserAddID(document.getSysUserAddID());
				dd.insert(connection);
			}
		}
		// The inserted ID is set on the object so that update targets this row.
		document.setDocumentID(documentID);
		document.setSum(bill.getSumWithDiscout());
		document.setSumWithDiscount(bill.getFinalSumWithDiscout());
		document.setDiscount(bill.getDiscountBillPercent());
		// When the cashier entered no amount (0 or less), paid equals the amount due, so the
		// change is 0.
		document.setPaid(bill.getPaid() > 0 ? bill.getPaid() : bill.getFinalSumWithDiscout());
		document.update(controller);
		return documentID;
	}

	/**
	 * A written bill whose fiscal request failed has no fiscal receipt: it is taken out of the
	 * numbering (Number 0) and marked cancelled ("Storniran"), so the next bill gets its number.
	 */
	public static void updateDocumentNumber(long documentId, ScreensController controller) {
		// Falls back to status 3 when no status named 'Storniran' exists. SQL errors are only
		// printed; the caller is not told.
		String query = "UPDATE document SET Number = 0, DocumentStatusID = COALESCE((SELECT ds.DocumentStatusID FROM documentstatus ds "
				+ "WHERE ds.Name = 'Storniran' LIMIT 1), 3) WHERE DocumentID = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setLong(1, documentId);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the fiscal answer on the written document: invoice number and SDC time as referent
	 * number and time, the buyer's identification and cost centre, the referent number of the earlier
	 * advance the cashier typed (advance flows only, as RefExternalNumber, which the advance look-ups
	 * of Document follow) and the document type matching the payment code.
	 */
	public static void updateDocument(String refNumber, String avanstin, String paymentCode, String buyerId, String buyerCostCenterId,
			long documentId, String invoiceNumber, String sdcDateTime, ScreensController controller) {
		Connection connection = controller.getSettings().getConnection();
		String query = "UPDATE document SET ReferentNumber = ?, ReferentDateTime = ?, BuyerIdentification = ?, buyerCostCenterId = ?, "
				+ "RefExternalNumber = COALESCE(?, RefExternalNumber), DocumentTypeID = ? WHERE DocumentID = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, invoiceNumber);
			ps.setString(2, sdcDateTime);
			ps.setString(3, buyerId);
			ps.setString(4, buyerCostCenterId);
			// Null unless this is an advance flow with a non-empty number; COALESCE then keeps the
			// stored RefExternalNumber.
			ps.setString(5, avanstin != null && refNumber != null && !refNumber.isEmpty() ? refNumber : null);
			// The type is derived by the same rules as in writeBill, so it follows the payment
			// code passed now.
			ps.setLong(6, DocumentType.getByCode(documentTypeCode(paymentCode, avanstin, controller), connection).getDocumentTypeID());
			ps.setLong(7, documentId);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Stores on an advance refund the referent number of the advance it refunds. */
	public static void updateDocumentRef(String refExternalNumber, long documentId, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("UPDATE document SET RefExternalNumber = ? WHERE DocumentID = ?")) {
			ps.setString(1, refExternalNumber);
			ps.setLong(2, documentId);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Note of a written bill, "" when it has none. */
	public static String getBillNote(long documentId, ScreensController controller) {
		return getDocumentString("Note", documentId, controller.getSettings().getConnection());
	}

	/** Buyer identification (e.g. "10:123456789") of a written bill, "" when it has none. */
	public static String getBillBuyer(Long documentId, ScreensController controller) {
		return documentId == null ? "" : getDocumentString("BuyerIdentification", documentId, controller.getSettings().getConnection());
	}

	private static String getDocumentString(String column, long documentId, Connection connection) {
		// The column name goes into the SQL text, not as a bound parameter, so only fixed column
		// names may be passed.
		try (PreparedStatement ps = connection.prepareStatement("SELECT " + column + " FROM document WHERE DocumentID = ?")) {
			ps.setLong(1, documentId);
			ResultSet rs = ps.executeQuery();
			// A missing row and an SQL NULL both come back as "".
			String value = rs.next() ? rs.getString(1) : null;
			rs.close();
			return value != null ? value : "";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Last bill (type R) written at the point of sale, with its sum, paid amount and creation time
	 * filled in (for the change shown after payment); null when there is none.
	 */
	public static Bill getLastInsertedBill(int pointOfSaleID, Connection connection) {
		String query = "SELECT d.SumWithDiscount, d.Paid, d.sysDTCreated FROM document d WHERE d.PointOfSaleID = ? "
				+ "AND d.DocumentTypeID = ? ORDER BY d.DocumentID DESC LIMIT 1";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, pointOfSaleID);
			ps.setLong(2, DocumentType.getByCode("R", connection).getDocumentTypeID());
			ResultSet rs = ps.executeQuery();
			Bill bill = null;
			if (rs.next()) {
				bill = new Bill();
				bill.sumWithDiscountLastBill = rs.getDouble("SumWithDiscount");
				bill.paidLastBill = rs.getDouble("Paid");
				Timestamp created = rs.getTimestamp("sysDTCreated");
				bill.dateCreatedLastBill = created != null ? new Date(created.getTime()) : null;
			}
			rs.close();
			return bill;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Records cancelled bill lines (name, code, quantity, discount, price) in billcancellation. */
	public static void billcancellation(List<OfferPriceDetailes> list, Connection connection) {
		String query = "INSERT INTO billcancellation (nameProduct, code, quantity, discount, price) VALUES (?, ?, ?, ?, ?)";
		// One statement is reused for all items. An SQL error ends the loop and is only printed.
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (OfferPriceDetailes opd : list) {
				Product p = opd.getProduct();
				ps.setString(1, p != null && p.getName() != null ? p.getName() : "");
				ps.setString(2, p != null && p.getCode() != null ? p.getCode() : "");
				ps.setDouble(3, opd.getQuantity());
				ps.setDouble(4, opd.getDiscount());
				ps.setDouble(5, opd.getPrice());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ArrayList<Round> getRoundList() {
		return roundList;
	}

	public void setRoundList(ArrayList<Round> roundList) {
		this.roundList = roundList;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	/** Sets the bill discount and puts it on every line whose article allows a discount; 0 changes nothing. */
	public void setDiscountIfNotZero(double discount) {
		// 0 leaves both the field and the lines untouched, so this cannot clear a discount;
		// setDiscountIfNotInOffer with 0 can.
		if (discount != 0) {
			applyDiscount(discount, false);
		}
	}

	/** Sets the bill discount and puts it on the lines that allow a discount and carry no offer price. */
	public void setDiscountIfNotInOffer(double discount) {
		applyDiscount(discount, true);
	}

	private void applyDiscount(double discount, boolean skipOffers) {
		this.discount = discount;
		for (Round r : roundList) {
			for (RoundItem ri : r.getItemList()) {
				Product p = ri.getProductDepartment().getProduct();
				// With skipOffers, lines with an offer keep the discount that
				// recalculateOfferPrices set.
				if (p.isDiscountAllowed() && !(skipOffers && ri.getOfferPriceDetails() != null)) {
					p.setDiscount(discount);
				}
			}
		}
	}

	public String getNapomena() {
		return napomena;
	}

	public void setNapomena(String napomena) {
		this.napomena = napomena;
	}

	public double getPaid() {
		return paid;
	}

	public void setPaid(double paid) {
		this.paid = paid;
	}

	public boolean isUsingPoints() {
		return usingPoints;
	}

	public void setUsingPoints(boolean usingPoints) {
		this.usingPoints = usingPoints;
	}

	public GiftCard getGiftCard() {
		return giftCard;
	}

	public void setGiftCard(GiftCard giftCard) {
		this.giftCard = giftCard;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Long getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(Long invoiceId) {
		this.invoiceId = invoiceId;
	}

	public Long getSalesInvoiceId() {
		return salesInvoiceId;
	}

	public void setSalesInvoiceId(Long salesInvoiceId) {
		this.salesInvoiceId = salesInvoiceId;
	}

	public Long getPurchaseInvoiceId() {
		return purchaseInvoiceId;
	}

	public void setPurchaseInvoiceId(Long purchaseInvoiceId) {
		this.purchaseInvoiceId = purchaseInvoiceId;
	}

	public double getSumWithDiscountLastBill() {
		return sumWithDiscountLastBill;
	}

	public double getPaidLastBill() {
		return paidLastBill;
	}

	public Date getDateCreatedLastBill() {
		return dateCreatedLastBill;
	}
}
