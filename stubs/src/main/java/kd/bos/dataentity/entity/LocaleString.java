// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString (the stand-in keeps the
// default language's text only).
package kd.bos.dataentity.entity;

public class LocaleString {
    private String text;

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
