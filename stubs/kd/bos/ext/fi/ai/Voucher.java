/* Stand-in for the host platform's API: a voucher as the voucher service hands it to a bill's write-back. */
package kd.bos.ext.fi.ai;

public class Voucher {
    private Long id;
    private String voucherNo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
