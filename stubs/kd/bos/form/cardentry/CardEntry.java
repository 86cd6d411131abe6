/* Stand-in for the host platform's API: an entry shown as cards. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
