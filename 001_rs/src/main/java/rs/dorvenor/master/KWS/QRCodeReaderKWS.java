package rs.dorvenor.master.KWS;

public class QRCodeReaderKWS {
    public final String CODE_LENGTH_SPLITTER = "&";
    public final String SERIA_SPLITTER = "#";
    /**
     * Default split pattern matches an optional "(" with digits, then ")", such as "(10)". This
     * field is not final; a "#" in the code overrides it for that call only.
     */
    public String SPLITER_REGEX = "(\\([0-9]+)?[)]";
    public final String SPLITER_REGEX_TEST = "[,]";

    public String[] splitToCodeAndSeria(String code) {
       // When a "#" is present, this call splits on "#" instead of the default pattern.
       String splitRegex = SPLITER_REGEX;
       if(code.contains(SERIA_SPLITTER)) {
           splitRegex = SERIA_SPLITTER;
       }

       String [] codeAndSeria = code.split(splitRegex);

       // cut the seria so it starts four characters before the "K" (or before the "-" right in front of it)
        if(codeAndSeria.length > 1){
                String seria = codeAndSeria[1];
                int kIndex = seria.indexOf("K");
                int dashIndex = seria.indexOf("-");
                // When a "-" comes directly before the first "K", the cut starts four characters
                // before the "-". A missing "K", or fewer than four characters before the cut,
                // leaves the seria as read.
                if(kIndex < 4 || (dashIndex == kIndex-1 && dashIndex < 4)){
                    return codeAndSeria;
                }
                if(dashIndex == kIndex-1){
                    seria = seria.substring(dashIndex - 4);
                }else {
                    seria = seria.substring(kIndex - 4);
                }

            codeAndSeria[1] = seria;
        }
        return codeAndSeria;
    }

    private String replaceSplitter(String codeSeria) {
        if(codeSeria.contains("10")) {
            codeSeria = codeSeria.replace("(10)", SERIA_SPLITTER);
        }
        return codeSeria;
    }

    /**
     * Keeps only the part before "(11)".
     */
    private String reduceLengthOfCode(String code) {
        if(code.contains("(11)")){
            code = code.replace("(11)", CODE_LENGTH_SPLITTER);
            String[] splitted = code.split(CODE_LENGTH_SPLITTER);
            code = splitted[0];
        }
        return code;
    }

    public static void main(String[] args) {
	QRCodeReaderKWS kwsReader = new QRCodeReaderKWS();
        String[] codeSeria = kwsReader.splitToCodeAndSeria("4050738356609(10)19990453KWS-20(11)2021.10.14(01");
        for (String s : codeSeria){
            System.out.println(s);
        }
    }
}
