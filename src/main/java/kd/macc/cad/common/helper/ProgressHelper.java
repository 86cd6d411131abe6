package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * The progress of background tasks, kept as JSON in the shared cache under the task's progress id
 * so that the task and the progress dialog see the same state.
 */
public class ProgressHelper {

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static ProgressParamDto getProgressParam(String progressId) {
        Object json = progressId == null ? null : cache().get(progressId);
        return json == null ? null : JSON.parseObject(json.toString(), ProgressParamDto.class);
    }

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        cache().put(progressId, JSON.toJSONString(param));
    }

    public static void clearProgressParam(String progressId) {
        cache().remove(progressId);
    }

    /**
     * Shows the progress dialog (cad_commonprogress) for the task, with the caller's close callback,
     * and starts the task on a thread of its own; this returns at once, and the dialog follows the
     * task's progress.
     */
    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack callBack) {
        ProgressParamDto param = new ProgressParamDto();
        param.setOpContent(caption);
        setProgressParam(progressId, param);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_commonprogress");
        parameter.setCaption(caption);
        parameter.setCustomParam("progressId", progressId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
        new Thread(task).start();
    }

    /** Ends the task's progress with an error text for the dialog to show. */
    public static void showError(String progressId, String message) {
        ProgressParamDto param = getProgressParam(progressId);
        if (param == null) {
            param = new ProgressParamDto();
        }
        param.setError(message);
        setProgressParam(progressId, param);
    }
}
