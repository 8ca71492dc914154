/*
 * Sends a retail sale to a SAP web service and returns the sold item lines that the service
 * reports. getSaleResponseFromSAP first calls generateSaleRequestForSAP. That method turns the
 * product list into request lines, merges products that share a code and serial, and numbers the
 * lines in steps of ten. The lines then go to the service proxy together with holders for its
 * outputs. getSeria extracts a serial from each product name. The sBuilder field is reset by the
 * request builder and read afterwards by its caller, so both methods share it per instance.
 */
package functions.rfc.sap.document.sap_com.client;

import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_ITEMS_LINE;
import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_LINE;
import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_SERVICEProxy;
import functions.rfc.sap.document.sap_com.holders.ZRETAIL_SALE_ITEMS_TTHolder;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;

import rs.dorvenor.master.dal.product.Product;

public class SaleClient {

	private static final Logger LOGGER = Logger.getLogger("global");

	/**
	 * Log text shared across calls on this instance; generateSaleRequestForSAP replaces it with a
	 * fresh builder, and the fault handler appends to it.
	 */
	StringBuilder sBuilder = new StringBuilder();

	/**
	 * MESSAGE and RECEIPT_DOCUMENT go to the service call as output holders. The method returns
	 * null when the reported status is not "ok" in any letter case, and otherwise returns the item
	 * lines held in SALE_ITEMS.
	 */
	public ZRETAIL_SALE_ITEMS_LINE[] getSaleResponseFromSAP(List<Product> entryList, StringHolder MESSAGE, StringHolder RECEIPT_DOCUMENT) {

		String endpoint = "http://sap-sale.example:8033/sap/bc/srt/rfc/sap/zretail_sale_service/100/zretail_sale_service/100_binding";
		LOGGER.info("getSaleResponseFromSAP; endpoint:" + endpoint);

		StringHolder STATUS = new StringHolder();
		ZRETAIL_SALE_ITEMS_TTHolder SALE_ITEMS = new ZRETAIL_SALE_ITEMS_TTHolder();

		ZRETAIL_SALE_SERVICEProxy pr = new ZRETAIL_SALE_SERVICEProxy(endpoint);

		try {

			ZRETAIL_SALE_LINE[] RETAIL_DATA = generateSaleRequestForSAP(entryList);
			LOGGER.info("Pokusavamo prodaju ovih artikala: " + sBuilder.toString());
			pr.ZRETAIL_SALE(RETAIL_DATA, MESSAGE, RECEIPT_DOCUMENT, SALE_ITEMS, STATUS);
			if (!STATUS.value.equalsIgnoreCase("ok")) {
				return null;
			}

		} catch (RemoteException e) {
			// On a RemoteException the fault actor and code are added to the log text, and
			// execution continues to return whatever SALE_ITEMS holds at that point.
			AxisFault af = (AxisFault) e;
			sBuilder.append(af.getFaultActor() + "\r\n");
			sBuilder.append(af.getFaultCode());
			LOGGER.info("Neuspesna komunikacija sa SAPom. Error: " + sBuilder.toString());
		}
		LOGGER.info("USPESNA METODA getSaleResponseFromSAP");
		return SALE_ITEMS.value;
	}

