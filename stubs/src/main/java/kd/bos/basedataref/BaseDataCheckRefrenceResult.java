// Stand-in for the Kingdee Cosmic platform (kd.bos): the outcome of a base-data reference check.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final String entity;
    private final Object pk;
    private final String[] referrer;

    BaseDataCheckRefrenceResult(String entity, Object pk, String[] referrer) {
        this.entity = entity;
        this.pk = pk;
        this.referrer = referrer;
    }

    public boolean isRefence() {
        return referrer != null;
    }

    @Override
    public String toString() {
        return referrer == null ? entity + " " + pk + " is not referenced"
            : entity + " " + pk + " is referenced by " + referrer[0] + " " + referrer[1];
    }
}
