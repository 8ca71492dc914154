/*
 * Reads one weight from a serial-port scale. The constructor opens the named port at 9600 baud, 8
 * data bits, 1 stop bit and no parity, then sends "W". It waits one second, reads whatever bytes
 * have arrived and closes the port. It then copies the 11-byte frame that starts at the STX byte
 * (value 2) into frame, which getWeight parses.
 */
package rs.dorvenor.trgovina.comunicators;

import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;

public class SerialPortComunicator {
	
	SerialPort sp;
	/** Frame of the reading: STX, the weight in kilograms as 7 characters ("001.250"), "kg", CR. */
	byte[] frame;
	
	public SerialPortComunicator(String serial) {
		sp = new SerialPort(serial);
		frame = getFinalResponse(getResponse());
	}

	/** Weight of the reading in kilograms. */
	public double getWeight() {
		return Double.parseDouble(new String(frame, 1, 7, java.nio.charset.StandardCharsets.US_ASCII).trim());
	}
	
	private byte[] getResponse(){
		byte[] response = null;
		try {
			sp.openPort();
			sp.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			sp.writeString("W");
			Thread.sleep(1000);
			response = sp.readBytes();
			sp.closePort();
		}catch (SerialPortException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println(Arrays.toString(response));
		
		return response;
	}

	private byte[] getFinalResponse(byte[] response){
		byte[] finalResponse = new byte[11];
		// Only the first 11 bytes are searched for STX, and a later STX overwrites an earlier
		// match. The response must hold at least i+11 bytes past the match.
		for (int i= 0;i<11;i++) {
			if(response[i]==2){
				int j = 0;
				for(int x=i;x<i+11;x++)
					finalResponse[j++] = response[x];
			}
		}
		System.out.println(Arrays.toString(finalResponse));
		
		return finalResponse;
	}
}
