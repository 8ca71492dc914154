/*
 * Holds two ints; after construction first is 10 and second is 7.
 */
package rs.dorvenor.trgovina.comunicators;

public class ted {
	int first = 5;
	int second;
	
	public ted() {
		first = 10;
		second = 11;
		second = 7;
	}
}
