/* Stand-in for the host platform's API: raised after entry rows were deleted. */
package kd.bos.entity.datamodel.events;

public class AfterDeleteEntryEventArgs {
}
