// Stand-in of the host platform: the kinds of number formats a user has.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}
