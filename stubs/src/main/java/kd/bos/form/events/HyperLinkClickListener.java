// Stand-in of the host platform: told when a hyperlink cell of a grid is clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
