package functions.rfc.sap.document.sap_com;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_SALE_ITEMS_TTHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

/**
 * Remote interface for the sale call: RETAIL_DATA goes in, SALE_ITEMS is in-out, MESSAGE,
 * RECEIPT_DOCUMENT and STATUS come back.
 */
public interface ZRETAIL_SALE_SERVICE_PortType extends Remote {

	/**
	 * RETAIL_DATA is only sent. SALE_ITEMS.value goes out with it and is replaced by the table
	 * from the response.
	 */
	void ZRETAIL_SALE(ZRETAIL_SALE_LINE[] RETAIL_DATA, StringHolder MESSAGE, StringHolder RECEIPT_DOCUMENT, ZRETAIL_SALE_ITEMS_TTHolder SALE_ITEMS, StringHolder STATUS) throws RemoteException;
}
