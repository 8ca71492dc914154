/*
 * Holds two short values, omitTextualRepresentation and omitQRCodeGen, which are set through the
 * constructor and can later be read or replaced through plain getters and setters; the class
 * itself never interprets either value.
 */
package rs.dorvenor.master.newFiscalization.invoice;

public class Options {
    short omitTextualRepresentation;
    short omitQRCodeGen;

    public Options(short omitTextualRepresentation, short omitQRCodeGen) {
        this.omitTextualRepresentation = omitTextualRepresentation;
        this.omitQRCodeGen = omitQRCodeGen;
    }

    public short getOmitTextualRepresentation() {
        return omitTextualRepresentation;
    }

    public void setOmitTextualRepresentation(short omitTextualRepresentation) {
        this.omitTextualRepresentation = omitTextualRepresentation;
    }

    public short getOmitQRCodeGen() {
        return omitQRCodeGen;
    }

    public void setOmitQRCodeGen(short omitQRCodeGen) {
        this.omitQRCodeGen = omitQRCodeGen;
    }
}
