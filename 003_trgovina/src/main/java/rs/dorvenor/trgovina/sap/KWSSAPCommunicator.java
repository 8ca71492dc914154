/*
 * Pulls material and price-list rows from remote SOAP services through Axis-generated proxies and
 * turns each row into a Product or PriceListDetailes object. It also sends sale lines to a sale
 * service and returns the sale items it reports. Each remote method builds a proxy for a fixed
 * endpoint and passes holder objects, which the call fills in as outputs. The material and
 * price-list methods then hand the filled array to a private converter. The two test methods feed
 * fixed rows to the same converters without any network call.
 */
package rs.dorvenor.trgovina.sap;

import functions.rfc.sap.document.sap_com.ZRETAIL_PRICE_LIST_LINE;
import functions.rfc.sap.document.sap_com.ZRETAIL_PRICE_LIST_SERVICEProxy;
import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_ITEMS_LINE;
import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_LINE;
import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_SERVICEProxy;
import functions.rfc.sap.document.sap_com.holders.ZRETAIL_MAT_EXP_TTHolder;
import functions.rfc.sap.document.sap_com.holders.ZRETAIL_PRICE_LIST_TTHolder;
import functions.rfc.sap.document.sap_com.holders.ZRETAIL_SALE_ITEMS_TTHolder;
import functions.rfc.sap.document.sap_com.material.ZRETAIL_MATERIAL_EXPORT_SERVProxy;
import functions.rfc.sap.document.sap_com.material.ZRETAIL_MAT_EXP_LINE;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;

import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.product.Product;

public class KWSSAPCommunicator {

	/**
	 * Set by the material and price-list methods before each call; the sale method declares its
	 * own local endpoint and leaves this field unchanged.
	 */
	String endpoint;
	FileHandler fh;
	Logger log = Logger.getLogger("MyLog");
	/**
	 * The global logger, which receives every message this class logs.
	 */
	private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

	/**
	 * Returns one Product per non-null material row whose EAN11 parses as a number, or null if the
	 * remote call throws RemoteException.
	 */
	public List<Product> getMaterialListFromSAP() {
		LOGGER.info("getMaterialListFromSAP");

		endpoint = "http://sap-erp.example:8033/sap/bc/srt/rfc/sap/zretail_material_export_serv/100/zretail_material_export_serv/100_binding";
		ZRETAIL_MATERIAL_EXPORT_SERVProxy pr = new ZRETAIL_MATERIAL_EXPORT_SERVProxy(endpoint);
		StringHolder stringHolder = new StringHolder();
		ZRETAIL_MAT_EXP_TTHolder responseHolder = new ZRETAIL_MAT_EXP_TTHolder();
		StringBuilder sBuilder = new StringBuilder();

		try {
			// The proxy writes its outputs into the two holders instead of returning them, so
			// results are read from responseHolder.value afterwards.
			pr.ZRETAIL_MATERIAL_EXPORT(responseHolder, stringHolder);

			ZRETAIL_MAT_EXP_LINE[] materials = responseHolder.value;
			String output = "";
			for (ZRETAIL_MAT_EXP_LINE material : materials) {
				output += material.toString();
			}
			List<Product> pdd = generateMaterialListDtos(materials);
			LOGGER.info("USPESNA METODA getMessagePricelist1" + output);
			return pdd;
		} catch (RemoteException e) {
			// The fault actor and code are joined with a CRLF into a single log line.
			AxisFault af = (AxisFault) e;
			sBuilder.append(af.getFaultActor() + "\r\n");
			sBuilder.append(af.getFaultCode());
			LOGGER.info("Neuspesna komunikacija sa SAPom. Error: " + sBuilder.toString());
			return null;
		}
	}

