/*
 * Stand-in for the controller runtime's java.text.QuickDateFormat, which a standard JDK lacks. It
 * holds only the members the project calls and hands the work on to SimpleDateFormat; "fff" in a
 * pattern is the milliseconds.
 */
package java.text;

import java.util.Date;

public class QuickDateFormat {

    private static final QuickDateFormat DEFAULT = new QuickDateFormat("MM/dd/yy HH:mm:ss.fff");

    private final SimpleDateFormat _format;

    public QuickDateFormat(String pattern) {
        _format = new SimpleDateFormat(pattern.replace("fff", "SSS"));
    }

    public static QuickDateFormat getDefault() {
        return DEFAULT;
    }

    public String format() {
        return format(System.currentTimeMillis());
    }

    // SimpleDateFormat is not thread-safe and the project shares its formats between threads
    public synchronized String format(long time) {
        return _format.format(new Date(time));
    }
}
