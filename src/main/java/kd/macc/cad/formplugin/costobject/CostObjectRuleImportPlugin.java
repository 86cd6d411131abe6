/*
 * Validates one cost-object rule import row before it is written. The accountorg value is parsed
 * as JSON and its number must exist in bos_org, and a costcenter value, when present, must name an
 * existing bos_costcenter. Any failure, including an exception while parsing, returns false, and
 * the finally block logs the message and appends it to the import logs.
 */
package kd.macc.cad.formplugin.costobject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

public class CostObjectRuleImportPlugin implements IImportPlugin {
    private Log logger = LogFactory.getLog(CostObjectRuleImportPlugin.class);

    public CostObjectRuleImportPlugin() {
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String msg = null;
        try {

            // 判断核算组织
            HashMap<String, Object> acttOrgMap = (HashMap<String, Object>) JSONUtils.cast(data.get("accountorg").toString(), HashMap.class);
            QFilter acctFilter = new QFilter("number", "=", acttOrgMap.get("number"));
            if (!QueryServiceHelper.exists("bos_org", new QFilter[]{acctFilter})) {
                // 核算组织不存在。
                msg = ResManager.loadKDString("核算组织不存在。", "CostObjectRuleImportPlugin_0", "macc-cad-formplugin", new Object[0]);
                return false;
            }

            // 判断成本中心
            if (data.get("costcenter") == null) {
                // The cost center is optional: a row without it passes once the org is found.
                return true;
            }
            HashMap<String, Object> costCenterMap = (HashMap<String, Object>) JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
            QFilter costCenterFilter = new QFilter("number", "=", costCenterMap.get("number"));
            if (QueryServiceHelper.exists("bos_costcenter", new QFilter[]{costCenterFilter})) {
                return true;
            }
            // 成本中心不存在。
            msg = ResManager.loadKDString("成本中心不存在。", "CostObjectRuleImportPlugin_1", "macc-cad-formplugin", new Object[0]);
            return false;
        } catch (Exception e) {
            // A null or empty exception message leaves nothing logged.
            msg = e.getMessage();
            return false;
        } finally {
            // The finally block runs on every return; success paths leave msg null, so only
            // failures are logged.
            if (StringUtils.isNotEmpty(msg)) {
                this.logger.error(msg);
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
                importlogs.add(log);
            }

        }
    }
}
