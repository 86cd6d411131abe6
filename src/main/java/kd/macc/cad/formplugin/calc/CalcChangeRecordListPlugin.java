/*
 * Runs calculation for the selected change records in table cad_calchangerecord. When "excute" is
 * clicked, beforeItemClick loads the selected rows and cancels the click if any already has status
 * "C", listing their bill numbers. When the "excute" operation runs, beforeDoOperation has
 * AutoStandCostCalcHandler group the selected records that have a key column into one
 * CalcChangedInfo per cost type. Each group is calculated on its own, and the record ids are then
 * marked "C" on success or "D" on failure. All failure messages are gathered and thrown together
 * as one KDBizException at the end.
 */
package kd.macc.cad.formplugin.calc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.calc.AutoStandCostCalcHandler;
import kd.macc.cad.business.calc.CalcChangedInfo;

/**
 * 卷算变更记录列表插件，用作处理计算处理逻辑
 *
 */
public class CalcChangeRecordListPlugin extends AbstractListPlugin {

  Log logger =LogFactory.getLog(CalcChangeRecordListPlugin.class);
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);

    String itemKey = evt.getItemKey();

    // 点击执行卷算
    if (StringUtils.equals("excute", itemKey)) {
      // 校验所有选择的数据是否有已经处理过的
      BillList list = (BillList) getView().getControl("billlistap");
      // Only the status and bill number of the selected rows are queried, which is all the check
      // needs.
      QFilter filter = new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues());
      DynamicObjectCollection col = QueryServiceHelper.query("cad_calchangerecord", "status,billno",
          new QFilter[] {filter});
      // The set keeps each bill number once in the message, even when a number occurs more than
      // once.
      Set<String> billNoList = new HashSet<>();
      col.forEach(s -> {
        if (StringUtils.equals("C", s.getString("status"))) {
          billNoList.add(s.getString("billno"));
        }
      });
      // One processed record blocks the whole batch: if three rows are selected and one has status
      // "C", only that bill number is shown and no calculation starts.
      if (billNoList.size() > 0) {
        getView().showTipNotification(String.format(
            ResManager.loadKDString("编码为“%s”的记录已经处理，不能重新执行卷算，请重新选择。", "CalcChangeRecordListPlugin_0",
                "macc-cad-formplugin", new Object[0]),
            billNoList.toString()));
        evt.setCancel(true);
      }
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
    if (StringUtils.equals("excute", opKey)) {
      BillList list = (BillList) getView().getControl("billlistap");
      // 批量处理卷算变更记录表
      QFilter filter = new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues());
      // Records whose keycol is a single space or whose keycolid is not positive are left out, so
      // they are neither calculated nor given a new status.
      filter.and("keycol", "!=", " ");
      filter.and("keycolid", ">", 0L);
      Map<Long, CalcChangedInfo> costTypeCalcChangeMap =
          AutoStandCostCalcHandler.getCostTypeCalcChangeMap(filter);
      Set<Long> successChangeRecordIds = new HashSet<>(16);
      Set<Long> failedChangeRecordIds = new HashSet<>(16);
      StringBuilder errStr = new StringBuilder();
      for (Map.Entry<Long, CalcChangedInfo> entry : costTypeCalcChangeMap.entrySet()) {
        CalcChangedInfo info = entry.getValue();
        // Each cost type group has its own try block, so a failure in one group does not stop the
        // groups after it.
        try {
          AutoStandCostCalcHandler.doCalc(info);
          successChangeRecordIds.addAll(info.getChangeRecordId());
        } catch (Exception ex) {
          logger.error(String.format("成本类型[%s]下对应的卷算变更记录: %s 处理异常,异常原因：%s ",
              info.getCostTypeName(), info.getChangeRecordId().toString(), ex));
          // The user message uses the same cost type name, record ids and exception as the log
          // entry, and each failure goes on its own line.
          errStr.append(String.format(ResManager.loadKDString("成本类型“%1$s”下对应的卷算变更记录“%2$s”处理异常：%3$s。",
              "CalcChangeRecordListPlugin_2", "macc-cad-formplugin", new Object[0]),
                  info.getCostTypeName(), info.getChangeRecordId().toString(), ex))
              .append("\n");
          failedChangeRecordIds.addAll(info.getChangeRecordId());
        }
      }
      // 将成功的变更状态改为已处理
      AutoStandCostCalcHandler.updateStatus(successChangeRecordIds, "C");
      // 将失败的变更记录状态改为处理失败
      AutoStandCostCalcHandler.updateStatus(failedChangeRecordIds, "D");
      // 需要抛出处理异常的数据
      if (errStr.length() > 0) {
        // The exception is thrown only after both status updates, so groups that succeeded keep
        // status "C" while the user still sees every failure.
        throw new KDBizException(errStr.toString());
      }
    }
  }
}
