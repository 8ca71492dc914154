/*
 * Encodes a client number, a type byte and part of the host's hardware address into a 16-character
 * control code, and decodes 16-character license codes back into a type, a MAC check and an expiry
 * time. Both directions pack 40-bit blocks into eight 5-bit characters through a 32-entry
 * character table and then permute the 16 characters by a position table; the encoder and decoder
 * use different tables. A license is accepted only when its four MAC bytes match bytes 2 to 5 of
 * the address that getMacAddress picks, and that address also feeds the control code, so both
 * depend on the same interface choice, remembered in config/bmnis.conf.
 */
package rs.dorvenor.master.licence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import rs.dorvenor.master.licence.exception.LicenseNotValid;
import rs.dorvenor.master.licence.exception.MacAddressReadException;

/**
 * Class containing alogorithm for decoding data from license string
 * 
 */
public class LicLogic {

    /**
     * Function to get expiration date of licence
     * 
     * @param in license code
     * @return
     * @throws rs.dorvenor.master.licence.exception.LicenseNotValid
     * @throws rs.dorvenor.master.licence.exception.MacAddressReadException
     */
    public static 
    Date getLicenseExpiration(String in) throws LicenseNotValid, MacAddressReadException {
        Date exp = new Date(0);
        // A wrong length gives null here, while getLicenseType throws LicenseNotValid for the same
        // input.
        if (in.length() != 16) {
            return null;
        }
        int[] posKey = {6, 4, 12, 0, 5, 14, 3, 13, 10, 2, 15, 8, 1, 11, 7, 9};
        char[] ina = new char[in.length()];
        char[] inb = in.toCharArray();

        // The character at position i moves to position posKey[i]; for example the first character
        // lands at index 6 and the second at index 4.
        for (int i = 0; i < in.length(); i++) {
            ina[posKey[i]] = inb[i];
        }

        in = new String(ina);
        List<Character> codeTable = Arrays.asList('1', '6', 'H', 'P', '9', 'Z', 'X', 'D', '7', '0', '8', 'B', 'F', 'L', 'M', '2', 'T', 'J', 'Y', 'N', 'S', 'W', 'K', 'R', 'U', 'E', 'V', '4', 'G', '3', 'C', 'A');
        byte[] out = new byte[5];
        long sum = 0;
        // Each of the first eight characters becomes its table index 0..31 and is shifted in five
        // bits at a time, giving a 40-bit value; a character absent from the table, such as any
        // lowercase letter, makes the whole code invalid.
        for (int i = 0; i < 8; i++) {
            int num = -1;
            char c = in.charAt(i);
            num = codeTable.indexOf(c);

            if (num == -1) {
                return null;
            }
            sum += num;
            if (i < 7) {
                sum = sum << 5;
            }
        }
        // Writes the 40 bits into five bytes most significant first: the lowest byte goes to
        // out[4], the highest to out[0].
        for (int i = 0; i < 5; i++) {
            byte b = (byte) (sum & 0xFF);

            out[Math.abs(i - 4)] = b;
            sum = sum >> 8;
        }
        byte[] bOut = new byte[10];
        bOut[0] = out[0];
        bOut[1] = out[1];
        bOut[2] = out[2];
        bOut[3] = out[3];
        bOut[4] = out[4];

        out = new byte[5];
        sum = 0;
        // The second eight characters are decoded the same way and fill bytes 5 to 9.
        for (int i = 8; i < 16; i++) {
            int num = -1;
            char c = in.charAt(i);
            num = codeTable.indexOf(c);

            if (num == -1) {
                return null;
            }
            sum += num;
            if (i < 15) {
                sum = sum << 5;
            }
        }
        for (int i = 0; i < 5; i++) {
            byte b = (byte) (sum & 0xFF);

            out[Math.abs(i - 4)] = b;
            sum = sum >> 8;
        }
        bOut[5] = out[0];
        bOut[6] = out[1];
        bOut[7] = out[2];
        bOut[8] = out[3];
        bOut[9] = out[4];

        // Decoded layout: byte 0 is the type, bytes 1 to 5 the expiry offset, bytes 6 to 9 the MAC
        // check.
        byte[] date = new byte[5];
        byte[] macControl = new byte[4];
        date[0] = bOut[1];
        date[1] = bOut[2];
        date[2] = bOut[3];
        date[3] = bOut[4];
        date[4] = bOut[5];

        macControl[0] = bOut[6];
        macControl[1] = bOut[7];
        macControl[2] = bOut[8];
        macControl[3] = bOut[9];

        byte[] mac = getMacAddress();
        if(mac==null) throw new MacAddressReadException();
        byte[] macControlCheck = new byte[]{1,2,3,4};
        if (mac!=null) {
            macControlCheck[0] = mac[2];
            macControlCheck[1] = mac[3];
            macControlCheck[2] = mac[4];
            macControlCheck[3] = mac[5];
        }
        // The MAC check must pass before any date is returned; a mismatch on any of the four bytes
        // throws LicenseNotValid.
        for (int i = 0; i < macControlCheck.length; i++) {
            byte b=macControlCheck[i];
            byte b2=macControl[i];
            if (b!=b2) {
                throw new LicenseNotValid("");
            }

        }

        // Joins the five date bytes big-endian as unsigned values; for example bytes {0,0,0,1,2}
        // give 1*256+2 = 258.
        long check = 0;
        for (int i = 0; i < date.length; i++) {
            byte b = date[i];
            check += (b & 0xFF);
            if (i < date.length - 1) {
                check = check << 8;
            }
        }
       
        long reference = 1280586190587L;
        // Date.setTime takes milliseconds, so the offset counts milliseconds added to the fixed
        // base; an offset of 258 expires 258 ms after it.
        long validTo=check+reference;
        exp.setTime(validTo);
        return exp;
    }

