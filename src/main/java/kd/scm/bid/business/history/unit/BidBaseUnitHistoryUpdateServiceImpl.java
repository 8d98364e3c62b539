/*
 * Writes each material's base unit into the base-unit column of the project entry, bid document
 * detail and publish project detail tables, taking the value from bd_material. updateData drives
 * three passes through updateBaseUnitData in order, one per select/update SQL pair. Each pass
 * reads distinct material ids, loads the matching materials in batches, and runs a batched update
 * keyed by material id. A failing pass stops the run and the result reports failure.
 */
package kd.scm.bid.business.history.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.schedule.file.uitl.PageUtil;

public class BidBaseUnitHistoryUpdateServiceImpl {

    private static final String MATERIAL_ENTITY = "bd_material";

    // project entry
    private static final String PROJECT_SELECT_UNIT_SQL = "select distinct fmaterialid from t_bid_projectentry where fmaterialid > 0";
    /**
     * The update is keyed by material, so one execution rewrites the unit on every project entry
     * row with that material.
     */
    private static final String PROJECT_UPDATE_UNIT_SQL = "update t_bid_projectentry set fbaseunitid = ? where fmaterialid = ?";

    // bid document detail
    private static final String DOCDETAIL_SELECT_UNIT_SQL = "select distinct fmaterialid from t_bid_biddocdetail where fmaterialid > 0";
    private static final String DOCDETAIL_UPDATE_UNIT_SQL = "update t_bid_biddocdetail set fbaseunitid = ? where fmaterialid = ?";

    // publish project detail
    private static final String PUBLISH_SELECT_UNIT_SQL = "select distinct fmaterialid from t_bid_projectdetail where fmaterialid > 0";
    private static final String PUBLISH_UPDATE_UNIT_SQL = "update t_bid_projectdetail set fbaseunitid = ? where fmaterialid = ?";

    /**
     * Only a run with no Exception in any pass returns success. This method does not roll back
     * work already done by earlier passes.
     */
    public UpgradeResult updateData() {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            BizLog.log("BidBaseUnitHistoryUpdateServiceImpl ：start");
            int pageNum = 200;
            // 项目
            BizLog.log("bidproject ：start");
            updateBaseUnitData(pageNum, PROJECT_SELECT_UNIT_SQL, PROJECT_UPDATE_UNIT_SQL);
            BizLog.log("bidproject ：end");

            BizLog.log("DOC ：start");
            updateBaseUnitData(pageNum, DOCDETAIL_SELECT_UNIT_SQL, DOCDETAIL_UPDATE_UNIT_SQL);
            BizLog.log("DOC ：end");

            BizLog.log("PUBLISH ：start");
            updateBaseUnitData(pageNum, PUBLISH_SELECT_UNIT_SQL, PUBLISH_UPDATE_UNIT_SQL);
            BizLog.log("PUBLISH ：end");

            BizLog.log("BidBaseUnitHistoryUpdateServiceImpl ：success");
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            BizLog.log("BidBaseUnitHistoryUpdateServiceImpl ：error");
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                // Records where the exception was raised: class, method and line number run
                // together.
                BizLog.log(stackTrace[0].getClassName() + stackTrace[0].getMethodName() + stackTrace[0].getLineNumber());
            }
            BizLog.log(e.getMessage());
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
    }

    /**
     * Reads ids from the select's first column, then, for each batch from PageUtil.listPage, loads
     * the materials and updates the table. Materials that are not found or have no base unit
     * produce no update, so their rows stay unchanged.
     */
    public void updateBaseUnitData(int pageNum, String querySql, String updateSql) {
        List<Long> materialIdList = new ArrayList<>(16);
        DB.query(DBRoute.of("scm"), querySql, rs -> {
            while (rs.next()) {
                materialIdList.add(rs.getLong(1));
            }
            return null;
        });
        BizLog.log("updateBaseUnitData size：" + materialIdList.size());

        Map<Integer, List<?>> listMap = PageUtil.listPage(materialIdList, pageNum);
        List<Object[]> paramsList = new ArrayList<>();
        for (Map.Entry<Integer, List<?>> listData : listMap.entrySet()) {
            paramsList.clear();
            List<Long> currentList = (List<Long>) listData.getValue();
            if (currentList == null || currentList.size() <= 0) {
                continue;
            }
            // One lookup per batch, fetching only the id and baseunit fields.
            DynamicObject[] materialArray = BusinessDataServiceHelper.load(MATERIAL_ENTITY, "id,baseunit",
                    new QFilter[]{new QFilter("id", "in", currentList)});
            if (materialArray != null && materialArray.length > 0) {
                for (DynamicObject material : materialArray) {
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        // Holds one update's parameters in placeholder order. Material 4004 with
                        // base unit 12 yields {12, 4004}.
                        Object[] param = new Object[2];
                        param[0] = baseUnit.getLong("id");
                        param[1] = material.getLong("id");
                        paramsList.add(param);
                    }
                }
            }

            // No update is issued for a batch in which every material lacked a base unit.
            if (paramsList != null && paramsList.size() > 0) {
                BizLog.log("DB.executeBatch1：" + paramsList.size());
                DB.executeBatch(DBRoute.of("scm"), updateSql, paramsList);
                BizLog.log("DB.executeBatch2：" + paramsList.size());
            }
        }
    }

}