	/**
	 * Returns one line per distinct code-plus-serial pair; an empty list gives an empty array.
	 */
	private ZRETAIL_SALE_LINE[] generateSaleRequestForSAP(List<Product> list) {

		LOGGER.info("Ulaz u metodu generateSaleRequestForSAPNOVI");
		sBuilder = new StringBuilder();

		int i = 0;
		// map counts the products per key, and lineMap keeps the first line built for each key.
		HashMap<String, Integer> map = new HashMap<>();
		HashMap<String, ZRETAIL_SALE_LINE> lineMap = new HashMap<>();
		// Item numbers start at 10 and rise by 10 for each merged line.
		int itemNumber = 10;
		for (Product o : list) {

			ZRETAIL_SALE_LINE line = new ZRETAIL_SALE_LINE();
			// The serial comes from the text after the first colon of the product name; a name
			// with no colon leaves it empty.
			String[] split = o.getName().split(":");
			String seria = "";

			if (split.length >= 2) {
				seria = getSeria(split[1]);
				LOGGER.info("\nSeria");
			}
			sBuilder.append("Name: " + o.getName());
			// This product ID is later overwritten by the sequential item number.
			line.setITEM(o.getProductID() + "");
			sBuilder.append("productID: " + line.getITEM() + "\n");

			line.setEAN11(o.getCode());
			sBuilder.append("CODE: " + line.getEAN11() + "\n");

			line.setZZLICHA(seria);
			sBuilder.append("SERIA: " + seria);

			line.setQUANTITY(new BigDecimal(1));
			sBuilder.append("QUANTITY: " + line.getQUANTITY());

			line.setUOM("UN");
			sBuilder.append(line.getUOM() + "\n");

			// Lines with the same EAN and serial are merged; the count becomes the quantity
			String mapKey = line.getEAN11() + line.getZZLICHA();
			if (map.containsKey(mapKey)) {
				map.put(mapKey, map.get(mapKey) + 1);
				sBuilder.append("\nAzuriramo mapu mapKey; nove vrednosti key-value: " + mapKey + " value: " + map.get(mapKey));
			} else {
				lineMap.put(mapKey, line);
				sBuilder.append("\nAzuriramo mapu lineMap; nove vrednosti key-value: " + mapKey + " value: " + lineMap.get(mapKey));
				map.put(mapKey, 1);
				sBuilder.append("\nAzuriramo mapu mapKey; nove vrednosti key-value: " + mapKey + " value: " + map.get(mapKey));
			}
		}

		int arraySize = lineMap.keySet().size();
		ZRETAIL_SALE_LINE[] RETAIL_DATA = new ZRETAIL_SALE_LINE[arraySize];

		LOGGER.info(sBuilder.toString());
		LOGGER.info("\nlineMapKeys: " + lineMap.keySet().toString());
		LOGGER.info("\nlineMapVals: " + lineMap.values().toString());
		LOGGER.info("\nmapKeys: " + lineMap.keySet().toString());
		LOGGER.info("\nmapVals: " + map.values().toString());

		// Numbering follows HashMap iteration order, not input order. Example: products with code
		// A and serial S, then A and S again, then B with no serial give two lines. They have
		// quantities 2 and 1 and are numbered 10 and 20 in whatever order the map yields them.
		for (String key : lineMap.keySet()) {

			ZRETAIL_SALE_LINE item = lineMap.get(key);
			item.setITEM(itemNumber + "");
			itemNumber = itemNumber + 10;
			item.setQUANTITY(new BigDecimal(map.get(key)));
			RETAIL_DATA[i++] = item;

		}

		return RETAIL_DATA;
	}

	// Takes the serial starting four characters before 'K' and, if it has no dashes, formats it as XXXX-KXX-rest
	private static String getSeria(String input) {

		String seria = input;

		int kIndex = seria.indexOf("K");
		int dashIndex = seria.indexOf("-");
		// Also returns the input unchanged when 'K' is at index 4 with a dash directly before it.
		if (kIndex < 4 || (dashIndex == kIndex - 1 && dashIndex < 4)) {
			return input;
		}
		// Detects a dash right before 'K'. A serial with no 'K', or with fewer than four characters
		// before the cut, has been returned unchanged above.
		if (dashIndex == kIndex - 1) {
			seria = seria.substring(dashIndex - 4);

		} else {
			// The cut keeps four characters before the dash or 'K' and drops any earlier prefix.
			// Example: "AB1234K567" has K at 6 and no dash, so the cut at 2 gives "1234K567",
			// which formats as "1234-K56-7". "XX1234-K567" cuts to "1234-K567" and, because it
			// contains a dash, is returned as is.
			seria = seria.substring(kIndex - 4);
		}

		String result = seria;

		String s1 = "", s2 = "", s3 = "";

		if (!seria.contains("-")) {

			// The middle part assumes at least three characters from 'K' onward.
			s1 = seria.substring(0, seria.indexOf('K'));
			s2 = seria.substring(seria.indexOf('K'), (seria.indexOf('K')) + 3);
			s3 = seria.substring(seria.indexOf('K') + 3);
			System.out.println(s1 + " " + s2 + " " + s3);
			result = s1 + "-" + s2 + "-" + s3;
		}
		return result;
	}

	public static void main(String[] args) {
		// getSeria prints the three parts itself, so the first call shows only those and the
		// second also prints the result.
		getSeria("222222222222222222220453KWS20");
		System.out.println(getSeria("222222222222222222220453KWS20"));
	}

}
