// Stand-in of the host platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