	/**
	 * Every converted product gets the same fixed category, VAT, unit and type IDs; only the name,
	 * short name, code and barcode come from the row.
	 */
	private List<Product> generateMaterialListDtos(ZRETAIL_MAT_EXP_LINE[] materials) {
		ArrayList<Product> result = new ArrayList<>();
		for (ZRETAIL_MAT_EXP_LINE row : materials) {
			if (row != null) {
				Product item = new Product();
				item.setProductCategoryID(1);
				item.setVatID(4);
				item.setMeasurable(true);
				item.setUnitID(1);
				item.setProductTypeID(1);
				row.getMATNR();
				// The row's MAKTX fills both the full name and the short name.
				item.setName(row.getMAKTX());
				item.setShortName(row.getMAKTX());
				// The row's EAN11 fills both the code and the barcode, and the product ID is
				// parsed from it below.
				item.setCode(row.getEAN11());
				item.setBarcode(row.getEAN11());
				row.getMEINS();
				row.getLVORM();
				row.getMATKL();
				// The product ID is parsed from the EAN11 barcode, so a missing or non-numeric
				// EAN11 skips just this row.
				try {
					item.setProductID(new Long(item.getBarcode()));
				} catch (NumberFormatException e) {
					LOGGER.info("Preskocen materijal bez ispravnog barkoda: " + row.getMATNR());
					continue;
				}

				result.add(item);
			}
		}
		return result;
	}

	/**
	 * The logged endpoint is whatever the field held before this call, because it is reassigned
	 * only on the next line.
	 */
	public List<PriceListDetailes> getPricelistDetailsFromSAP() {
		LOGGER.info("getPricelistDetailsFromSAP; endpoint:" + endpoint);
		endpoint = "http://sap-erp.example:8033/sap/bc/srt/rfc/sap/zretail_price_list_service/100/zretail_price_list_service/100_binding";
		ZRETAIL_PRICE_LIST_SERVICEProxy pr = new ZRETAIL_PRICE_LIST_SERVICEProxy(endpoint);
		ZRETAIL_PRICE_LIST_TTHolder PRICE_LIST = new ZRETAIL_PRICE_LIST_TTHolder();
		StringBuilder sBuilder = new StringBuilder();
		try {
			StringHolder MESSAGE = new StringHolder();
			pr.ZRETAIL_PRICE_LIST(MESSAGE, PRICE_LIST);
			ZRETAIL_PRICE_LIST_LINE[] priceListValues = PRICE_LIST.value;
			// Concatenating the array prints its identity string, not its elements.
			LOGGER.info("USPESNA METODA pricelist" + MESSAGE.value + priceListValues);
			List<PriceListDetailes> pdd = generatePriceListDtos(priceListValues);
			LOGGER.info("USPESNA METODA getMessagePricelist1" + pdd.toString());
			return pdd;
		} catch (RemoteException e) {
			AxisFault af = (AxisFault) e;
			sBuilder.append(af.getFaultActor() + "\r\n");
			sBuilder.append(af.getFaultCode());
			LOGGER.info("Neuspesna komunikacija sa SAPom. Error: " + sBuilder.toString());
			return null;
		}
	}

	/**
	 * Rows that are null are skipped. Every item gets price list ID 1 and the current time as its
	 * date.
	 */
	private List<PriceListDetailes> generatePriceListDtos(ZRETAIL_PRICE_LIST_LINE[] priceListValues) {
		ArrayList<PriceListDetailes> result = new ArrayList<>();
		for (ZRETAIL_PRICE_LIST_LINE row : priceListValues) {
			if (row != null) {
				LOGGER.info(row.toString());
				PriceListDetailes item = new PriceListDetailes();
				item.setPriceListID(1L);
				// KBETR is converted from BigDecimal to double. For example, the test row with
				// KBETR 100.0 gives price 100.0.
				item.setPrice(row.getKBETR().doubleValue());
				item.setDate(new Date());
				result.add(item);
				// Setting the code after the add still reaches the listed item, because the list
				// holds a reference to the same object.
				item.setCode(row.getMATNR());
			}
		}
		return result;
	}

	/**
	 * Runs the price converter on two fixed rows, giving items with codes 213786 and 235660 and
	 * prices 100.0 and 5400.0.
	 */
	public List<PriceListDetailes> testGetMessagePricelist() {
		ZRETAIL_PRICE_LIST_LINE[] priceListValues = new ZRETAIL_PRICE_LIST_LINE[2];
		ZRETAIL_PRICE_LIST_LINE mock1 = new ZRETAIL_PRICE_LIST_LINE();
		mock1.setKMEIN("KG");
		mock1.setKONWA("CSD");
		mock1.setMATNR("213786");
		mock1.setKBETR(new BigDecimal(100.0));
		mock1.setKPEIN(new BigDecimal("1"));
		priceListValues[0] = mock1;

		ZRETAIL_PRICE_LIST_LINE mock2 = new ZRETAIL_PRICE_LIST_LINE();
		mock2.setKMEIN("UN");
		mock2.setKONWA("CSD");
		mock2.setMATNR("235660");
		mock2.setKBETR(new BigDecimal(5400.0));
		mock2.setKPEIN(new BigDecimal(1));
		priceListValues[1] = mock2;

		return generatePriceListDtos(priceListValues);
	}

