/*
 * Creates the stub for the material export service from a stored address and port name, and
 * answers the generic JAX-RPC service queries for its single port. get_BINDING() turns the address
 * into a URL and delegates to get_BINDING(URL), which builds the stub and names its port. getPort
 * reaches the same stub by interface or by qualified port name. The setters change the address and
 * the port name used by later lookups.
 */
package functions.rfc.sap.document.sap_com.material;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class ZRETAIL_MATERIAL_EXPORT_SERV_ServiceLocator extends Service implements ZRETAIL_MATERIAL_EXPORT_SERV_Service {

	public ZRETAIL_MATERIAL_EXPORT_SERV_ServiceLocator() {
	}

	public ZRETAIL_MATERIAL_EXPORT_SERV_ServiceLocator(EngineConfiguration config) {
		super(config);
	}

	public ZRETAIL_MATERIAL_EXPORT_SERV_ServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
		super(wsdlLoc, sName);
	}

	/**
	 * Default address for new stubs; set_BINDINGEndpointAddress and setEndpointAddress replace it.
	 */
	private String _BINDING_address = "http://sap-material.example:8031/sap/bc/srt/rfc/sap/zretail_material_export_serv/200/zretail_material_export_serv/200_binding";

	@Override
	public String get_BINDINGAddress() {
		return _BINDING_address;
	}

	/**
	 * Port name given to stubs built by get_BINDING and getPort(Class).
	 */
	private String _BINDINGWSDDServiceName = "200_BINDING";

	public String get_BINDINGWSDDServiceName() {
		return _BINDINGWSDDServiceName;
	}

	public void set_BINDINGWSDDServiceName(String name) {
		_BINDINGWSDDServiceName = name;
	}

	/**
	 * A malformed address surfaces as a ServiceException that wraps the MalformedURLException.
	 */
	@Override
	public ZRETAIL_MATERIAL_EXPORT_SERV_PortType get_BINDING() throws ServiceException {
		URL endpoint;
		try {
			endpoint = new URL(_BINDING_address);
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
		return get_BINDING(endpoint);
	}

	/**
	 * An AxisFault while constructing the stub yields null rather than an exception, so callers
	 * get null back.
	 */
	@Override
	public ZRETAIL_MATERIAL_EXPORT_SERV_PortType get_BINDING(URL portAddress) throws ServiceException {
		try {
			_BINDINGStubMaterial _stub = new _BINDINGStubMaterial(portAddress, this);
			_stub.setPortName(get_BINDINGWSDDServiceName());
			return _stub;
		} catch (AxisFault e) {
			return null;
		}
	}

	public void set_BINDINGEndpointAddress(String address) {
		_BINDING_address = address;
	}

	/**
	 * Builds a stub only when the requested interface is the export port type or a subtype of it.
	 * Any failure, including a null argument, is wrapped in ServiceException. Any other interface
	 * gets a ServiceException that names it.
	 */
	public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
		try {
			if (ZRETAIL_MATERIAL_EXPORT_SERV_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
				_BINDINGStubMaterial _stub = new _BINDINGStubMaterial(new URL(_BINDING_address), this);
				_stub.setPortName(get_BINDINGWSDDServiceName());
				return _stub;
			}
		} catch (Throwable t) {
			throw new ServiceException(t);
		}
		throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
	}

	/**
	 * A null name falls back to the interface lookup. The local part "200_BINDING" goes through
	 * get_BINDING, and any other name gets the interface stub renamed to that qualified name.
	 */
	public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
		if (portName == null) {
			return getPort(serviceEndpointInterface);
		}
		String inputPortName = portName.getLocalPart();
		if ("200_BINDING".equals(inputPortName)) {
			return get_BINDING();
		} else {
			Remote _stub = getPort(serviceEndpointInterface);
			((Stub) _stub).setPortName(portName);
			return _stub;
		}
	}

	public QName getServiceName() {
		return new QName("urn:sap-com:document:sap:rfc:functions", "ZRETAIL_MATERIAL_EXPORT_SERV");
	}

	/**
	 * Built on the first call to getPorts and reused afterwards; it holds the single qualified
	 * port name.
	 */
	private HashSet ports = null;

	public Iterator getPorts() {
		if (ports == null) {
			ports = new HashSet();
			ports.add(new QName("urn:sap-com:document:sap:rfc:functions", "200_BINDING"));
		}
		return ports.iterator();
	}

	/**
	 * Only the name "_BINDING" is accepted, and any other name raises ServiceException. The QName
	 * overload passes on just the local part.
	 */
	public void setEndpointAddress(String portName, String address) throws ServiceException {

		if ("_BINDING".equals(portName)) {
			set_BINDINGEndpointAddress(address);
		} else {
			throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
		}
	}

	public void setEndpointAddress(QName portName, String address) throws ServiceException {
		setEndpointAddress(portName.getLocalPart(), address);
	}
}
