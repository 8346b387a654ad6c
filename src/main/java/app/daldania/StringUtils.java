package app.daldania;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Groups the integer part with commas and keeps the typed decimal part as it is, so "1234.5"
     * gives "1,234.5" and "0." stays "0.".
     */
    public static String formatThousands(String plainNumber) {
        int dot = plainNumber.indexOf('.');
        String intPart = dot < 0 ? plainNumber : plainNumber.substring(0, dot);
        String rest = dot < 0 ? "" : plainNumber.substring(dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intPart.length(); i++) {
            if (i > 0 && (intPart.length() - i) % 3 == 0)
                sb.append(',');
            sb.append(intPart.charAt(i));
        }
        return sb.append(rest).toString();
    }

    public static boolean hasMoreThanTwoDecimals(String text, int maxDecimals) {
        if (text == null)
            return false;
        int dot = text.indexOf('.');
        return dot >= 0 && text.length() - dot - 1 > maxDecimals;
    }

    /**
     * A performance date for sorting. The "null" marker, an empty date and text that is not
     * dd/MM/yyyy all give 01/01/1900, the date the lists rank a missing one as.
     */
    public static Date parseDateOrOldest(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return parseDateOrOldest("01/01/1900");
        }
    }

    public static String encodeUrl(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
