/*
 * Stand-in for the platform's LocaleString: one text for the current language.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> texts) {
        return new LocaleString(texts == null || texts.isEmpty() ? null : texts.values().iterator().next());
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
