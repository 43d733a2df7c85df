package github.alexozekoski.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilitarios de caminhos e datas HTTP.
 */
public class PathUtil {

    /**
     * Remove as "/" do inicio e do fim do caminho; null vira "".
     *
     * @param path o caminho
     * @return o caminho sem as barras das pontas
     */
    public static String removeTab(String path) {
        if (path == null) {
            return "";
        }
        return path.replaceAll("^/+|/+$", "");
    }

    /**
     * Formata uma data HTTP em GMT, como "Tue, 15 Nov 1994 08:12:31 GMT".
     *
     * @param date a data
     * @return a data formatada
     */
    public static String dataGMT(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

}
