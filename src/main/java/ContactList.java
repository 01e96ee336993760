/**
 * The store's phone-number helper. The store never enters a mode that lists contacts, so no
 * phone book is read: a new list is empty and idle. state 1 would mean a request is running,
 * 3 that contacts are unavailable.
 */
public final class ContactList {
    public static int state;
    public static int count;
    /**
     * Rows of name and number.
     */
    public static String[][] entries;

    /**
     * Resets the shared static fields, so each new instance starts empty and idle whatever came
     * before.
     */
    public ContactList() {
        state = 0;
        count = 0;
        entries = new String[0][2];
    }

    public static void cancel() {
        // Returns to idle without touching entries or count.
        state = 0;
    }

    /**
     * The number as a URL parameter value: letters, digits and "-._~" stay, every other byte
     * becomes %XX, so "+44 1" gives "%2B44%201".
     */
    public static String encode(String number) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Only unreserved URL characters stay; every other char becomes three characters with
            // upper-case hex digits.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-._~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }
}
