/*
 * Repairs selected track-number standard cost results when the list's "trackresultupdate" item is
 * clicked. The selection is checked (one cost type, at most 100 rows) and split by calc date. Each
 * date batch then runs three steps in order: delete the bills' entry and sub-entry rows and
 * regroup them through an AlgoX job; replace the matching effective-result entries with the
 * grouped sub-material rows; flag the bills with ispubmat = 1. The effective-result step builds
 * string maps keyed treepath@keycol@effectdate@expdate, which insertEffectResultEntry and
 * dealNoDirectEffResult read back by splitting on '@'.
 */
package kd.macc.cad.formplugin.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.calc.helper.StdCalcEliminateVirtualMatHelper;
import kd.macc.cad.algox.function.DealStdCalcResultFunction;
import kd.macc.cad.algox.function.SaveTrackStdCalcResultFunction;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;

/**
 * 跟踪号结果表：
 * 1、修复数据：跟踪号结果表重新归集（将虚拟件上的公共件归集到上级实体件）
 * 2、修复数据后，更新生效结果表
 *
 */
public class TrackStdcalcResultList extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(TrackStdcalcResultList.class);

	/**
	 * Only the "trackresultupdate" item does any work; every other key falls to the default
	 * branch. An empty selection shows a tip and returns before any query is run.
	 */
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		// The primary keys of the selected rows in the "billlistap" list control are the only
		// input to the repair.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		switch (e.getItemKey()) {
			case "trackresultupdate":
				Object[] primaryKeyValues = rows.getPrimaryKeyValues();
				if (primaryKeyValues.length == 0) {
					getView().showTipNotification(
							ResManager.loadKDString("请选择需要执行的数据。", "TrackStdcalcResultList_0",
									"macc-cad-formplugin"));
					return;
				}
				this.updateData(primaryKeyValues);
				break;
			default:
				break;
		}
	}

	/**
	 * 修复数据
	 *
	 * @param primaryKeyValues
	 */
	private void updateData(Object[] primaryKeyValues) {
		List<Long> ids = new ArrayList<>(10);
		// 获取id
		for (Object primaryKeyValue : primaryKeyValues) {
			// Each key is converted through its text form, so a key that does not parse as a long
			// throws here, outside the try block below.
			ids.add(Long.parseLong(String.valueOf(primaryKeyValue)));
		}
		// 跟踪号结果表数据按日期分组，日期相同作为一批处理
		Set<Long> costTypes = this.getCostTypes(ids);
		// A selection spanning two or more cost types is rejected, because a single cost type id
		// is passed to the regroup and the effective-result steps. The 100-row limit is only
		// checked after this query.
		if (costTypes.size() > 1) {
			getView().showTipNotification(
					ResManager.loadKDString("当前所选数据存在多个成本类型的数据，请选择具体成本类型的数据进行操作。",
							"TrackStdcalcResultList_1", "macc-cad-formplugin"));
			return;
		}
		if (ids.size() > 100) {
			getView().showTipNotification(
					ResManager.loadKDString("最多只能选100条数据进行操作，请重新选择。", "TrackStdcalcResultList_2",
							"macc-cad-formplugin"));
			return;
		}
		// Only id and calcdate are read, so the selected bills can be split into date batches.
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		DynamicObjectCollection res = QueryServiceHelper.query("cad_trackstdcalcresult", "id,calcdate",
				new QFilter[] { filter });
		// Groups ids by calc date. For example, ids 1 and 2 on date D1 and id 3 on D2 give
		// {D1:[1,2], D2:[3]}, and each list is processed as one batch. HashMap iteration means the
		// order of the batches is not defined.
		Map<Date, List<Long>> dateIdMap = new HashMap<>(16);
		for (DynamicObject re : res) {
			List<Long> idList = dateIdMap.computeIfAbsent(re.getDate("calcdate"), p -> new ArrayList<>());
			idList.add(re.getLong("id"));
		}
		// Outer transaction. The deletes in deleteVirtualResultEntry and dealEffectResult open
		// TX.requiresNew and commit on their own, so a failure in a later batch does not undo
		// them.
		try (TXHandle tx = TX.required()) {
			// Read once for the whole selection. Every selected row shares one cost type, so any
			// single row gives the currency price precision used for rounding in every batch.
			int priceprecision = this.getPriceprecision(ids);
			for (Entry<Date, List<Long>> entry : dateIdMap.entrySet()) {
				Date date = entry.getKey();
				List<Long> dateIds = entry.getValue();
				// By this point costTypes has passed the single-type check, and its only element
				// is the cost type for every batch.
				this.dealElimiVirtualMatResultForTrackCalc(new ArrayList<>(costTypes).get(0), dateIds, priceprecision,
						date);
				// 影响生效数据直接下级的结果表处理
				this.dealEffectResult(dateIds, priceprecision);

				// 更新处理后的数据：是否公共件=是；按单据执行
				this.updateDealData(dateIds);
			}
			// Reached only after every date batch has finished. Any exception from the three steps
			// lands in the catch below, which shows a failure notice and logs the cause.
			getView().showSuccessNotification(
					ResManager.loadKDString("数据修复完成", "TrackStdcalcResultList_3", "macc-cad-formplugin"));
		} catch (Exception e) {
			getView().showErrorNotification(
					ResManager.loadKDString("数据修复失败", "TrackStdcalcResultList_4", "macc-cad-formplugin"));
			logger.error("虚拟件结果剔除-数据修复失败", e);
		}
	}

	/**
	 * 处理过的数据标识是否公共件 ： 是（1）
	 *
	 * @param idSubList
	 */
	private void updateDealData(List<Long> idSubList) {
		// 跟踪号结果表：标识是否公共件字段
		QFilter filter = new QFilter("id", QCP.in, idSubList);
		// Loads only the ispubmat field. Each loaded bill is set to 1 and written back with
		// SaveServiceHelper.update.
		DynamicObject[] results = BusinessDataServiceHelper.load("cad_trackstdcalcresult", "ispubmat",
				new QFilter[] { filter });
		for (DynamicObject result : results) {
			result.set("ispubmat", 1);
		}
		SaveServiceHelper.update(results);
	}

	/**
	 * 虚拟件结果剔除-跟踪号结果表：删除所选单据的分录后，重新归集并保存结果
	 *
	 * @param costTypeId
	 * @param primaryKeyValues
	 * @param priceprecision
	 * @param calcDate
	 */
	public void dealElimiVirtualMatResultForTrackCalc(Long costTypeId, List<Long> primaryKeyValues, int priceprecision,
			Date calcDate) {
		// 先删除所选单据的分录和子分录，再重新归集
		this.deleteVirtualResultEntry(primaryKeyValues, costTypeId, calcDate);
		// The query runs after deleteVirtualResultEntry, so it sees the bills as they stand once
		// their entry and sub-entry rows are gone.
		DataSet stdCalcResultDataSet = this.getStdCalcResultDataSet(primaryKeyValues);

		// The AlgoX pipeline: a reduceGroup with DealStdCalcResultFunction, then a groupBy over
		// the listed keys, then a reduceGroup with SaveTrackStdCalcResultFunction, which receives
		// the cost type, price precision and calc date.
		JobSession session = AlgoX.createSession("dealElimiVirtualMatResultForTrackCalc");
		DataSetX stdCalcResultDataSetX = session.fromInput(new DataSetInput(stdCalcResultDataSet));
		DataSetX dataSetX = stdCalcResultDataSetX
				.reduceGroup(new DealStdCalcResultFunction(stdCalcResultDataSetX.getRowMeta()));
		// Rows that match on every listed column collapse into one row, with qty1, price1 and
		// stdprice1 summed. For example, two rows that differ only in qty1 (2 and 3) become one
		// row with qty1 5.
		dataSetX = dataSetX.groupBy(
				new String[] { "pid", "id", "keycol", "materialattr", "entrymaterial1", "entrymatvers1",
						"entryauxproperty1", "entryconfiguredcode1", "entrytracknumber1", "entryproject1", "entrylot1",
						"entrykeycol1", "entrykeycolid1", "entrybomid1", "entryprocessrouteid1", "entryrootnode1",
						"entrytreepath1", "entryisleaf1", "entryismaindata1", "entryiscalccurlevel1", "entrylevel1",
					    "entrymaterialattr1", "entrystdqty1", "resource1", "element1", "subelement1", "submaterial1",
						"submatvers1", "subauxproperty1", "sublot1", "subconfiguredcode1", "subtracknumber1",
						"subproject1", "subkeycol1", "subkeycolid1", "operation1", "operationdesc1", "workcenter1",
						"activity1", "calcbasis1", "resourcetype1", "datatype1", "pricerule1", "priceid1", "manuorg1",
						"processseq1", "operationno1" })
				.sum("qty1").sum("price1").sum("stdprice1");
		dataSetX = dataSetX.reduceGroup(
				new SaveTrackStdCalcResultFunction(dataSetX.getRowMeta(), costTypeId, priceprecision, calcDate));
		// IgnoreOutput discards the final rows, so the job returns nothing here; its effects come
		// from the functions in the pipeline.
		dataSetX.output(new IgnoreOutput());
		// Blocks until the job finishes, waiting up to two hours.
		session.commit(2, TimeUnit.HOURS);
	}

	/**
	 * 删除所选跟踪号结果表的分录和子分录
	 *
	 * @param primaryKeyValues
	 */
	private void deleteVirtualResultEntry(List<Long> primaryKeyValues, Long costTypeId, Date calcDate) {
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		// Returns one row per entry and sub-entry pair, so an entry id repeats once for each of
		// its sub-entries; the sets below remove the duplicates.
		DataSet dataSet = QueryServiceHelper.queryDataSet("deleteVirtualResultEntry", "cad_trackstdcalcresult",
				"entryentity.id entryid,entryentity.subentryentity.id subentryid", new QFilter[] { filter }, null);

		Set<Long> entryIds = new HashSet<>(10);
		Set<Long> subEntryIds = new HashSet<>(10);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			entryIds.add(row.getLong("entryid"));
			subEntryIds.add(row.getLong("subentryid"));
		}
		dataSet.close();
		// The delete runs only when at least one sub-entry id was found; an empty set skips both
		// delete statements.
		if (!CadEmptyUtils.isEmpty(subEntryIds)) {
			// The deletes run in their own transaction and commit apart from the caller's
			// transaction. A failure here rolls both deletes back and stops the regrouping that
			// follows.
			try (TXHandle tx = TX.requiresNew()) {
				// The sharding hint narrows routing for t_cad_trackcalcresut to this batch's cost
				// type and calc date, which must be the values the rows were stored under.
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
						new HintCondition("fcosttypeid", "=", costTypeId),
						new HintCondition("fcalcdate", "=", calcDate))) {
					// 删除表分录
					DB.execute(DBRoute.of("cal"),
							"delete from t_cad_trackcalcentry where fentryid in " + CadUtils.setToSql(entryIds));
					// 删除子分录
					DB.execute(DBRoute.of("cal"),
							"delete from t_cad_trackcalcsubentry where fdetailid in " + CadUtils.setToSql(subEntryIds));
				} catch (Exception e) {
					// Marking rollback undoes both deletes together, and rethrowing lets the outer
					// catch log the error.
					tx.markRollback();
					throw e;
				}
			} catch (Exception e) {
				logger.error("跟踪号结果表处理，删除分录失败", e);
				// Wrapping in RuntimeException carries the failure out to updateData, whose catch
				// shows the failure notice, so the regroup for this batch is not run.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 按id查询跟踪号结果表的计算数据
	 *
	 * @param primaryKeyValues
	 * @return
	 */
	private DataSet getStdCalcResultDataSet(List<Long> primaryKeyValues) {
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		// The column list comes from StdCalcEliminateVirtualMatHelper and must match what the
		// AlgoX functions in dealElimiVirtualMatResultForTrackCalc expect.
		return QueryServiceHelper.queryDataSet("getStdCalcResultDataSet1", "cad_trackstdcalcresult",
				StdCalcEliminateVirtualMatHelper.getCalcTrackResultFields(), new QFilter[] { filter }, null);
	}

	/**
	 * Returns the price precision of the currency on the cost type of one matching row. When no
	 * row matches, 10 is used as the rounding scale.
	 */
	private int getPriceprecision(List<Long> primaryKeyValues) {
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		DynamicObject res = QueryServiceHelper.queryOne("cad_trackstdcalcresult",
				"costtype.currency.priceprecision priceprecision", new QFilter[] { filter });
		if (res == null) {
			return 10;
		}
		return res.getInt("priceprecision");
	}

	/**
	 * Returns the distinct cost type ids among the selected rows. updateData uses the size of this
	 * set to reject a selection that mixes cost types.
	 */
	private Set<Long> getCostTypes(List<Long> primaryKeyValues) {
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		DynamicObjectCollection res = QueryServiceHelper.query("cad_trackstdcalcresult", "costtype",
				new QFilter[] { filter });
		return DynamicObjectHelper.getIdSet(res, "costtype");
	}

	/**
	 * 影响生效数据直接下级的结果表处理
	 *
	 * @param primaryKeyValues
	 * @param priceprecision
	 */
	private void dealEffectResult(List<Long> primaryKeyValues, int priceprecision) {

		// Only bills that have an effect date contribute, and within them only the level-0 entries
		// and their datatype "4" sub-entries. Each row selected below is one such sub-entry with
		// its bill's header fields.
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		// 生效时间不为空
		filter.and(new QFilter("effectdate", QCP.is_notnull, null));
		// 层次为0
		filter.and(new QFilter("entryentity.entrylevel", QCP.equals, 0));
		// 下级材料
		filter.and(new QFilter("entryentity.subentryentity.datatype", QCP.equals, "4"));

		String selectFields = "costtype,treepath,keycol,effectdate,expdate,"
				+ "entryentity.subentryentity.resource resource," + "entryentity.subentryentity.element element,"
				+ "entryentity.subentryentity.subelement subelement," + "entryentity.subentryentity.qty qty,"
				+ "entryentity.subentryentity.price price," + "entryentity.subentryentity.stdprice stdprice,"
				+ "entryentity.subentryentity.submaterial submaterial,"
				+ "entryentity.subentryentity.submatvers submatvers,"
				+ "entryentity.subentryentity.subauxproperty subauxproperty,"
				+ "entryentity.subentryentity.sublot sublot,"
				+ "entryentity.subentryentity.subconfiguredcode subconfiguredcode,"
				+ "entryentity.subentryentity.subtracknumber subtracknumber,"
				+ "entryentity.subentryentity.subproject subproject,"
				+ "entryentity.subentryentity.subkeycol subkeycol,"
				+ "entryentity.subentryentity.subkeycolid subkeycolid,"
				+ "entryentity.subentryentity.activity activity," + "entryentity.subentryentity.datatype datatype,"
				+ "entryentity.subentryentity.calcbasis calcbasis";
		DataSet dataSet = QueryServiceHelper.queryDataSet("dealEffectResult", "cad_trackstdcalcresult", selectFields,
				new QFilter[] { filter }, null);

		// Identical sub-entry rows collapse into one, with qty and stdprice summed. price is
		// selected but is neither a group key nor summed, so it is not carried into the grouped
		// rows.
		dataSet = dataSet.groupBy(new String[] { "costtype", "treepath", "keycol", "effectdate", "expdate", "resource",
				"element", "subelement", "submaterial", "submatvers", "subauxproperty", "sublot",
				"subconfiguredcode", "subtracknumber", "subproject", "subkeycol", "subkeycolid", "activity", "datatype",
				"calcbasis" }).sum("qty").sum("stdprice").finish();

		// 跟踪号结果表
		Map<String, BigDecimal> matKeycolAmountMap = new HashMap<>(16);
		// Maps each bill key to the '@'-joined sub-entry strings. The position of each field in
		// those strings is what insertEffectResultEntry reads back by index.
		Map<String, List<String>> matKeycolSubEntryFieldMap = new HashMap<>(16);
		Set<String> keycols = new HashSet<>(10);
		Long costTypeId = 0L;
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			if (row == null) {
				continue;
			}
			// 取第一条数据的成本类型
			if (CadEmptyUtils.isEmpty(costTypeId)) {
				costTypeId = row.getLong("costtype");
			}
			String treepath = row.getString("treepath");
			String keycol = row.getString("keycol");
			String effectdate = row.getString("effectdate");
			String expdate = row.getString("expdate");
			// The same four-part key is built from effective results at three later points.
			// Matching depends on treepath, keycol and both dates having the same string form in
			// both tables.
			String key = treepath + "@" + keycol + "@" + effectdate + "@" + expdate;
			// 字段顺序：资源@成本要素@成本子要素@数量@金额@物料@物料版本@辅助属性@批号@配置号@跟踪号@项目@关键字段@关键字段id@作业@数据类型@计算基础
			String resource = row.getString("resource");
			String element = row.getString("element");
			String subelement = row.getString("subelement");
			String qty = row.getString("qty");
			String stdprice = row.getString("stdprice");
			String submaterial = row.getString("submaterial");
			String submatvers = row.getString("submatvers");
			String subauxproperty = row.getString("subauxproperty");
			String sublot = row.getString("sublot");
			String subconfiguredcode = row.getString("subconfiguredcode");
			String subtracknumber = row.getString("subtracknumber");
			String subproject = row.getString("subproject");
			String subkeycol = row.getString("subkeycol");
			String subkeycolid = row.getString("subkeycolid");
			String activity = row.getString("activity");
			String datatype = row.getString("datatype");
			String calcbasis = row.getString("calcbasis");
			// The value holds 17 fields. insertEffectResultEntry reads them back by indexes 0 to
			// 16, so any change to this order must be made there too.
			String value = resource + "@" + element + "@" + subelement + "@" + qty + "@" + stdprice + "@" + submaterial
					+ "@" + submatvers + "@" + subauxproperty + "@" + sublot + "@" + subconfiguredcode + "@"
					+ subtracknumber + "@" + subproject + "@" + subkeycol + "@" + subkeycolid + "@" + activity + "@"
					+ datatype + "@" + calcbasis;
			matKeycolSubEntryFieldMap.computeIfAbsent(key, p -> new ArrayList<>()).add(value);
			// Totals stdprice per key across its sub-entries. For example, rows of 3.5 and 1.5
			// under one key give 5.0, which is later compared with the effective result total for
			// the same key.
			if (matKeycolAmountMap.containsKey(key)) {
				// 存在，则要更新
				BigDecimal oldPrice = matKeycolAmountMap.get(key);
				BigDecimal newPrice = oldPrice.add(row.getBigDecimal("stdprice"));
				matKeycolAmountMap.put(key, newPrice);
			} else {
				// 不存在，则新添加
				matKeycolAmountMap.put(key, row.getBigDecimal("stdprice"));
			}
			// The keycol values collected here filter the effective-result query below.
			keycols.add(keycol);
		}
		// When no track row passed the filter, the method returns before any effective result is
		// read or changed.
		if (CadEmptyUtils.isEmpty(matKeycolSubEntryFieldMap)) {
			logger.info("matKeycolSubEntryFieldMap为空，不处理生效结果表");
			return;
		}

		// Effective results are looked up under the cost types that CostTypeHelper.getHsCostByMn
		// returns for the batch's cost type, and only their datatype "4" entries are read.
		List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(costTypeId);
		QFilter qFilter = new QFilter("costtype", QCP.in, hsCostTypes);
		qFilter.and(new QFilter("keycol", QCP.in, keycols));
		// 下级材料
		qFilter.and(new QFilter("entryentity.datatype", QCP.equals, "4"));
		DynamicObjectCollection effectResults = QueryServiceHelper.query("cad_calceffectiveresult",
				"id,costtype,treepath,keycol,effectdate,expdate,entryentity.id entryid,entryentity.stdprice stdprice",
				new QFilter[] { qFilter });
		// With no matching effective entries, dealNoDirectEffResult runs only when the background
		// parameter "nodirecteffresultupdate" is "1" (the default is "0"). The method returns in
		// either case.
		if (CadEmptyUtils.isEmpty(effectResults)) {
			String isUpdate = CadBgParamUtils.getCadBgParamForString("nodirecteffresultupdate", "0");
			if ("1".equals(isUpdate)) {
				logger.info("没有直接下级的生效结果表数据处理。");
				this.dealNoDirectEffResult(hsCostTypes, keycols, matKeycolSubEntryFieldMap, priceprecision);
			}
			logger.info("effectResults为空，不处理生效结果表");
			return;
		}
		// Totals the effective entries' stdprice per key, counting only keys that also exist on
		// the track side.
		Map<String, BigDecimal> effMatKeycolAmountMap = new HashMap<>(16);
		Set<Long> entryIds = new HashSet<>(10);
		for (DynamicObject effectResult : effectResults) {
			String treepath = effectResult.getString("treepath");
			String keycol = effectResult.getString("keycol");
			String effectdate = effectResult.getString("effectdate");
			String expdate = effectResult.getString("expdate");
			String key = treepath + "@" + keycol + "@" + effectdate + "@" + expdate;
			if (!matKeycolSubEntryFieldMap.containsKey(key)) {
				continue;
			}
			if (effMatKeycolAmountMap.containsKey(key)) {
				// 存在，则要更新
				BigDecimal oldPrice = effMatKeycolAmountMap.get(key);
				BigDecimal newPrice = oldPrice.add(effectResult.getBigDecimal("stdprice"));
				effMatKeycolAmountMap.put(key, newPrice);
			} else {
				// 不存在，则新添加
				effMatKeycolAmountMap.put(key, effectResult.getBigDecimal("stdprice"));
			}
		}
		// Second pass. For each key whose effective total equals the track total, its entries are
		// marked for deletion and the first bill id seen becomes the insert target. compareTo
		// ignores scale, so 5.00 and 5.0 match, while 5.00 against 4.80 is skipped. A skipped key
		// gets no target id, so insertEffectResultEntry leaves it alone.
		Map<String, Long> effMatKeycolIdMap = new HashMap<>(16);
		for (DynamicObject effectResult : effectResults) {
			String treepath = effectResult.getString("treepath");
			String keycol = effectResult.getString("keycol");
			String effectdate = effectResult.getString("effectdate");
			String expdate = effectResult.getString("expdate");
			String key = treepath + "@" + keycol + "@" + effectdate + "@" + expdate;
			if (!matKeycolSubEntryFieldMap.containsKey(key)) {
				logger.info("matKeycolSubEntryFieldMap不包含key：{}，不处理生效结果表", key);
				continue;
			}
			if (CadEmptyUtils.isEmpty(matKeycolSubEntryFieldMap.get(key))) {
				logger.info("matKeycolSubEntryFieldMap的key：{}，对应的value为空，不处理生效结果表", key);
				continue;
			}
			BigDecimal price = matKeycolAmountMap.get(key);
			// A key that passes the checks above was also totalled in the first loop, so a value
			// is present here.
			BigDecimal effPrice = effMatKeycolAmountMap.get(key);
			if (effPrice.compareTo(price) != 0) {
				// 生效结果表数据需要处理的金额等于跟踪号结果表，可以更新的；不相等的不做处理
				logger.info(
						"treepath：{}，keycol：{}，effectdate：{}，expdate：{}，跟踪号结果表与生效结果表的直接下级不相等->effPrice:{},price:{}，不处理生效结果表",
						treepath, keycol, effectdate, expdate, effPrice, price);
				continue;
			}
			entryIds.add(effectResult.getLong("entryid"));
			// When several effective bills share a key, only the first id is kept, and all new
			// entries for that key attach to it.
			if (!effMatKeycolIdMap.containsKey(key)) {
				effMatKeycolIdMap.put(key, effectResult.getLong("id"));
				logger.info("effMatKeycolIdMap--key:{},value:{}", key, effectResult.getLong("id"));
			}
		}
		// The delete and the insert commit together in a new transaction, apart from the outer
		// repair transaction. A failure rolls both back and is passed on to the caller.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// 删除分录
				this.deleteEffectResultEntry(entryIds);
				// 新增数据
				this.insertEffectResultEntry(matKeycolSubEntryFieldMap, effMatKeycolIdMap, priceprecision);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		} catch (Exception e) {
			logger.error("生效结果表数据处理失败", e);
			throw new RuntimeException(e);
		}
	}
	/**
	 * 删除生效结果表分录数据
	 *
	 * @param entryIds
	 */
	private void deleteEffectResultEntry(Set<Long> entryIds) {
		// An empty set returns without running a delete statement.
		if (CadEmptyUtils.isEmpty(entryIds)) {
			return;
		}
		// 删除分录
		DB.execute(DBRoute.of("cal"),
				"delete from t_cad_calceffectrsentry where fentryid in " + CadUtils.setToSql(entryIds));
	}

	/**
	 * Inserts one effective-result entry per stored '@' string for each key that has a target bill
	 * id. Rows go in batches through the "cal" route.
	 */
	private void insertEffectResultEntry(Map<String, List<String>> matKeycolSubEntryFieldMap,
			Map<String, Long> effMatKeycolIdMap, int priceprecision) {
		// size counts the strings under every key, including keys with no target bill, so the id
		// array may be larger than needed. count advances only for rows actually inserted, so it
		// stays within the array.
		int size = 0;
		logger.info("处理插入数据，共{}张单据。", matKeycolSubEntryFieldMap.size());
		for (Entry<String, List<String>> matKeycolSubEntryField : matKeycolSubEntryFieldMap.entrySet()) {
			List<String> value = matKeycolSubEntryField.getValue();
			size = size + value.size();
		}
		long[] effEntryIds = ID.genLongIds(size);
		List<Object[]> params = new ArrayList<>(200);
		int count = 0;
		int billCount = 1;
		for (Entry<String, List<String>> matKeycolSubEntryField : matKeycolSubEntryFieldMap.entrySet()) {
			String key = matKeycolSubEntryField.getKey();
			if (!effMatKeycolIdMap.containsKey(key)) {
				continue;
			}
			List<String> resStr = matKeycolSubEntryField.getValue();
			logger.info("处理插入数据，第{}张单据处理，共{}条分录。key:{}", billCount, resStr.size(), key);
			for (String value : resStr) {
				String[] valueStr = StringUtils.split(value, false, '@');
				// The 20 slots follow the column order of the INSERT statement, from fid at index
				// 0 to fprice at index 19.
				Object[] object = new Object[20];
				// fid is the effective bill chosen for this key, so the new entry is attached to
				// that bill.
				object[0] = effMatKeycolIdMap.get(key);
				// 分录id
				object[1] = effEntryIds[count];
				// 资源
				object[2] = Long.parseLong(valueStr[0]);
				// 成本要素
				object[3] = Long.parseLong(valueStr[1]);
				// 成本子要素
				object[4] = Long.parseLong(valueStr[2]);
				// 数量
				object[5] = new BigDecimal(valueStr[3]);
				// 金额
				object[6] = new BigDecimal(valueStr[4]);
				// 物料
				object[7] = Long.parseLong(valueStr[5]);
				// 物料版本
				object[8] = Long.parseLong(valueStr[6]);
				// 辅助属性
				object[9] = Long.parseLong(valueStr[7]);
				// 批号
				object[10] = valueStr[8];
				// 配置号
				object[11] = Long.parseLong(valueStr[9]);
				// 跟踪号
				object[12] = Long.parseLong(valueStr[10]);
				// 项目
				object[13] = Long.parseLong(valueStr[11]);
				// 关键字段
				object[14] = valueStr[12];
				// 关键字段id
				object[15] = Long.parseLong(valueStr[13]);
				// 作业
				object[16] = Long.parseLong(valueStr[14]);
				// 数据类型
				object[17] = valueStr[15];
				// 计算基础
				object[18] = valueStr[16];
				BigDecimal stdprice = new BigDecimal(valueStr[4]);
				BigDecimal qty = new BigDecimal(valueStr[3]);
				// 单价 = 金额 / 数量
				if (qty.compareTo(BigDecimal.ZERO) != 0) {
					// The unit price is the amount divided by the quantity, rounded half-up to the
					// cost type's price precision. For example, 10 / 3 at precision 4 gives
					// 3.3333. A zero quantity leaves index 19 null, so fprice is inserted as null.
					object[19] = stdprice.divide(qty, priceprecision, BigDecimal.ROUND_HALF_UP);
				}
				count = count + 1;
				params.add(object);
				// The buffer is flushed once it holds more than 5000 rows, so full batches carry
				// 5001 rows.
				if (params.size() > 5000) {
					String sql = "INSERT INTO t_cad_calceffectrsentry (fid, fentryid, fresourceid, felementid, fsubelementid, fqty, fstdprice, fsubmaterialid, fsubmatvers, fsubauxproperty, fsublot, fsubconfiguredcodeid, fsubtracknumberid, fsubprojectid, fsubkeycol, fsubkeycolid, factivityid, fdatatype, fcalcbasis, fprice) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					executeBatch(sql, params);
					logger.info("数据插入完成，共插入{}分录。", params.size());
					params.clear();
				}
			}
			billCount = billCount + 1;
		}
		// Writes the rows still in the buffer after the last full batch.
		if (!params.isEmpty()) {
			String sql = "INSERT INTO t_cad_calceffectrsentry (fid, fentryid, fresourceid, felementid, fsubelementid, fqty, fstdprice, fsubmaterialid, fsubmatvers, fsubauxproperty, fsublot, fsubconfiguredcodeid, fsubtracknumberid, fsubprojectid, fsubkeycol, fsubkeycolid, factivityid, fdatatype, fcalcbasis, fprice) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			DB.executeBatch(DBRoute.of("cal"), sql, params);
			logger.info("数据插入完成，共插入{}分录。", params.size());
		}
	}

	/**
	 * Runs a batch insert against the "cal" database route.
	 */
	private static void executeBatch(String sql, List<Object[]> params) {
		DB.executeBatch(DBRoute.of("cal"), sql, params);
	}

	/**
	 * 没有直接下级对应关系的数据处理：不删除生效结果表分录，直接新增数据。
	 * 
	 * @param hsCostTypes
	 * @param keycols
	 * @param matKeycolSubEntryFieldMap
	 * @param priceprecision
	 */
	private void dealNoDirectEffResult(List<Long> hsCostTypes, Set<String> keycols,
			Map<String, List<String>> matKeycolSubEntryFieldMap, int priceprecision) {
		// Unlike dealEffectResult, this query has no datatype filter and no price comparison: any
		// effective bill matching a cost type and keycol can receive the inserts, and nothing is
		// deleted.
		QFilter qFilter = new QFilter("costtype", QCP.in, hsCostTypes);
		qFilter.and(new QFilter("keycol", QCP.in, keycols));
		DynamicObjectCollection effectResults = QueryServiceHelper.query("cad_calceffectiveresult",
				"id,costtype,treepath,keycol,effectdate,expdate",
				new QFilter[] { qFilter });
		// Keeps the first effective bill id for each key that has track rows.
		// insertEffectResultEntry skips any key with no id here.
		Map<String, Long> effMatKeycolIdMap = new HashMap<>(16);
		for (DynamicObject effectResult : effectResults) {
			String treepath = effectResult.getString("treepath");
			String keycol = effectResult.getString("keycol");
			String effectdate = effectResult.getString("effectdate");
			String expdate = effectResult.getString("expdate");
			String key = treepath + "@" + keycol + "@" + effectdate + "@" + expdate;
			if (!matKeycolSubEntryFieldMap.containsKey(key)) {
				logger.info("matKeycolSubEntryFieldMap不包含key：{}，不处理生效结果表", key);
				continue;
			}
			if (CadEmptyUtils.isEmpty(matKeycolSubEntryFieldMap.get(key))) {
				logger.info("matKeycolSubEntryFieldMap的key：{}，对应的value为空，不处理生效结果表", key);
				continue;
			}
			if (!effMatKeycolIdMap.containsKey(key)) {
				effMatKeycolIdMap.put(key, effectResult.getLong("id"));
				logger.info("effMatKeycolIdMap--key:{},value:{}", key, effectResult.getLong("id"));
			}
		}
		// The insert runs in its own transaction. An exception is logged and not rethrown, so
		// updateData goes on to the next step and still reports success.
		try (TXHandle tx = TX.requiresNew()) {
		// 不删除分录，直接新增数据
		this.insertEffectResultEntry(matKeycolSubEntryFieldMap, effMatKeycolIdMap, priceprecision);
		} catch (Exception e) {
			logger.error("生效结果表数据处理失败", e);
		}
	}

}
