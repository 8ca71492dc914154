/*
 * Sends the sold lines to the sale operation and copies the four results into the caller's
 * holders. The static block describes the five parts once through the param helper, which the
 * price list stub also uses. Each call gets a Call from _BINDINGStubMaterial.createCall, which
 * maps the request line type, and then adds the mappings for the response item type before
 * invoking. Results are read back by part name through _BINDINGStubMaterial.out.
 */
package functions.rfc.sap.document.sap_com;

import static functions.rfc.sap.document.sap_com.material._BINDINGStubMaterial.NS;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_SALE_ITEMS_TTHolder;
import functions.rfc.sap.document.sap_com.material._BINDINGStubMaterial;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;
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

/**
 * Axis 1.4 stub for ZRETAIL_SALE (document/literal wrapped): sends the RETAIL_DATA table and
 * reads MESSAGE, RECEIPT_DOCUMENT, SALE_ITEMS and STATUS from the response.
 */
public class _BINDINGStubSale extends org.apache.axis.client.Stub implements ZRETAIL_SALE_SERVICE_PortType {

	private static final QName LINE = new QName(NS, "ZRETAIL_SALE_LINE");
	private static final QName TABLE = new QName(NS, "ZRETAIL_SALE_TT");
	/**
	 * Types of the response rows and table; createCall maps only one line type, so ZRETAIL_SALE
	 * registers these itself.
	 */
	private static final QName ITEMS_LINE = new QName(NS, "ZRETAIL_SALE_ITEMS_LINE");
	private static final QName ITEMS_TABLE = new QName(NS, "ZRETAIL_SALE_ITEMS_TT");
	private static final OperationDesc operation = new OperationDesc();

	static {
		operation.setName("ZRETAIL_SALE");
		// Declaration order matters: the IN and INOUT parts, RETAIL_DATA and then SALE_ITEMS, set
		// the order of the invoke arguments.
		operation.addParameter(param("RETAIL_DATA", ParameterDesc.IN, TABLE, ZRETAIL_SALE_LINE[].class));
		operation.addParameter(param("MESSAGE", ParameterDesc.OUT, XMLType.XSD_STRING, String.class));
		operation.addParameter(param("RECEIPT_DOCUMENT", ParameterDesc.OUT, XMLType.XSD_STRING, String.class));
		operation.addParameter(param("SALE_ITEMS", ParameterDesc.INOUT, ITEMS_TABLE, ZRETAIL_SALE_ITEMS_LINE[].class));
		operation.addParameter(param("STATUS", ParameterDesc.OUT, XMLType.XSD_STRING, String.class));
		operation.setReturnType(XMLType.AXIS_VOID);
		operation.setStyle(Style.WRAPPED);
		operation.setUse(Use.LITERAL);
	}

	/** An unqualified optional part; tables carry their rows as item elements. */
	static ParameterDesc param(String name, byte mode, QName type, Class<?> cls) {
		// The two false flags place the part in the SOAP body, not in a header, for both request
		// and response.
		ParameterDesc param = new ParameterDesc(new QName("", name), mode, type, cls, false, false);
		if (cls.isArray()) {
			// Array parts write each row as an unqualified item element, so RETAIL_DATA with two
			// lines gives two item children.
			param.setItemQName(new QName("", "item"));
		}
		// The part may be left out of the message when it has no value.
		param.setOmittable(true);
		return param;
	}

	public _BINDINGStubSale(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		// The locator passed in becomes the stub's service; without one a new Axis Service is
		// made.
		super.service = service == null ? new Service() : service;
		((Service) super.service).setTypeMappingVersion("1.2");
		super.cachedEndpoint = endpointURL;
	}

	@Override
	public void ZRETAIL_SALE(ZRETAIL_SALE_LINE[] RETAIL_DATA, StringHolder MESSAGE, StringHolder RECEIPT_DOCUMENT, ZRETAIL_SALE_ITEMS_TTHolder SALE_ITEMS, StringHolder STATUS) throws RemoteException {
		Call call = _BINDINGStubMaterial.createCall(this, cachedEndpoint, operation, "ZRETAIL_SALE_SERVICE", ZRETAIL_SALE_LINE.class, LINE, TABLE);
		// Bean mapping for each SALE_ITEMS row under its own XML type.
		call.registerTypeMapping(ZRETAIL_SALE_ITEMS_LINE.class, ITEMS_LINE, new BeanSerializerFactory(ZRETAIL_SALE_ITEMS_LINE.class, ITEMS_LINE), new BeanDeserializerFactory(ZRETAIL_SALE_ITEMS_LINE.class, ITEMS_LINE), false);
		// Array mapping for the returned table, with rows as unqualified item elements like the
		// request table.
		call.registerTypeMapping(ZRETAIL_SALE_ITEMS_LINE[].class, ITEMS_TABLE, new ArraySerializerFactory(ITEMS_LINE, new QName("", "item")), new ArrayDeserializerFactory(ITEMS_LINE), false);
		// MESSAGE, RECEIPT_DOCUMENT and STATUS are OUT only, so they take no argument.
		Object resp = call.invoke(new Object[] { RETAIL_DATA, SALE_ITEMS.value });
		if (resp instanceof RemoteException) {
			throw (RemoteException) resp;
		}
		// The holders are filled only after a successful invoke; a rethrown fault leaves them as
		// they were.
		MESSAGE.value = (String) _BINDINGStubMaterial.out(call, "MESSAGE", String.class);
		RECEIPT_DOCUMENT.value = (String) _BINDINGStubMaterial.out(call, "RECEIPT_DOCUMENT", String.class);
		SALE_ITEMS.value = (ZRETAIL_SALE_ITEMS_LINE[]) _BINDINGStubMaterial.out(call, "SALE_ITEMS", ZRETAIL_SALE_ITEMS_LINE[].class);
		STATUS.value = (String) _BINDINGStubMaterial.out(call, "STATUS", String.class);
	}
}
