// Stand-in of the host platform: takes one value.
package kd.bos.dataentity;

public interface Consumer<T> {

    void accept(T t);
}
