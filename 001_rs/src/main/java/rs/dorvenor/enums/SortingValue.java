/*
 * Five sort keys in this order, Naziv, Barkod, Šifra, Količina and Cena, so ordinal() follows it.
 */
package rs.dorvenor.enums;

public enum SortingValue {
    Naziv,
    Barkod,
    Šifra,
    Količina,
    Cena;
}
