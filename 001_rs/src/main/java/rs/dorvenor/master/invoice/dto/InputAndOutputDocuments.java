/*
 * Marks a document's direction, with Input mapped to 0 and Output to 1 through getValue.
 */
package rs.dorvenor.master.invoice.dto;

public enum InputAndOutputDocuments {
    Input(0),
    Output(1);

    private final int valueInputAndOutput;

    private InputAndOutputDocuments(int value){
        this.valueInputAndOutput=value;
    }
    public int getValue(){
        return valueInputAndOutput;
    }
}
