/*
 * Test dialog whose three buttons each create a KWSSAPCommunicator and make one SAP request:
 * material list, sale or price-list details. Each shows the result, or "error", in a label. The
 * sale and price-list tests leave the label empty on success. A private routine syncs local data
 * in two passes. It inserts materials whose code matches no existing product, then records new
 * prices for products whose price differs from the last price list.
 */
package rs.dorvenor.trgovina.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.xml.rpc.holders.StringHolder;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.trgovina.sap.KWSSAPCommunicator;

public class KWSTestController implements DialogController {
	ScreensController controler;

	@FXML
	private Label labTest;

	@FXML
	void testKwsActionMaterial(ActionEvent event) {
		 List<Product> materials = new ArrayList<>();
		 
		 try {
			 KWSSAPCommunicator communicator = new KWSSAPCommunicator();
			 materials = communicator.getMaterialListFromSAP();
		} catch (Exception e) {
			labTest.setText("error");
			return;
		}
		// The material list is shown through its toString.
		labTest.setText(materials.toString());
	}

	@FXML
	void testKwsActionSale(ActionEvent event) {
		 String resp = ""; 
		 
		 try {
			 KWSSAPCommunicator communicator = new KWSSAPCommunicator();
			 List<Object> entryList = new ArrayList<>();
			 StringHolder MESSAGE = new StringHolder();
			 StringHolder RECEIPT_DOCUMENT = new StringHolder();
			 // Sends an empty entry list; the holders receive the reply's message and receipt
			 // document, but neither is displayed.
			 communicator.getSaleResponseFromSAP(entryList, MESSAGE, RECEIPT_DOCUMENT);
		} catch (Exception e) {
			resp = "error";
		}
		labTest.setText(resp);
	}
	
	@FXML
	void testKwsActionPricelist(ActionEvent event) {
		String resp = "";
		
		try {
			 KWSSAPCommunicator communicator = new KWSSAPCommunicator();
			 communicator.getPricelistDetailsFromSAP();
		} catch (Exception e) {
			resp = "error";
		}
		labTest.setText(resp);
	}

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// Only the screens controller is kept; the sync routine uses it for the user and the
		// database connection.
		controler = (ScreensController) parameter.get("controller");

	}

	@Override
	public HashMap<String, Object> getParameter() {
		// Returns no parameters, getModalResult always returns 0 and setModalResult ignores its
		// argument.
		return null;
	}

	@Override
	public int getModalResult() {
		return 0;
	}

	@Override
	public void setModalResult(int modalResult) {
	}

	private void azurirajArtikleICeneSAP(){
		KWSSAPCommunicator communicator = new KWSSAPCommunicator();
		List<Product> materials = communicator.getMaterialListFromSAP();
		materials = communicator.testGetMessageMaterials();

		ArrayList<Product> products = Product.getList(controler.getSettings().getConnection());
		ArrayList<Product> forInsert = new ArrayList<>();
		ArrayList<Product> forUpdate = new ArrayList<>();
		
		// materijali kojih jos nema medju postojecim proizvodima (po sifri)
		boolean match = false;
		// match must be reset after each material, otherwise one hit would block every later
		// insert.
		for (Product material : materials) {
			for (Product product : products) {
				if(material.getCode().equals(product.getCode())){
					match = true;
				}
			}
			if(!match){
				forInsert.add(material);
			}
			match = false;
		}
		// INSERTOVANJE U BAZI PODATAKA PRODUCT
		for (Product material : forInsert) {
			// A failed insert is logged and skipped, so the remaining materials are still
			// inserted.
			try {
				material.insert(controler.getUser(), controler.getSettings().getConnection());
			} catch (Exception e) {
				System.out.println("Greska prilikom isnerta u ");
			}
		}

		List<PriceListDetailes> priceLists = communicator.getPricelistDetailsFromSAP();
		priceLists = communicator.testGetMessagePricelist();
		ObservableList<PriceListDetailes> lastPriceLists = PriceListDetailes.getLastPriceList(controler.getSettings().getConnection());
		List<PriceListDetailes> listForUpdate = new ArrayList<>();

		// Collects only products that appear in the last price list with a different price, and
		// gives each one that entry's price-list ID. A product listed in several entries can be
		// collected more than once.
		for (PriceListDetailes newPL : priceLists) {
			for (PriceListDetailes currentPL : lastPriceLists) {
				if(newPL.getProductID().equals(currentPL.getProductID()))
					if(!newPL.getPrice().equals(currentPL.getPrice())){
						newPL.setPriceListID(currentPL.getPriceListID());
						listForUpdate.add(newPL);
					}
			}
		}
		if(!listForUpdate.isEmpty()){
			for (PriceListDetailes priceDetails : listForUpdate) {
				try {
					// Each changed price is written with its product ID and price. Failures are
					// logged and the loop goes on.
					PriceListDetailes.insertProductPrice(priceDetails.getProductID(), priceDetails.getPrice(), controler.getSettings().getConnection());
				} catch (Exception e) {
					System.out.println("Greska prilikom inserta u pricelistdetails"+e.getMessage());
				}
			}
		}

	}
}
