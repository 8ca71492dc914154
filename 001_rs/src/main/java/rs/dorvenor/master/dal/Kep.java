/*
 * Plain data holder for one ledger-style line: a document date, its description, and two amounts,
 * debit and debitReleaf, both stored as doubles.
 */
package rs.dorvenor.master.dal;

import java.time.LocalDate;

public class Kep {
	/**
	 * The fields are package-private, so classes in this package can set them directly without the
	 * setters.
	 */
	LocalDate documentDate;
	String documentDescription;
	double debit;
	double debitReleaf;

	public LocalDate getDocumentDate() {
		return documentDate;
	}

	public void setDocumentDate(LocalDate documentDate) {
		this.documentDate = documentDate;
	}

	public String getDocumentDescription() {
		return documentDescription;
	}

	public void setDocumentDescription(String documentDescription) {
		this.documentDescription = documentDescription;
	}

	public double getDebit() {
		return debit;
	}

	public void setDebit(double debit) {
		this.debit = debit;
	}

	public double getDebitReleaf() {
		return debitReleaf;
	}

	public void setDebitReleaf(double debitReleaf) {
		this.debitReleaf = debitReleaf;
	}

}
