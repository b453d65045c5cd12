/*
 * Runs a conversion from ifm_currentintbill to ifm_rectransbill outside the host. It seeds the
 * data store from a JSON file, runs the conversion with the conversion plugin, and prints the
 * filter condition, the chosen source bills and each generated bill. The print steps read the
 * condition and sources back from the same Conversion, so they depend on run having been called
 * first.
 */
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Conversion;
import kd.bos.standin.Store;
import kd.tmc.ifm.formplugin.convert.CurrentInt2RecTransConvertPlugin;

/**
 * 示例：存款结息单转收付款流转单。宿主的部分由替身完成：装入数据，执行转换，打印结果。
 */
public class ConvertExample {

    public static void main(String[] args) {
        // The first argument, if given, names the JSON file to seed; otherwise
        // convert-example.json is read.
        Store.seed(args.length > 0 ? args[0] : "convert-example.json");
        Conversion conversion = new Conversion();
        // The returned list holds the generated rectransbill objects, while the matched sources
        // stay on the Conversion for the loop below.
        List<DynamicObject> targets = conversion.run("ifm_currentintbill", "ifm_rectransbill", new CurrentInt2RecTransConvertPlugin());
        System.out.println("条件: " + conversion.getCondition().getCustFilterDesc());
        System.out.println("表达式: " + conversion.getCondition().getCustFilterExpression());
        System.out.println("选中的源单:");
        for (DynamicObject source : conversion.getSources()) {
            System.out.println("  " + source.getString("billno") + "  收款账号 " + source.getDynamicObject("payeeaccountbank").getString("bankaccountnumber"));
        }
        System.out.println("生成的收付款流转单:");
        for (DynamicObject target : targets) {
            System.out.println("  " + target.getString("billno")
                    + "  状态 " + target.getString("billstatus")
                    + "  收款账号 " + target.getDynamicObject("payeeaccountbank").getString("bankaccountnumber")
                    + "  结算组织 " + target.getDynamicObject("scorg").getString("name")
                    + "  收款单位 " + target.getDynamicObject("payeeorg").getString("name")
                    + "  收款银行 " + target.getDynamicObject("payeebank").getString("name"));
        }
    }
}
