// Replacement of the suite's common library: the base of the suite's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
