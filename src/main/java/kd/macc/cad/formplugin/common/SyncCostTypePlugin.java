/*
 * Copies the records selected in a costing list onto another cost type, from a dialog that
 * receives the record type in the "entityname" custom parameter and the records' primary keys in
 * "costtype". Before the target cost type picker opens, beforeF7Select narrows it to normal cost
 * types that differ from the source and share its currency. On submit, plan-rate-publish mode only
 * hands the chosen id back to the parent. Otherwise click checks currencies, and save clones each
 * record with a new id, fresh numbers and reset status and saves them in one operation. For
 * purchase prices, updateRate first recomputes rate-driven entry prices from the target cost
 * type's standard rates.
 */
package kd.macc.cad.formplugin.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * 同步成本类型插件
 *
 */
public class SyncCostTypePlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Subelement type code whose entry prices updateRate adds up, per record, as the base for
	 * rate-driven prices.
	 */
	private static final String MATTYPE = "001";
	
	/**
	 * Subelement type code whose entries updateRate recomputes as a percentage of that base, or
	 * removes.
	 */
	private static final String MATCOST = "002";
	
	private static final Log logger = LogFactory.getLog(SyncCostTypePlugin.class);
	
	/**
	 * The F7 listener must be registered here so that beforeF7Select can add its filters each time
	 * the cost type picker opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("submit");
		BasedataEdit costtype = getControl("costtype");
		costtype.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button)evt.getSource();
		if("submit".equals(btn.getKey())) {
			// 检验选择的目标成本类型是否与当前成本类型币种相同
			FormShowParameter fsp = this.getView().getFormShowParameter();
			// Despite the key, this list holds the primary keys of the records being copied, not
			// cost type ids.
			List<Object> pks = (List<Object>)fsp.getCustomParam("costtype");
			String entity = (String)fsp.getCustomParam("entityname");
			String planRatePublish = (String) fsp.getCustomParam("plan_rate_publish");
			// Without an entity name the records cannot be loaded, so submit does nothing and
			// shows no message.
			if(StringUtils.isEmpty(entity)) {
				return;
			}
			DynamicObject costtype = (DynamicObject)this.getModel().getValue("costtype");
			if(costtype == null) {
				this.getView().showTipNotification(ResManager.loadKDString("成本类型为空","SyncCostTypePlugin_0","macc-cad-formplugin",new Object[0]));
				return;
			}
			// In plan-rate-publish mode nothing is copied: the chosen id goes back to the parent
			// as a string and the dialog closes.
			if (CadEmptyUtils.equals("1", planRatePublish)) {
				Map<String, Object> returnParam = new HashMap<>(16);
				returnParam.put("publishcosttype", costtype.getLong("id")+"");
				this.getView().returnDataToParent(returnParam);
				this.getView().close();
				return;
			}
			// Reload the full cost type by id so that its currency.id can be read and the object
			// can be assigned to each clone.
			DynamicObject type = BusinessDataServiceHelper.loadSingle(Long.valueOf(costtype.getLong("id")), costtype.getDataEntityType().getName());
			// sameCurrency returns true when a currency differs, so true blocks the copy.
			if(this.sameCurrency(entity, pks, type.getLong("currency.id"))) {
				this.getView().showTipNotification(ResManager.loadKDString("目标成本类型与当前成本类型币种不一致，请重新选择。","SyncCostTypePlugin_1","macc-cad-formplugin",new Object[0]));
				return;
			}
			// 保存
			switch (entity) {
			case "cad_bomsetting": 
			case "cad_routersetting": 
			case "cad_purprices": 
			case "cad_outsourceprice": 
			case "cad_resourcerate":
			case "cad_resourceout": // 都可以直接根据主键Id进行复制
				this.save(entity, pks, type);break;
			}
			
		}
	}
	
	private void save(String entityName, List<Object> pks, DynamicObject costtype) {
		// CloneUtils(true, true) makes deep copies, so entry rows are copied with each record.
		DynamicObject[] soureObject = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		CloneUtils utils = new CloneUtils(true,true);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date date = TimeServiceHelper.now();
		// 生成编码
		String[] numberArr = this.getNumber(entityName, soureObject.length);
		List<DynamicObject> targetObject = new ArrayList<>(10);
		for(int i=0;i<soureObject.length;i++) {
			DynamicObject clone = (DynamicObject)utils.clone(soureObject[i]);
			// A freshly generated id makes the clone a separate record from its source.
			clone.set("id",DBServiceHelper.genGlobalLongId());
			clone.set("costtype", costtype);
			clone.set("creator", userId);
			clone.set("creator_id", userId);
			clone.set("createtime", date);
			// Setting entities use number/status, while price and rate entities use
			// billno/billstatus; either way the copy restarts at status "A" with no auditor.
			if(entityName.equals("cad_bomsetting") || entityName.equals("cad_routersetting")) {
				if(numberArr!=null) { clone.set("number", numberArr[i]); }
				clone.set("status", "A");
				clone.set("auditor", null);
			}else {
				if(numberArr!=null) { clone.set("billno", numberArr[i]); }
				clone.set("billstatus", "A");
				clone.set("auditor", null);
			}
			// Each price or rate entity switches its copies to its own manual price rule;
			// cad_outsourceprice keeps its copied datasrc.
			if ("cad_purprices".equals(entityName)) {
				clone.set("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
				clone.set("datasrc", "manual");
			}
			if ("cad_resourcerate".equals(entityName)) {
				clone.set("pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
				clone.set("datasrc", "manual");
			}
			if ("cad_resourceout".equals(entityName)) {
				clone.set("pricerule", PriceRuleConstants.OUTRES_MANUALLY_ID);
				clone.set("datasrc", "manual");
			}
			if ("cad_outsourceprice".equals(entityName)) {
				clone.set("pricerule", PriceRuleConstants.OUTPRI_MANUALLY_ID);
			}
			
			clone.set("remark", null);
			clone.set("modifier", null);
			clone.set("modifytime", null);
			clone.set("auditdate", null);
			targetObject.add(clone);
		}
		// The rates are recomputed before the save so that the new prices and amount are stored;
		// updateRate reads the target cost type from the form model.
		if("cad_purprices".equals(entityName)) {
			updateRate(targetObject.toArray(new DynamicObject[0]), userId, date);
		}
		// All clones go through one save operation; on failure the operation result is shown and
		// the form stays open.
		OperationResult result = OperationServiceHelper.executeOperate("save", entityName, targetObject.toArray(new DynamicObject[0]), OperateOption.create());
		if(result.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","SyncCostTypePlugin_2","macc-cad-formplugin",new Object[0]));
		}else {
			this.getView().showOperationResult(result);
		}
		
	}
	
	/**
	 * Returns null for zero records. A new empty object of the entity serves as the code-rule
	 * context for the batch.
	 */
	private String[] getNumber(String entityName,int length) {
		if(length==0) {
			return null;
		}
		String[] numberArr = CodeRuleServiceHelper.getBatchNumber(entityName, BusinessDataServiceHelper.newDynamicObject(entityName), "", length);
		return numberArr;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Every filter added below narrows the list that the picker shows.
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// 正常的成本类型
		qFilters.add(new QFilter("type","=","1"));
		// 不含当前的成本类型
		FormShowParameter viewParam = this.getView().getFormShowParameter();
		Object currentcosttype = viewParam.getCustomParam("currentcosttype");
		// The current cost type is excluded only when the opener passed one.
		if (currentcosttype != null) {
			qFilters.add(new QFilter("id","!=",(Long)currentcosttype));
		}

		String planRatePublish = (String) viewParam.getCustomParam("plan_rate_publish");
		// In publish mode the choice is limited to the cost types listed in "publish_costtype".
		if (CadEmptyUtils.equals("1", planRatePublish)) {
			List<Object> pks = (List<Object>) viewParam.getCustomParam("publish_costtype");
			qFilters.add(new QFilter("id", "in", pks));
		} else {
			List<Object> pks = (List<Object>) viewParam.getCustomParam("costtype");
			if (!CadEmptyUtils.isEmpty(pks)) { // 不含所选择的成本类型
				String entity = (String) viewParam.getCustomParam("entityname");
				if (CadEmptyUtils.isEmpty(entity)) {
					return;
				}
				// queryOne reads a single one of the selected records, so the excluded cost type
				// and the required currency come from that record alone.
				DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity,
						"costtype,costtype.currency currency", new QFilter[]{new QFilter("id", "in", pks)});
				// These early returns also skip the base-data control filter added below.
				if (dynamicObject == null) {
					return;
				}
				qFilters.add(new QFilter("id", "!=", dynamicObject.getLong("costtype")));
				qFilters.add(new QFilter("currency", "=", dynamicObject.getLong("currency")));
			}
		}
		// 基础资料管控过滤
		QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
		if(baseDataFilter != null) {
			qFilters.add(baseDataFilter);
		}

	}
	
	/**
	 * 所选单据的成本类型币种是否与目标币种不一致
	 * @param entityName
	 * @param pks
	 * @param currencyId
	 * @return 存在不一致的币种时返回true
	 */
	private Boolean sameCurrency(String entityName,List<Object> pks,Long currencyId) {
		// Collects the distinct cost types of the loaded records, then loads their currencies. It
		// stops at the first currency that differs from currencyId.
		DynamicObject[] soureObject = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		Set<Long> costType = new HashSet<>(16);
		for(DynamicObject soure : soureObject) {
			costType.add(soure.getLong("costtype.id"));
		}
		QFilter qfCostType = new QFilter("id","in",costType.toArray());
		DynamicObjectCollection dyCostType = QueryServiceHelper.query("cad_costtype", "currency.id", new QFilter[] {qfCostType});
		for(DynamicObject cost : dyCostType) {
			if(!currencyId.equals(cost.getLong("currency.id"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 外购复制时，同步重新计算单价，而不是直接复制
	 * @param newPurPrice
	 */
	private void updateRate(DynamicObject[] newPurPrice,Long userId,Date date) {
		// Without a target cost type in the model, prices are left as cloned.
		DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
		if(costType == null) {
			return;
		}
		Map<Long,BigDecimal> idAndSum = new HashMap<>(16);
		// First pass: per record id, the sum of prices on MATTYPE entries. For example, entries of
		// 120 and 80 give a base of 200.
		for(DynamicObject pur : newPurPrice) {
			DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
			BigDecimal sum = BigDecimal.ZERO;
			for(DynamicObject en : entry) {
				if(MATTYPE.equals(en.getString("subelement.type"))) {
					sum = sum.add(en.getBigDecimal("price"));
				}
			}
			idAndSum.put(pur.getLong("id"),sum);
		}
		// Standard rates of the target cost type, keyed by subelement. A subelement with no rate
		// setting maps to null.
		Map<Long,BigDecimal> rateSet = Util.getRateInfo(Long.valueOf(costType.getPkValue().toString()));
		
		for(DynamicObject pur : newPurPrice) {
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal sum = idAndSum.get(pur.getLong("id"));
			DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
			// An explicit iterator is needed so that entries can be removed while looping.
			Iterator<DynamicObject> entrys  = entry.iterator();
			while(entrys.hasNext()) {
				DynamicObject en = entrys.next();
				if(MATCOST.equals(en.getString("subelement.type"))) {
					Boolean supmaterialCount = en.getBoolean("subelement.supmaterielcount");
					Long subElement = en.getLong("subelement.id");
					BigDecimal rate = rateSet.get(subElement);
					// BigDecimal.equals compares scale as well as value, so a zero stored as 0E-10
					// is not equal to ZERO; the string check below handles that form. A null or
					// zero rate removes a supplementary-count entry.
					if(supmaterialCount && !BigDecimal.ZERO.equals(rate)) {
						if(rate==null || "0E-10".equals(rate.toString())) {
							entrys.remove();
							continue;
						}
						// For example, a base of 200 and a rate of 5 give a price of 200 × 5 / 100
						// = 10. Dividing by 100 always has an exact result, so no rounding mode is
						// needed.
						en.set("price", sum.multiply(rate).divide(new BigDecimal(100)));
						en.set("rate",rate);
					}else {
						// An entry that does not take part in the rate calculation is kept only
						// when the target cost type has no rate for it (null or 0E-10).
						if(!(rate==null || "0E-10".equals(rate.toString()))) {
							entrys.remove();
							continue;
						}
					}
				}
				// The amount is the sum of prices on every entry that is kept, including MATTYPE
				// entries and those recomputed above.
				amount = amount.add(en.getBigDecimal("price"));
			}
			pur.set("amount",amount);
		}
	}
}
