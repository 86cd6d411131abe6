/*
 * Drives the edit page of the non-production allocation bill on top of the shared base plugin.
 * Before an unconfirm, it builds an import parameter from the header and cancels if downstream
 * auxiliary or basic production allocation bills are already confirmed. After confirm or unconfirm
 * it refreshes, and after the allocation operation it allocates the current bill and then
 * refreshes. A saved bill that is still unallocated is allocated automatically once per id per
 * page. A Yes answer to the unconfirm dialog invokes unconfirm again with a flag set.
 */
package kd.macc.cad.formplugin.planfeealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.formplugin.feealloc.MfgAllocBaseListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 非生产分配单-编辑页面
 *
 */
public class PlanFeeNonProdAllocEditPlugin extends PlanFeeAllocBaseEditPlugin {

	private static final String KEY_REFRESH = "refresh";
	private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";
	/**
	 * Used both as the dialog callback id and as the option variable name passed when unconfirm is
	 * invoked again.
	 */
	private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Only unconfirm is checked here; every other operation continues after the base class
		// handling.
		switch (operate.getOperateKey()) {
			case "op_unconfirm":
				MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
				MfgFeeAllocImportParam importDto = getPageImportDto();
				// A null parameter cancels the operation without a message.
				if (importDto == null) {
					args.setCancel(true);
					return;
				}
				// Unconfirm is blocked when any downstream auxiliary production allocation bill
				// matching this header is confirmed; basic production bills are checked the same
				// way next.
				if (service.isBillHasData(importDto, "cad_planauxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
					getView().showTipNotification(ResManager.loadKDString("反确认失败。下游辅助生产分配单已经确认，不允许反确认。", "PlanFeeNonProdAllocEditPlugin_0", "macc-cad-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if (service.isBillHasData(importDto, "cad_planbasicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
					getView().showTipNotification(ResManager.loadKDString("反确认失败。下游基本生产分配单已经确认，不允许反确认。", "PlanFeeNonProdAllocEditPlugin_1", "macc-cad-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				break;
		}
	}

	@Override
	public MfgFeeAllocImportParam getPageImportDto() {
		MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
		param.setOrg(getModel().getDataEntity().getLong("org.id"));
		param.setCostaccount(getModel().getDataEntity().getLong("costaccount.id"));
		param.setPeriod(getModel().getDataEntity().getLong("period.id"));
		param.setPlanscheme(getModel().getDataEntity().getLong("planscheme.id"));
		Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
		// A manufacturing org id of 0 means none is set, so factory mode is off and neither an org
		// list nor cost centers are passed. Otherwise, the single org is wrapped in a list.
		if (manuorg.longValue() == 0) {
			param.setEnableFactory(false);
		} else {
			param.setEnableFactory(true);
			param.setManuorg(Collections.singletonList(manuorg));
		}
		if (param.isEnableFactory()) {
			// Cost centers are looked up only in factory mode, for the org and its manufacturing
			// org, using the "sca" argument.
			param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
		}
		// The entity type comes from this view, so the downstream checks know which bill type is
		// asking.
		param.setEntityType(this.getView().getEntityId());
		return param;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		switch (e.getOperateKey()) {
			case "op_confirm":
			case "op_unconfirm":
				// Reloads the bill so the changed confirm status is shown.
				this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
				break;
			case "allocation":
				// Allocates the current bill by its id and then refreshes, just as auto allocation
				// on bind does.
				Long id = getModel().getDataEntity().getLong("id");
				List<Long> ids = new ArrayList<Long>();
				ids.add(id);
				doAlloc(ids);
				// 重新加载界面数据
				this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
				break;
		}
	}

	/**
	 * 打开页面时，如果单据状态为未分配，则自动执行分配一次
	 */
	@Override
	public void afterBindData(EventObject e) {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Returns before `super.afterBindData`, so a new unsaved bill skips the base bind handling
		// and the manufacturing org visibility step as well.
		if (status.equals(OperationStatus.ADDNEW)) {
			// 新增状态时，单据未建立，无需分配
			return;
		}
		super.afterBindData(e);
		setManuOrg();
		String allocstatus = getModel().getDataEntity().getString("allocstatus");
		Long id = getModel().getDataEntity().getLong("id");
		String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
		// The same page-cache guard as the one before: a bill id already auto-allocated on this
		// page is not allocated again on a rebind.
		if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)
				&& (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
			this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
			List<Long> ids = new ArrayList<Long>();
			ids.add(id);
			doAlloc(ids);
			// 重新加载界面数据
			this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
		}
	}
	/*
	 * 对话框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (e.getResult() == MessageBoxResult.Yes) {
			// Only a Yes answer to the dialog with this callback id re-runs unconfirm. That call
			// still passes through the downstream checks in `beforeDoOperation`.
			if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
				OperateOption operationOption = OperateOption.create();
				operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
				this.getView().invokeOperation("op_unconfirm", operationOption);
			}
		}

	}

	/**
	 * 根据核算体系，设置单据是否显示制造组织字段
	 */
	private void setManuOrg() {
		String costAccount = getModel().getDataEntity().getString("costaccount.id");
		boolean enableMulFactory = costAccount != null ? CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount))
				: false;
		this.getView().setVisible(enableMulFactory, new String[] { "manuorg" });
	}

	private void doAlloc(List<Long> ids) {
		// Exceptions become an error notification instead of propagating, so callers still go on
		// to refresh the page.
		try {
			MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
			MfgAllocResult allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), null,
					true, (Long) this.getModel().getDataEntity().getLong("planscheme.id"));
			MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
		} catch (Exception ex) {
			this.getView().showErrorNotification(ex.getMessage());
		}
	}

}
