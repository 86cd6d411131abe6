/*
 * Builds the operation dropdown named "oper" on a form from entity metadata.
 * setOperComboListOperByData writes the chosen form number into the model and hands it to
 * setOperComboByData. That method resolves the entity behind a form design number, gathers
 * operation keys, drops those in FILTER_OPERS, and fills both the combo and the page cache with
 * key and caption pairs. The other static helpers check a form against ai_dapconfig, quote string
 * lists for SQL IN clauses, read conversion rules from metadata tables, and turn
 * gl_intellexecparam records into DynamicParamModel objects.
 */
package kd.macc.cad.formplugin.utils;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;
import kd.fi.iep.util.IntelAccountingConstant;

public class IntellExecSchemaUtil {
   
	/**
	 * Marker searched for as a substring in each operation's "opbiz" list; an operation whose list
	 * contains it is taken into the combo.
	 */
	public static final String BILL_NAME = "IntellCanExecute";//标识智能会计的标识
	/**
	 * setOperComboByData compares formId with this same literal and, on a match, skips its
	 * whitelist loop.
	 */
	public static final String FORM_FA_INITCARD_INIT = "fa_initcard_fin";//固定资产初始卡片  不允许生成凭证
	//过滤掉的操作
	private static final Set<String> FILTER_OPERS = new HashSet<String>() {

		private static final long serialVersionUID = -253044767116699695L;

		{
			// Exact, case-sensitive keys that are dropped from the combo even after they pass the
			// whitelist.
			add("new");
			add("modify");
			add("save");
			add("close");
			add("option");
			add("print");//单据打印
			add("submitandnew");//添加并新增
			add("view");//单据查看
			add("printsetting");//单据打印(模板)
			add("refresh");//刷新
			add("copy");//复制
			add("assign");//单据指派
		}
	};
	
	/**
	 * The number is written to the oper field first, so a null number is stored and returned
	 * without touching the combo; otherwise the form id resolved by setOperComboByData is
	 * returned.
	 */
	public static String  setOperComboListOperByData(String number,IFormView view){
		view.getModel().setValue("oper", number);
		if(number==null) return number;
		return setOperComboByData(number,view);
	}
	
