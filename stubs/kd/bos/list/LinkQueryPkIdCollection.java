/* Stand-in for the host platform's API: the ids a list was opened to show by a linked query. */
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
