package functions.rfc.sap.document.sap_com;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * Service view that exposes the single "100_BINDING" port with its default address.
 */
public interface ZRETAIL_SALE_SERVICE_Service extends Service {

	String get_BINDINGAddress();

	ZRETAIL_SALE_SERVICE_PortType get_BINDING() throws ServiceException;

	/**
	 * Builds a port for the given address; the no-argument form uses get_BINDINGAddress().
	 */
	ZRETAIL_SALE_SERVICE_PortType get_BINDING(URL portAddress) throws ServiceException;
}