	 public static String  setOperComboByData(String formId,IFormView view){
		 
		 // Maps a form design number to the entity it designs; the number column is the entity
		 // number that operations are registered under.
		 String sql = "SELECT DISTINCT e.fnumber number, e.fkey oper FROM t_meta_entity e LEFT JOIN t_meta_bizunitrelform b ON e.fid = b.FFORMID left join t_meta_formdesign c on c.fentityid = e.fid WHERE c.fnumber = ?";
	        Object[] o = DB.query(DBRoute.meta, sql, new String[]{formId},rh -> {
	        	Object temp = null;
	        	String realFormId = null;
	        	Set<String> dataList=new HashSet<>();
	        	while(rh.next()) {
	        		// Only the first row fixes realFormId, and each later row re-reads the
	        		// operations of that same entity; the set absorbs the repeated keys.
	        		if(realFormId==null) {
	        			realFormId = rh.getString("number");
	        		}
	        		temp = null;
	        		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(realFormId);
	        		for(Map<String,Object> each : ops) {
	        			temp = each.get("opbiz");
	        			if(temp == null) {
	        				continue;
	        			}
	        			List<String> oos = (List<String>)temp;
	        			for(String eac: oos) {
	        				// Any entry containing the marker qualifies, and one hit is enough, so
	        				// the break stops scanning this operation's list.
	        				if(eac.indexOf(BILL_NAME)>-1) {
	        					dataList.add(each.get("key").toString());
	        					break;
	        				}
	        			}
	        		}
	        	}
	    		// Untyped pair: slot 0 holds the entity number (null when no row matched) and slot
	    		// 1 the set of marked operation keys.
	    		Object[] result = new Object[2];
	    		result[0] = realFormId;
	    		result[1] = dataList;
	        	return result;
			});
	        Object tempEntity = o[0];
	        // When an entity with a non-empty number was found, every later lookup and the
	        // returned id use it instead of the design number.
	        if(tempEntity!=null) {
	        	String os = tempEntity.toString();
	        	if(StringUtils.isNotEmpty(os)) {
	        		formId = os;
	        	}
	        }
	        
	        @SuppressWarnings("unchecked")
			Set<String> dataSet = (Set<String>) o[1];
	        
	        // Captions keyed by operation key; generatevoucher is put into this map in the loop
	        // below.
	        Map<String,String> operMap = FormDesignDao.getFormOperMap(formId);
	        List<ComboItem> list = null;
	        boolean hasBuildVoucher = false;
	        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
	        // For any form other than fa_initcard_fin, every operation key of the entity goes into
	        // dataSet, and hasBuildVoucher turns true once one operation exists; for
	        // fa_initcard_fin only the opbiz-marked keys stay.
	        for(Map<String,Object> operMpas: ops) {
	        	String operKey = operMpas.get("key").toString();
	        	String operType = operMpas.get("type").toString();
	        	if ("fa_initcard_fin".equals(formId)) {
	        		continue;
	        	} else {
	        		hasBuildVoucher = true;

	        		//操.作白名单
	        		dataSet.add(operKey);
	        		operMap.put("generatevoucher", IntelAccountingConstant.getGENVOUCHER());
	        		continue;
	        	}
	        }
	        list = new ArrayList<>(dataSet.size()+ops.size()+1);
	        Map<String, String>  operValueMap = Maps.newHashMapWithExpectedSize(10);
	        for( String operKey : dataSet) {
	        	// The filter runs after whitelisting, so empty keys and FILTER_OPERS entries reach
	        	// neither the combo nor the page cache.
	        	if(operKey.isEmpty() || FILTER_OPERS.contains(operKey)) {
	        		continue;
	        	}
	        	String nameStr = operMap.get(operKey);
	        	// With no caption in operMap the raw key is shown, e.g. an "audit" key missing
	        	// from the map appears as "audit".
	        	if(StringUtils.isEmpty(nameStr)) {
	        		nameStr=operKey;
	        	}
	        	LocaleString name = new LocaleString(nameStr);
	        	ComboItem comboItem = new ComboItem();
	        	comboItem.setValue(operKey);
	        	comboItem.setCaption(name);
	        	operValueMap.put(operKey, String.valueOf(name));
	        	list.add(comboItem);
	        }
	        // The page cache receives the same key and caption pairs as the combo items, with each
	        // caption taken as the LocaleString's text.
	        view.getPageCache().put(operValueMap);
	        // buildvoucher is added only when the loop above set nothing (the form is
	        // fa_initcard_fin or has no operations) and ai_dapconfig enables the form.
	        if (!hasBuildVoucher && isDapBillEntitys(formId)) {
	        	ComboItem comboItem = new ComboItem();
	        	comboItem.setValue("buildvoucher");
	        	comboItem.setCaption(new LocaleString(IntelAccountingConstant.getGENVOUCHER()));
	        	list.add(comboItem);
	        }
	        ComboEdit combo= (ComboEdit)view.getControl("oper");
	        combo.setComboItems(list);
			// The first item becomes the selection; items follow HashSet iteration order, not the
			// order in which keys were added.
			if (list.size() > 0)
			{
				combo.selectedStore(list.get(0));
			}
			return formId;
	 }
	 
