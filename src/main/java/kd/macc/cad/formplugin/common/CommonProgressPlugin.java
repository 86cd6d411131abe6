/*
 * Form plugin for a progress dialog that polls shared progress state. On each progress-bar tick it
 * reads the ProgressParamDto stored by ProgressHelper under the "progressId" custom param and
 * refreshes the labels. It then closes, shows success, shows an error or computes a percentage,
 * checked in that order. afterCreateNewData hides the message panels and starts the bar, and
 * registerListener must attach this plugin so onProgress fires. durationTimes counts extra ticks
 * after completion; each is written back to the shared state until it drops below zero and sets
 * the close flag.
 */
package kd.macc.cad.formplugin.common;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;

public class CommonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String KEY_TOTAL = "total";
	private static final String KEY_COMPLETE = "complete";
	private static final String KEY_LBLOPCONTENT = "lblopcontent";
	private static final String KEY_EXPORTPANEL = "exportpanel";
	private static final String KEY_FLEXPANELAP_MESSAGE = "flexpanelap_message";
	private static final String KEY_LBLSUCCESS = "lblsuccess";
	private static final String KEY_LBLERROR = "lblerror";
	private static final String KEY_LBL_UNIT_TOTAL = "lbl_unit_total";
	private static final String KEY_LBL_UNIT_COMPLETE = "lbl_unit_complete";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener onProgress is never called and the dialog would not update.
		ProgressBar progressbar = this.getControl("progressbarap");
		progressbar.addProgressListener(this);
	}

	private String getProgressId(){
		FormShowParameter formParam = this.getView().getFormShowParameter();
		return (String) formParam.getCustomParam("progressId");
	}

	private void setOpContent(String opContent) {
		Label lblopcontent = this.getControl(KEY_LBLOPCONTENT);
		lblopcontent.setText(opContent);
	}
	private void setUnit(String unit) {
		Label lbl_unit_total = this.getControl(KEY_LBL_UNIT_TOTAL);
		lbl_unit_total.setText(unit);
		Label bl_unit_complete = this.getControl(KEY_LBL_UNIT_COMPLETE);
		bl_unit_complete.setText(unit);
	}
	private void close() {
		// The parent page's loading mask is hidden and the stored progress is removed; "success"
		// is returned only if the opener set a close callback.
		this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).hideLoading();
		clearCache();
		if (this.hasCloseCallBack()) {
			this.getView().returnDataToParent("success");
		}
		this.getView().close();
	}
	private void success(ProgressParamDto paramDto, ProgressEvent event) {
		this.getView().setVisible(false, new String[]{KEY_EXPORTPANEL, KEY_LBLERROR});
		this.getView().setVisible(true, new String[]{KEY_FLEXPANELAP_MESSAGE, KEY_LBLSUCCESS});
		Label lblSuccess = this.getControl(KEY_LBLSUCCESS);
		// Empty success text falls back to the literal "success".
		if (StringUtils.isEmpty(paramDto.getSuccess())) {
			lblSuccess.setText("success");
		} else {
			lblSuccess.setText(paramDto.getSuccess());
		}
		// With no durationTimes the bar jumps to 100 and the state is removed at once. Otherwise
		// one tick is consumed: starting at 2, ticks leave 1, 0, then -1, which sets the close
		// flag, so the fourth tick closes the dialog.
		if (paramDto.getDurationTimes() == null) {
			event.setProgress(100);
			clearCache();
			this.getView().getParentView().hideLoading();
		} else {
			paramDto.setDurationTimes(paramDto.getDurationTimes() - 1);
			if (paramDto.getDurationTimes() < 0) {
				paramDto.setColseFlag(true);
			}
		}
	}

	private void error(String sError, ProgressEvent event) {
		this.getView().getParentView().hideLoading();
		clearCache();
		// With a close callback the error text goes back to the opener and the dialog closes;
		// otherwise it stays open showing the error with the bar forced to 100.
		if (this.hasCloseCallBack()) {
			this.getView().returnDataToParent(sError);
			this.getView().close();
		} else {
			this.getView().setVisible(false, new String[]{KEY_EXPORTPANEL, KEY_LBLSUCCESS});
			this.getView().setVisible(true, new String[]{KEY_FLEXPANELAP_MESSAGE, KEY_LBLERROR});
			Label lblError = this.getControl(KEY_LBLERROR);
			lblError.setText(sError);
			event.setProgress(100);
		}
	}

	private void progressDeal(ProgressParamDto paramDto, ProgressEvent event) {
		// Without a total, the labels and bar are left unchanged on this tick.
		if (paramDto.getTotal() == null) {
			return;
		}
		if (paramDto.getComplete() == null) {
			paramDto.setComplete(0);
		}
		Label totalLabel = this.getControl(KEY_TOTAL);
		totalLabel.setText(String.valueOf(paramDto.getTotal()));
		Label completeLabel = this.getControl(KEY_COMPLETE);
		completeLabel.setText(String.valueOf(paramDto.getComplete()));
		// When the work is done and a countdown is set, the bar is held at 99 and the decremented
		// DTO is saved, so the dialog closes later through the close flag rather than by reaching
		// 100.
		if (paramDto.getComplete() >= paramDto.getTotal()) {
			if (paramDto.getDurationTimes() == null) {
				event.setProgress(100);
				clearCache();
			} else {
				paramDto.setDurationTimes(paramDto.getDurationTimes() - 1);
				if (paramDto.getDurationTimes() < 0) {
					paramDto.setColseFlag(true);
				}
				event.setProgress(99);
				ProgressHelper.setProgressParam(getProgressId(), paramDto);
			}
			return;
		}
		// Integer division floors the percentage, e.g. 1 of 3 complete gives 33.
		int progress = paramDto.getComplete() * 100 / paramDto.getTotal();
		if (progress >= 100) {
			progress = 100;
		}
		event.setProgress(progress);
	}

	@Override
	public void onProgress(ProgressEvent event) {
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(getProgressId());
		if (paramDto == null) {
			// A missing DTO is treated as an error, shown with a localized message.
			error(ResManager.loadKDString("未找到进度信息。","CommonProgressPlugin_0","macc-cad-formplugin",new Object[]{}), event);
			return;
		}

		setOpContent(paramDto.getOpContent());
		if (StringUtils.isNotBlank(paramDto.getUnit())) {
			setUnit(paramDto.getUnit());
		}
		// The checks run in order, so a DTO carrying both success and error text shows only the
		// success.
		if (paramDto.getColseFlag()) {
			close();
			return;
		}
		if (StringUtils.isNotBlank(paramDto.getSuccess())) {
			success(paramDto, event);
			// success changes the DTO only when durationTimes is set, so only then does it need
			// saving back.
			if (paramDto.getDurationTimes() != null) {
				ProgressHelper.setProgressParam(getProgressId(), paramDto);
			}
			return;
		}
		if (StringUtils.isNotBlank(paramDto.getError())) {
			error(paramDto.getError(), event);
			return;
		}
		progressDeal(paramDto, event);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The message panel and both result labels stay hidden until success or error shows them.
		this.getView().setVisible(false, new String[]{KEY_FLEXPANELAP_MESSAGE, KEY_LBLERROR, KEY_LBLSUCCESS});

		// 进度条
		ProgressBar progressbar = this.getControl("progressbarap");
		progressbar.start();
	}

	private void clearCache() {
		// Removes the shared entry under this dialog's progressId, so later lookups for it find
		// nothing.
		ProgressHelper.clearProgressParam(getProgressId());
	}

	private boolean hasCloseCallBack() {
		return this.getView().getFormShowParameter().getCloseCallBack() != null;
	}
}