    /**
     * Returns type of license.
     * 
     * @param in
     * @return
     * @throws rs.dorvenor.master.licence.exception.LicenseNotValid
     * @throws rs.dorvenor.master.licence.exception.MacAddressReadException
     */
    public static int getLicenseType(String in) throws LicenseNotValid, MacAddressReadException {
        int type=-1;
        if (in.length() != 16) {
            throw new LicenseNotValid("");
        }
        int[] posKey = {6, 4, 12, 0, 5, 14, 3, 13, 10, 2, 15, 8, 1, 11, 7, 9};
        char[] ina = new char[in.length()];
        char[] inb = in.toCharArray();

        for (int i = 0; i < in.length(); i++) {
            ina[posKey[i]] = inb[i];
        }

        in = new String(ina);
        List<Character> codeTable = Arrays.asList('1', '6', 'H', 'P', '9', 'Z', 'X', 'D', '7', '0', '8', 'B', 'F', 'L', 'M', '2', 'T', 'J', 'Y', 'N', 'S', 'W', 'K', 'R', 'U', 'E', 'V', '4', 'G', '3', 'C', 'A');
        byte[] out = new byte[5];
        long sum = 0;
        // Same decoding as in getLicenseExpiration, except that unknown characters throw
        // LicenseNotValid instead of returning null.
        for (int i = 0; i < 8; i++) {
            int num = -1;
            char c = in.charAt(i);
            num = codeTable.indexOf(c);

            if (num == -1) {
                throw new LicenseNotValid("");
            }
            sum += num;
            if (i < 7) {
                sum = sum << 5;
            }
        }
        for (int i = 0; i < 5; i++) {
            byte b = (byte) (sum & 0xFF);

            out[Math.abs(i - 4)] = b;
            sum = sum >> 8;
        }
        byte[] bOut = new byte[10];
        bOut[0] = out[0];
        bOut[1] = out[1];
        bOut[2] = out[2];
        bOut[3] = out[3];
        bOut[4] = out[4];

        out = new byte[5];
        sum = 0;
        for (int i = 8; i < 16; i++) {
            int num = -1;
            char c = in.charAt(i);
            num = codeTable.indexOf(c);

            if (num == -1) {
                throw new LicenseNotValid("");
            }
            sum += num;
            if (i < 15) {
                sum = sum << 5;
            }
        }
        for (int i = 0; i < 5; i++) {
            byte b = (byte) (sum & 0xFF);

            out[Math.abs(i - 4)] = b;
            sum = sum >> 8;
        }
        bOut[5] = out[0];
        bOut[6] = out[1];
        bOut[7] = out[2];
        bOut[8] = out[3];
        bOut[9] = out[4];

        byte ctrl=bOut[0];
        byte[] date = new byte[5];
        byte[] macControl = new byte[4];
        date[0] = bOut[1];
        date[1] = bOut[2];
        date[2] = bOut[3];
        date[3] = bOut[4];
        date[4] = bOut[5];

        macControl[0] = bOut[6];
        macControl[1] = bOut[7];
        macControl[2] = bOut[8];
        macControl[3] = bOut[9];

        byte[] mac = getMacAddress();
        if(mac==null) throw new MacAddressReadException();
        byte[] macControlCheck = new byte[]{1,2,3,4};
        if (mac!=null) {
            macControlCheck[0] = mac[2];
            macControlCheck[1] = mac[3];
            macControlCheck[2] = mac[4];
            macControlCheck[3] = mac[5];
        }
        // The type is returned only for a code whose MAC bytes match this host.
        for (int i = 0; i < macControlCheck.length; i++) {
            byte b=macControlCheck[i];
            byte b2=macControl[i];
            if (b!=b2) {
                throw new LicenseNotValid("");
            }

        }

        long check = 0;
        for (int i = 0; i < date.length; i++) {
            byte b = date[i];
            check += (b & 0xFF);
            if (i < date.length - 1) {
                check = check << 8;
            }
        }
        // The type is byte 0 read as unsigned, 0..255; for example a stored byte of -1 yields 255.
        type=ctrl&0xFF;
        
        return type;
    }

