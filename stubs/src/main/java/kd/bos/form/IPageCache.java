// Stand-in of the host platform: texts a form keeps while it is open.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
