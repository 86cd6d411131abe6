/* Stand-in for the host platform's API: the language of the current user interface. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        return zh_CN;
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.SIMPLIFIED_CHINESE;
    }
}
