// Stand-in for the Kingdee Cosmic platform (kd.bos): options of an operation (none are needed here).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
