/*
 * Exports the entries of a cost-update bill to spreadsheet files on a worker thread while this
 * form shows a progress bar, then downloads the result and closes itself. afterCreateNewData
 * starts the bar and calls startExport. startExport loads the bills on the UI thread, seeds the
 * page cache with counts and hands the writing to ExportTask through an outer task that waits for
 * it. The worker side and onProgress share state only through string entries in the view's page
 * cache: counts, comma-joined file URLs and an error message. Each progress event reads those
 * entries to update the label and percentage, then downloads or reports an error and closes.
 * beforeClosed, confirmCallBack and close coordinate through the CLOSE_CONFIRM cache entry.
 */
package kd.macc.cad.formplugin.costestablished;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;

/**
 * Listens to its own progress bar, so onProgress runs on each bar event and acts as the poll loop
 * that picks up what the worker threads wrote to the page cache.
 */
public class CostUpdateExportPlugin extends AbstractFormPlugin implements ProgresssListener {
	private Log log = LogFactory.getLog(CostUpdateExportPlugin.class);
	private static final String PROGRESS_BAR = "progressbarap";
	private static final String PARAM_PAGEID = "pageid";
	private static final String PARAM_FILENAME = "fileName";
	private static final String PARAM_TYPE = "type";
	/**
	 * LABEL_PROGRESS_TOTAL and CACHE_TOTAL share the text "total", but the first names a label
	 * control and the second a page-cache key, so they never collide.
	 */
	private static final String LABEL_PROGRESS_TOTAL = "total";
	private static final String LABEL_PROGRESS_EXPORTED = "complete";
	/**
	 * Page-cache keys: total and exported hold decimal row counts, urls holds result URLs joined
	 * by commas, ziping is "1" while a zip is being built and "0" otherwise, and errors holds the
	 * last failure message.
	 */
	private static final String CACHE_TOTAL = "total";
	private static final String CACHE_EXPORTED = "exported";
	private static final String CACHE_URLS = "urls";
	private static final String CACHE_ZIPING = "ziping";
	private static final String CACHE_ERRORS = "errors"; 
	/**
	 * Value stored under CLOSE_CONFIRM that lets beforeClosed pass the close without a prompt;
	 * while a prompt is open the entry holds "Comfirming" instead.
	 */
	private static final String COMFIRMED = "Comfirmed";
	private static final String CLOSE_CONFIRM = "CLOSE_CONFIRM";
	/**
	 * Localized column captions that are passed both to the getCaptions_* lists and to the
	 * matching writeLine_* calls, so the two stay identical.
	 */
	private final String NEWCOST = ResManager.loadKDString("更新后成本", "CostUpdateExportPlugin_217", "macc-cad-formplugin", new Object[0]);

	private final String NEWPRICE = ResManager.loadKDString("更新后单价", "CostUpdateExportPlugin_218", "macc-cad-formplugin", new Object[0]);

	private final String OLDPRICE = ResManager.loadKDString("原标准单价", "CostUpdateExportPlugin_219", "macc-cad-formplugin", new Object[0]);
	
