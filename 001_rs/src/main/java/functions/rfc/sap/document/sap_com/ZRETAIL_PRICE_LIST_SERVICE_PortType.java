package functions.rfc.sap.document.sap_com;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_PRICE_LIST_TTHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

/**
 * Remote interface for the price list call; MESSAGE comes back, PRICE_LIST is an in-out holder.
 */
public interface ZRETAIL_PRICE_LIST_SERVICE_PortType extends Remote {

	/**
	 * PRICE_LIST.value is sent as the request table and replaced by the table from the response.
	 */
	void ZRETAIL_PRICE_LIST(StringHolder MESSAGE, ZRETAIL_PRICE_LIST_TTHolder PRICE_LIST) throws RemoteException;
}
