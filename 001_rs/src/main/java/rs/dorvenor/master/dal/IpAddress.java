/*
 * Stores one named database connection entry (name, server, database) and can load a list of such
 * entries from a text file. Calling getList rebuilds ipAddressList, which the getters then expose,
 * and toString returns only the name.
 */
package rs.dorvenor.master.dal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class IpAddress {
	private String name;
	private String dbServer;
	private String database;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbServer() {
		return dbServer;
	}

	public void setDbServer(String dbServer) {
		this.dbServer = dbServer;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	private Map<String, IpAddress> hmIpAddress;
	private ObservableList<IpAddress> ipAddressList;

	public Map<String, IpAddress> getHmIpAddress() {
		return hmIpAddress;
	}

	public void setHmIpAddress(Map<String, IpAddress> hmIpAddress) {
		this.hmIpAddress = hmIpAddress;
	}

	public ObservableList<IpAddress> getIpAddressList() {
		return ipAddressList;
	}

	public void setIpAddressList(ObservableList<IpAddress> ipAddressList) {
		this.ipAddressList = ipAddressList;
	}

	public void getList() {
		try {
			InputStream fis;
			BufferedReader br;

			// The relative path resolves against the working directory; if opening fails, the
			// stack trace is printed and both collections keep their earlier values.
			fis = new FileInputStream("ipaddress.cnf");
			final InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
			br = new BufferedReader(isr);

			String[] red, vrednost;
			String line;
			// Both collections are replaced on each call, so reloading discards earlier entries.
			hmIpAddress = new HashMap<>();
			ipAddressList = FXCollections.observableArrayList();
			// each line: name=dbServer;database
			while ((line = br.readLine()) != null) {
				red = line.split("=");
				// Lines without "=" are skipped; anything after a second "=" is ignored because
				// only red[1] is read.
				if (red.length < 2) continue;
				vrednost = red[1].split(";");
				if (vrednost.length < 2) continue;
				IpAddress ipAddress = new IpAddress();
				// The name is kept untrimmed, unlike server and database.
				ipAddress.setName(red[0]);
				ipAddress.setDbServer(vrednost[0].trim());
				ipAddress.setDatabase(vrednost[1].trim());
				ipAddressList.add(ipAddress);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
