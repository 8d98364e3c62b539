// Stand-in for the Kingdee Cosmic platform (kd.bos): a base-data entity type (any entity can be checked for references here).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
