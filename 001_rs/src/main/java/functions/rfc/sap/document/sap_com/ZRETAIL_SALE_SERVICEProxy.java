/*
 * Gives callers the sale operation through a stub at their chosen endpoint. The constructor builds
 * it through the locator, and each call passes RETAIL_DATA and the four holders straight on, and
 * the response fills the holders.
 */
package functions.rfc.sap.document.sap_com;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_SALE_ITEMS_TTHolder;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;
import javax.xml.rpc.holders.StringHolder;

/**
 * Wraps the stub so callers can set the endpoint. The port stays null if creation failed, and
 * each call retries it.
 */
public class ZRETAIL_SALE_SERVICEProxy implements ZRETAIL_SALE_SERVICE_PortType {

	private String _endpoint = null;
	private ZRETAIL_SALE_SERVICE_PortType port = null;

	/**
	 * With a null endpoint the stub keeps the locator's built-in address.
	 */
	public ZRETAIL_SALE_SERVICEProxy(String endpoint) {
		_endpoint = endpoint;
		_init();
	}

	private void _init() {
		try {
			port = new ZRETAIL_SALE_SERVICE_ServiceLocator().get_BINDING();
			if (port != null && _endpoint != null) {
				((Stub) port)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
			}
		} catch (ServiceException serviceException) {
		}
	}

	@Override
	public void ZRETAIL_SALE(ZRETAIL_SALE_LINE[] RETAIL_DATA, StringHolder MESSAGE, StringHolder RECEIPT_DOCUMENT, ZRETAIL_SALE_ITEMS_TTHolder SALE_ITEMS, StringHolder STATUS) throws RemoteException {
		if (port == null) {
			_init();
		}
		// RETAIL_DATA is only sent, SALE_ITEMS is sent and then overwritten, and the other three
		// holders are only written.
		port.ZRETAIL_SALE(RETAIL_DATA, MESSAGE, RECEIPT_DOCUMENT, SALE_ITEMS, STATUS);
	}
}
