/*
 * Sends the price list request and copies the answer into the caller's holders. A static operation
 * description fixes the two parts, the shared createCall in _BINDINGStubMaterial builds a
 * configured Call for each invocation, and the shared out helper reads each result part by its
 * name.
 */
package functions.rfc.sap.document.sap_com;

import static functions.rfc.sap.document.sap_com.material._BINDINGStubMaterial.NS;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_PRICE_LIST_TTHolder;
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

/**
 * Axis 1.4 stub for ZRETAIL_PRICE_LIST (document/literal wrapped): reads MESSAGE and the
 * PRICE_LIST table from the response.
 */
public class _BINDINGStubPriceList extends org.apache.axis.client.Stub implements ZRETAIL_PRICE_LIST_SERVICE_PortType {

	private static final QName LINE = new QName(NS, "ZRETAIL_PRICE_LIST_LINE");
	private static final QName TABLE = new QName(NS, "ZRETAIL_PRICE_LIST_TT");
	/**
	 * Built once in the static block and shared by all instances and calls.
	 */
	private static final OperationDesc operation = new OperationDesc();

	static {
		operation.setName("ZRETAIL_PRICE_LIST");
		// MESSAGE is OUT only, so it is described here but takes no argument in invoke.
		operation.addParameter(_BINDINGStubSale.param("MESSAGE", ParameterDesc.OUT, XMLType.XSD_STRING, String.class));
		// INOUT: the caller's table goes out as item rows, and the returned table replaces it.
		operation.addParameter(_BINDINGStubSale.param("PRICE_LIST", ParameterDesc.INOUT, TABLE, ZRETAIL_PRICE_LIST_LINE[].class));
		operation.setReturnType(XMLType.AXIS_VOID);
		operation.setStyle(Style.WRAPPED);
		operation.setUse(Use.LITERAL);
	}

	public _BINDINGStubPriceList(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.service = service == null ? new Service() : service;
		((Service) super.service).setTypeMappingVersion("1.2");
		super.cachedEndpoint = endpointURL;
	}

	@Override
	public void ZRETAIL_PRICE_LIST(StringHolder MESSAGE, ZRETAIL_PRICE_LIST_TTHolder PRICE_LIST) throws RemoteException {
		// A new Call for each invocation, carrying the bean and array mappings for
		// ZRETAIL_PRICE_LIST_LINE and its table type.
		Call call = _BINDINGStubMaterial.createCall(this, cachedEndpoint, operation, "ZRETAIL_PRICE_LIST_SERVICE", ZRETAIL_PRICE_LIST_LINE.class, LINE, TABLE);
		// The argument array holds the IN and INOUT parts in declared order, which here is just
		// PRICE_LIST.
		Object resp = call.invoke(new Object[] { PRICE_LIST.value });
		// A RemoteException returned as the result is rethrown before either holder is touched.
		if (resp instanceof RemoteException) {
			throw (RemoteException) resp;
		}
		MESSAGE.value = (String) _BINDINGStubMaterial.out(call, "MESSAGE", String.class);
		PRICE_LIST.value = (ZRETAIL_PRICE_LIST_LINE[]) _BINDINGStubMaterial.out(call, "PRICE_LIST", ZRETAIL_PRICE_LIST_LINE[].class);
	}
}
