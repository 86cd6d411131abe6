/* Stand-in for the host platform's API: a text in the user's language (one language here). */
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
