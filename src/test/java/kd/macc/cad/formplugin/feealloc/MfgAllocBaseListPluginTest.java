/*
 * Tests the list behaviour shared by the allocation bill lists, using MfgAllocBaseListPlugin,
 * MfgBasicAllocListPlugin and MfgAuxProdAllocListPlugin. It covers voucher operations on
 * unconfirmed rows, column hiding by app, the production org filter in multi-factory accounts, the
 * checks run before unconfirm and allocation, and the allocation result messages.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.list;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgAllocBaseListPluginTest {
    /**
     * Columns that the plug-in may hide; under app sca only billno stays.
     */
    private static final String COLUMNS = "[\"billno\", \"projectnumber.number\", \"lot\", \"productgroup.name\"]";

    /**
     * The basic allocation list with MfgBasicAllocListPlugin in a single-factory account.
     */
    private static String basic(String data, String steps) {
        return scenario(base(false) + data, list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca", "[\"billno\"]"), steps);
    }

    @Test
    void voucherOperationsNeedConfirmedRows() {
        // Bill 800 has allocstatus B rather than the confirmed C, so previewing its voucher is
        // refused and the operation is cancelled.
        expect(scenario(base(false) + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", "") + "]",
                        list("cad_basicalloc", "MfgAllocBaseListPlugin", "sca", COLUMNS),
                        "[[\"select\", [800]], [\"click\", \"previewvoucher\"]]"),
                "tip: 操作失败，请选择已确认的单据。", "cancelled previewvoucher");
    }

    @Test
    void scaHidesProjectColumns() {
        expect(scenario(base(false), list("cad_basicalloc", "MfgAllocBaseListPlugin", "sca", COLUMNS), "[]"), "columns [billno]");
        // Under app aca every column is kept.
        expect(scenario(base(false), list("cad_basicalloc", "MfgAllocBaseListPlugin", "aca", COLUMNS), "[]"),
                "columns [billno, projectnumber.number, lot, productgroup.name]");
    }

    @Test
    void multiFactoryListShowsPermittedProductionOrgs() {
        String form = list("cad_basicalloc", "MfgAllocBaseListPlugin", "sca", "[]");
        // With full permission the manuorg filter holds org 300, which is reached through the org
        // relation, together with 0.
        expect(scenario(base(true), form, "[]"), "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; manuorg in (300,0)");
        // permOrgs limits the user to org 100, so production org 300 drops out and only 0 remains.
        expect(scenario("{\"user\": 1, \"org\": 100, \"permOrgs\": [100]}", base(true), form, "[]"),
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; manuorg = 0");
    }

    @Test
    void allocationParametersNeedAccountCurrentPeriodOpenOrgsAndCenters() {
        // A close record for production org 300, cost account 10 and the current period 202603.
        String closed = ", \"cad_closeaccount\": [{\"id\": 1, \"org\": {\"id\": 100}, \"manuorg\": {\"id\": 300},"
                + " \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202603}, \"isclose\": true}]";
        // Three refusals come in turn: the first because the current period is closed, the second
        // after a search on period 202602, which is not current, and the third after a search on
        // org 200 that gives no cost account.
        expect(scenario(base(true) + closed, list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca", "[]"),
                        "[[\"op\", \"op_unconfirm\"], [\"search\", {\"org.id\": \"100\", \"costaccount.id\": \"10\", \"period.id\": \"202602\"}],"
                                + " [\"op\", \"op_unconfirm\"], [\"search\", {\"org.id\": \"200\"}], [\"op\", \"op_unconfirm\"]]"),
                "tip: 生产组织（Factory 1）+成本账簿+当前期间已关账，不允许进行操作。",
                "tip: 操作失败，不允许对非当前期间数据进行操作。", "tip: 请填写“成本账簿”。");
        // Removing both center rows leaves org 100 with no mapping from cost centers to production
        // orgs, so the operation is cancelled.
        String noCenters = base(true).replace("\"entryentity\": [{\"costcenter\": {\"id\": 40}}, {\"costcenter\": {\"id\": 41}}]", "\"entryentity\": []");
        expect(scenario(noCenters, list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca", "[]"), "[[\"op\", \"op_unconfirm\"]]"),
                "tip: 当前核算组织下未维护“成本中心”与“生产组织”的对应关系。", "cancelled op_unconfirm");
        // Without currentperiod in the sysctrl entry, the current period cannot be read.
        String noPeriod = base(false).replace("\"currentperiod\": {\"id\": 202603}, ", "");
        expect(scenario(noPeriod, list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca", "[]"), "[[\"op\", \"op_unconfirm\"]]"),
                "tip: 当前期间获取失败。");
    }

    @Test
    void allocationResultShowsVerifyMessagesThenStatus() {
        // Bill 800 has one entry, bill 801 has none, and bill 802 is already confirmed.
        String bills = ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "A", ", \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 3}]")
                + "," + bill(801, "B2", 3, "A", "") + "," + bill(802, "B3", 3, "C", "") + "]";
        // Runs the allocation and then closes the allocResult page.
        String close = "[\"op\", \"allocation\"], [\"close\", \"allocResult\"]";
        // Selecting 800 and 801 gives the partial failure tip, 801 alone gives a full failure, and
        // 802 is refused as confirmed.
        expect(basic(bills, "[[\"select\", [800, 801]], " + close + ", [\"select\", [801]], " + close
                        + ", [\"select\", [802]], " + close + "]"),
                "tip: 分配完毕，有部分单据分配失败，详情请点击分配报告查询。", "error: 分配失败，请点击“分配报告”查看详情。",
                "error: 单据B3已确认，不允许分配。");
    }

    @Test
    void allocationNeedsFunctionPermissionOnTheOrg() {
        // deniedPerms withholds the one listed permission id, so allocation on the aux list is
        // refused.
        expect(scenario("{\"user\": 1, \"org\": 100, \"deniedPerms\": [\"80513208000000ac\"]}", base(false),
                        list("cad_auxprodalloc", "MfgAuxProdAllocListPlugin", "sca", "[]"), "[[\"op\", \"allocation\"]]"),
                "tip: 没有“辅助生产分配”的“分配”操作的功能权限。");
    }
}
