/*
 * Backs the modal payee dialog that the deduction bill opens from its payee label. It works as
 * the payer dialog does, returning the payee fields and the receiving bank address fields that
 * the bill's setPayeeInfo reads.
 */
package kd.tmc.ifm.formplugin.deduction;

/**
 * 收款人信息
 *
 */
public class DeductionPayeeEdit extends DeductionPayerEdit {

    @Override
    protected String[] getReturnFields() {
        return new String[] {"payee", "payeeaccountbank", "payeebank", "payeename", "payeebanknum", "payeebankname", "recaccbankname",
                "recbanknumber", "reccity", "reccountry", "recbankaddress", "recswiftcode", "recroutingnum", "recothercode", "recprovince"};
    }

}
