/*
 * Saves, lists, restores and deletes named query schemes for the current form, each storing a JSON
 * snapshot of the form's data entity in a scheme record. The constructor takes the form id from
 * the data entity's extend name, and every lookup and filter uses it. The usual order is:
 * initSchemesList fills the scheme grid, setDefaultScheme selects the first row and caches the
 * opening snapshot, then saveScheme, setScheme, addScheme, resetScheme or deleteScheme act on the
 * selected row. These methods share state through page cache keys for the init snapshot, the add
 * marker and the one-time init flag, and through the isAddScheme flag, which makes restores write
 * field defaults instead of stored values.
 */
package kd.macc.cad.formplugin.settle;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QuerySchemeHolder {

	/**
	 * Entity that holds the saved scheme records, with name, formid, appnum, preset, isdefault and
	 * the schemestr_tag snapshot.
	 */
	private final static String SCHEME_ENTITY = "cad_query_scheme";

	/**
	 * Extend name of the form's data entity, read once in the constructor; it is used for metadata
	 * lookups, scheme filters and the lock key.
	 */
	private final String formId;

	private IFormView view;

	/**
	 * When true, restores write each field's metadata default instead of the stored value, except
	 * stepname. It is set only to true, by addScheme and resetScheme; no method here sets it back
	 * to false.
	 */
	private boolean isAddScheme = false;

	/**
	 * Page cache marker: while present, the next save creates a new record even if a grid row is
	 * selected.
	 */
	private final static String IS_ADD_SCHEME_CACHE_KEY = "isAddSchemeCacheKey";

	private String schemeEntryKey = "scheme_entry";

	private String schemeIdField_entry = "schemeid_entry";

	private String schemeNameField_entry = "schemename_entry";

	private String schemeIsdefaultField_entry = "isdefaultscheme_entry";

	private String isDefaultField_set = "isdefault_set";

	private String schemeNameField_set = "schemename_set";

	private String preset_set = "preset_set";

	private String filter_split = "filtersplit";

	/**
	 * Entity keys that are skipped when entries are copied into the form; filled with the form id
	 * and the scheme entry key on each restore.
	 */
	private Set<String> removeEntities = new HashSet<>(16);

	/**
	 * Page cache key for the JSON snapshot taken when the default row is first selected;
	 * resetScheme restores it.
	 */
	private static final String INIT_SCHEMESTR_CACHE = "initschemestr";

	/**
	 * JSON map key for the serialized form data entity.
	 */
	private static final String CUST_FILTERS = "custfilters";

	/**
	 * JSON map key for a map from entry key to the selected row indexes of that entry's grid.
	 */
	private static final String CUST_SELECTROWS = "custselectrows";

	public QuerySchemeHolder(IFormView view) {
		// 构造函数里传入view,初始化界面视图
		super();
		this.view = view;
		// Passing true to getDataEntity requests the full entity; only its type's extend name is
		// used here.
		DynamicObject dataEntityDyc = this.view.getModel().getDataEntity(true);
		this.formId = dataEntityDyc.getDataEntityType().getExtendName();
	}

	public void initSchemesList() {
		DynamicObjectCollection schemeDycs = getSchemeDycsByUser();
		// With no saved schemes, a blank entity is built and pushed into the form, with five
		// entryentity rows, seq 1 to 5 and stepname 10 to 50 (i=3 gives "30", then 30). The method
		// does not return here, so the scheme grid is still cleared below.
		if (schemeDycs.isEmpty()) {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
			DynamicObject dynamicObject = new DynamicObject(type);
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (int i = 1; i <= 5; i++) {
				DynamicObject dynamicObjectDefault = entryentity.addNew();
				dynamicObjectDefault.set("seq", i);
				dynamicObjectDefault.set("stepname", Integer.valueOf(i + "0"));
			}
			this.setDbValue2FomValue(dynamicObject);
		}
		// Columns are added in the same order as the addRow arguments below: id, name, isdefault.
		TableValueSetter vs = new TableValueSetter();
		vs.addField(schemeIdField_entry);
		vs.addField(schemeNameField_entry);
		vs.addField(schemeIsdefaultField_entry);
		for (DynamicObject item : schemeDycs) {
			Object schemeId = item.getLong("id");
			Object schemeName = item.getString("name");
			Object isdefaultScheme = item.getString("isdefault");
			vs.addRow(schemeId, schemeName, isdefaultScheme);
		}
		// beginInit and endInit wrap the clear and refill so that rebuilding the grid does not
		// count as user edits.
		view.getModel().beginInit();
		view.getModel().deleteEntryData(schemeEntryKey);
		int rowCount = vs.getCount();
		// batchCreateNewEntryRow is skipped when there are no schemes, which leaves the grid
		// empty.
		if (rowCount != 0) {
			((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow(schemeEntryKey, vs);
		}
		view.getModel().endInit();
		view.updateView(schemeEntryKey);
	}

	public void setDefaultScheme() {
		// 初始化界面默认选择
		String isInit = view.getPageCache().get("isinit");
		int entryRowCount = view.getModel().getEntryRowCount(schemeEntryKey);
		// The isinit cache entry makes this run only once per page; it is stored as an empty
		// string, which is still non-null.
		if (isInit == null && entryRowCount >= 1) {
			EntryGrid entryGrid = this.view.getControl(schemeEntryKey);
			entryGrid.selectRows(0);
			view.getPageCache().put("isinit", "");

			DynamicObject formDataEntityDyc = (DynamicObject) view.getModel().getDataEntity(true);
			// Snapshot taken after row 0 is selected; resetScheme and addScheme later load it from
			// the cache.
			String schemeStr = toJson(formDataEntityDyc);
			view.getPageCache().put(INIT_SCHEMESTR_CACHE, schemeStr);
		}
	}

	public DynamicObject saveScheme() {
		DynamicObject formDataEntityDyc = (DynamicObject) view.getModel().getDataEntity(true);
		int currentRow = view.getModel().getEntryCurrentRowIndex(schemeEntryKey);
		Object selSchemeId = view.getModel().getValue(schemeIdField_entry, currentRow);
		// A save counts as new when the row has no id, the id is 0L, or addScheme left its marker
		// in the cache.
		boolean isNew = selSchemeId == null || selSchemeId.equals(0l)
				|| view.getPageCache().get(IS_ADD_SCHEME_CACHE_KEY) != null;
		// 方案名字变化，重新添加记录
		String setSchemeName = formDataEntityDyc.getString(schemeNameField_set);
		Object entrySchemeName = view.getModel().getValue(schemeNameField_entry, currentRow);
		// A changed name turns the save into a save-as: a new record is created and the old scheme
		// stays as it was.
		if (!setSchemeName.equals(entrySchemeName)) {
			isNew = true;
		}

		DynamicObject schemeDyc = buildSchemeDyc(selSchemeId, isNew);
		// Locking on form id plus name makes concurrent saves of the same name run the duplicate
		// check and the save one after another; try-with-resources releases the lock.
		String lockKey = formId + schemeDyc.getString("name");
		try (DLock lock = DLock.create(lockKey, "cad-formplugin-QuerySchemeHolder")) {
			// 判断名称是否重复，重复时抛出异常
			lock.lock();
			checkHasSameNameScheme(schemeDyc);
			// 保存方案
			invokeSaveScheme(new DynamicObject[] { schemeDyc });
		}

		// 设置其他方案为非默认，实现默认效果
		if (schemeDyc.getBoolean("isdefault")) {
			// Uses the primary key that createSchemeDyc already assigned, so this works for new
			// records too.
			setOtherSchemeNotDefault(schemeDyc.getPkValue());
		}

		// An updated scheme's old row is removed here and inserted again below at the top
		// position.
		if (!isNew) {
			view.getModel().deleteEntryRow(schemeEntryKey, currentRow);
		}

		// 插入到最前面（默认方案在最前）
		int index;
		DynamicObjectCollection formSchemeDycs = formDataEntityDyc.getDynamicObjectCollection(schemeEntryKey);
		// Row position: an empty grid gets a new row; otherwise index 0 if the first row is not
		// default, or 1 to keep a default first row on top. For example, with rows [A default, B],
		// saving C inserts at 1, giving [A, C, B].
		if (formSchemeDycs.isEmpty()) {
			index = view.getModel().createNewEntryRow(schemeEntryKey);
		} else {
			if (!formSchemeDycs.get(0).getBoolean(schemeIsdefaultField_entry)) {
				index = 0;
			} else {
				index = 1;
			}
			view.getModel().insertEntryRow(schemeEntryKey, index);
		}
		view.getModel().setValue(schemeNameField_entry, schemeDyc.get("name"), index);
		view.getModel().setValue(schemeIsdefaultField_entry, schemeDyc.get("isdefault"), index);
		view.getModel().setValue(schemeIdField_entry, schemeDyc.getPkValue(), index);

		EntryGrid entryGrid = this.view.getControl(schemeEntryKey);
		entryGrid.selectRows(index);

		// The add marker is cleared and the model is marked unchanged, so the next save edits this
		// record.
		view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);
		view.getModel().setDataChanged(false);
		return schemeDyc;
	}

	private void checkHasSameNameScheme(DynamicObject schemeDyc) {
		QFilter formIdFilter = new QFilter("formid", QCP.equals, this.formId);
		QFilter nameFilter = new QFilter("name", QCP.equals, schemeDyc.getString("name"));
		QFilter appnumFilter = new QFilter("appnum", QCP.equals, schemeDyc.getString("appnum"));
		// Excluding the scheme's own id lets an update keep its name. The check has no creator
		// filter, so names clash across all users of the same form and app.
		QFilter idFilter = new QFilter("id", QCP.not_equals, schemeDyc.getPkValue());
		boolean isHasSameNameScheme = QueryServiceHelper.exists(SCHEME_ENTITY, new QFilter[] { formIdFilter, nameFilter,
				appnumFilter, idFilter });
		if (isHasSameNameScheme) {
			String msg = ResManager.loadKDString("保存方案失败，%s: “名称” 重复或已被其他用户使用。",
					"QuerySchemeHolder_0", "macc-cad-formplugin");
			msg = String.format(msg, schemeDyc.getString("name"));
			throw new KDBizException(msg);
		}
	}

	private void invokeSaveScheme(DynamicObject[] schemeDycs) {
		OperateOption option = OperateOption.create();
		// Passes ishasright as an operation variable to the save operation.
		option.setVariableValue("ishasright", "true");
		OperationResult result = OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, schemeDycs, option);
		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
		// Joins every error or validation message, one per line, after a generic prefix; if the
		// list is empty it uses the result's own message. The whole text is thrown as a
		// KDBizException.
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			msg.append(ResManager.loadKDString("保存方案失败。", "QuerySchemeHolder_1", "macc-cad-formplugin"));
			for (IOperateInfo error : errors) {
				OperateInfo operror = (OperateInfo) error;
				msg.append(operror.getMessage()).append('\n');
			}
			if (errors.isEmpty()) {
				msg.append(result.getMessage()).append('\n');
			}
			throw new KDBizException(msg.toString());
		}
	}

	private DynamicObject buildSchemeDyc(Object selSchemeId, boolean isNew) {
		DynamicObject schemeDyc;
		DynamicObject formDataEntityDyc = (DynamicObject) this.view.getModel().getDataEntity(true);
		String name = formDataEntityDyc.getString(schemeNameField_set);
		if (isNew) {
			schemeDyc = createSchemeDyc(name);
		} else {
			DynamicObject[] schemeDycs = BusinessDataServiceHelper.load(new Object[] { selSchemeId },
					EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
			// The record may have been deleted since the grid was filled; if the load returns
			// nothing, a fresh record with a new id is built instead.
			if (schemeDycs.length > 0) {
				schemeDyc = schemeDycs[0];
			} else {
				// 存在但是删除了
				schemeDyc = createSchemeDyc(name);
			}
		}

		// The snapshot includes the current grid selections of the other entries (see toJson).
		String schemeStr = this.toJson(formDataEntityDyc);
		schemeDyc.set("name", name);
		schemeDyc.set("formid", this.formId);
		schemeDyc.set("modifier", RequestContext.get().getCurrUserId());
		// Only loaded records get a new modifytime here; new ones already received it from
		// createSchemeDyc.
		if (schemeDyc.getDataEntityState().getFromDatabase()) {
			schemeDyc.set("modifytime", new Date());
		}
		schemeDyc.set("schemestr_tag", schemeStr);
		// The app id scopes the scheme, matching the appnum filters used in the duplicate check
		// and the list query.
		schemeDyc.set("appnum", this.view.getFormShowParameter().getAppId());

		// isDefaultField_set is a non-empty literal, so the default flag is always copied from the
		// form.
		if (!isDefaultField_set.isEmpty()) {
			schemeDyc.set("isdefault", formDataEntityDyc.getBoolean(this.isDefaultField_set));
		}
		return schemeDyc;
	}

	public void deleteScheme() {
		// Only the first selected row is deleted; with no selection nothing happens.
		int[] selectRows = this.view.<EntryGrid>getControl(schemeEntryKey).getSelectRows();
		if (selectRows.length < 1) {
			return;
		}

		int currentRow = selectRows[0];
		Long schemeId = (Long) this.view.getModel().getValue(schemeIdField_entry, currentRow);
		// The grid row is removed before the record is deleted by id.
		this.view.getModel().deleteEntryRow(schemeEntryKey, currentRow);
		DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[] { new QFilter("id", QCP.equals, schemeId) });
	}

	/**
	 * 增加方案
	 */
	public void addScheme() {
		this.isAddScheme = true;
		EntryGrid entryGrid = this.view.getControl(schemeEntryKey);
		// Selecting row -1 clears the grid selection so no existing scheme appears selected.
		entryGrid.selectRows(-1);

		this.resetScheme();
		// 标记增加一个记录
		this.view.getPageCache().put(IS_ADD_SCHEME_CACHE_KEY, "");
	}

	public void resetScheme() {
		// With isAddScheme true, the restore below writes metadata defaults into the fields, not
		// the cached values; stepname keeps its cached value.
		this.isAddScheme = true;
		// 重置方案执行，加载缓存的默认记录
		String filterSchemeStr = this.view.getPageCache().get(INIT_SCHEMESTR_CACHE);
		// If nothing was cached, toDynamicObject returns the default five-row entity.
		DynamicObject dbFormDataDyc = toDynamicObject(filterSchemeStr);
		this.setDbValue2FomValue(dbFormDataDyc);
		view.updateView(filter_split);
	}

	private DynamicObject createSchemeDyc(String name) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
		DynamicObject schemeDyc = new DynamicObject(dataEntityType);
		Date now = new Date();
		// The scheme number is the name; status "C" and enable "1" are written as given.
		schemeDyc.set("number", name);
		schemeDyc.set("creator", RequestContext.get().getCurrUserId());
		schemeDyc.set("createtime", now);
		schemeDyc.set("modifytime", now);
		schemeDyc.set("status", "C");
		schemeDyc.set("enable", "1");
		// The id is generated before saving, so the duplicate check, the lock and the grid row can
		// all use the primary key at once.
		schemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
		return schemeDyc;
	}

	private void setOtherSchemeNotDefault(Object selSchemeId) {
		int entryRowCount = view.getModel().getEntryRowCount(schemeEntryKey);
		Set<Object> schemeIds = new HashSet<>(entryRowCount);
		// Walks the scheme grid. Each default row other than the saved scheme is unflagged in the
		// grid and its id collected, then those records are loaded and saved with isdefault false.
		for (int i = 0; i < entryRowCount; i++) {
			Object schemeId = view.getModel().getValue(schemeIdField_entry, i);
			if ((boolean) view.getModel().getValue(this.schemeIsdefaultField_entry, i)
					&& !schemeId.equals(selSchemeId)) {
				schemeIds.add(schemeId);
				view.getModel().setValue(this.schemeIsdefaultField_entry, Boolean.FALSE, i);
				view.updateView(this.schemeIsdefaultField_entry, i);
			}
		}
		DynamicObject[] otherSchemeDycs = BusinessDataServiceHelper.load(schemeIds.toArray(),
				EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
		for (DynamicObject ohterSchemeDyc : otherSchemeDycs) {
			ohterSchemeDyc.set("isdefault", Boolean.FALSE);
		}
		SaveServiceHelper.save(otherSchemeDycs);
	}

	public DynamicObject getScheme(Long schemeId) {
		DynamicObject schemeDyc = null;
		QFilter idf = new QFilter("id", QCP.equals, schemeId);
		// Returns a plain query row, not a loaded business object, or null when the id matches
		// nothing.
		DynamicObjectCollection schemeDycs = QueryServiceHelper.query(this.getClass().getName(), SCHEME_ENTITY,
				"id,name,isdefault,schemestr_tag,preset", idf.toArray(), null);
		if (schemeDycs.size() > 0) {
			schemeDyc = schemeDycs.get(0);
		}
		return schemeDyc;
	}

	private DynamicObjectCollection getSchemeDycsByUser() {

		// The user's own non-preset schemes for this form and app, default first, then most
		// recently modified.
		QFilter filter = new QFilter("formid", QCP.equals, this.formId);
		filter.and(new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId()));
		filter.and(new QFilter("appnum", QCP.equals, this.view.getFormShowParameter().getAppId()));
		filter.and(new QFilter("preset", QCP.equals, Boolean.FALSE));

		// Preset schemes are matched by app only, with no form or creator filter.
		QFilter presetf = new QFilter("preset", QCP.equals, Boolean.TRUE);
		presetf.and(new QFilter("appnum", QCP.equals, this.view.getFormShowParameter().getAppId()));

		filter.and(new QFilter("preset", QCP.equals, Boolean.FALSE));

		DynamicObjectCollection schemeDycs = QueryServiceHelper.query(this.getClass().getName(), SCHEME_ENTITY,
				"id,name,isdefault,schemestr", new QFilter[] { filter }, "isdefault desc,modifytime desc");
		DynamicObjectCollection schemePresetDycs = QueryServiceHelper.query(this.getClass().getName(), SCHEME_ENTITY,
				"id,name,isdefault,schemestr", new QFilter[] { presetf }, "isdefault desc,preset desc,modifytime desc");
		// The user's own schemes come first, then the preset ones; initSchemesList keeps this
		// order in the grid.
		schemeDycs.addAll(schemePresetDycs);
		return schemeDycs;
	}

	public void setScheme(int row) {
		// 切换记录，加载
		Long schemeId = (Long) view.getModel().getValue(schemeIdField_entry, row);
		// After the restore the model is marked unchanged, so loading a scheme does not count as
		// an edit.
		this.setScheme(schemeId);
		view.getModel().setDataChanged(false);
	}

	public void setScheme(Long schemeId) {
		// 切换记录，加载
		if (schemeId == null || schemeId.equals(0l)) {
			return;
		}

		DynamicObject schemeDyc = getScheme(schemeId);
		if (schemeDyc == null) {
			return;
		}

		String filterSchemeStr = schemeDyc.getString("schemestr_tag");
		DynamicObject dbFormDataDyc = toDynamicObject(filterSchemeStr);
		// Restores the stored fields and entries first, then writes the header name, default and
		// preset values from the record.
		this.setDbValue2FomValue(dbFormDataDyc);
		view.updateView(filter_split);

		view.getModel().setValue(this.schemeNameField_set, schemeDyc.get("name"));
		view.getModel().setValue(this.isDefaultField_set, schemeDyc.get("isdefault"));
		view.getModel().setValue(this.preset_set, schemeDyc.get("preset"));
		// Loading an existing scheme cancels a pending add, so the next save updates this record.
		view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);

		// 选中方案中保存的分录行
		this.selectEntryRows(filterSchemeStr);
	}

	public Long getCurSchemeId() {
		// 返回当前选择的schemeId
		int currentRow = view.getModel().getEntryCurrentRowIndex(schemeEntryKey);
		Object curSchemeId = view.getModel().getValue(schemeIdField_entry, currentRow);
		// A missing id is returned as 0L, the same value saveScheme and setScheme treat as "no
		// scheme".
		if (curSchemeId == null) {
			curSchemeId = 0l;
		}

		return (Long) curSchemeId;
	}

	/**
	 * 给界面赋值
	 *
	 * @param dbFormDataDyc
	 */
	private void setDbValue2FomValue(DynamicObject dbFormDataDyc) {
		MainEntityType newFormDataEntityType = view.getModel().getDataEntityType();
		// 先设置主界面数据
		FormRoot rootControl = view.getRootControl();
		// Header fields go first, at row index 0, limited to fields bound to controls under the
		// form root.
		setDbValue2FomValue(rootControl, dbFormDataDyc, newFormDataEntityType, 0);

		view.getModel().beginInit();
		Map<String, EntityType> allEntities = newFormDataEntityType.getAllEntities();
		// 不闹不该设置的
		removeEntities.add(formId);
		removeEntities.add(schemeEntryKey);

		for (Map.Entry<String, EntityType> item : allEntities.entrySet()) {
			// 设置分录
			String key = item.getKey();
			if (removeEntities.contains(key)) {
				continue;
			}
			// subentryentity is not rebuilt here; the per-row overload copies it as a property.
			if ("subentryentity".equals(key)) {
				continue;
			}
			DynamicObjectCollection dbEntryDycs = dbFormDataDyc.getDynamicObjectCollection(key);
			// Existing rows are always cleared. An empty stored collection leaves the entry empty;
			// otherwise the same number of rows is created and filled row by row.
			view.getModel().deleteEntryData(key);
			if (dbEntryDycs.isEmpty()) {
				continue;
			}
			view.getModel().batchCreateNewEntryRow(key, dbEntryDycs.size());
			for (int i = 0; i < dbEntryDycs.size(); i++) {
				this.setDbValue2FomValue(view.<Container>getControl(key), dbEntryDycs.get(i), (DynamicObjectType) item.getValue(), i);
			}
		}
		view.getModel().endInit();
	}

	private void setDbValue2FomValue(Container container, DynamicObject dbFormDataDyc,
			DynamicObjectType newFormDataEntityType, int index) {
		Set<String> keySet = new HashSet<String>(16);
		// Only properties bound to an edit control inside this container, and present on both the
		// stored type and the form type, are copied.
		this.initFilterFieldKeySet(keySet, container);
		DataEntityPropertyCollection dbProps = dbFormDataDyc.getDynamicObjectType().getProperties();
		for (IDataEntityProperty formProps : newFormDataEntityType.getProperties()) {
			if (keySet.contains(formProps.getName()) && dbProps.containsKey(formProps.getName())) {
				Object val = dbFormDataDyc.get(formProps.getName());
				// stepname always keeps its stored value; other fields switch to their metadata
				// default while isAddScheme is set.
				if (!"stepname".equals(formProps.getName())) {
					if (this.isAddScheme && formProps instanceof FieldProp) {
						val = ((FieldProp) formProps).getDefValue();
					}
				}
				view.getModel().setValue(formProps.getName(), val, index);
			}
			// subentryentity is copied whether or not a control is bound to it.
			if("subentryentity".equals(formProps.getName())){
				Object val = dbFormDataDyc.get(formProps.getName());
				if (this.isAddScheme && formProps instanceof FieldProp) {
					val = ((FieldProp) formProps).getDefValue();
				}
				view.getModel().setValue(formProps.getName(), val, index);
			}
		}
	}

	private String toJson(DynamicObject filterObj) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(filterObj.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		// Full locale values and non-database properties are serialized, so the snapshot holds
		// more than the persisted columns.
		jser.setIsLocaleValueFull(true);
		binder.setOnlyDbProperty(false);
		String filterStr = jser.serializeToString(filterObj, null);

		Map<String, Object> param = new HashMap<>(16);
		param.put(CUST_FILTERS, filterStr);

		Map<String, EntityType> entityEntitypeMap = EntityMetadataCache
				.getDataEntityType(filterObj.getDataEntityType().getName()).getAllEntities();
		Map<String, int[]> entrySelRowsMap = new HashMap<>(16);
		for (Map.Entry<String, EntityType> entityTypeEntry : entityEntitypeMap.entrySet()) {
			// For each entry except the scheme list, the grid's selected row indexes are recorded,
			// for example {"entryentity":[0,2]}.
			if (entityTypeEntry.getValue() instanceof EntryType && !this.schemeEntryKey.equals(entityTypeEntry.getKey())) {
				int[] selectRows = view.<EntryGrid>getControl(entityTypeEntry.getKey()).getSelectRows();
				entrySelRowsMap.put(entityTypeEntry.getKey(), selectRows);
			}
		}
		param.put(CUST_SELECTROWS, entrySelRowsMap);
		return SerializationUtils.toJsonString(param);
	}

	private DynamicObject toDynamicObject(String schemeJson) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);;
		// A null or empty snapshot gives a blank entity with the five default steps, seq 1 to 5
		// and stepname 10 to 50.
		if (StringUtils.isEmpty(schemeJson)) {
			DynamicObject dynamicObject = new DynamicObject(type);
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (int i = 1; i <= 5; i++) {
				DynamicObject dynamicObjectDefault = entryentity.addNew();
				dynamicObjectDefault.set("seq", i);
				dynamicObjectDefault.set("stepname", Integer.valueOf(i + "0"));
			}
			// 打开时先加载初始化方案
			return  dynamicObject ;
		}
		Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
		String custfilters = (String) filterMap.get(CUST_FILTERS);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
		DynamicObjectCollection entryentity = fromDataDyc.getDynamicObjectCollection("entryentity");
		// Pads entryentity to five rows; a snapshot with 3 rows gets rows seq 4 and 5 with
		// stepname 40 and 50.
		if(entryentity.size() < 5){
			for (int i = entryentity.size() + 1; i <= 5; i++) {
				DynamicObject dynamicObjectDefault = entryentity.addNew();
				dynamicObjectDefault.set("seq", i);
				dynamicObjectDefault.set("stepname", Integer.valueOf(i + "0"));
			}
		}
		// Loads referenced data into the deserialized object's reference fields before its values
		// are written to the form.
		BusinessDataReader.loadRefence(new DynamicObject[] { fromDataDyc }, type);
		return fromDataDyc;

	}

	private void initFilterFieldKeySet(Set<String> keySet, Container container) {
		// 非控制不保存
		for (Control control : container.getItems()) {
			// A date range control has separate start and end field keys, and both are collected.
			if (control instanceof DateRangeEdit) {
				DateRangeEdit rangeEdit = (DateRangeEdit) control;
				keySet.add(rangeEdit.getStartDateFieldKey());
				keySet.add(rangeEdit.getEndDateFieldKey());
				continue;
			}
			if (control instanceof FieldEdit) {
				keySet.add(control.getKey());
				continue;
			}
			// Containers are searched recursively, so fields in nested panels are included.
			if (control instanceof Container) {
				initFilterFieldKeySet(keySet, (Container) control);
			}
		}
	}

	private void selectEntryRows(String filterSchemeStr) {
		// 选中分录选中行
		Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterSchemeStr, HashMap.class);
		// JSON turns the stored int arrays into lists of Integer, which are copied back into int
		// arrays before selecting.
		@SuppressWarnings("unchecked")
		Map<String, List<Integer>> entrySelRowsMap = (Map<String, List<Integer>>) filterMap
				.get(CUST_SELECTROWS);
		if (null != entrySelRowsMap) {
			for (Map.Entry<String, List<Integer>> entrySelRowsEntry : entrySelRowsMap.entrySet()) {
				Control entryGrid = view.getControl(entrySelRowsEntry.getKey());
				// Keys whose control is not an entry grid, and empty selections, are skipped.
				if (!(entryGrid instanceof EntryGrid)) {
					continue;
				}

				List<Integer> selectRowIndexs = entrySelRowsEntry.getValue();
				if (selectRowIndexs.isEmpty()) {
					continue;
				}
				int[] selectRowIndexArrays = new int[selectRowIndexs.size()];
				for (int i = 0; i < selectRowIndexs.size(); i++) {
					selectRowIndexArrays[i] = selectRowIndexs.get(i);
				}
				((EntryGrid) entryGrid).selectRows(selectRowIndexArrays, 0);
			}
		}
	}
}
