/*
 * Runs the custom work-in-progress allocation standard value calculation from the list view. After
 * the "calculate" operation, calculateData reads the organisation, cost account and period from
 * the page cache and refuses to run unless the period is the current one. If data already exists
 * for that combination, it asks for confirmation first. A confirmed dialog returns through
 * confirmCallBack, which calls calculateData again with the existence check turned off. The helper
 * then computes the values, the list refreshes, and the helper's message is shown.
 */
package kd.macc.cad.formplugin.costdriver;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.calc.InproAlloStdValListHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description 自定义在产品分配标准值
 */
public class InproAlloStdValListPlugin extends BaseOrgAndCostAccountListPlugin {

	private static final Log logger = LogFactory.getLog(InproAlloStdValListPlugin.class);
	private ILogService logService;
	
	 private static final String COSTACCOUNT = "costaccount";// 成本账簿
	 private static final String ORG = "org";// 组织
	 private static final String PERIOD = "period";// 核算期间
	 
     // 重新计算确认回调标识
	 private static String CALLBACKKEY_DELETE = "callbackkey_delete";
    
	public InproAlloStdValListPlugin() {
		logService  = (ILogService) ServiceFactory.getService(ILogService.class);
	}	    
	     
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// The calculation starts only after the operation completes, and with the existence check
		// on, so an overwrite is always confirmed first.
		if ("calculate".equals(key)) {
			calculateData(true);// 计算
		}
	}
	
	
	 /* 重新计算
	 * 
	 * @param isCheckExists 是否检查已存在引入数据
	 */
	private void calculateData(boolean isCheckExists) {
		// All three cache entries must be present; if any is missing or empty, an error is shown
		// and nothing is calculated.
		final String orgStr = this.getPageCache().get(ORG);
		final String costaccountStr = this.getPageCache().get(COSTACCOUNT);
		final String periodStr = this.getPageCache().get(PERIOD);
		if (StringUtils.isEmpty(orgStr) || StringUtils.isEmpty(costaccountStr) || StringUtils.isEmpty(periodStr)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("核算组织/成本账簿/核算期间不能为空。",
							"InproAlloStdValListPlugin_0", "macc-cad-formplugin", new Object[0]));
			return;
		}
		Long org = null;
		// The org entry is a JSON list of string ids, e.g. ["1001","1002"] gives org 1001. With an
		// empty list, org stays null.
		final List<Object> orgList = SerializationUtils.fromJsonString(orgStr, List.class);
		if (orgList != null && !orgList.isEmpty()) {
			// 默认取第一个组织
			org = Long.valueOf((String)orgList.get(0));
		}
		// 成本账簿
		final Long costaccount = Long.valueOf(costaccountStr);
		// 核算期间
		final Long period = Long.valueOf(periodStr);
	    // This repeats the parse of periodStr done for period, and it is the value compared with
	    // the current period.
	    Long periodPageId = Long.valueOf(periodStr);
	    // 如果核算期间不等于当前期间，不能参与计算
		Long currPeriod = CalcRptHelper.getCurrPeriod(org, costaccount);
		// A null current period also fails this equals, so the calculation is blocked.
		if (!periodPageId.equals(currPeriod)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("核算期间不为当前期间，不能计算。",
							"InproAlloStdValListPlugin_1", "macc-cad-formplugin", new Object[0]));
			return;
		}
		// The confirm dialog returns immediately; the real run happens later in confirmCallBack,
		// which calls this method with false so the prompt does not come back.
		if (isCheckExists) {
			final boolean exists = this.getIsHasImportData(org, costaccount, period);
			if (exists) {
				this.getView().showConfirm(
						ResManager.loadKDString(
								"重新计算会覆盖当前期间上次引入数据，请确定是否执行计算？", "InproAlloStdValListPlugin_2", "macc-aca-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
				return;
			}
		}
		try {
			// The fourth argument "1" is passed to the helper unchanged, and the string it returns
			// is shown to the user after the refresh.
			final String infoMsg = InproAlloStdValListHelper.inproCal(org, costaccount, period, "1");
			// The refresh runs before the message so the list shows the newly calculated rows.
			this.getView().invokeOperation("refresh");
			this.getView().showMessage(infoMsg);
		} catch (Exception ex) {
			logger.error("自定义在产品分配标准值计算失败", ex);
			this.getView().showErrorNotification(ResManager.loadKDString("“自定义在产品分配标准值”计算失败。",
					"InproAlloStdValListPlugin_4", "macc-cad-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 获取是否有引入数据
	 * 
	 * @param orgId         组织ID
	 * @param costaccountId 成本账簿ID
	 * @param periodId      核算期间ID
	 * @return 是否已存在数据
	 */
	private boolean getIsHasImportData(Long orgId, Long costaccountId, Long periodId) {
		QFilter filter = new QFilter(COSTACCOUNT, "=", costaccountId);
		filter.and(PERIOD, "=", periodId);
		filter.and(ORG, "=", orgId);
		return QueryServiceHelper.exists("cad_inproallocstdval", filter.toArray());
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		final String callBackId = event.getCallBackId();
		final MessageBoxResult result = event.getResult();
		switch (callBackId) {
		case "callbackkey_delete":
			// Only Yes reruns the calculation; Cancel or closing the dialog leaves the existing
			// data as it is.
			if (MessageBoxResult.Yes.equals(result)) {
				this.calculateData(false);
			}
			break;
		default:
			break;
		}
	}

}
