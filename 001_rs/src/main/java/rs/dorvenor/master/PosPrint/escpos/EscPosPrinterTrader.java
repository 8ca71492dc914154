/*
 * Deprecated subclass that sets fixed Trader tables without a server name: Latin 32/cp852,
 * Cyrillic 36/cp855; every model check stays false.
 */
package rs.dorvenor.master.PosPrint.escpos;

import com.github.anastaciocintra.escpos.EscPos;

@Deprecated
public class EscPosPrinterTrader extends EscPosPrinterStandard {

    public EscPosPrinterTrader(EscPos escPos) {
        super(escPos);
        this.setLatinCodePage(32);
        this.setLatinCharsetName("cp852");
        this.setCyrCodePage(36);
        this.setCyrCharsetName("cp855");
    }
}