	/**
	 * Runs the material converter on two fixed rows. For example, EAN11 4050738074565 becomes both
	 * the barcode and product ID 4050738074565.
	 */
	public List<Product> testGetMessageMaterials() {
		ZRETAIL_MAT_EXP_LINE[] materials = new ZRETAIL_MAT_EXP_LINE[2];

		ZRETAIL_MAT_EXP_LINE mock1 = new ZRETAIL_MAT_EXP_LINE();
		mock1.setMATNR("207456");
		mock1.setEAN11("4050738074565");
		mock1.setLVORM("");
		mock1.setMAKTX("Kermes Maxim 25TK");
		mock1.setMATKL("2323");

		materials[0] = mock1;

		ZRETAIL_MAT_EXP_LINE mock2 = new ZRETAIL_MAT_EXP_LINE();
		mock2.setMATNR("209614");
		mock2.setEAN11("4050738096147");
		mock2.setLVORM("");
		mock2.setMAKTX("RonalDINIO seme, fertil");
		mock2.setMATKL("2505");
		materials[1] = mock2;

		return generateMaterialListDtos(materials);
	}

	/**
	 * MESSAGE and RECEIPT_DOCUMENT are holders owned by the caller, which the remote call fills
	 * in. Returns null when STATUS is not "ok", compared ignoring case.
	 */
	public ZRETAIL_SALE_ITEMS_LINE[] getSaleResponseFromSAP(List<Object> entryList, StringHolder MESSAGE, StringHolder RECEIPT_DOCUMENT) {
		String endpoint = "http://sap-erp.example:8033/sap/bc/srt/rfc/sap/zretail_sale_service/100/zretail_sale_service/100_binding";
		LOGGER.info("getSaleResponseFromSAP; endpoint:" + endpoint);

		StringBuilder sBuilder = new StringBuilder();
		StringHolder STATUS = new StringHolder();
		ZRETAIL_SALE_ITEMS_TTHolder SALE_ITEMS = new ZRETAIL_SALE_ITEMS_TTHolder();
		ZRETAIL_SALE_SERVICEProxy pr = new ZRETAIL_SALE_SERVICEProxy(endpoint);
		try {
			ZRETAIL_SALE_LINE[] RETAIL_DATA = generateSaleRequestForSAP(entryList);
			pr.ZRETAIL_SALE(RETAIL_DATA, MESSAGE, RECEIPT_DOCUMENT, SALE_ITEMS, STATUS);
			// Only an "ok" status lets the sale items through to the caller.
			if (!STATUS.value.equalsIgnoreCase("ok")) {
				return null;
			}

		} catch (RemoteException e) {
			AxisFault af = (AxisFault) e;
			sBuilder.append(af.getFaultActor() + "\r\n");
			sBuilder.append(af.getFaultCode());
			LOGGER.info("Neuspesna komunikacija sa SAPom. Error: " + sBuilder.toString());
		}
		// A RemoteException is only logged, so execution also reaches this point after a failed
		// call and returns whatever SALE_ITEMS.value holds.
		LOGGER.info("USPESNA METODA getSaleResponseFromSAP");
		return SALE_ITEMS.value;
	}

	// Builds one fixed sale line per entry; the entries' contents are not used.
	private ZRETAIL_SALE_LINE[] generateSaleRequestForSAP(List<Object> list) {
		int i = 0;
		// The array has exactly as many slots as the list has entries, so an empty list yields an
		// empty array.
		ZRETAIL_SALE_LINE[] RETAIL_DATA = new ZRETAIL_SALE_LINE[list.size()];
		for (Object o : list) {
			ZRETAIL_SALE_LINE line = new ZRETAIL_SALE_LINE();
			line.setITEM("0010");
			line.setEAN11("4050738356609");
			line.setZZLICHA("0453-KWS-20");
			line.setQUANTITY(new BigDecimal(2));
			line.setUOM("UN");

			RETAIL_DATA[i] = line;
			i++;
		}

		return RETAIL_DATA;
	}
}
