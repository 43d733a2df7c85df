/*
 * Controls stack-trace printing for four categories of exception with static flags, all off by
 * default. Each print method writes to standard error only when its own flag is set. The flags are
 * shared by the whole process, so enableAll and disableAll change behaviour for every caller at
 * once.
 */
package github.alexozekoski.http;

public class LogHttpServer {

    public static boolean showWarning = false;
    public static boolean showError = false;
    public static boolean showSocketError = false;
    public static boolean showHeaderError = false;

    public static void enableAll() {
        showWarning = true;
        showError = true;
        showSocketError = true;
        showHeaderError = true;
    }

    public static void disableAll() {
        showWarning = false;
        showError = false;
        showSocketError = false;
        showHeaderError = false;
    }

    public static void printError(Exception e) {
        if (showError) {
            e.printStackTrace();
        }
    }

    public static void printWarning(Exception e) {
        if (showWarning) {
            e.printStackTrace();
        }
    }

    public static void printSocketError(Exception e) {
        if (showSocketError) {
            e.printStackTrace();
        }
    }

    public static void printHeaderError(Exception e) {
        if (showHeaderError) {
            e.printStackTrace();
        }
    }

}
