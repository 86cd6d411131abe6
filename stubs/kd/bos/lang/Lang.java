/* Stand-in for the host platform's API: the language of the current user interface (the request's, set from the scenario's "lang"). */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.forLanguageTag(name().replace('_', '-'));
    }
}