	 /**
	  * 加载所有转换规则，只是来源是正向
	  * 
	  * @param appIds 来源实体所属应用
	  */
	 private static List<ConvertPath> loadAllConvertPaths(List<String> appIds)
	 {
	     // The current request's language selects which localized entity names are joined in.
	     String localeId = Lang.get().toString();
	
	     StringBuilder sBuilder = new StringBuilder();
	
	     sBuilder.append("SELECT t0.FSourceEntityNumber, t1_l.FName AS FSourceEntityName ");
	     sBuilder.append("      ,t0.FTargetEntityNumber, t2_l.FName AS FTargetEntityName ");
	     sBuilder.append("      ,t0.FBizAppId ");
	     sBuilder.append("      ,t1.FBizAppId AS FSourceBizAppId, t2.FBizAppId AS FTargetBizAppId ");
	     sBuilder.append("FROM T_BOTP_ConvertRule t0 ");
	     sBuilder.append("LEFT JOIN T_META_EntityDesign t1 ON (t0.FSourceEntityNumber = t1.FNumber) ");
	     sBuilder.append("LEFT JOIN T_META_EntityDesign t2 ON (t0.FTargetEntityNumber = t2.FNumber) ");
	     sBuilder.append("LEFT JOIN T_META_EntityDesign_L t1_l ON (t0.FSourceEntityNumber = t1_l.FNumber and t1_l.FLocaleId = '").append(localeId).append("') ");
	     sBuilder.append("LEFT JOIN T_META_EntityDesign_L t2_l ON (t0.FTargetEntityNumber = t2_l.FNumber and t2_l.FLocaleId = '").append(localeId).append("') ");
	     // Rules with FType '2' are left out, and only rules whose source entity belongs to one of
	     // appIds are kept.
	     sBuilder.append("WHERE t0.FType <> '2' AND t1.FBizAppId in (").append(toSQLString(appIds)).append(")");
	
	     ResultSetHandler<Set<ConvertPath>> action = new ResultSetHandler<Set<ConvertPath>>()
	     {
	         @Override
	         public Set<ConvertPath> handle(ResultSet rs) throws Exception
	         {
	             Set<ConvertPath> paths = new HashSet<>(rs.getRow());
	
	             while (rs.next())
	             {
	                 ConvertPath path = new ConvertPath();
	
	                 path.setSourceEntityNumber(rs.getString("FSourceEntityNumber"));
	                 path.setSourceEntityName(rs.getString("FSourceEntityName"));
	                 path.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
	                 path.setTargetEntityName(rs.getString("FTargetEntityName"));
	
	                 path.setBizAppId(rs.getString("FBizAppId"));
	                 path.setSourceBizAppId(rs.getString("FSourceBizAppId"));
	                 path.setTargetBizAppId(rs.getString("FTargetBizAppId"));
	
	                 paths.add(path);
	             }
	
	             return paths;
	         }
	     };
	
	     Set<ConvertPath> convertPaths = DB.query(DBRoute.meta, sBuilder.toString(), null, action);
	     // The list follows the set's iteration order, not the order of the query rows.
	     return new ArrayList<>(convertPaths);
	 }
	 /**
	  * True when some ai_dapconfig record has isdap set and a billentity id equal to formId; only
	  * existence is checked.
	  */
	 private static boolean isDapBillEntitys(String formId) {
		 QFilter qf=new QFilter("isdap",QCP.equals,Boolean.TRUE);
		 QFilter qf2 = new QFilter("billentity.id",QCP.equals,formId);
		 boolean isDap = QueryServiceHelper.exists("ai_dapconfig",new QFilter[] {qf,qf2});

		 return isDap;
	 }
	 
    /**
     * Wraps each value in single quotes and joins them with commas, e.g. [a, b] gives 'a','b';
     * null or empty input gives an empty string.
     */
    public static String toSQLString(List<String> param)
     {
         StringBuilder sb = new StringBuilder();
	
         //把参数以SQL QUOTE的形式放入
         if (param == null || param.size() == 0)
         {
             return "";
         }
	
         for (String val : param)
         {
             if (sb.length() > 0)
             {
                 sb.append(",");
             }
	
             sb.append("'").append(val).append("'");
         }
	
         return sb.toString();
     }
     /**
      * 智能会计动态表单提前设置参数
      */
     public static List<DynamicParamModel> getParamList(QFilter[] qf) {
    	 // Only these header fields and entry columns are loaded, so any field read below must be
    	 // listed here.
    	 String selectors = "bizapp,bussiness,oper,entryentity.id,entryentity.param,entryentity.paramname,"
    	 		+ "entryentity.comboval,entryentity.require,entryentity.paramval,entryentity.paramdesc,entryentity.paramtype";

			DynamicObject[] paramCol = BusinessDataServiceHelper.load("gl_intellexecparam",selectors, qf);
			// Each record matching qf becomes one model, and each of its entry rows one
			// ParamEntry, in load order.
			List<DynamicParamModel> list = new ArrayList<>(paramCol.length);
			for (DynamicObject paramObj : paramCol) {
				DynamicParamModel model = new DynamicParamModel();
				DynamicObject app = paramObj.getDynamicObject("bizapp");
				// A record without a business app gets an empty app id rather than null.
				model.setAppId(app == null ? "" : (app.getPkValue().toString()));
				model.setBusiness(paramObj.getString("bussiness"));
				model.setOper(paramObj.getString("oper"));
				DynamicObjectCollection entrys = paramObj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					ParamEntry paramEntry = new ParamEntry();
					paramEntry.setId(entry.getString("id"));
					paramEntry.setNumber(entry.getString("param"));
					paramEntry.setName(entry.getString("paramname"));
					paramEntry.setRequire(entry.getBoolean("require"));
					paramEntry.setParamval(entry.getString("paramval"));
					paramEntry.setParamdesc(entry.getString("paramdesc"));
					paramEntry.setParamtype(entry.getString("paramtype"));
					paramEntry.setComboVal(entry.getString("comboval"));
					model.addParams(paramEntry);
				}
				list.add(model);
			}
			return list;
     }
}
