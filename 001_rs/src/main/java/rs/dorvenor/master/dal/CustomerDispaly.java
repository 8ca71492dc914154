package rs.dorvenor.master.dal;

import java.nio.charset.Charset;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Two lines of 20 characters for the customer pole display (shown when setup.cnf has LCD=true).
 * call() sends them to the display on serial port portName, 9600 8N1, as plain text after the
 * clear-screen byte 0x0C that Epson-compatible (ESC/POS) pole displays accept: line 1 is the name,
 * line 2 holds the unit price on the left and the price on the right, or the change text.
 */
public class CustomerDispaly {
	public static final int WIDTH = 20;
	/** Serial port of the display. */
	public static String portName = "COM1";
	private String name = "";
	private String unitPrice = "";
	private String price = "";
	private String change = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	/** The two display lines, each cut or padded to WIDTH characters. */
	public String[] lines() {
		String second = change;
		// A change text, when set, replaces the whole price line.
		if (second == null || second.isEmpty()) {
			String right = price == null ? "" : price;
			// The unit price is cut to leave room for the price at the right. With price "240.00"
			// the unit price gets 14 columns and the price takes the last 6.
			second = fit(unitPrice, Math.max(0, WIDTH - right.length())) + right;
		}
		return new String[] { fit(name, WIDTH), fit(second, WIDTH) };
	}

	private static String fit(String text, int width) {
		String t = text == null ? "" : text;
		// Every line comes out exactly width characters long, so the two lines sent back to back
		// split at column 20.
		return t.length() > width ? t.substring(0, width) : String.format("%-" + width + "s", t);
	}

	/** Shows the display's lines; a missing or busy port is only reported, the sale goes on. */
	public static void call(CustomerDispaly display) {
		SerialPort port = new SerialPort(portName);
		try {
			port.openPort();
			port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			String[] lines = display.lines();
			port.writeByte((byte) 0x0C);
			// Cp1250 sends Latin letters such as č and š as single bytes; characters outside that
			// code page become '?'.
			port.writeBytes((lines[0] + lines[1]).getBytes(Charset.forName("Cp1250")));
		} catch (SerialPortException e) {
			e.printStackTrace();
		} finally {
			// Closed even after a failed write, so the port is free for the next call.
			try {
				if (port.isOpened())
					port.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
		}
	}
}
