/*
 * Holds an invoice's seller block in the same five parts as the buyer block and builds it from a
 * stored object record. getSupplier takes the name and identifiers from the object itself and the
 * city and street from its nested address, then sets all five new parts on a fresh instance.
 */
package rs.dorvenor.master.invoice.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class AccountingSupplierParty {
    private Party party;

    private PostalAddress postalAddress;

    private PartyTaxScheme partyTaxScheme;

    private PartyLegalEntity partyLegalEntity;

    private Contact contact;

    public static AccountingSupplierParty getSupplier(rs.dorvenor.master.dal.Object object){

        Party party = new Party();
        party.setSchemeID("9948");
        // Unlike the customer side, no party identification is set here.
        party.setEndpointID(object.getPIB());

        List<PartyName> partyNameList = new ArrayList<>();
        PartyName partyName = new PartyName();
        partyName.setName(object.getName());
        partyNameList.add(partyName);
        party.setPartyName(partyNameList);


        PostalAddress postalAddress = new PostalAddress();
        // The nested address is read twice, so object.getAddress() must not return null.
        postalAddress.setCityName(object.getAddress().getCity());
        postalAddress.setCountry(new Country("RS"));
        postalAddress.setStreetName(object.getAddress().getAddress());

        PartyTaxScheme partyTaxScheme = new PartyTaxScheme();
        // The prefix is added the same way as for the customer; for example, 123 yields RS123.
        partyTaxScheme.setCompanyID("RS" + object.getPIB());
        TaxScheme taxScheme = new TaxScheme();
	 taxScheme.setId("VAT");
        partyTaxScheme.setTaxScheme(taxScheme);

        PartyLegalEntity partyLegalEntity = new PartyLegalEntity();
        partyLegalEntity.setCompanyID(object.getMB());
        partyLegalEntity.setRegistrationName(object.getName());

        Contact contact = new Contact();
        // The contact always gets an empty e-mail string, not a value from the record.
        contact.setElectronicMail("");

        AccountingSupplierParty accountingsupplierParty = new AccountingSupplierParty();
        accountingsupplierParty.setParty(party);
        accountingsupplierParty.setContact(contact);
        accountingsupplierParty.setPartyLegalEntity(partyLegalEntity);
        accountingsupplierParty.setPartyTaxScheme(partyTaxScheme);
        accountingsupplierParty.setPostalAddress(postalAddress);

        return accountingsupplierParty;
    }
}
