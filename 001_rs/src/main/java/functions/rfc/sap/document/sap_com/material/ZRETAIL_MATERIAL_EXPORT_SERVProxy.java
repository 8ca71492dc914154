/*
 * Wraps the material export port so callers can set an endpoint and call the export without
 * handling the service locator. Each constructor builds the port through the locator. The port
 * getter and the export call both rebuild the port when it is still null. setEndpoint pushes a new
 * address onto the port's stub properties.
 */
package functions.rfc.sap.document.sap_com.material;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_MAT_EXP_TTHolder;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;
import javax.xml.rpc.holders.StringHolder;

public class ZRETAIL_MATERIAL_EXPORT_SERVProxy implements ZRETAIL_MATERIAL_EXPORT_SERV_PortType {

	private String _endpoint = null;
	private ZRETAIL_MATERIAL_EXPORT_SERV_PortType zRETAIL_MATERIAL_EXPORT_SERV_PortType = null;

	public ZRETAIL_MATERIAL_EXPORT_SERVProxy() {
		_initZRETAIL_MATERIAL_EXPORT_SERVProxy();
	}

	public ZRETAIL_MATERIAL_EXPORT_SERVProxy(String endpoint) {
		_endpoint = endpoint;
		_initZRETAIL_MATERIAL_EXPORT_SERVProxy();
	}

	private void _initZRETAIL_MATERIAL_EXPORT_SERVProxy() {
		// A ServiceException here is swallowed and leaves the port null, so later calls retry the
		// build. The locator may also return null, in which case the endpoint is neither set nor
		// read.
		try {
			zRETAIL_MATERIAL_EXPORT_SERV_PortType = (new ZRETAIL_MATERIAL_EXPORT_SERV_ServiceLocator()).get_BINDING();
			if (zRETAIL_MATERIAL_EXPORT_SERV_PortType != null) {
				if (_endpoint != null) {
					((Stub) zRETAIL_MATERIAL_EXPORT_SERV_PortType)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
				} else {
					// Without an explicit endpoint, the address the stub already carries is read
					// back so that getEndpoint reports it.
					_endpoint = (String) ((Stub) zRETAIL_MATERIAL_EXPORT_SERV_PortType)._getProperty("javax.xml.rpc.service.endpoint.address");
				}
			}

		} catch (ServiceException serviceException) {
		}
	}

	public String getEndpoint() {
		return _endpoint;
	}

	/**
	 * Stores the address even when no port exists yet; a later build then applies it to the new
	 * stub.
	 */
	public void setEndpoint(String endpoint) {
		_endpoint = endpoint;
		if (zRETAIL_MATERIAL_EXPORT_SERV_PortType != null) {
			((Stub) zRETAIL_MATERIAL_EXPORT_SERV_PortType)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
		}

	}

	public ZRETAIL_MATERIAL_EXPORT_SERV_PortType getZRETAIL_MATERIAL_EXPORT_SERV_PortType() {
		if (zRETAIL_MATERIAL_EXPORT_SERV_PortType == null) {
			_initZRETAIL_MATERIAL_EXPORT_SERVProxy();
		}
		return zRETAIL_MATERIAL_EXPORT_SERV_PortType;
	}

	@Override
	public void ZRETAIL_MATERIAL_EXPORT(ZRETAIL_MAT_EXP_TTHolder MATERIALS, StringHolder MESSAGE) throws RemoteException {
		if (zRETAIL_MATERIAL_EXPORT_SERV_PortType == null) {
			_initZRETAIL_MATERIAL_EXPORT_SERVProxy();
		}
		zRETAIL_MATERIAL_EXPORT_SERV_PortType.ZRETAIL_MATERIAL_EXPORT(MATERIALS, MESSAGE);
	}

}
