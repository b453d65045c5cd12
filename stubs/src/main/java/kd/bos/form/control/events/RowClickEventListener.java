// Stand-in of the host platform: told when a row of a grid is clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
