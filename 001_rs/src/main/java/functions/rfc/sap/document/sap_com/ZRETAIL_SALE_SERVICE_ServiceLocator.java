/*
 * Creates the sale stub. The no-argument getter turns the built-in address into a URL and hands it
 * to the URL getter, which builds the stub on this locator and sets its port name.
 */
package functions.rfc.sap.document.sap_com;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;

/**
 * Axis locator that builds _BINDINGStubSale instances for the default or a given address.
 */
public class ZRETAIL_SALE_SERVICE_ServiceLocator extends Service implements ZRETAIL_SALE_SERVICE_Service {

	private String _BINDING_address = "http://sap-erp.example:8033/sap/bc/srt/rfc/sap/zretail_sale_service/100/zretail_sale_service/100_binding";

	@Override
	public String get_BINDINGAddress() {
		return _BINDING_address;
	}

	@Override
	public ZRETAIL_SALE_SERVICE_PortType get_BINDING() throws ServiceException {
		try {
			return get_BINDING(new URL(_BINDING_address));
		} catch (MalformedURLException e) {
			// A malformed built-in address is rethrown as a ServiceException.
			throw new ServiceException(e);
		}
	}

	@Override
	public ZRETAIL_SALE_SERVICE_PortType get_BINDING(URL portAddress) throws ServiceException {
		try {
			_BINDINGStubSale _stub = new _BINDINGStubSale(portAddress, this);
			// createCall in _BINDINGStubMaterial copies this port name onto every call the stub
			// makes.
			_stub.setPortName("100_BINDING");
			return _stub;
		} catch (AxisFault e) {
			// An AxisFault while building the stub gives null, not an exception.
			return null;
		}
	}

	public QName getServiceName() {
		return new QName("urn:sap-com:document:sap:rfc:functions", "ZRETAIL_SALE_SERVICE");
	}
}