    /**
     * Picks a six-byte hardware address in this order: the interface named on the first line of
     * config/bmnis.conf, then the interface bound to the local host address, then the first
     * interface with a six-byte address, and finally a fixed six-byte value. mac stays as it was
     * when UnknownHostException or SocketException is caught, which is how callers can see null.
     */
    private static byte[] getMacAddress() {

        byte[] mac = null;
        try {
            NetworkInterface nic=null;
            File bmnis=new File(System.getProperty("user.dir")+"/config","bmnis.conf");
            if (bmnis.exists()) {
                try{
                    FileReader fr=new FileReader(bmnis);
                    BufferedReader bfr=new BufferedReader(fr);
                    String nicName= bfr.readLine();
                    nic=NetworkInterface.getByName(nicName);
                    if (nic!=null) {
                        mac = nic.getHardwareAddress();
                    }
                    bfr.close();
                    fr.close();
                }catch(Exception e){}
            }

            // getLocalHost runs even when the configured interface already gave a usable address,
            // so a lookup failure here still ends in the catch below, with mac kept from the file.
            InetAddress locIp = Inet4Address.getLocalHost();
            if (mac==null||mac.length!=6){
                nic=NetworkInterface.getByInetAddress(locIp);
                mac = nic.getHardwareAddress();
                if (mac==null||mac.length!=6){
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface ni = en.nextElement();
                        if (ni.getHardwareAddress() != null
                                && ni.getHardwareAddress().length == 6) {
                            mac = ni.getHardwareAddress();
                            nic=ni;
                            break;

                        }
                    }
                }
                // remember the chosen interface for the next lookup
                try{
                    // The parent folder is created before the file so the write works on a first
                    // run; an IOException is only logged and the address is still returned.
                    bmnis.delete();
                    bmnis.getParentFile().mkdirs();
                    bmnis.createNewFile();
                    FileWriter fw=new FileWriter(bmnis);
                    BufferedWriter bfw=new BufferedWriter(fw);
                    bfw.write(nic.getName());
                    bfw.flush();
                    bfw.close();
                    fw.close();
                }catch(IOException ex){
                    Logger.getLogger(LicLogic.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (mac == null||mac.length!=6) {
                mac = new byte[]{0, 0, 1, 2, 3, 4};
                
            }
        } catch (UnknownHostException | SocketException e) {
        }
        return mac;
    }

    /**
     * Finctions to get controll code
     * 
     * @param in PIB of client
     * @param cc licence type
     * @return
     * @throws rs.dorvenor.master.licence.exception.MacAddressReadException
     */
    public static String getControlCode(String in,
            byte cc) throws MacAddressReadException {
        String out = "";
        byte[] mac = null;
        byte[] macControl = new byte[]{1,2,3,4};
        mac = getMacAddress();
        if(mac==null) throw new MacAddressReadException();

        
        macControl[0] = mac[2];
        macControl[1] = mac[3];
        macControl[2] = mac[4];
        macControl[3] = mac[5];

        

        // The input is trimmed and parsed as a long; text that fails to parse leaves 0, which
        // produces "ERROR".
        long value = 0;
        try {
            value = Long.parseLong(in.trim());
        } catch (Exception e) {
        }
        // mask is 0xFFFFFFFFFF, so value is reduced modulo 2^40 to fit five bytes; any multiple of
        // 2^40 also yields "ERROR".
        long mask = 0;
        int count = 5;

        for (int i = 0; i < count; i++) {
            mask += 0xFFL << (i * 8);
        }
        value = value % (mask + 1);
        if (value == 0) {
            return "ERROR";
        }
        Long.bitCount(value);
        byte[] vat = new byte[count];
        for (int i = 0; i < count; i++) {
            vat[i] = 0;
        }
        // Stores the five low bytes big-endian: for input "  123 " vat becomes {0,0,0,0,123}.
        for (int i = 0; i < count; i++) {
            vat[Math.abs(i - (count - 1))] = (byte) (value & 0xFF);
            value = value >> 8;

        }
        
        // Ten bytes: the type byte, MAC bytes 2 to 5, then the five number bytes, encoded below as
        // two 40-bit halves.
        byte[] sum = new byte[10];
        sum[0] = cc;

        sum[1] = macControl[0];
        sum[2] = macControl[1];
        sum[3] = macControl[2];
        sum[4] = macControl[3];


        sum[5] = vat[0];
        sum[6] = vat[1];
        sum[7] = vat[2];
        sum[8] = vat[3];
        sum[9] = vat[4];

        char[] codeTable = {'L', '9', 'U', '3', 'F', '4', 'J', 'N', 'P', 'B', 'Y', '2', 'H', 'D', 'K', 'M', 'S', 'C', '7', 'T', 'X', 'Z', 'V', '8', 'R', 'G', '1', '6', 'E', '0', 'A', 'W'};
        long sumL = 0;
        int[] iis=new int[5];
        // Packs sum[0..4] big-endian into a 40-bit value; the last byte is not shifted so the
        // value keeps exactly 40 bits.
        for (int i = 0; i < 5;i++) {
            byte b = sum[i];
            iis[i] =b&0xFF;
            sumL += (b & 0xFF);

            sumL = sumL << (i < 4 ? 8 : 0);
        }
        
        long ttSum = sumL;
        int[] pp = new int[8];

        // split 40 bits into eight 5-bit code table indexes
        for (int i = 0; i < 8; i++) {
            // Takes the lowest five bits each round and fills pp from the end, so pp[0] holds the
            // top bits; for example a 40-bit value of 33 gives pp = {0,0,0,0,0,0,1,1}.
            int code = (int) (ttSum % 32);
            ttSum = ttSum >> 5;
            pp[Math.abs(i - 7)] = code;



        }

        for (int i : pp) {
            out += codeTable[i];
        }

        sumL = 0;
        // The second half repeats the packing for sum[5..9], appending eight more characters for
        // 16 in all.
        for (int i = 5; i < 10; i++) {
            byte b = sum[i];

            sumL += (b & 0xFF);

            sumL = sumL << (i < 9 ? 8 : 0);
        }
        ttSum = sumL;
        pp = new int[8];

        for (int i = 0; i < 8; i++) {
            int code = (int) (ttSum % 32);
            ttSum = ttSum >> 5;
            pp[Math.abs(i - 7)] = code;



        }

        for (int i : pp) {
            out += codeTable[i];
        }
        int[] posKey = {14, 11, 9, 1, 6, 8, 13, 0, 3, 7, 12, 10, 2, 15, 4, 5};
        char[] outa = new char[out.length()];
        char[] outb = out.toCharArray();

        // Character i moves to position posKey[i], so the first encoded character ends at index
        // 14.
        for (int i = 0; i < out.length(); i++) {
            outa[posKey[i]] = outb[i];
        }

        out = new String(outa);



        return out;

    }
}
