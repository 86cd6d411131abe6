/* Stand-in for the host platform's API: an imported value of a reference field and how it was looked up. */
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchKey;
    private final Object searchValue;

    public BasedataItem(String entityNumber, String fieldKey, String searchKey, Object searchValue) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public Object getSearchValue() {
        return searchValue;
    }
}
