/*
 * Declares the JAX-RPC service for material export: its default binding address and lookups for
 * its port, either at that address or at a given URL.
 */
package functions.rfc.sap.document.sap_com.material;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ZRETAIL_MATERIAL_EXPORT_SERV_Service extends Service {

	String get_BINDINGAddress();

	ZRETAIL_MATERIAL_EXPORT_SERV_PortType get_BINDING() throws ServiceException;

	ZRETAIL_MATERIAL_EXPORT_SERV_PortType get_BINDING(URL portAddress) throws ServiceException;
}
