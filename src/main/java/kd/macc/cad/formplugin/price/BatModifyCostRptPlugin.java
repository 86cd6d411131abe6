/*
 * Backs the batch price modification result report by reading the id column of cad_batmodifyprice
 * for rows whose id equals 0, without using the report query parameters.
 */
package kd.macc.cad.formplugin.price;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量修改定额结果报告
 */
public class BatModifyCostRptPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // A one-element filter array of a fixed id condition; the report parameters and the second
        // argument are never consulted.
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", QCP.equals, 0L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_batmodifyprice",
                "id", filters, null);
        return dataSet;
    }
}
