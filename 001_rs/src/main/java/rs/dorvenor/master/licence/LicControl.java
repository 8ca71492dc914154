/*
 * Keeps one license code per machine and client in a file under ./license, named by the control
 * code that LicLogic derives from the given number, the type byte and the host's hardware address.
 * Reading and writing both rebuild that name, so a changed number, type byte or network interface
 * points at a different file. The read methods hand the file contents to LicLogic for decoding.
 */
package rs.dorvenor.master.licence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import rs.dorvenor.master.licence.exception.LicenseNotValid;
import rs.dorvenor.master.licence.exception.MacAddressReadException;

public class LicControl {

    private static final String licFolder = "./license";

    /**
     * Reads license file and returns license code as string
     *
     * @param in
     * @param cc
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static String readLicenseFile(String in, byte cc) throws FileNotFoundException, IOException, MacAddressReadException, MacAddressReadException {
        String licCode = "";
        FileReader fr = null;
        try {
            File licFold = new File(licFolder);
            if (!licFold.exists()) {
                licFold.mkdir();
            }
            // A control code of "ERROR", from unparsable or zero input, still yields a file name,
            // ERROR.lic.
            String ctrlCode = LicLogic.getControlCode(in, cc);
            File f = new File(licFolder + File.separator + ctrlCode + ".lic");
            // An unreadable or absent license file is created empty, so a first run reads an empty
            // string, which LicLogic treats as invalid because its length is not 16.
            if (!f.canRead()) {
                f.createNewFile();
            }
            if (f.exists()) {
                fr = new FileReader(f);
            }
            int c;
            while ((c = fr.read()) > -1) {
                licCode += (char) c;
            }
            fr.close();
            return licCode;
        } catch (FileNotFoundException fnfex) {
            fnfex.printStackTrace();
            try {
                fr.close();
            } catch (Exception e) {
            }
            throw fnfex;
        } catch (IOException ioex) {
            try {
                fr.close();
            } catch (Exception e) {
            }
            throw ioex;
        }
    }

    /**
     * Gets validity od licence from file
     *
     * @param in
     * @param cc
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static Date getLicenseValidity(String in, byte cc) throws FileNotFoundException, IOException, LicenseNotValid, MacAddressReadException {
        // Returns null when the stored code is not 16 characters long or holds a character outside
        // the decode table.
        String licCode = readLicenseFile(in, cc);
        return LicLogic.getLicenseExpiration(licCode);
    }

    /**
     * Gets type of licence from file
     *
     * @param in
     * @param cc
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static int getLicenseType(String in, byte cc) throws FileNotFoundException, IOException, LicenseNotValid, MacAddressReadException {
        String licCode = readLicenseFile(in, cc);
        int licT = LicLogic.getLicenseType(licCode);
        return licT;
    }

    /**
     * Stores license code on file
     *
     * @param in
     * @param cc
     * @param data
     * @return
     */
    public static boolean storeLicenseData(String in, byte cc,
            String data) {
        // Becomes true only after the write, flush and close all succeed; any exception, including
        // a failed MAC lookup, is swallowed and gives false.
        boolean ret = false;
        FileWriter fw = null;
        try {
            File licFold = new File(licFolder);
            if (!licFold.exists()) {
                licFold.mkdir();
            }
            String ctrlCode = LicLogic.getControlCode(in, cc);
            File f = new File(licFolder, ctrlCode + ".lic");
            if (f.exists()) {
                f.delete();
            }
            fw = new FileWriter(f);
            fw.append(data);
            fw.flush();
            fw.close();
            ret = true;

        } catch (Exception e) {

            try {
                fw.close();
            } catch (Exception e1) {
            }
        }

        return ret;
    }
}
