/*
 * Builds the rows for a stock report whose extra columns vary. A stored procedure returns per-item
 * quantities and values, and each result row becomes one bean: the fixed fields hold those
 * figures, and the dodatnoPolje slots hold the chosen additional fields. getStockReportData joins
 * the selected field IDs into one comma-separated argument, runs the call, and fills the slots in
 * input order, so slot k belongs to the k-th element of listAditionalField. The getters expose
 * each column by property name.
 */
package rs.dorvenor.print;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalField;

/**
 * Seven dodatnoPolje slots cap how many additional fields one row can carry, and slots beyond the
 * selected count stay null.
 */
public class DynamicColumnsDataJasper {
	private String code;
	private String name;
	private String jm;
	private double pocetnoStanje;
	private double ulaz;
	private double izlaz;
	private double zavrsnoStanje;
	private double vrednostFinansijska;
	private double prodajnaVrednost;
	private String dodatnoPolje1;
	private String dodatnoPolje2;
	private String dodatnoPolje3;
	private String dodatnoPolje4;
	private String dodatnoPolje5;
	private String dodatnoPolje6;
	private String dodatnoPolje7;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getJm() {
		return jm;
	}
	public void setJm(String jm) {
		this.jm = jm;
	}
	public double getPocetnoStanje() {
		return pocetnoStanje;
	}
	public void setPocetnoStanje(double pocetnoStanje) {
		this.pocetnoStanje = pocetnoStanje;
	}
	public double getUlaz() {
		return ulaz;
	}
	public void setUlaz(double ulaz) {
		this.ulaz = ulaz;
	}
	public double getIzlaz() {
		return izlaz;
	}
	public void setIzlaz(double izlaz) {
		this.izlaz = izlaz;
	}
	public double getZavrsnoStanje() {
		return zavrsnoStanje;
	}
	public void setZavrsnoStanje(double zavrsnoStanje) {
		this.zavrsnoStanje = zavrsnoStanje;
	}
	public double getVrednostFinansijska() {
		return vrednostFinansijska;
	}
	public void setVrednostFinansijska(double vrednostFinansijska) {
		this.vrednostFinansijska = vrednostFinansijska;
	}
	public double getProdajnaVrednost() {
		return prodajnaVrednost;
	}
	public void setProdajnaVrednost(double prodajnaVrednost) {
		this.prodajnaVrednost = prodajnaVrednost;
	}
	public String getDodatnoPolje1() {
		return dodatnoPolje1;
	}
	public void setDodatnoPolje1(String dodatnoPolje1) {
		this.dodatnoPolje1 = dodatnoPolje1;
	}
	public String getDodatnoPolje2() {
		return dodatnoPolje2;
	}
	public void setDodatnoPolje2(String dodatnoPolje2) {
		this.dodatnoPolje2 = dodatnoPolje2;
	}
	public String getDodatnoPolje3() {
		return dodatnoPolje3;
	}
	public void setDodatnoPolje3(String dodatnoPolje3) {
		this.dodatnoPolje3 = dodatnoPolje3;
	}
	public String getDodatnoPolje4() {
		return dodatnoPolje4;
	}
	public void setDodatnoPolje4(String dodatnoPolje4) {
		this.dodatnoPolje4 = dodatnoPolje4;
	}
	public String getDodatnoPolje5() {
		return dodatnoPolje5;
	}
	public void setDodatnoPolje5(String dodatnoPolje5) {
		this.dodatnoPolje5 = dodatnoPolje5;
	}
	public String getDodatnoPolje6() {
		return dodatnoPolje6;
	}
	public void setDodatnoPolje6(String dodatnoPolje6) {
		this.dodatnoPolje6 = dodatnoPolje6;
	}
	public String getDodatnoPolje7() {
		return dodatnoPolje7;
	}
	public void setDodatnoPolje7(String dodatnoPolje7) {
		this.dodatnoPolje7 = dodatnoPolje7;
	}
	
	

	/**
	 * Returns an empty list rather than throwing when the call fails, and if an exception occurs
	 * midway it keeps the rows read before the failure. The element type is declared as a
	 * wildcard, but every element added is a DynamicColumnsDataJasper.
	 */
	public static ArrayList<?> getStockReportData(LocalDate from, LocalDate to, int departmentID,boolean sviArtikli, boolean vrstaCene,ArrayList<AditionalField> listAditionalField, Connection connection) {
		String query = "CALL `stock_report_aditional_field`(?, ?, ?, ?, ?, ?)";
		ArrayList<DynamicColumnsDataJasper> list = new ArrayList<DynamicColumnsDataJasper>();
		
        String listAditionalFieldID = "";
        
        Map<String, Object> parameters = new HashMap<>();
        
        // Joins the IDs with commas and adds no trailing comma: IDs 4, 9 and 12 give "4,9,12", and
        // an empty list passes no IDs.
        for (int i = 0; i < listAditionalField.size(); i++) {
        	listAditionalFieldID = listAditionalFieldID + listAditionalField.get(i).getAditionalFieldID() +(i < listAditionalField.size() - 1 ? ","
					: "");
		}
		
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			// Each LocalDate goes through Settings.fromLocalDate to its millisecond time and then
			// becomes a java.sql.Date, which is the type setDate takes.
			ps.setDate(1, new Date(Settings.fromLocalDate(from).getTime()));
			ps.setDate(2, new Date(Settings.fromLocalDate(to).getTime()));
			ps.setInt(3, departmentID);

			ps.setBoolean(4, sviArtikli);
			ps.setBoolean(5, vrstaCene);
			ps.setString(6, listAditionalFieldID);
			
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				// The counter restarts at 1 for every row, so slot numbers follow the order of
				// listAditionalField.
				int aditionalFieldCounter = 1;
				DynamicColumnsDataJasper data = new DynamicColumnsDataJasper();
				data.setCode(rs1.getString("Code"));
				data.setName(rs1.getString("Name"));
				data.setJm(rs1.getString("JM"));
				data.setPocetnoStanje(rs1.getDouble("PocetnoStanje"));
				data.setUlaz(rs1.getDouble("Ulaz"));
				data.setIzlaz(rs1.getDouble("Izlaz"));
				data.setZavrsnoStanje(rs1.getDouble("KrajnjeStanje"));
				data.setVrednostFinansijska(rs1.getDouble("Vrednost"));
				data.setProdajnaVrednost(rs1.getDouble("VrednostPoProdajnojCeni"));
					
				
					// Fill the dynamic columns dodatnoPolje1..N by reflection
					for (int i = 0; i < listAditionalField.size(); i++) {
						// Builds the names dodatnoPolje1, dodatnoPolje2 and so on. With eight or
						// more selected fields, the lookup of dodatnoPolje8 throws
						// NoSuchFieldException, which ends the whole read. Setting these private
						// fields needs no setAccessible because the calling code is in the
						// declaring class.
						Field declaredField = data.getClass().getDeclaredField("dodatnoPolje"+aditionalFieldCounter++);
						// Every slot in a row receives that row's FieldValue column.
						declaredField.set(data,rs1.getString("FieldValue"));
					}
				
				list.add(data);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}catch (NoSuchFieldException e) {
			e.printStackTrace();
		}catch (SecurityException e) {
			e.printStackTrace();
		}
		return list;
	}
	public static void setStockReportData(ArrayList<Long> listAditionalFieldID,Connection connection) {
	}
}
