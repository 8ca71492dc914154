package rs.dorvenor.master.licence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to get data on distributor of this program : conatains contact details
 * and some info about license
 * 
 */
public class Distributor {

    /**
     * Relative path, so it resolves against the working directory rather than the install
     * location.
     */
    private static final String filePath = "./config/distributor.xml";
    private static final String nameKey = "NAME";
    private static final String telKey = "TEL";
    private static final String licInline1Key = "LINE1";
    private static final String licInline2Key = "LINE2";
    private static final String licInline3Key = "LINE3";
    private static final String licInline4Key = "LINE4";
    private static final String licInline5Key = "LINE5";
    private static final String licInline6Key = "LINE6";
    private static final String licInline7Key = "LINE7";
    private static final String licInline8Key = "LINE8";
    private static final String licInfoKey = "LICINFO";
    private static final String licKeyKey = "LICKEY";
    private static final Properties distributorData;

    static {
        Properties prop = new Properties();

        prop.setProperty(nameKey, "Example Distributor");
        prop.setProperty(telKey, "+000000000000");
        prop.setProperty(licInline1Key, "Nije pronadjena validna licenca!");
        prop.setProperty(licInline2Key, "Obratite se vašem distributeru-prodavcu");
        prop.setProperty(licInline3Key, "čije podatke ćete naći ispod");
        prop.setProperty(licInfoKey, "Vaš kontrolni kod je:");
        prop.setProperty(licKeyKey, "Unesite kod licence:");
        // Defaults go into a backing Properties, so keys missing from the file still fall back to
        // them; LINE4 to LINE8 have no default and return null unless the file sets them.
        distributorData = new Properties(prop);
        try {
            File distF = new File(filePath);
            // A missing or unreadable file is not an error; the built-in defaults simply stay in
            // effect.
            if (distF.exists() && distF.isFile() && distF.canRead()) {
                FileInputStream fr = null;
                try {
                    fr = new FileInputStream(distF);
                    // The file must be in the XML format that storeToXML writes (see main); any
                    // load failure is swallowed and the defaults remain.
                    distributorData.loadFromXML(fr);
                    fr.close();
                } catch (Exception e) {
                    try {
                        fr.close();
                    } catch (Exception e1) {
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns name by which distributor identifyes himself
     * 
     * @return
     */
    public static String getName() {
        return distributorData.getProperty(nameKey);
    }

    /**
     * Returns telephone of distributor
     * 
     * @return
     */
    public static String getTelephone() {
        return distributorData.getProperty(telKey);
    }

    /**
     * Returns line number 1 of the license message
     * 
     * @return
     */
    public static String getLine1() {
        return distributorData.getProperty(licInline1Key);
    }

    /**
     * Returns line number 2 of the license message
     * 
     * @return
     */
    public static String getLine2() {
        return distributorData.getProperty(licInline2Key);
    }

    /**
     * Returns line number 3 of the license message
     * 
     * @return
     */
    public static String getLine3() {
        return distributorData.getProperty(licInline3Key);
    }

    /**
     * Returns line number 4 of the license message
     * 
     * @return
     */
    public static String getLine4() {
        return distributorData.getProperty(licInline4Key);
    }

    /**
     * Returns line number 5 of the license message
     * 
     * @return
     */
    public static String getLine5() {
        return distributorData.getProperty(licInline5Key);
    }

    /**
     * Returns line number 6 of the license message
     * 
     * @return
     */
    public static String getLine6() {
        return distributorData.getProperty(licInline6Key);
    }

    /**
     * Returns line number 7 of the license message
     * 
     * @return
     */
    public static String getLine7() {
        return distributorData.getProperty(licInline7Key);
    }

    /**
     * Returns line number 8 of the license message
     * 
     * @return
     */
    public static String getLine8() {
        return distributorData.getProperty(licInline8Key);
    }

    public static String getLicInfo() {
        return distributorData.getProperty(licInfoKey);
    }

    public static String getLicKey() {
        return distributorData.getProperty(licKeyKey);
    }

    /**
     * Utill method to generate original data whit defult values that can be
     * changed inside file
     * 
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Creates the file, or truncates it if it exists, at filePath relative to the working
        // directory; it fails if the config folder does not exist.
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            distributorData.storeToXML(fos, "");

        } catch (FileNotFoundException ex) {
            Logger.getLogger(Distributor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Distributor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Logger.getLogger(Distributor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

}
