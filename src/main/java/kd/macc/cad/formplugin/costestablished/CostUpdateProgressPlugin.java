/*
 * Shows a progress dialog for a cost update. When the form's data is created, it starts the
 * progress bar, decodes the JSON update parameters passed in by the caller and hands them to a
 * background task: either a legality check (operation mode "1") or the cost update itself. The
 * dialog and the task share state only through the page cache, under the keys progress, taskid,
 * startprogress, tip_fail and checkMode. On each progress-bar tick, onProgress reads those keys
 * and updates the percentage label. It then reports an error or completion to the parent form and
 * closes, or opens the check-task record when a check run reaches 100.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Acts both as the form plugin and as the listener of its own progress bar, so the bar's ticks
 * drive the cache polling in onProgress.
 */
public class CostUpdateProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private Log logger= LogFactory.getLog(getClass().getName());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The bar must be wired to this plugin here so its ticks call onProgress;
        // afterCreateNewData later starts the same control.
        ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Errors are checked before anything else. Once tip_fail is in the cache (startCostUpdate
        // writes it when starting the task fails), the message and task id go to the parent and
        // the dialog closes.
        String err = getPageCache().get("tip_fail");
        if (!CadEmptyUtils.isEmpty(err)) {
            Map<String, String> result = new HashMap<String, String>(2);
            result.put("tip_fail", err);
            result.put("taskid",getPageCache().get("taskid"));
            this.getView().returnDataToParent(result);
            this.getView().close();
            return;
        }

        String startProgress = getPageCache().get("startprogress");
        // Until startCostUpdate has put startprogress into the cache, each tick just reports 0.
        if (CadEmptyUtils.isEmpty(startProgress)) {
            progressEvent.setProgress(0);
            return;
        }
        // The value "false" is treated as finished: the parent receives startprogress=successful
        // plus the cached task id, and the dialog closes without reading progress.
        if("false".equals(startProgress)){
            Map<String, String> result = new HashMap<String, String>(2);
            result.put("startprogress", "successful");
            result.put("taskid",getPageCache().get("taskid"));
            this.getView().returnDataToParent(result);
            this.getView().close();
            return;
        }

        int progress = 0;
        String cacheProgress = getPageCache().get("progress");
        // The cached value is an integer percentage string, for example "45", which shows as "45%"
        // on the label and is parsed with Integer.parseInt.
        if (!CadEmptyUtils.isEmpty(cacheProgress)) {
            Label percent = (Label)this.getControl("percent");
            percent.setText(cacheProgress + "%");
            progress = Integer.parseInt(cacheProgress);
        }

        // In check mode, reaching 100 closes this dialog and opens the cad_calctaskrecord bill for
        // the cached task id, in view mode on a new main tab. Without a cached task id the primary
        // key used is 0.
        if (progress>=100&&"1".equals( getPageCache().get("checkMode"))){
            this.getView().close();
            Long taskId = getPageCache().get("taskid")!=null?Long.parseLong(getPageCache().get("taskid")):0L;
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("cad_calctaskrecord");
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.MainNewTabPage);
            bill.setOpenStyle(style);
            bill.setStatus(OperationStatus.VIEW);
            bill.setPkId(taskId);
            bill.setHasRight(true);
            bill.setCaption(ResManager.loadKDString("更新合法性检查", "CostUpdateProgressPlugin_3", "macc-cad-formplugin",new Object[0]));
            this.getView().showForm(bill);
        }

        // The bar is capped at 99, so a cached 100 is reported as 99; completion is signalled
        // through the cache branches above, not by the bar itself.
        if (progress >= 100) {
            progress = 99;
        }
        progressEvent.setProgress(progress);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
        // The bar starts before the task is launched, so polling begins at once; startCostUpdate
        // then seeds the cache keys that onProgress reads.
        progressbar.start();
        startCostUpdate(view);
    }

    private void startCostUpdate(IFormView view) {
        // The custom parameter params arrives as a char array holding JSON and is turned into a
        // String before deserialization. The resulting UpdateParam then receives the current
        // request context and this page's id, so the background task gets both.
        String params = String.valueOf((char[])view.getFormShowParameter().getCustomParam("params"));
        UpdateParam updateParam = (UpdateParam) SerializationUtils.fromJsonString(params, UpdateParam.class);
        updateParam.setRc( RequestContext.get());
        updateParam.setPageId(this.getView().getPageId());

        String opMode = updateParam.getOpMode();
        // opMode is cached so onProgress can tell a check run ("1") from an update run.
        getPageCache().put("checkMode",opMode);

        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        progressBar.setPercent(0,ResManager.loadKDString("进行中...", "CostUpdateProgressPlugin_4", "macc-cad-formplugin",new Object[0]));
        // Writing startprogress=true and progress=0 before the task starts moves polling past the
        // not-started branch and onto the cached percentage.
        view.getPageCache().put("startprogress", "true");
        view.getPageCache().put("progress", "0");

        String pageId = view.getPageId();
        logger.info("启动成本更新前，" + pageId);
        if("1".equals(opMode)){
            // Only check mode caches the task id up front; onProgress needs it to open the task
            // record at 100.
            this.getPageCache().put("taskid",updateParam.getTaskId().toString());
            CostUpdateCheck costUpdateCheck = new CostUpdateCheck(updateParam);
            ThreadHelper.execute(costUpdateCheck, TaskType.CAD_COSTUPDATE_PROCESS);
        }else{
            FormShowParameter showParameter = view.getFormShowParameter();
            List<Long> updateBillIds = (List<Long>) showParameter.getCustomParam("updateBillIds");
            updateParam.setUpdatBillIds(updateBillIds);

            // Only the first update bill decides whether this is a track-number update; an empty
            // id list would throw here.
            Long updateBillId = updateBillIds.get(0);
            Boolean isTrackUpdate = getIsTrackUpdate(updateBillId);
            logger.info(String.format("更新申请单%s,跟踪号更新=%s", updateBillId, isTrackUpdate));
            updateParam.setIsTrackUpdate(isTrackUpdate);
            // For a non-track update, doWipCalc runs with false synchronously on this request
            // thread before the background task is queued.
            if(Boolean.FALSE.equals(isTrackUpdate)){
                CostUpdateEstablishedHelper.doWipCalc(updateBillId, Boolean.FALSE);//非跟踪号更新时，在更新过程中执行期末计算
            }


            // If creating or queueing the task fails, the error is cached as tip_fail and saved at
            // once so the next tick reports it to the parent. It is then rethrown as a business
            // exception.
            try {
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                ThreadHelper.execute(updateTask,TaskType.CAD_COSTUPDATE);
            } catch (Exception e) {
                this.logger.error(e);
                view.getPageCache().put("tip_fail", String.format(ResManager.loadKDString("成本更新出错：%s。", "CostUpdateProgressPlugin_2", "macc-cad-formplugin",new Object[0]), e.getMessage()));
                view.getPageCache().saveChanges();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Returns true when the bill with this id has an entry whose track number or configured code
     * is greater than 0. The or joins those two conditions, and the id filter must also match.
     */
    private Boolean getIsTrackUpdate(Long updateBillId){
        QFilter queryFilter = new QFilter("entryentity.tracknumber", ">", 0L);
        queryFilter.or(new QFilter("entryentity.configuredcode", ">", 0L));
        QFilter[] filters=new QFilter[]{
                new QFilter("id","=",updateBillId),
                queryFilter
        };
        return QueryServiceHelper.exists("cad_costupdatenew", filters);
    }
}
