package kd.macc.cad.formplugin.sysparam;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log                logger                 = LogFactory.getLog(SysParamSettingEditPlugin.class);
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);//日志

	private void save() {
		
        TXHandle txHandle = TX.required();
        // Stays "flag" unless an exception reaches the catch block, and the log text in the
        // finally block uses it to choose success or failure.
        String message = "flag";
        try {
        	
        	String result = this.doCheck();
			if (!CadEmptyUtils.isEmpty(result)) {
				this.getView()
						.showErrorNotification(
								String.format(
										ResManager.loadKDString("保存失败：%s。", "SysParamSettingEditPlugin_39",
												"macc-cad-formplugin", new Object[0]),
										result));
				return;
			}

            // 进行恢复后重新计算检查值
            String qureyChange = CadBgParamUtils.getCadBgParamForString("checkkeycolchange","1");
            // The recovery check runs unless the background parameter checkkeycolchange is set to
            // something other than "1", which is its default.
            if ("1".equals(qureyChange)) {
            	String restoreCheckResStr = this.changeRecoveryParam();
				if (!CadEmptyUtils.isEmpty(restoreCheckResStr)) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("保存失败：%s。", "SysParamSettingEditPlugin_39", "macc-cad-formplugin", new Object[0]), 
							restoreCheckResStr));
					return;
				}
            }
			
            Map<Long, String> mapResult = checkSettingParams();
			// A null map means a notification has already been shown for a missing or duplicate
			// organization, so nothing is saved.
			if (mapResult == null) {
				return;
			}
			// All three saves run inside the same transaction, so a failure in any of them rolls
			// back all of them.
			saveAccountParams();
	        saveAccumulParams();
            saveSettingParams(mapResult);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SysParamSettingEditPlugin_49","macc-cad-formplugin", new Object[0]));  
        } catch (Exception e) {
            message = e.getMessage();
            txHandle.markRollback();
            // An exception with message "NotSetN" still rolls back, but shows no generic failure
            // notification and is not logged.
            if (!"NotSetN".equals(e.getMessage())) {
                getView().showErrorNotification(ResManager.loadKDString("保存失败。","SysParamSettingEditPlugin_50","macc-cad-formplugin", new Object[0]));
                logger.error("保存失败：" + e.getMessage());
            }
        } finally {
        	if (txHandle != null) {
        		txHandle.close();
        	}
        	// 日志写入
        	Object gotoConfrim = this.getPageCache().get("AConfrim");	         
            // The operation log is written only when the cache flag is "yes", and the flag is
            // reset first so it is written once per confirmation.
            if ("yes".equals(gotoConfrim)) {
            	getPageCache().put("AConfrim", "no");
            	try {
					String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14","macc-cad-formplugin",new Object[0]);
					String opSuc = ResManager.loadKDString("操作成功", "SysParamSettingEditPlugin_40","macc-cad-formplugin",new Object[0]);
					String opFail = ResManager.loadKDString("操作失败", "SysParamSettingEditPlugin_41","macc-cad-formplugin",new Object[0]);
					IPageCache pageCache = this.getView().getPageCache();
					String checkType = String.format("%1$s %2$s", pageCache.get("tipLogStr"),"flag".equals(message) ? opSuc : opFail + message);
					WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_sysparamsetting", this.getModel());
				} catch (Exception e) {
					logger.error("操作日志写入失败", e);
					String saveOp = ResManager.loadKDString("保存", "SysParamSettingEditPlugin_16","macc-cad-formplugin",new Object[0]);
					String sucOp = ResManager.loadKDString(" 成功", "SysParamSettingEditPlugin_42","macc-cad-formplugin",new Object[0]);
					String failOp = ResManager.loadKDString(" 失败  ", "SysParamSettingEditPlugin_43","macc-cad-formplugin",new Object[0]);
					String resultInfo = "flag".equals(message) ? sucOp : failOp + message;
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%1$s %2$s,并且操作日志写入是存在错误：%3$s。", "SysParamSettingEditPlugin_44",
									"macc-cad-formplugin",new Object[0]),saveOp, resultInfo,e.getMessage()));
				}
            }
        }
		
	}
	
	/**
	 * Builds a map from organization id to a packed settings string, or returns null at the first
	 * row with no organization or a repeated one.
	 */
	private HashMap<Long, String> checkSettingParams() {

		DynamicObjectCollection collParamRows = (DynamicObjectCollection) this.getModel().getEntryEntity("settingparmlist");
		HashMap<Long, String> returnMap = new HashMap<Long, String>();
		int i = 0;
		for (DynamicObject collParamRow : collParamRows) {
			// Row numbers in messages start at 1.
			i++;
			Long orgId = collParamRow.getLong("settingorg.id");
			if (CadEmptyUtils.isEmpty(orgId)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("保存失败：成本配置中第%s行核算组织未填写。", "SysParamSettingEditPlugin_17",
								"macc-cad-formplugin", new Object[0]), i));
				return null;
			} 
			else {
				if (returnMap.get(orgId) == null) {
					String effectcontrol = collParamRow.getString("effectcontrol");
					if (CadEmptyUtils.isEmpty(effectcontrol)) {
						effectcontrol = " "; 
					} 
					
                    // 工时费用配置
                    String hourExpense = collParamRow.getString("hourexpense");
                    if (CadEmptyUtils.isEmpty(hourExpense)) {
                        hourExpense = " ";
                    }

                    // 启用BOM路线规则配置
                    boolean startBomRouteRule = collParamRow.getBoolean("startbomrouterule");
					
					// Blank fields become one space so each segment is non-empty, for example "
					// @A@true".
					returnMap.put(orgId, effectcontrol + '@' + hourExpense + "@" +startBomRouteRule);	
				} 
				else {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，成本配置第%s行中核算组织重复,请检查。", "SysParamSettingEditPlugin_19",
							"macc-cad-formplugin", new Object[0]), i));
					return null;
				}
			}
		}
		return returnMap;
	}
	
}
