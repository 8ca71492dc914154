/*
 * Calls the material export operation and also holds the Call setup and result reading that the
 * sale and price list stubs reuse. createCall builds a Call from a stub, an operation description
 * and one line type, registering bean and array mappings and the SOAP settings. The stub then
 * invokes it with the IN and INOUT values, and out pulls each result part from the Call by its
 * unqualified name and converts it for the holder.
 */
package functions.rfc.sap.document.sap_com.material;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_MAT_EXP_TTHolder;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;
import org.apache.axis.NoEndPointException;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * Axis 1.4 stub for ZRETAIL_MATERIAL_EXPORT (SOAP 1.1, document/literal wrapped, namespace
 * urn:sap-com:document:sap:rfc:functions, table rows as unqualified item elements). If the system
 * property sap.address is set (e.g. http://127.0.0.1:8033) it replaces scheme, host and port of
 * the endpoint, so the call can go to a local stand-in.
 */
public class _BINDINGStubMaterial extends org.apache.axis.client.Stub implements ZRETAIL_MATERIAL_EXPORT_SERV_PortType {

	/**
	 * Statically imported by the sale and price list stubs, so all three use this namespace for
	 * types, operation names and SOAPAction.
	 */
	public static final String NS = "urn:sap-com:document:sap:rfc:functions";
	private static final QName LINE = new QName(NS, "ZRETAIL_MAT_EXP_LINE");
	private static final QName TABLE = new QName(NS, "ZRETAIL_MAT_EXP_TT");
	private static final OperationDesc operation = new OperationDesc();

	static {
		operation.setName("ZRETAIL_MATERIAL_EXPORT");
		// INOUT: the caller's table is sent as item rows, and the returned table replaces it.
		ParameterDesc param = new ParameterDesc(new QName("", "MATERIALS"), ParameterDesc.INOUT, TABLE, ZRETAIL_MAT_EXP_LINE[].class, false, false);
		param.setItemQName(new QName("", "item"));
		param.setOmittable(true);
		operation.addParameter(param);
		// OUT only, so MESSAGE takes no argument in invoke.
		param = new ParameterDesc(new QName("", "MESSAGE"), ParameterDesc.OUT, XMLType.XSD_STRING, String.class, false, false);
		param.setOmittable(true);
		operation.addParameter(param);
		operation.setReturnType(XMLType.AXIS_VOID);
		operation.setStyle(Style.WRAPPED);
		operation.setUse(Use.LITERAL);
	}

	public _BINDINGStubMaterial(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.service = service == null ? new Service() : service;
		((Service) super.service).setTypeMappingVersion("1.2");
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * A call for the given operation of the given service with the stub's endpoint, port, timeout
	 * and the bean/array mappings of the table's line type; shared by the sale and price list stubs.
	 */
	public static Call createCall(org.apache.axis.client.Stub stub, URL endpoint, OperationDesc op, String service, Class<?> line, QName lineType, QName tableType) throws RemoteException {
		// Checked before anything else, so a stub with no address fails with NoEndPointException.
		if (endpoint == null) {
			throw new NoEndPointException();
		}
		try {
			Call call = stub._createCall();
			String address = System.getProperty("sap.address");
			// getFile keeps the endpoint's path and query, so the property needs only scheme, host
			// and port; without the property the endpoint is used as it is.
			call.setTargetEndpointAddress(address == null ? endpoint : new URL(address + endpoint.getFile()));
			if (stub.getPortName() != null) {
				call.setPortName(stub.getPortName());
			}
			// Zero means no timeout was set on the stub, and the Call keeps its default.
			if (stub.getTimeout() != 0) {
				call.setTimeout(stub.getTimeout());
			}
			// No SOAP encoding style, since the operation is literal.
			call.setEncodingStyle(null);
			call.registerTypeMapping(line, lineType, new BeanSerializerFactory(line, lineType), new BeanDeserializerFactory(line, lineType), false);
			// The array class is made by reflection from the line class, so ZRETAIL_SALE_LINE
			// gives ZRETAIL_SALE_LINE[] and one helper serves each table type.
			call.registerTypeMapping(java.lang.reflect.Array.newInstance(line, 0).getClass(), tableType, new ArraySerializerFactory(lineType, new QName("", "item")), new ArrayDeserializerFactory(lineType), false);
			call.setOperation(op);
			call.setUseSOAPAction(true);
			// For the sale stub this is the namespace followed by
			// :ZRETAIL_SALE_SERVICE:ZRETAIL_SALERequest.
			call.setSOAPActionURI(NS + ":" + service + ":" + op.getName() + "Request");
			// No xsi:type attributes and no multi-reference values, so each value is written
			// inline as plain literal XML.
			call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
			call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
			call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
			call.setOperationName(new QName(NS, op.getName()));
			return call;
		} catch (Exception e) {
			// Any setup failure, including a malformed sap.address value, becomes an AxisFault,
			// which is a RemoteException.
			throw new AxisFault("Failure trying to get the Call object", e);
		}
	}

	/** Output value of the given part, converted to the holder's type. */
	public static Object out(Call call, String part, Class<?> type) {
		Map<?, ?> output = call.getOutputParams();
		// Output parts are keyed by unqualified QName, matching the part names in the operation
		// description.
		return JavaUtils.convert(output.get(new QName("", part)), type);
	}

	@Override
	public void ZRETAIL_MATERIAL_EXPORT(ZRETAIL_MAT_EXP_TTHolder MATERIALS, StringHolder MESSAGE) throws RemoteException {
		Call call = createCall(this, cachedEndpoint, operation, "ZRETAIL_MATERIAL_EXPORT_SERV", ZRETAIL_MAT_EXP_LINE.class, LINE, TABLE);
		Object resp = call.invoke(new Object[] { MATERIALS.value });
		// A RemoteException returned as the result is rethrown before either holder changes.
		if (resp instanceof RemoteException) {
			throw (RemoteException) resp;
		}
		MATERIALS.value = (ZRETAIL_MAT_EXP_LINE[]) out(call, "MATERIALS", ZRETAIL_MAT_EXP_LINE[].class);
		MESSAGE.value = (String) out(call, "MESSAGE", String.class);
	}
}
