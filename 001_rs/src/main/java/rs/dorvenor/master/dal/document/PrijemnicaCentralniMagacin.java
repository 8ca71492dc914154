package rs.dorvenor.master.dal.document;

public class PrijemnicaCentralniMagacin {
}
