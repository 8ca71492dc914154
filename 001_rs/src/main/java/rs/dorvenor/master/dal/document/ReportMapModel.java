/*
 * Builds the parameter map for a printed report. It picks either a memorandum image or a logo from
 * the stored images according to the company.memorandum.boolean setting, then adds the address of
 * the controller's object and the company object.
 */
package rs.dorvenor.master.dal.document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.person.Address;

public class ReportMapModel {
	
	/**
     * Implementirana je metoda za ispis memoroandumu
     * @param controller Objekat <code>ScreenController</code> koji predstavlja trenutni kontroler aplikacije
     */
	public static Map<String, Object> getReportMap(ScreensController controller) 
	{
		Map<String, Object> map = new HashMap<>();
		
		for(Images image:Images.getImagesList(controller))
		{
			// With the setting off, memorandum stays null and the image named logo is decoded into
			// the logo entry; a failed read only prints the stack trace.
			if(!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean")))
			{
				map.put("memorandum", null);
				if(image.getName().equals("logo")) 
				{
					try {
						map.put("logo", (ImageIO.read(image.getImage())));
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// keep a logo already read from an earlier image
					map.putIfAbsent("logo", null);
				} 
			}
			else 
			{
				if(image.getName().equals("memorandum")) 
				{
					try {

						map.put("memorandum", (ImageIO.read(image.getImage())));
						map.put("logo", null);
						// Once a memorandum is read, the loop stops so later images cannot reset
						// it to null; if none is found, memorandum ends null and logo is never
						// set.
						break;
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				else 
				{
					map.put("memorandum", null);
				}
			}
		}
		
		map.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
		map.put("companyObject",  rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
		
		return map;
	}
}
