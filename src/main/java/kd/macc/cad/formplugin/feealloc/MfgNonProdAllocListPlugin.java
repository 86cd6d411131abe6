/*
 * Drives a list page for non-production fee allocation bills: it importing collected data,
 * confirming and unconfirming, batch allocation, voucher checks and the allocation report. Checks
 * run in beforeDoOperation and can cancel an operation; the work itself starts in afterDoOperation
 * or confirmCallBack. Long import and allocation jobs run under a progress dialog and write a JSON
 * result into the page cache. closedCallBack reads that result back when the dialog closes.
 * Mutexes keyed by cost account keep import and allocation from running twice at once for the same
 * account.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgNonProdAllocListPlugin extends MfgAllocBaseListPlugin{

	/**
	 * Callback id for the confirm box that, on Yes, deletes existing bills and imports again using
	 * the parameter stored under KEY_IMPORT_JSON.
	 */
	private static final String CONFIRMBACK_DOIMPORT = "do_import";

	/**
	 * Used both as the confirm-box callback id and as an operation option variable, so the second
	 * run of op_unconfirm can skip the confirm prompt.
	 */
	private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

	private static final String KEY_REFRESH = "refresh";

	/**
	 * Page cache key whose value is parsed back into MfgFeeAllocImportParam when the import
	 * confirm box is answered.
	 */
	private static final String KEY_IMPORT_JSON = "importdtos";


	@Override
	public void setFilter(SetFilterEvent e){
		super.setFilter(e);
		// Latest period first, then bill number ascending within a period.
		e.setOrderBy("period desc,billno asc");
        // Within the MACC app context, the list only shows bills whose appnum matches the current
        // app id.
        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
		    case "importcollc":
		    	// The cost account comes only from the page cache, so an import cannot start until
		    	// the user has picked a cost account.
		    	if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
		    		this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "MfgNonProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
		    		args.setCancel(true);
		    		return;
		    	}
		        Long costAccountId = Long.valueOf(getPageCache().get("costaccount"));
		        // A non-empty return value means the lock is already held or could not be taken.
		        // The import is then cancelled before anything runs. The lock is released in
		        // afterDoOperation or in doSearchImport's early exits.
		        String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("nonImport",costAccountId); // 申请互斥
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    args.setCancel(true);
                    return;
                }
		    	break;
		    case "op_unconfirm":
		    	MfgFeeNonProdAllocService service = getService();
		    	{
		    		// With no import parameter on the page there is nothing to scope the
		    		// downstream checks to, so the unconfirm is cancelled.
		    		MfgFeeAllocImportParam importDto = this.getPageImportDto();
		    		if (importDto == null) {
		    			args.setCancel(true);
		    			return;
		    		}
		    		
		    		// The three confirmed-status checks each block the unconfirm outright, because
		    		// confirmed downstream bills must be unconfirmed first.
		    		if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
		    			this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游辅助生产分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_0", "macc-cad-formplugin", new Object[0]));
		    			args.setCancel(true);
		    			return;
		    		}
		    		
		    		if (service.isBillHasData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
		    			this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游基本生产分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_1", "macc-cad-formplugin", new Object[0]));
		    			args.setCancel(true);
		    			return;
		    		}
		    		
		    		if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
		    			this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游成本中心内分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
		    			args.setCancel(true);
		    			return;
		    		}
		    		
		    		// Downstream bills that exist but are not confirmed would be deleted, so the
		    		// user must agree first. This check runs on two of the three downstream bill
		    		// types: auxiliary and basic production allocation.
		    		if (service.isBillHasData(importDto, "cad_auxprodalloc") || service.isBillHasData(importDto, "cad_basicalloc")) {
			    		RefObject<String> afterConfirm = new RefObject<String>();
			    		// The second pass comes from confirmCallBack with the flag set, and it
			    		// returns here so the operation goes ahead. On the first pass the prompt
			    		// is shown and the operation cancelled.
			    		if (operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
		    				return;
		    			}
			    		// 下游已有分配单，先二次确认，确认后再执行反确认操作
			    		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
			    		String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgNonProdAllocListPlugin_3", "macc-cad-formplugin", new Object[0]);
			    		this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			    		args.setCancel(true);
		    		}
		    	}
		    	break;
			case "generatevoucher":
				ListSelectedRowCollection selectedRows = args.getListSelectedData();
				Object[] pkValues = selectedRows.getPrimaryKeyValues();
				// With no rows selected, the voucher operation goes ahead without the period
				// check.
				if (CadEmptyUtils.isEmpty(selectedRows)) {
					return;
				}
				QFilter idFilter = new QFilter("id", "in", pkValues);
				DynamicObjectCollection bills = QueryServiceHelper.query("cad_nonprodalloc", "id,costaccount,period", idFilter.toArray());
	            // The current period is looked up once per distinct cost account, not once per
	            // bill.
	            Set<Long> costAccountIds = bills.stream().map( e -> e.getLong("costaccount")).collect(Collectors.toSet());
	            Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
				{
					boolean isCurrentPeriod = true;
					for (DynamicObject bill : bills) {
						// Every selected bill must sit in its cost account's current period. For
						// example, a bill in period 5 whose account is now in period 6 cancels
						// voucher generation for the whole selection.
						if (bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount"))) {
							isCurrentPeriod = false;
							break;
						}
					}
					if (!isCurrentPeriod) {
						this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。", "MfgNonProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
		    			args.setCancel(true);
						return;
					}
				}
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		switch (e.getOperateKey()) {
		    case "importcollc":
		    	{
		    		MfgFeeAllocImportParam importDto = this.getPageImportDto();
		    		// Read before the null check so the lock taken in beforeDoOperation can still
		    		// be released when there is no import parameter.
		    		Long costAccountId = Long.valueOf(getPageCache().get("costaccount"));
		    		if (importDto != null) {
		    			doSearchImport(importDto);
		    		} else {
		    			// The release key joins the id and the suffix. For cost account 1001 it is
		    			// "1001nonImport", the same form doSearchImport uses.
		    			SimpleMutexHelper.releaseXMutex("nonImport", costAccountId+"nonImport"); // 释放互斥
		    		}
		    	}
		    	break;
		    case "op_confirm":
		    	this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
		    	break;
		    case "op_unconfirm":
		    	this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
		    break;
		    case "allocation":
		    	// 批量执行分配
		    	if (e.getOperationResult().isSuccess()) {
                    List<Long> ids = this.getSelectIds();
                    if (ids.size() > 0) {
                        Long costAccountId = Long.valueOf(getPageCache().get("costaccount"));
                        String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("nonAlloc",costAccountId); // 申请互斥
                        if (StringUtils.isNotEmpty(lockErrStr)) {
                        	this.getView().showErrorNotification(lockErrStr);
                        	return;
                        }
                        doAlloc(ids);
                        // This refresh runs right after doAlloc returns. closedCallBack refreshes
                        // again once the progress dialog closes.
                        this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    }
		    	}
                break;
		    case "allocreport":
		    	String org = this.getPageCache().get(ORG_FIELD);
		    	if (org == null) {
		    		this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgNonProdAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
		    		return;
		    	}
		    	// The org cache value is a JSON list, and only its first entry is passed to the
		    	// report page.
		    	List<String> list = (List<String>) SerializationUtils.fromJsonString(org,java.util.List.class);
		    	String OrgId = list.get(0);
		    	String accountId = getPageCache().get("costaccount");
		    	openAllocReportPage("1",OrgId,accountId);
		      	break;
		}
	}

	/**
	 * Runs the allocation inside a progress task identified by a fresh random id. The result, or
	 * an empty MfgAllocResult if the service throws, goes into the page cache under
	 * "responseInfo". The "allocResult" close callback then shows it.
	 */
	private void doAlloc(List<Long> ids) {
	    try {
	        final MfgFeeNonProdAllocService service = getService();
	        String progressId = UUID.randomUUID().toString();
	        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("非生产分配", "MfgNonProdAllocListPlugin_10", "macc-cad-formplugin", new Object[0]), () -> {
	                        MfgAllocResult allocResult = new MfgAllocResult();
	                        try {
	                        	 allocResult = service.doAlloc(ids,getView().getFormShowParameter().getAppId(), progressId,false,0L);
	                        }catch (Exception e){
	                            // The error is reported through the progress dialog rather than
	                            // rethrown, so the cache still gets a result and closedCallBack
	                            // still runs.
	                            ProgressHelper.showError(progressId, e.getMessage());
	                        }
	                        // 执行结果提示
	                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
	                        getPageCache().put("responseInfo", responseInfoStr);
	                }, new CloseCallBack( this.getClass().getName(), "allocResult"));
	    } catch (Exception ex) {
	        this.getView().showErrorNotification(ex.getMessage());
	    }
	}

	//导入采集数据
	private void doSearchImport(MfgFeeAllocImportParam importDto) {
		MfgFeeNonProdAllocService service = getService();
		long costAccountId = importDto.getCostaccount();
		// 之前生成过数据
		if (service.isBillHasData(importDto, "cad_nonprodalloc")) {
			String releaseXMutexKey = costAccountId+"nonImport";
			// 生成过凭证，不做处理，页面提示
			if (service.isBillGenVounums(importDto, "cad_nonprodalloc")) {
				SimpleMutexHelper.releaseXMutex("nonImport", releaseXMutexKey); // 释放互斥
				this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgNonProdAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
				return;
			}
			// 下游分配单是否生成了凭证
			if (service.isBillGenVounums(importDto, "cad_auxprodalloc")
					|| service.isBillGenVounums(importDto, "cad_basicalloc")
					|| service.isBillGenVounums(importDto, "cad_mfgfeeallocco")
					) {
				SimpleMutexHelper.releaseXMutex("nonImport", releaseXMutexKey); // 释放互斥
				this.getView().showTipNotification(ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgNonProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]));
				return;
			}
			// 是否存在已确认的分配单
			if (service.isBillHasData(importDto, "cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
				SimpleMutexHelper.releaseXMutex("nonImport", releaseXMutexKey); // 释放互斥
				this.getView().showTipNotification(ResManager.loadKDString("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。", "MfgNonProdAllocListPlugin_7", "macc-cad-formplugin", new Object[0]));
				return;
			}
			// 删除已有的非生产分配单及下游关联单据
			service.deleteNonProdAndRelaBills(importDto, true);
		}
		// 执行引入数据操作
		doImport(importDto);
	}


	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
		    case "allocResult":
		        // An empty cache entry means no result was stored, so nothing is shown and the
		        // list is not refreshed.
		        String responseInfoStr = this.getPageCache().get("responseInfo");
		        if (CadEmptyUtils.isEmpty(responseInfoStr)) {
		            return;
		        }
		
		        //显示分配结果页面
		        MfgAllocResult allocResult = (MfgAllocResult) SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
		        viewAllocResult(allocResult,getView());
		        this.getView().invokeOperation(KEY_REFRESH);
		        break;
		    case "importResult":
		    {
		    	String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
		        if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
		            return;
		        }
		        //显示导入结果
		        ExecuteResult result = (ExecuteResult) SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
		        if (result.isSuccess()) {
		        	// A "Success" message from the service takes priority. Without one, the count
		        	// decides the message. For example, 3 gives a notice that 3 bills were
		        	// generated, and 0 gives the no-matching-data tip.
		        	String successTip  = (String) result.getSuccessInfo().get("Success");
		        	if (StringUtils.isEmpty(successTip)) {
			        	if (result.getSuccessQty()  > 0) {
			        		String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgNonProdAllocListPlugin_8", "macc-cad-formplugin", new Object[0]);
			                this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
			        	} else {
			        		this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MfgNonProdAllocListPlugin_9", "macc-cad-formplugin", new Object[0]));
			        	}
		        	} else {
		        		this.getView().showSuccessNotification(successTip);
		        	}
		        	this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
		        } else {
		        	// On failure the list is not refreshed, and the result object shows its own
		        	// notification.
		        	result.showNotificationSample(this.getView());
		        }
		        break;
		    }
        }
    }

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Both branches run only on Yes. Answering No leaves the data untouched and, for
		// unconfirm, the operation stays cancelled.
		if (e.getResult() == MessageBoxResult.Yes) {
			if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
				// Relies on KEY_IMPORT_JSON having been filled in the page cache before the
				// confirm box was shown.
				MfgFeeAllocImportParam importDto = JSON.parseObject(this.getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
				MfgFeeNonProdAllocService service = getService();

				// 删除已有的非生产分配单及下游关联单据
				service.deleteNonProdAndRelaBills(importDto, true);

				// 执行引入数据操作
				doImport(importDto);
			} else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
				// 用户已确认，带上标记重新执行反确认操作
				OperateOption operationOption = OperateOption.create();
				// Setting this variable is what lets the re-invoked op_unconfirm pass the check in
				// beforeDoOperation instead of prompting again.
				operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
				this.getView().invokeOperation("op_unconfirm", operationOption);
			}
		}
	}

    /**
     * Mirrors doAlloc. The import runs in a progress task, the result is stored under
     * "importresponseInfo", and closedCallBack reads it back under the "importResult" action id. A
     * null parameter returns before any progress task is created.
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }
        String progressId = UUID.randomUUID().toString();
        final MfgFeeNonProdAllocService service = getService();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "MfgNonProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]),
        		() -> {
		                        ExecuteResult result = new ExecuteResult();
		                        try {
		                        	 result = service.feeAllocNonProdImport(importDto,progressId);
		                        }catch (Exception e){
		                        	ProgressHelper.showError(progressId, e.getMessage());
		                        }

		                        // 执行结果提示
		                        String responseInfoStr = SerializationUtils.toJsonString(result);
		                        getPageCache().put("importresponseInfo", responseInfoStr);
		        }, new CloseCallBack( this.getClass().getName(), "importResult"));
    }

    /**
     * A new service instance is made on each call, so no service state carries over between
     * operations.
     */
    private MfgFeeNonProdAllocService getService() {
        return new MfgFeeNonProdAllocService();
    }

	@Override
	protected List<ComboItem> getORGComboItemList() {
		// The org drop-down is built for the cad_nonprodalloc entity and the current app id.
		return OrgHelper.getOrgComboItems("cad_nonprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
	}

}
