package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Conditions on a field over many ids, the ids taken in batches.
 */
public class InFilterHelper {

    /** One condition per batch of ids: "not in" batches are joined with and, others with or. */
    public static QFilter getQFilterByBachSize(String field, List<Long> ids, String op, int batchSize) {
        QFilter filter = null;
        for (int i = 0; i < ids.size(); i += batchSize) {
            QFilter part = new QFilter(field, op, new ArrayList<>(ids.subList(i, Math.min(i + batchSize, ids.size()))));
            filter = filter == null ? part : "not in".equals(op) ? filter.and(part) : filter.or(part);
        }
        return filter == null ? new QFilter(field, op, ids) : filter;
    }
}
