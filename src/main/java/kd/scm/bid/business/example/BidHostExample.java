/*
 * Runs one end-to-end scenario from main. It saves master data and an audited two-section bid
 * project, starts the project's next step, runs the IP monitor schedule and then the base-unit
 * back-fill, and prints what each stage left in storage. Every save goes through save(), which
 * reloads the stored object, so later steps hold persisted pk values. The stages depend on their
 * order: the publish bill is read only after generatorNextStepBill, and the back-fill row points
 * at the material saved earlier.
 */
package kd.scm.bid.business.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.history.unit.BidBaseUnitHistoryUpdateServiceImpl;
import kd.scm.bid.business.schedule.BidALLCenterIPMonitSchedule;

/**
 * Plays the host's part (the platform's forms, scheduler and upgrade framework) on the in-memory stand-in:
 * saves a small bid project, advances it, runs the IP monitor task and the base-unit upgrade.
 */
public class BidHostExample {

    public static void main(String[] args) {
        RequestContext ctx = RequestContext.get();
        ctx.setUserId("1");
        ctx.setOrgId(100000L);

        // a bid project: two sections, two suppliers, members with their duties, step flags
        DynamicObject unit = save(create("bd_measureunits", "name", "件"));
        DynamicObject material = save(create("bd_material", "name", "钢材", "baseunit", unit));
        DynamicObject supplierA = save(create("bd_supplier", "name", "供应商A"));
        DynamicObject supplierB = save(create("bd_supplier", "name", "供应商B"));
        DynamicObject publisher = save(create("bos_user", "name", "发标人"));
        DynamicObject bidMode = save(create("bid_bidmode", "name", "邀请招标", "ispublic", false));
        // The project is saved only after its entries are added. The step flags are the
        // lower-cased BidStepEnum names that switch steps on.
        DynamicObject project = create("bid_project", "billno", "P-001", "name", "示例项目", "billstatus", "C",
            "entitytypeid", "bid_project", "auditdate", new Date(), "bidopentype", "UNIONOPEN", "bidmode", bidMode,
            "bidproject", true,
            "bidpublish", true, "bidopen", true, "bidevaluation", true, "biddecision", true);
        // Each pass adds one section and a matching roll section, each listing both suppliers,
        // plus one material row on the section. That gives four supplier rows per pass and eight
        // in all.
        for (int i = 1; i <= 2; i++) {
            DynamicObject section = row(project, "bidsection", "seq", i, "sectionname", "标段" + i);
            DynamicObject roll = row(project, "bidrollsection", "seq", i, "rollsectionname", "标段" + i);
            for (DynamicObject supplier : new DynamicObject[] {supplierA, supplierB}) {
                row(section, "supplierentry", "supplier", supplier);
                row(roll, "supplierentry", "supplier", supplier);
            }
            row(section, "projectentry", "seq", 1, "materialid", material, "qty", 10);
        }
        // Code 05 is the publish duty, so getCreator in BidProjectChgCreatorUtils maps 05 to this
        // publisher.
        row(project, "memberentity", "user", publisher, "respbusiness", "05");
        // project is replaced by the reloaded copy so that later calls get its stored pk.
        project = save(project);
        // the suppliers' online bids, both sent from one address
        save(create("ten_online_bid", "bidproject", project, "supplier", supplierA, "ipaddress", "198.51.100.7"));
        save(create("ten_online_bid", "bidproject", project, "supplier", supplierB, "ipaddress", "198.51.100.7"));

        // the project form's "start": the next step's bill
        new BidProjectServiceImpl().generatorNextStepBill(project.getPkValue());
        // The bill is found through its bidproject reference, so this load has to follow
        // generatorNextStepBill.
        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish",
            new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        // The project is reread because the copy held here predates the step change.
        System.out.println("currentstep: " + load(project).getString("currentstep"));
        for (DynamicObject section : publish.getDynamicObjectCollection("bidsection")) {
            List<String> names = new ArrayList<>();
            section.getDynamicObjectCollection("supplierentry").forEach(s -> names.add(s.getString("supplier.name")));
            System.out.println("publish bill " + publish.getString("billstatus") + ", creator "
                + publish.getString("creator.name") + ", " + section.getString("sectionname") + ": " + names);
        }

        // the scheduler's run of the IP monitor
        new BidALLCenterIPMonitSchedule().execute(ctx, new HashMap<>());
        // The project is reloaded again so that ipscope and ipstatus show what the monitor task
        // wrote.
        DynamicObject monitored = load(project);
        System.out.println("ipscope: " + monitored.getString("ipscope") + ", ipstatus: " + monitored.getString("ipstatus"));

        // the upgrade framework's run of the base-unit back-fill
        DB.execute(DBRoute.of("scm"), "insert into t_bid_projectentry (fentryid, fmaterialid, fbaseunitid) values (1, "
            + material.getPkValue() + ", 0)");
        // The raw insert stores fbaseunitid 0 for the saved material, so updateData has a row to
        // back-fill. Its success flag is kept for printing.
        boolean success = new BidBaseUnitHistoryUpdateServiceImpl().updateData().isSuccess();
        // Each entry's base unit is printed beside the unit's pk so the two can be compared.
        DB.query(DBRoute.of("scm"), "select fentryid, fbaseunitid from t_bid_projectentry", rs -> {
            while (rs.next()) {
                System.out.println("t_bid_projectentry " + rs.getLong(1) + ": fbaseunitid " + rs.getLong(2)
                    + " (unit " + unit.getPkValue() + "), success " + success);
            }
            return null;
        });
    }

    /**
     * Builds an unsaved object from alternating name/value arguments, e.g. ("name", "件") sets
     * name. An odd count makes pairs[i + 1] read past the end.
     */
    private static DynamicObject create(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /**
     * Uses the same pair rule as create, but addNew appends the row to the parent's entry, so the
     * row is saved with the parent.
     */
    private static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * Returns the stored copy reloaded by pk, not the object that was passed in.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return load(obj);
    }

    /**
     * The object must already be saved, because the load goes by its pk and entity name.
     */
    private static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }
}
