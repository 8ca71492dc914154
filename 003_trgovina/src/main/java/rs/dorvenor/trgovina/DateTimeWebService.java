/*
 * Fetches a date and time payload wrapped in a JavaScript callback from a web endpoint, strips the
 * wrapper to get plain JSON, and builds a LocalDateTime from its numeric fields. main drives the
 * whole flow: readJsonFromUrl opens the stream and hands character collection to readAll, then
 * main parses the year, month, day, hours, minutes and seconds fields, reformats the value and
 * finally runs a Windows shell command that sets the clock to a fixed time.
 */
package rs.dorvenor.trgovina;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateTimeWebService {

    /**
     * Reads to the end one char at a time, since read() returns -1 only at end of stream, so an
     * empty source gives an empty string; the caller owns and closes the reader.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            // Removing the callback prefix and every occurrence of ");" turns a body like
            // mycallback({...}); into {...}, which JSONObject can parse; a body without the
            // wrapper passes through unchanged.
            String jsonText = readAll(rd).replace("mycallback(", "").replace(");", "");
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        JSONObject json = readJsonFromUrl("https://script.googleusercontent.com/macros/echo?user_content_key=YOUR_USER_CONTENT_KEY&lib=YOUR_LIB_ID");
        System.out.println(json.toString());
        System.out.println(json.get("fulldate"));
        // Each field goes through toString and parseInt, so it may arrive as a JSON number or a
        // numeric string; Month.of accepts only 1 to 12, and any out-of-range part throws
        // DateTimeException.
        LocalDateTime dateTime = LocalDateTime.of(Integer.parseInt(json.get("year").toString()), Month.of(Integer.parseInt(json.get("month").toString())), Integer.parseInt(json.get("day").toString()), Integer.parseInt(json.get("hours").toString()), Integer.parseInt(json.get("minutes").toString()), Integer.parseInt(json.get("seconds").toString()));
        System.out.println(dateTime.toString());

        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            // LocalDateTime.toString separates date and time with a T, so swapping it for a space
            // matches the space in the pattern.
            String value = dateTime.toString().replace("T", " ");
             Date date =  dateFormat.parse(value); 
            value=dateFormat.format(date);
            System.out.println(value);
             // Any failure in parsing or in launching the command is rethrown unchecked by the
             // catch below.
             Runtime.getRuntime().exec("cmd /C time 12:15:45");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
