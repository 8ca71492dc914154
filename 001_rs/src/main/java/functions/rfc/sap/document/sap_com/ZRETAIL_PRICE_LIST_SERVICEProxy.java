/*
 * Gives callers the price list operation through a stub at an address they choose. The constructor
 * builds the stub through the locator, and each call hands the two holders to it, so the response
 * replaces their values in place.
 */
package functions.rfc.sap.document.sap_com;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_PRICE_LIST_TTHolder;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;
import javax.xml.rpc.holders.StringHolder;

/**
 * Wraps the stub so callers can set the endpoint. The port stays null if creation failed, and
 * each call retries it.
 */
public class ZRETAIL_PRICE_LIST_SERVICEProxy implements ZRETAIL_PRICE_LIST_SERVICE_PortType {

	private String _endpoint = null;
	private ZRETAIL_PRICE_LIST_SERVICE_PortType port = null;

	/**
	 * A null endpoint keeps the locator's built-in address.
	 */
	public ZRETAIL_PRICE_LIST_SERVICEProxy(String endpoint) {
		_endpoint = endpoint;
		_init();
	}

	private void _init() {
		try {
			port = new ZRETAIL_PRICE_LIST_SERVICE_ServiceLocator().get_BINDING();
			// The endpoint property is set on the stub, so its later calls go to the address given
			// here.
			if (port != null && _endpoint != null) {
				((Stub) port)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
			}
		} catch (ServiceException serviceException) {
		}
	}

	@Override
	public void ZRETAIL_PRICE_LIST(StringHolder MESSAGE, ZRETAIL_PRICE_LIST_TTHolder PRICE_LIST) throws RemoteException {
		if (port == null) {
			_init();
		}
		port.ZRETAIL_PRICE_LIST(MESSAGE, PRICE_LIST);
	}
}
