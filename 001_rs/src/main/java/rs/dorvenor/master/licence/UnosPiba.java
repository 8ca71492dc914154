package rs.dorvenor.master.licence;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class UnosPiba {
    private String pib=null;
    private String pibPrefix=null;
    
    /**
     * Scans the stored PIB from the end: the trailing digits become pib, and from the first
     * non-digit onward everything, digits included, goes to the prefix. For example, "1A23" gives
     * pib "23" and prefix "1A".
     */
    public UnosPiba(Connection connection){
        List<Character> dList=Arrays.asList('0','1','2','3','4','5','6','7','8','9');
        String temp= rs.dorvenor.master.dal.Object.get(connection).getPIB();
        String pib="";
        String pref="";
        char[] cc=temp.toCharArray();
        ArrayUtils.reverse(cc);
        boolean prefix=false;
        for (char c : cc) {
            if (prefix) {
                pref=c+pref;
            }else
            if (dList.contains(c)) {
                pib=c+pib;
            }
            else{
                pref=c+pref;
                prefix=true;
            }
        }
        this.pib=pib;
        pibPrefix=pref;
    }
    
    /**
     * Returns the trailing digits of the PIB, without any prefix
     * @return
     */
    public String getPib(){
        return pib;
    }
    
    /**
     * Returns the part in front of the trailing PIB digits (EN for example)
     * @return
     */
    public String getPibPrefix(){
        return pibPrefix;
    }
}
