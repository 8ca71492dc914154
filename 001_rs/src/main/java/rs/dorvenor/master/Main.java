/*
 * Holds the JavaFX root Node given to setRoot.
 */
package rs.dorvenor.master;

import javafx.scene.Node;

public class Main {
    Node root;
    
    public Main(int vrstaPrograma){
    }
    
    public void setRoot(Node root){
        this.root = root;
    }
}
