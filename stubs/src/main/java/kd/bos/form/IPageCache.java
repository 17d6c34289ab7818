// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
