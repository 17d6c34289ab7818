// Stand-in for the host platform's kd.bos.dataentity.entity.OrmLocaleValue (value of a multilingual field).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String text) {
        super(text);
    }
}
