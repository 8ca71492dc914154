/*
 * Listens for events on a serial port supplied from outside. Whenever a receive event reports
 * pending bytes, it reads them as a string and prints them. A read failure is printed and
 * otherwise ignored.
 */
package rs.dorvenor.trgovina.comunicators;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class SerialPortReader implements SerialPortEventListener{

	SerialPort serial;
	
	public SerialPortReader(SerialPort serial) {
		
		this.serial = serial;
	}
	
    @Override
    public void serialEvent(SerialPortEvent serialPortEvent) {
        if(serialPortEvent.isRXCHAR()&&serialPortEvent.getEventValue() > 0){	
            try {
            	String recivedData = serial.readString();
                System.out.println("output: " + recivedData);
            }
            catch (SerialPortException ex) {
            	ex.printStackTrace();
            	System.out.println("output nema");
            }
        }
    }

}
