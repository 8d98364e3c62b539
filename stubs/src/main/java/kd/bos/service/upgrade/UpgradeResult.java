// Stand-in for the Kingdee Cosmic platform (kd.bos): outcome of a data upgrade service.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
