/*
 * Writes voucher numbers back onto cost bills when vouchers are created, deleted, submitted or
 * renumbered. Each case updates the fvouchernum column of the bill's main table, whose name comes
 * from the entity metadata, through raw SQL on the cal route. Create looks up each voucher's
 * billno in gl_voucher by voucher id. Submit and AdjustBillno take the number carried on the
 * Voucher object, and Delete sets the column to a single space. validate acts only on Delete and
 * passes the bill-to-voucher ids to PeriodHelper to check the period.
 */
package kd.macc.cad.formplugin.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;

public class CadBillWriteBackVoucher extends AbstractDapWriteBackImpl {
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // The alias is the physical table name that the SQL statements below are built on.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);

        if (VoucherOperation.Create.equals(operation)) {
            List<Object[]> params = new ArrayList<>(16);
            // 单据对应的凭证id
            Set<Long> voucherIds=new HashSet<>(16);
            // 1.凭证id和对应凭证号的映射
            Map<Long, String> voucherAndNumber=new HashMap<>(16);

            // 提取单据对应凭证的id
            for (Map.Entry<Long, Voucher> billVoucher : billToVch.entrySet()) {
                // A set drops repeats when several bills point at the same voucher.
                voucherIds.add(billVoucher.getValue().getId());
            }

            // 根据凭证id查出对应的凭证编码
            QFilter qfvoucherId = new QFilter("id", "in", voucherIds);
            // A single query fetches the numbers for all vouchers instead of one query per bill.
            DynamicObjectCollection glVouchers = QueryServiceHelper.query("gl_voucher", "id,billno",
                    new QFilter[]{qfvoucherId});

            for(DynamicObject voucher : glVouchers){
                voucherAndNumber.put(voucher.getLong("id"),voucher.getString("billno"));
            }

            // 2.将单据和其对应的凭证编码批量写入数据库
            for (Map.Entry<Long, Voucher> longVoucherEntry : billToVch.entrySet()) {
                // Order follows the placeholders, number then bill id; a voucher id missing from
                // gl_voucher yields null here, which is written as is.
                params.add(new Object[]{
                        voucherAndNumber.get(longVoucherEntry.getValue().getId()),
                        longVoucherEntry.getKey()
                });
            }
            // Runs one update per bill in a single batch.
            DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set fvouchernum = ?  where fid = ? ", params);

        } else if (VoucherOperation.Delete.equals(operation)) {
            // Bill ids are inlined into the IN list, e.g. ids 101 and 102 become fid in (101,102).
            DB.execute(getDBRoute(), "update " + mt.getAlias() + " set fvouchernum = ' ' where fid in (" +
                    StringUtils.join(billToVch.keySet().toArray(),',') + ")");

        } else if (VoucherOperation.Submit.equals(operation)) {
            // No lookup is needed here because the Voucher already holds its number.
            List<Object[]> params = billToVch.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set fvouchernum = ?  where fid = ? ", params);

        }else if (VoucherOperation.AdjustBillno.equals(operation)){
            List<Object[]> params = billToVch.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        }
    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Every other operation returns null from validate.
        if (!VoucherOperation.Delete.equals(operation)) {
            return null;
        }

        // 删除凭证时校验凭证是否在当前期间
        Map<Long, Long> billToVchId = billToVch.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, y -> y.getValue().getId()));
        // PeriodHelper's map is returned unchanged as the result of the check.
        return PeriodHelper.voucherInCurrentPeriod(billEntityNumber, billToVchId);
    }

    @Override
    protected DBRoute getDBRoute() {
        // Every update in writeBack runs against this route, so the bill tables must live there.
        return DBRoute.of("cal");
    }

    @Override
    protected String getVchStatusField() {
        // This hook and the two status hooks below all return null and are not read anywhere in
        // this class.
        return null;
    }

    @Override
    protected Object getVchEnableStatus() {
        return null;
    }

    @Override
    protected Object getVchDisableStatus() {
        return null;
    }

}
