/* Stand-in for the host platform's API: the base of a report form plug-in; the host asks it to verify a query before running it. */
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
