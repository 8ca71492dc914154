/*
 * Declares the one remote material export operation, which takes a holder of material export lines
 * and a message holder and may throw RemoteException.
 */
package functions.rfc.sap.document.sap_com.material;

import functions.rfc.sap.document.sap_com.holders.ZRETAIL_MAT_EXP_TTHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

public interface ZRETAIL_MATERIAL_EXPORT_SERV_PortType extends Remote {

	void ZRETAIL_MATERIAL_EXPORT(ZRETAIL_MAT_EXP_TTHolder MATERIALS, StringHolder MESSAGE) throws RemoteException;
}
