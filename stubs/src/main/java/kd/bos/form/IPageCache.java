// Stand-in for the host's kd.bos.form.IPageCache: string values kept for the lifetime of a page.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);
}
