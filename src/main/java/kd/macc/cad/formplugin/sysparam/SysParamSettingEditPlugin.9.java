package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

	// Normalises the stored bill range and material collection range settings of every
	// parameter record with an accounting org and saves them back.
	private void updateDataForBizScope() {
		// Only records whose accounting org id is above zero are loaded and normalised.
		QFilter orgFilter = new QFilter("accountorg", ">", 0L);
		DynamicObject[] rangeDys = BusinessDataServiceHelper.load("cad_sysparam", "billrange,matcollectrange",
				new QFilter[] { orgFilter });
		if (CadEmptyUtils.isEmpty(rangeDys)) {
			return;
		}
		for (DynamicObject range : rangeDys) {

			String billrange = range.getString("billrange");
			String matcollectrange = range.getString("matcollectrange");
			if (!CadEmptyUtils.isEmpty(billrange) || !CadEmptyUtils.isEmpty(matcollectrange)) {
				// Stored values look like ",A,B,", so splitting gives a leading empty token;
				// trailing empties are dropped by split.
				List<String> billranges = Arrays.asList(billrange.split(","));
				List<String> matcollectranges = Arrays.asList(matcollectrange.split(","));
				List<String> billrangesList = new ArrayList<>(billranges);
				List<String> matcollectrangesList = new ArrayList<>(matcollectranges);
				Iterator<String> billRanges = billrangesList.iterator();
				while (billRanges.hasNext()) {
					String s = billRanges.next();
					if (CadEmptyUtils.isEmpty(s)) {
						billRanges.remove();
					}
				}
				Iterator<String> matCollectRanges = matcollectrangesList.iterator();
				while (matCollectRanges.hasNext()) {
					String s = matCollectRanges.next();
					if (CadEmptyUtils.isEmpty(s)) {
						matCollectRanges.remove();
					}
				}

				// The old code is swapped for the merged one only when the merged code is absent,
				// so it never appears twice.
				if (!billrangesList.contains("WIPCOMPELETE")) {
					if (billrangesList.remove("WIPCOMPELETEBACK")) {
						billrangesList.add("WIPCOMPELETE");
					}
				}
				if (!billrangesList.contains("PRODUCTCOMPELETE")) {
					if (billrangesList.remove("PRODUCTCOMPELETEBACK")) {
						billrangesList.add("PRODUCTCOMPELETE");
					}
				}
				
				if(!matcollectrangesList.contains("PRO_GET")) {
					// Short-circuit removes only the first match; the other old code is cleared
					// below.
					if(matcollectrangesList.remove("PRO_FALLBACK") || matcollectrangesList.remove("PRO_ADD")) {
						matcollectrangesList.add("PRO_GET");
					}
				}
				
				if(!matcollectrangesList.contains("WLL")) {
					if(matcollectrangesList.remove("WTL") || matcollectrangesList.remove("WBL")) {
						matcollectrangesList.add("WLL");
					}
				}

				// Leftover old codes are dropped even when the merged code was already present.
				billrangesList.remove("WIPCOMPELETEBACK");
				billrangesList.remove("PRODUCTCOMPELETEBACK");
				
				matcollectrangesList.remove("PRO_FALLBACK");
				matcollectrangesList.remove("PRO_ADD");
				matcollectrangesList.remove("WTL");
				matcollectrangesList.remove("WBL");
				
				billrange = StringUtils.join(billrangesList, ",");
				matcollectrange = StringUtils.join(matcollectrangesList, ",");
				// Re-wraps in commas, e.g. [A, B] becomes ",A,B,"; an empty list becomes ",,".
				range.set("billrange", ",".concat(billrange).concat(","));
				range.set("matcollectrange", ",".concat(matcollectrange).concat(","));
			}
		}
		// Every loaded record is saved, changed or not.
		SaveServiceHelper.update(rangeDys);
	}
}
