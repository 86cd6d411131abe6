/* Stand-in for the host platform's API: what the voucher service did to the vouchers of bills. */
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create, Delete, Submit, AdjustBillno
}
