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

    /** The text of a language; the stand-in keeps one language. */
    public void setItem(String lang, String value) {
        this.value = value;
    }

    public void setLocaleValue_zh_CN(String value) {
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
