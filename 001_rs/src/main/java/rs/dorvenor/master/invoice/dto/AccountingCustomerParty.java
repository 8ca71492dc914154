/*
 * Holds an invoice's buyer block as five nested parts and builds it from a stored person record.
 * getCustomer copies the person's name, city, street, identifiers and e-mail into new Party,
 * PostalAddress, PartyTaxScheme, PartyLegalEntity and Contact objects, then sets all five on a
 * fresh instance. Lombok supplies the constructors, accessors and toString.
 */
package rs.dorvenor.master.invoice.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import rs.dorvenor.master.dal.person.Person;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class AccountingCustomerParty {
    private Party party;

    private PostalAddress postalAddress;

    private PartyTaxScheme partyTaxScheme;

    private PartyLegalEntity partyLegalEntity;

    private Contact contact;

    /**
     * Every part is created anew on each call, so results share no parts with one another. The
     * person must not be null, because its getters are called directly.
     */
    public static AccountingCustomerParty getCustomer(Person person){

        Party party = new Party();
        party.setSchemeID("9948");
        party.setEndpointID(person.getPIB());
        // The identification is set only for a non-null, non-empty value, with the JBKJS: prefix
        // added; a blank value leaves it unset here rather than producing a bare prefix.
        if(person.getTfJBKJ() != null && !person.getTfJBKJ().isEmpty() ) party.setPartyIdentification("JBKJS:" + person.getTfJBKJ());

        List<PartyName> partyNameList = new ArrayList<>();
        PartyName partyName = new PartyName();
        partyName.setName(person.getName());
        partyNameList.add(partyName);
        party.setPartyName(partyNameList);


        PostalAddress postalAddress = new PostalAddress();
        postalAddress.setCityName(person.getCity());
        postalAddress.setCountry(new Country("RS"));
        postalAddress.setStreetName(person.getAddress());

        PartyTaxScheme partyTaxScheme = new PartyTaxScheme();
        // The tax company ID reuses the endpoint number with RS in front; for example, 123 becomes
        // RS123.
        partyTaxScheme.setCompanyID("RS" + person.getPIB());
        TaxScheme taxScheme = new TaxScheme();
	 taxScheme.setId("VAT");
        partyTaxScheme.setTaxScheme(taxScheme);

        PartyLegalEntity partyLegalEntity = new PartyLegalEntity();
        partyLegalEntity.setCompanyID(person.getMB());
        partyLegalEntity.setRegistrationName(person.getName());

        Contact contact = new Contact();
        contact.setElectronicMail(person.geteMail());

        AccountingCustomerParty accountingCustomerParty = new AccountingCustomerParty();
        accountingCustomerParty.setParty(party);
        accountingCustomerParty.setContact(contact);
        accountingCustomerParty.setPartyLegalEntity(partyLegalEntity);
        accountingCustomerParty.setPartyTaxScheme(partyTaxScheme);
        accountingCustomerParty.setPostalAddress(postalAddress);

        return accountingCustomerParty;
    }
}
