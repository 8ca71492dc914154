/*
 * Moves rows from the cashbuyers table into the person table. One helper dumps cashbuyers to a
 * file with mysqldump. Another deletes rows whose PIB already exists in person, inserts each
 * remaining row as a new Person, then empties cashbuyers. A third reports whether the table has
 * any row. All three helpers are private and read connection details from the controller's
 * settings.
 */
package rs.dorvenor.removers;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Person;

public class CashBuyerRemover  {
	private ScreensController controller;
	private String ip;
	private String database;
	private String user;
	private String pass;
	private String path;
	private String table;
	
	/**
	 * Copies the server and database names once, so later changes to the settings do not reach
	 * this instance.
	 */
	public CashBuyerRemover(ScreensController controller) {
		this.controller = controller;
		this.ip = controller.getSettings().getDbserver();
		this.database = controller.getSettings().getDatabase();
		this.user = "root";
		this.pass = "";
		this.path = "C:\\TMaster\\cashbuyers.sql";
		this.table = "cashbuyers";
	}
	
	private void cashBuyerTableBackup() {
		System.out.println(ip +"  "+database);
		// The dump goes to path through --result-file, so the process's standard output only
		// carries messages, which are echoed.
		String command_string =  "C:\\Program Files\\MySQL\\MySQL Server 5.7\\bin\\mysqldump -u " + this.user + " -p" +this.pass + " "+ this.database+ " "+ this.table +  " --result-file="+ this.path ;
        Runtime rt = Runtime.getRuntime();
        try{
 
            Process process = rt.exec(command_string);
            // Echo the process output and error streams
            InputStream iStream = process.getInputStream();
            int ch;
            // Drains standard output fully before reading the error stream, and copies both byte
            // by byte to System.out.
            while ((ch = iStream.read()) != -1) {
                System.out.write(ch);
            }
            InputStream errInputStream = process.getErrorStream();
            while ((ch = errInputStream.read()) != -1){
                    System.out.write(ch);
            }
 
        }catch(Exception exception){
            exception.printStackTrace();
        }
	}
	
	
	private void cashBuyerToPerson() {
	    // Deleting the matching PIBs first keeps buyers already present in person from being
	    // inserted again.
	    String deleteQuery = "DELETE FROM cashbuyers " +
                " WHERE PIB IN" +
                " (SELECT p.PIB FROM person p)";
	    String selectQuery = "SELECT * from cashbuyers";
	    String finaldeletetQuery = "DELETE from cashbuyers";

		try {
			Statement deleteStatement = this.controller.getSettings().getConnection().createStatement(); 
		    deleteStatement.execute(deleteQuery);
			Statement selectStetStatement = this.controller.getSettings().getConnection().createStatement();
			ResultSet rs1 = selectStetStatement.executeQuery(selectQuery);
			while (rs1.next()) {
			
				Person person = new Person();
				person.setName(rs1.getString("Name"));
				person.setAddress(rs1.getString("address"));
				person.setPIB(rs1.getString("PIB"));
				person.setMB(rs1.getString("MB"));
				person.setCity(rs1.getString("City"));
				person.setZIP(rs1.getString("ZIP"));
				person.setSysUserAddID(rs1.getLong("sysUserAddID"));
				// Every converted buyer gets the same fixed type, category and VAT-type IDs and an
				// empty first and last name, since cashbuyers supplies only a single Name.
				person.setPersonTypeID(2);
				person.setPersonCategoryID(7);
				person.setPersonVatTypeID(1);
				person.setFirstName("");
				person.setLastName("");
				person.setBuyerOfferPriceID(-1L);
				person.setActive(true);				
				person.insert(this.controller.getUser(), this.controller.getSettings().getConnection()); 
				
			}
			Statement deleteStetStatement = this.controller.getSettings().getConnection().createStatement();
		    // Empties cashbuyers after all inserts. An SQLException during an insert skips this
		    // step and leaves the table filled.
		    deleteStatement.execute(finaldeletetQuery);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}

	private boolean isCashbuyerFilledWithData() {
	    String selectQuery = "SELECT * from cashbuyers";
		try {
			Statement selectStetStatement = this.controller.getSettings().getConnection().createStatement();
			ResultSet rs1 = selectStetStatement.executeQuery(selectQuery);
			// Returns true when at least one row exists, and false when the table is empty or the
			// query fails.
			return rs1.next();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		return false;
	}
}
