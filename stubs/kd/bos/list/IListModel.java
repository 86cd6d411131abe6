/* Stand-in for the host platform's API: the model behind a list. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
