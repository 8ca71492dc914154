/*
 * Builds the shared parameter map for Jasper reports. It supplies either a logo or a memorandum
 * image, chosen by the "company.memorandum.boolean" setting, plus the current object's address,
 * the company object and the controller.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.person.Address;

public class ReportMapModel {

	public static Map<String, Object> getReportMap(ScreensController controller){
		
		Map<String, Object> reportMap = new HashMap();
		
		//Logo and memorandum
		for(Images images : Images.getImagesList(controller)) {
			// parseBoolean is true only for "true" in any letter case; null or any other text
			// gives false, which means logo mode with memorandum set to null.
			if(!Boolean.parseBoolean((controller.getSettings().getActualByName("company.memorandum.boolean")))) {
				reportMap.put("memorandum", null);
				if(images.getName().equals("logo")) {
					try {
						reportMap.put("logo", ImageIO.read(images.getImage()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else {
					reportMap.put("logo", null);
				}
			}
			else {
				// In memorandum mode the loop stops once the memorandum image is read, and logo
				// stays null.
				if(images.getName().equals("memorandum")) {
					try {
						reportMap.put("memorandum", ImageIO.read(images.getImage()));
						reportMap.put("logo", null);
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					reportMap.put("memorandum", null);
				}
			}
		}
		reportMap.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		reportMap.put("companyObject", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		reportMap.put("controller", controller);
		return reportMap;
	}
	
}