	private final String SUBELEMENT = ResManager.loadKDString("成本子要素", "CostUpdateExportPlugin_220", "macc-cad-formplugin", new Object[0]);
 
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Subscribing here is what routes the bar's events to onProgress.
		ProgressBar progressbar = getControl(PROGRESS_BAR); 
		progressbar.addProgressListener(this);
	} 
	@Override
	public void afterCreateNewData(EventObject e) {
		ProgressBar progressbar = getControl(PROGRESS_BAR);
		// Starting the bar before startExport lets polling begin while the worker runs;
		// startExport itself returns once the outer task is submitted.
		progressbar.start();
		
		startExport(this.getView());
	}
	
	/**
	 * Returns early until both counts are in the cache, which happens only after startExport has
	 * loaded the bills. The percentage is capped at 99 so the bar never looks finished before the
	 * URLs arrive, e.g. exported 50 of total 200 gives 25, and 119 of 120 gives 99. With total 0
	 * the double division gives NaN, and the int cast turns it into 0.
	 */
	public void onProgress(ProgressEvent evt) {
		
		String totalCache = this.getView().getPageCache().get(CACHE_TOTAL);
		if (StringUtils.isBlank(totalCache)) {
			return;
		}
		int total = Integer.parseInt(totalCache);
		
		String exportedCache = this.getView().getPageCache().get(CACHE_EXPORTED);
		if (StringUtils.isBlank(exportedCache)) {
			return;			
		}
		int exported = Integer.parseInt(exportedCache);
	
		Label exportedLabel = getControl(LABEL_PROGRESS_EXPORTED);
		exportedLabel.setText(String.valueOf(exported));
			
		evt.setProgress((int) Math.min(99d, exported * 100d / total));
		
		// A non-blank URL list means the outer task has collected a successful result, so this is
		// the completion path.
		String urls = this.getView().getPageCache().get(CACHE_URLS);
		if (StringUtils.isNotBlank(urls)){
			log.info("costExport: 结束 urls");
			String[] split = urls.split(",");
			if (split.length == 1) {
				// A single file is downloaded directly, without zipping.
				this.getView().download(UrlService.getAttachmentFullUrl(split[0]));
			} else {
				// The ziping flag stops an overlapping progress event from building a second zip
				// while one is in progress; the finally block resets it to "0" even when zipping
				// fails.
				if ("1".equals(this.getView().getPageCache().get(CACHE_ZIPING))) {
					return;
				}
				this.getView().getPageCache().put(CACHE_ZIPING, "1");
				try {
					// The zip is named fileName_ plus a 14-digit timestamp plus ".zip", and it
					// holds one folder named fileName.
					String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					String fileName = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_FILENAME);
					String downloadFileName = fileName + '_' + timeStr + ".zip";
					BatchDownloadRequest attachReq = new BatchDownloadRequest(downloadFileName);
					List<BatchDownloadRequest.Dir> dirList = new ArrayList<>(10);
					BatchDownloadRequest.Dir testDir = new BatchDownloadRequest.Dir(fileName);
					List<BatchDownloadRequest.File> fileList = new ArrayList<>(10);
					for (String url : split) {
						// Each entry is named by the file-name part of its URL.
						String filename = kd.bos.orm.util.StringUtils.getFilename(url);
						BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(filename, url);
						fileList.add(aFile);
					}
					testDir.setFiles(fileList.toArray(new BatchDownloadRequest.File[fileList.size()]));
					dirList.add(testDir);
					attachReq.setDirs(dirList.toArray(new BatchDownloadRequest.Dir[dirList.size()]));
					// The whole archive is built in memory and then saved to the temporary file
					// cache, which returns a URL the client can download.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					FileService fs = FileServiceFactory.getAttachmentFileService();
					fs.batchDownload(attachReq, out, RequestContext.getOrCreate().getUserAgent());
					
					ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray()); 
					TempFileCache e = CacheFactory.getCommonCacheFactory().getTempFileCache();
					// 60*60*2 = 7200 seconds, two hours, which fits in a short (max 32767).
					short timeout = 60 * 60 * 2;
					String tempUrl = e.saveAsUrl(downloadFileName, in, timeout);
					this.getView().download(tempUrl);
				} catch (Exception ex) {
					log.error(ex);
					// The exception is logged and rethrown, and the finally block still clears the
					// ziping flag.
					throw ex;
				} finally {
					this.getView().getPageCache().put(CACHE_ZIPING, "0");
				}
			}
			// Pushes the queued download action to the client before the close. CLOSE_CONFIRM is
			// set to COMFIRMED first so that beforeClosed does not prompt.
			this.getView().sendFormAction(this.getView());
			this.getView().getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
			this.getView().close();
		}
		// The error is shown on the parent view named by the pageid parameter, because this form
		// closes right after and could not show it itself.
		String sErrors = this.getView().getPageCache().get(CACHE_ERRORS);
		if (StringUtils.isNotBlank(sErrors)){
			log.error("costExport: 结束sErrors- " + sErrors);
			String pageid = (String) this.getView().getFormShowParameter().getCustomParam(CostUpdateExportPlugin.PARAM_PAGEID);
			IFormView view = this.getView().getView(pageid);
			view.showErrorNotification(String.format(ResManager.loadKDString("导出失败：%s。",
					"CostUpdateExportPlugin_269", "macc-cad-formplugin", new Object[0]), sErrors));
			this.getView().sendFormAction(view);
			
			this.getView().getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
			this.getView().close();
		}
	}	
	
	/**
	 * Unless the close was already confirmed, marks a prompt as pending, asks the user and cancels
	 * this close. A later close goes through confirmCallBack or the completion paths in
	 * onProgress.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		if (!COMFIRMED.equals(this.getPageCache().get(CLOSE_CONFIRM))) {
			this.getPageCache().put(CLOSE_CONFIRM, "Comfirming");
			this.getView().showConfirm(	ResManager.loadKDString("正在执行引出数据，关闭将终止引出数据，您确认关闭吗？",
																		"CostUpdateExportPlugin_3", "macc-cad-formplugin", new Object[0]), 
														MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
			e.setCancel(true);
		}
	}
	
	/**
	 * On a Yes result, marks the close confirmed and closes. Any other result leaves "Comfirming"
	 * in place, so the next close attempt prompts again.
	 */
	public void confirmCallBack(MessageBoxClosedEvent event)
    {
      super.confirmCallBack(event);
      if (event.getResult() == MessageBoxResult.Yes) {
        this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
        close();
      }
    }
	
	/**
	 * Closes only when no prompt is pending. COMFIRMED is stored first so that the beforeClosed
	 * fired by this close lets it through.
	 */
	private void close() {
		if (!"Comfirming".equals(this.getPageCache().get(CLOSE_CONFIRM))) {
			this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
			this.getView().close();
		}
	}

	/**
	 * Any early return below leaves the count entries unset, so onProgress keeps returning without
	 * progress. Failures thrown while loading are recorded under the errors key and rethrown as a
	 * generic localized error.
	 */
	private void startExport(IFormView currView) {
		try{
			log.info("costExport: 开始");
			FormShowParameter showParameter = currView.getFormShowParameter();

			String pageid = (String) showParameter.getCustomParam(CostUpdateExportPlugin.PARAM_PAGEID);
			IFormView parentView = currView.getView(pageid);

			// The cad_costupdatenew record named by the updatebillid parameter supplies the
			// currency precisions and the id of the cad_costupdateestablished bill whose entries
			// are exported.
			Long updatebillId = (Long) showParameter.getCustomParam("updatebillid");
			DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updatebillId,
					"cad_costupdatenew");

			if (updateBill == null) {
				return;
			}

			CostUpdateHelper.getRelatedKeyCols(updateBill);

			Label progressTotal = getControl(LABEL_PROGRESS_TOTAL);
			// Price precision is used for price and quantity columns and amount precision for cost
			// columns. Text columns pass 0.
			int pricePrecision = updateBill.getInt("srccosttype.currency.priceprecision");
			int amtprecision = updateBill.getInt("srccosttype.currency.amtprecision");

			List<Future<Tuple<String, String>>> results = new ArrayList<>(10);
			String fileName = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_FILENAME);
			// A one-element array used to capture the file name inside the anonymous Callable
			// below.
			String[] excelFileName = { fileName };
			Long establishedId = updateBill.getLong("updatebillid");
			if (establishedId <= 0L) {
				return;
			}
			DynamicObject loadBill = BusinessDataServiceHelper.loadSingle(establishedId,
					"cad_costupdateestablished");
			// Only costupdateentry rows are counted, so the progress figures track the update
			// section alone and not the storage section.
			int total = loadBill.getDynamicObjectCollection("costupdateentry").size();
			progressTotal.setText(String.valueOf(total));
			// The counts are saved before any task is submitted, because ExportTask parses
			// CACHE_EXPORTED and CACHE_TOTAL with Integer.parseInt and needs them present.
			currView.getPageCache().put(CACHE_EXPORTED, "0");
			currView.getPageCache().put(CACHE_TOTAL, String.valueOf(total));
			currView.getPageCache().saveChanges();
			DynamicObject finalLoadBill = loadBill;
			boolean isDiff = "diff".equals(showParameter.getCustomParam(PARAM_TYPE));
			// The outer task lets the UI thread return at once. It submits ExportTask, waits for
			// it and turns its result into page-cache entries.
			ThreadHelper.submit(new Callable() {
				public Object call() throws Exception {
					CostUpdateExportPlugin.ExportTask task = new CostUpdateExportPlugin.ExportTask(finalLoadBill, excelFileName[0], currView, parentView,
							pricePrecision, amtprecision, isDiff);

					// results only ever holds this one future.
					Future<Tuple<String, String>> future = ThreadHelper.submit(task, TaskType.CAD_COSTUPDATE_PROCESS);
					results.add(future);
					List<String> urls = new ArrayList<>(10);
					results.forEach(result -> {
						try {
							log.info("costExport: results.forEach begin");
							// Waits at most five minutes. A timeout or a task failure throws, and
							// the catch below records the message, or the exception text when the
							// message is blank.
							Tuple<String, String> r = (Tuple<String, String>) result.get(5L, TimeUnit.MINUTES);
							// Tuple item1 carries an error message and item2 a file URL. A
							// non-blank item1 is recorded as the error and no URL is kept.
							if (StringUtils.isNotBlank((String) r.item1)) {
								currView.getPageCache().put(CACHE_ERRORS, (String) r.item1);
								currView.getPageCache().saveChanges();
							} else {
								urls.add((String) r.item2);
							}
							log.info("costExport: results.forEach end");
						} catch (Exception e) {
							currView.getPageCache().put(CACHE_ERRORS, StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString());
							currView.getPageCache().saveChanges();
						}
					});

					// URLs are written only when at least one was collected, so on failure
					// onProgress sees just the errors entry.
					if (!urls.isEmpty()) {
						currView.getPageCache().put(CACHE_URLS, StringUtils.join(urls.toArray(), ","));
						currView.getPageCache().saveChanges();
					}
					return null;
				}
			}, TaskType.CAD_COSTUPDATE_PROCESS);
		} catch (Exception e) {
			log.error(e);
			currView.getPageCache().put(CACHE_ERRORS, e.getMessage());
			currView.getPageCache().saveChanges();
			throw new KDBizException(
					ResManager.loadKDString("导出异常，详情查看日志分析。",
							"CostUpdateExportPlugin_5", "macc-cad-formplugin", new Object[0]));
		}
	}

	/**
	 * Writes the update and storage entries of the loaded bill through a CostUpdateExporter,
	 * flushes the result to a file and returns (error message, URL). Failures are caught and
	 * returned, not thrown.
	 */
	private class ExportTask implements Callable<Tuple<String, String>> {
		private String fileName;
		private DynamicObject currDataEntity;
		private int priceprecision;
		private int amtprecision;
		private IFormView currView;
		private IFormView parentView;
		private boolean isDiff;

		public ExportTask(DynamicObject currDataEntity, String fileName, IFormView currView, IFormView parentView,
				int priceprecision, int amtprecision, boolean isDiff) {
			this.currDataEntity = currDataEntity;
			this.fileName = fileName;
			this.currView = currView;
			this.parentView = parentView;
			this.priceprecision = priceprecision;
			this.amtprecision = amtprecision;
			this.isDiff = isDiff;
		}

		public Tuple<String, String> call() throws Exception {
			try {
				// The product caption list is empty, and call writes no product rows.
				CostUpdateExporter exporter = new CostUpdateExporter(getCaptions_update(), getCaptions_storage(), getCaptions_prod());

				List<DynamicObject> costUpdateEntry = currDataEntity.getDynamicObjectCollection("costupdateentry");
				// In diff mode, rows whose diffprice compares equal to zero are dropped; compareTo
				// also treats 0.00 as zero. A null diffprice makes compareTo throw a
				// NullPointerException, which ends in the catch below.
				if (this.isDiff) {
					costUpdateEntry = (List<DynamicObject>) costUpdateEntry.stream()
							.filter(f -> BigDecimal.ZERO.compareTo((BigDecimal) f.get("diffprice")) != 0)
							.collect(Collectors.toList());
				}

				if (!costUpdateEntry.isEmpty()) {
					Map<String, String> auxptyInfo = getAuxpty("costupdateentry", costUpdateEntry);
					// Rows are numbered from 1, and r is passed to every write of that row. The
					// last argument is the decimal precision, 0 for text columns.
					for (int r = 1; r <= costUpdateEntry.size(); r++) {
						DynamicObject rowDynObj = costUpdateEntry.get(r - 1);

						DynamicObject material = (DynamicObject) rowDynObj.get("material");
						exporter.writeLine_update(ResManager.loadKDString("物料编码",
								"CostUpdateExportPlugin_270", "macc-cad-formplugin", new Object[0]), material == null ? "" : material.getString("number"), r, 0);

						exporter.writeLine_update(ResManager.loadKDString("物料名称",
								"CostUpdateExportPlugin_222", "macc-cad-formplugin", new Object[0]), material == null ? "" : material.getString("name"), r, 0);

						exporter.writeLine_update(ResManager.loadKDString("规格型号",
								"CostUpdateExportPlugin_223", "macc-cad-formplugin", new Object[0]), material == null ? "" : material.getString("modelnum"), r, 0);

						DynamicObject auxprop = (DynamicObject) rowDynObj.get("auxprop");
						exporter.writeLine_update(ResManager.loadKDString("辅助属性",
								"CostUpdateExportPlugin_224", "macc-cad-formplugin", new Object[0]), getAuxptyName(auxprop, auxptyInfo), r, 0);

						DynamicObject keyColId = rowDynObj.getDynamicObject("keycolid");
						exporter.writeLine_update(ResManager.loadKDString("配置号",
								"CostUpdateExportPlugin_267", "macc-cad-formplugin", new Object[0]), keyColId == null ? "" : keyColId.getString("configuredcode.number"), r, 0);

						exporter.writeLine_update(ResManager.loadKDString("跟踪号",
								"CostUpdateExportPlugin_268", "macc-cad-formplugin", new Object[0]), keyColId == null ? "" : keyColId.getString("tracknumber.number"), r, 0);

						DynamicObject element = (DynamicObject) rowDynObj.get("element");
						exporter.writeLine_update(ResManager.loadKDString("成本要素",
								"CostUpdateExportPlugin_225", "macc-cad-formplugin", new Object[0]), element == null ? "" : element.getString("name"), r, 0);

						DynamicObject subelement = (DynamicObject) rowDynObj.get("subelement");
						exporter.writeLine_update(CostUpdateExportPlugin.this.SUBELEMENT, subelement == null ? ""
								: subelement.getString("name"), r, 0);

						BigDecimal oldprice = (BigDecimal) rowDynObj.get("oldprice");
						exporter.writeLine_update(CostUpdateExportPlugin.this.OLDPRICE, oldprice, r, this.priceprecision);

						BigDecimal newprice = (BigDecimal) rowDynObj.get("newprice");
						exporter.writeLine_update(CostUpdateExportPlugin.this.NEWPRICE, newprice, r, this.priceprecision);

						BigDecimal diffprice = (BigDecimal) rowDynObj.get("diffprice");
						exporter.writeLine_update(ResManager.loadKDString("差异",
								"CostUpdateExportPlugin_226", "macc-cad-formplugin", new Object[0]), diffprice, r, this.priceprecision);

						// A srctype of "1" is labelled as the update bill itself. Any other value,
						// including null, is labelled as a related impact.
						exporter.writeLine_update(ResManager.loadKDString("来源类型",
								"CostUpdateExportPlugin_227", "macc-cad-formplugin", new Object[0]), "1".equals(rowDynObj.getString("srctype"))
																								? ResManager.loadKDString("成本更新单",
																										"CostUpdateExportPlugin_228", "macc-cad-formplugin", new Object[0])
																								: ResManager.loadKDString("相关影响",
																										"CostUpdateExportPlugin_229", "macc-cad-formplugin", new Object[0]), r, 0);
					}
					// Adds this section's row count to the exported count, clamped to total-1 so
					// progress stays below done until the URL is published. For example, total 120
					// with 120 rows gives 119, while diff mode with 30 kept rows gives 30. The
					// storage section never adds to the count.
					int totalExported = Integer.parseInt(this.currView.getPageCache().get(CACHE_EXPORTED));
					int total = Integer.parseInt(this.currView.getPageCache().get(CACHE_TOTAL));
					int exportedAll = totalExported + costUpdateEntry.size();
					if (exportedAll >= total) {
						exportedAll = total - 1;
					}
					this.currView.getPageCache().put(CACHE_EXPORTED, String.valueOf(exportedAll));
					this.currView.getPageCache().saveChanges();
				}

				// The storage section is filtered the same way, but on diffcost.
				List<DynamicObject> storageCostEntry = currDataEntity.getDynamicObjectCollection("storagecostentry");
				if (this.isDiff) {
					storageCostEntry = (List<DynamicObject>) storageCostEntry.stream()
							.filter(f -> BigDecimal.ZERO.compareTo((BigDecimal) f.get("diffcost")) != 0)
							.collect(Collectors.toList());
				}
				if (!storageCostEntry.isEmpty()) {
					Map<String, String> auxptyInfo = getAuxpty("storagecostentry", storageCostEntry);
					for (int r = 1; r <= storageCostEntry.size(); r++) {
						DynamicObject rowDynObj = storageCostEntry.get(r - 1);

						DynamicObject accountorg = (DynamicObject) rowDynObj.get("accountorg");
						exporter.writeLine_storage(ResManager.loadKDString("核算组织",
								"CostUpdateExportPlugin_230", "macc-cad-formplugin", new Object[0]), accountorg == null ? "" : accountorg.getString("name"), r, 0);

						DynamicObject costaccount = (DynamicObject) rowDynObj.get("costaccount");
						exporter.writeLine_storage(ResManager.loadKDString("账簿",
								"CostUpdateExportPlugin_231", "macc-cad-formplugin", new Object[0]), costaccount == null ? "" : costaccount.getString("name"), r, 0);
						DynamicObject warehouse = (DynamicObject) rowDynObj.get("warehouse");
						exporter.writeLine_storage(ResManager.loadKDString("仓库",
								"CostUpdateExportPlugin_232", "macc-cad-formplugin", new Object[0]), warehouse == null ? "" : warehouse.getString("name"), r, 0);

						DynamicObject stormaterial = (DynamicObject) rowDynObj.get("stormaterial");
						exporter.writeLine_storage(ResManager.loadKDString("物料编码",
								"CostUpdateExportPlugin_270", "macc-cad-formplugin", new Object[0]), stormaterial == null ? "" : stormaterial.getString("number"), r, 0);

						exporter.writeLine_storage(ResManager.loadKDString("物料名称",
								"CostUpdateExportPlugin_222", "macc-cad-formplugin", new Object[0]), stormaterial == null ? "" : stormaterial.getString("name"), r, 0);

						exporter.writeLine_storage(ResManager.loadKDString("规格型号",
								"CostUpdateExportPlugin_223", "macc-cad-formplugin", new Object[0]), stormaterial == null ? "" : stormaterial.getString("modelnum"), r, 0);

						DynamicObject storbaseunit = (DynamicObject) rowDynObj.get("storbaseunit");
						exporter.writeLine_storage(ResManager.loadKDString("基本计量单位",
								"CostUpdateExportPlugin_233", "macc-cad-formplugin", new Object[0]), storbaseunit == null ? "" : storbaseunit.getString("name"), r, 0);

						DynamicObject storauxprop = (DynamicObject) rowDynObj.get("storauxprop");
						exporter.writeLine_storage(ResManager.loadKDString("辅助属性",
								"CostUpdateExportPlugin_224", "macc-cad-formplugin", new Object[0]), getAuxptyName(storauxprop, auxptyInfo), r, 0);

						DynamicObject storKeyColId = rowDynObj.getDynamicObject("storkeycolid");
						exporter.writeLine_storage(ResManager.loadKDString("配置号",
								"CostUpdateExportPlugin_267", "macc-cad-formplugin", new Object[0]), storKeyColId == null ? "" : storKeyColId.getString("configuredcode.number"), r,
								0);

						exporter.writeLine_storage(ResManager.loadKDString("跟踪号",
								"CostUpdateExportPlugin_268", "macc-cad-formplugin", new Object[0]), storKeyColId == null ? "" : storKeyColId.getString("tracknumber.number"), r, 0);

						DynamicObject storelement = (DynamicObject) rowDynObj.get("storelement");
						exporter.writeLine_storage(ResManager.loadKDString("成本要素",
								"CostUpdateExportPlugin_225", "macc-cad-formplugin", new Object[0]), storelement == null ? "" : storelement.getString("name"), r, 0);

						DynamicObject storsubelement = (DynamicObject) rowDynObj.get("storsubelement");
						exporter.writeLine_storage(CostUpdateExportPlugin.this.SUBELEMENT, storsubelement == null ? ""
								: storsubelement.getString("name"), r, 0);

						BigDecimal storoldprice = (BigDecimal) rowDynObj.get("storoldprice");
						exporter.writeLine_storage(CostUpdateExportPlugin.this.OLDPRICE, storoldprice, r, this.priceprecision);

						BigDecimal stornewprice = (BigDecimal) rowDynObj.get("stornewprice");
						exporter.writeLine_storage(CostUpdateExportPlugin.this.NEWPRICE, stornewprice, r, this.priceprecision);

						BigDecimal qty = (BigDecimal) rowDynObj.get("qty");
						// Quantity is written with the price precision, not the amount precision.
						exporter.writeLine_storage(ResManager.loadKDString("库存数量",
								"CostUpdateExportPlugin_234", "macc-cad-formplugin", new Object[0]), qty, r, this.priceprecision);

						BigDecimal oldcost = (BigDecimal) rowDynObj.get("oldcost");
						exporter.writeLine_storage(ResManager.loadKDString("原库存成本",
								"CostUpdateExportPlugin_235", "macc-cad-formplugin", new Object[0]), oldcost, r, this.amtprecision);

						BigDecimal newcost = (BigDecimal) rowDynObj.get("newcost");
						exporter.writeLine_storage(CostUpdateExportPlugin.this.NEWCOST, newcost, r, this.amtprecision);

						BigDecimal diffcost = (BigDecimal) rowDynObj.get("diffcost");
						exporter.writeLine_storage(ResManager.loadKDString("变更差异",
								"CostUpdateExportPlugin_236", "macc-cad-formplugin", new Object[0]), diffcost, r, this.amtprecision);
					}
				}
				// The exporter is flushed against the parent view's entity type and the requested
				// file name, producing the URL returned in item2.
				String url = exporter.flush(parentView.getModel().getDataEntityType(), this.fileName);
				log.info("costExport: call url -" + url);
				return new Tuple("", url);
			} catch (Exception e) {
				// A NullPointerException without a message is reported with a localized
				// null-reference text. A non-blank message goes into the errors cache entry here
				// without saveChanges, and it is also returned as item1, which the outer task
				// saves.
				String message = e.getMessage();
				if ((StringUtils.isBlank(message)) && (e instanceof NullPointerException)) {
					message = ResManager.loadKDString("存在空引用", "CostUpdateExportPlugin_265", "macc-cad-formplugin",
							new Object[0]);
				}
				if (StringUtils.isNotBlank(message)) {
					this.currView.getPageCache().put(CACHE_ERRORS, message);
				}

				return new Tuple(message, "");
			} 
		}

		/**
		 * auxpty.get(1) is read as text shaped like {"key":id,...}. The braces are stripped, the
		 * text is split on commas and colons, and each key (quotes removed) is joined to its id to
		 * form the lookup key built by getAuxpty. For example, {"f1":101,"f2":7} looks up f1101
		 * and f27. Matched texts are joined with a full-width semicolon, and the trailing one is
		 * dropped. Returns null when auxpty is null or the text does not start with "{". Returns
		 * an empty string when nothing matches.
		 */
		private String getAuxptyName(DynamicObject auxpty, Map<String, String> auxptyInfo) {
			if (auxpty == null) {
				return null;
			}
			String flexField = (String) auxpty.get(1);
			if (!flexField.startsWith("{")) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			flexField = flexField.substring(1, flexField.length() - 1);
			String[] flex = flexField.split(",");
			for (String fx : flex) {
				String[] f = fx.split(":");
				String key = f[0].replace("\"", "") + f[1];
				String val = (String) auxptyInfo.get(key);
				if (!StringUtils.isEmpty(val)) {
					sb.append(val).append("；");
				}
			}
			if (sb.length() > 0) {
				return sb.substring(0, sb.length() - 1);
			}
			return sb.toString();
		}

		/**
		 * Fills two outputs. allAuxptyIds receives the auxiliary-property definition ids listed in
		 * each row material's auxptyentry. flexs receives, for each flex key in the row's text,
		 * the list of value ids, duplicates included. An entry key not listed here leaves both
		 * outputs empty. A row with no material is skipped whole. A non-numeric value makes
		 * Long.parseLong throw.
		 */
		private void getAuxptyInfo(String entryKey, List<DynamicObject> entryData, Set<Long> allAuxptyIds,
				Map<String, List<Long>> flexs) {
			String matKey = null;
			String auxptyKey = null;
			if ("costupdateentry".equals(entryKey)) {
				matKey = "material";
				auxptyKey = "auxprop";
			} else if ("storagecostentry".equals(entryKey)) {
				matKey = "stormaterial";
				auxptyKey = "storauxprop";
			} else if ("productentry".equals(entryKey)) {
				matKey = "prosubmaterial";
				auxptyKey = "proauxpty";
			}

			if ((matKey == null) || (auxptyKey == null)) {
				return;
			}

			for (DynamicObject entry : entryData) {
				DynamicObject mat = entry.getDynamicObject(matKey);
				if (mat == null)
					continue;
				DynamicObjectCollection auxptyEntry = mat.getDynamicObjectCollection("auxptyentry");
				auxptyEntry.forEach(p -> allAuxptyIds.add(p.getLong("auxpty.id")));

				DynamicObject auxpty = entry.getDynamicObject(auxptyKey);
				if (auxpty == null)
					continue;
				String flexField = (String) auxpty.get(1);
				if (!flexField.startsWith("{"))
					continue;
				flexField = flexField.substring(1, flexField.length() - 1);
				String[] flex = flexField.split(",");
				for (String fx : flex) {
					String[] f = fx.split(":");
					String key = f[0].replace("\"", "");
					Long val = Long.parseLong(f[1]);

					// The list is put back after each add, so the first occurrence of a key
					// creates its map entry.
					List<Long> values = (List<Long>) flexs.get(key);
					if (values == null) {
						values = new ArrayList<>(1);
					}
					values.add(val);
					flexs.put(key, values);
				}
			}
		}

		/**
		 * Builds the lookup used by getAuxptyName: flex key plus value id maps to
		 * "typeName:valueName". Returns an empty map when no definitions or no flex values were
		 * found.
		 */
		private Map<String, String> getAuxpty(String entryKey, List<DynamicObject> entryData) {
			Map<String, String> result = new HashMap<>(10);
			Set<Long> allAuxptyIds = new HashSet<>(10);
			Map<String, List<Long>> flexs = new HashMap<>(10);
			getAuxptyInfo(entryKey, entryData, allAuxptyIds, flexs);
			if ((allAuxptyIds.isEmpty()) || (flexs.size() == 0)) {
				return result;
			}
			DynamicObject[] auxpty = BusinessDataServiceHelper.load(allAuxptyIds.toArray(),
					EntityMetadataCache.getDataEntityType("bd_auxproperty"));
			// Only definitions whose flexfield appears among the rows' keys produce entries.
			for (DynamicObject aux : auxpty) {
				String flexField = aux.getString("flexfield");
				List<Long> values = (List<Long>) flexs.get(flexField);
				if (values != null) {
					String typeName = aux.getString("name");
					int valueType = aux.getInt("valuetype");
					// Value types 1 and 2 resolve ids through the value source's base data, and
					// type 2 falls back to bos_assistantdata_detail when it has no source. Type 3
					// uses the raw value itself as its name. Any other type adds nothing.
					switch (valueType) {
					case 1:
					case 2:
						String valueSource = aux.getString("valuesource.number");
						if ((2 == valueType) && (StringUtils.isEmpty(valueSource))) {
							valueSource = "bos_assistantdata_detail";
						}

						Map<Object, DynamicObject> dyFlexs = BusinessDataServiceHelper.loadFromCache(values.toArray(),
								EntityMetadataCache.getDataEntityType(valueSource));
						for (Map.Entry<Object, DynamicObject> entry : dyFlexs.entrySet()) {
							result.put(flexField + ((DynamicObject) entry.getValue()).getString("id"), typeName + ":"
									+ ((DynamicObject) entry.getValue()).getString("name"));
						}
						break;
					case 3:
						for (Object value : values) {
							result.put(flexField + value, typeName + ":" + value);
						}
						break;
					}
				}
			}

			return result;
		}

		/**
		 * Header captions for the update sheet, in the same order as the writeLine_update calls in
		 * call.
		 */
		private List<String> getCaptions_update() {
			List<String> captions = new ArrayList<>(8);

			captions.add(ResManager.loadKDString("物料编码", "CostUpdateExportPlugin_270", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("物料名称", "CostUpdateExportPlugin_222", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("规格型号", "CostUpdateExportPlugin_223", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("辅助属性", "CostUpdateExportPlugin_224", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("配置号", "CostUpdateExportPlugin_267", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("跟踪号", "CostUpdateExportPlugin_268", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("成本要素", "CostUpdateExportPlugin_225", "macc-cad-formplugin", new Object[0]));
			captions.add(CostUpdateExportPlugin.this.SUBELEMENT);
			captions.add(CostUpdateExportPlugin.this.OLDPRICE);
			captions.add(CostUpdateExportPlugin.this.NEWPRICE);
			captions.add(ResManager.loadKDString("差异", "CostUpdateExportPlugin_226", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("来源类型", "CostUpdateExportPlugin_227", "macc-cad-formplugin", new Object[0]));

			return captions;
		}

		/**
		 * Header captions for the storage sheet, in the same order as the writeLine_storage calls
		 * in call.
		 */
		private List<String> getCaptions_storage() {
			List<String> captions = new ArrayList<>(8);

			captions.add(ResManager.loadKDString("核算组织", "CostUpdateExportPlugin_230", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("账簿", "CostUpdateExportPlugin_231", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("仓库", "CostUpdateExportPlugin_232", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("物料编码", "CostUpdateExportPlugin_270", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("物料名称", "CostUpdateExportPlugin_222", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("规格型号", "CostUpdateExportPlugin_223", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("基本计量单位", "CostUpdateExportPlugin_233", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("辅助属性", "CostUpdateExportPlugin_224", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("配置号", "CostUpdateExportPlugin_267", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("跟踪号", "CostUpdateExportPlugin_268", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("成本要素", "CostUpdateExportPlugin_225", "macc-cad-formplugin", new Object[0]));
			captions.add(CostUpdateExportPlugin.this.SUBELEMENT);
			captions.add(CostUpdateExportPlugin.this.OLDPRICE);
			captions.add(CostUpdateExportPlugin.this.NEWPRICE);
			captions.add(ResManager.loadKDString("库存数量", "CostUpdateExportPlugin_234", "macc-cad-formplugin", new Object[0]));
			captions.add(ResManager.loadKDString("原库存成本", "CostUpdateExportPlugin_235", "macc-cad-formplugin", new Object[0]));
			captions.add(CostUpdateExportPlugin.this.NEWCOST);
			captions.add(ResManager.loadKDString("变更差异", "CostUpdateExportPlugin_236", "macc-cad-formplugin", new Object[0]));

			return captions;
		}

		/**
		 * Returns an empty list; no product columns are defined.
		 */
		private List<String> getCaptions_prod() {
			List<String> captions = new ArrayList<>(8);
			return captions;
		}
	}

}
