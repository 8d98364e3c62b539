/*
 * Fills the base-unit column of three online-bid and business-talk detail tables from the base
 * unit recorded on each material in bd_material. updateData runs three passes in order through
 * updateBaseUnitData, each given one select and one update SQL. A pass gathers distinct material
 * ids, loads the materials in batches, and applies a batched update keyed by material id. An
 * exception in any pass ends the run and marks the result failed.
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

public class BidBaseUnitHistoryUpdateServiceBImpl {

    private static final String MATERIAL_ENTITY = "bd_material";

    // online bid supplier detail
    private static final String ONLINE_SELECT_UNIT_SQL = "select distinct fmaterialid from t_ten_onlinebid_sd where fmaterialid > 0";
    /**
     * Each placeholder pair updates all rows holding that material, not a single row. The
     * fmaterialid > 0 condition in the select leaves out rows with zero or negative material ids.
     */
    private static final String ONLINE_UPDATE_UNIT_SQL = "update t_ten_onlinebid_sd set fbaseunitid = ? where fmaterialid = ?";

    // business talk supplier detail
    private static final String BUSTALK_SELECT_UNIT_SQL = "select distinct fmaterialid from t_bid_bustalk_supdetail where fmaterialid > 0";
    private static final String BUSTALK_UPDATE_UNIT_SQL = "update t_bid_bustalk_supdetail set fbaseunitid = ? where fmaterialid = ?";

    // online business talk entry
    private static final String BUSTALK_ONLINE_SELECT_UNIT_SQL = "select distinct fmaterialid from t_ten_onliebustalkentry_s where fmaterialid > 0";
    private static final String BUSTALK_ONLINE_UPDATE_UNIT_SQL = "update t_ten_onliebustalkentry_s set fbaseunitid = ? where fmaterialid = ?";

    /**
     * Returns success true only when every pass completes. A thrown Exception stops the remaining
     * passes without undoing batches already executed.
     */
    public UpgradeResult updateData() {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            BizLog.log("BidBaseUnitHistoryUpdateServiceBImpl ：start");
            // Passed to PageUtil.listPage as the batch size for all three passes.
            int pageNum = 200;
            // 在线投标
            BizLog.log("ONLINE ：start");
            updateBaseUnitData(pageNum, ONLINE_SELECT_UNIT_SQL, ONLINE_UPDATE_UNIT_SQL);
            BizLog.log("ONLINE ：end");

            BizLog.log("BUSTALK ：start");
            updateBaseUnitData(pageNum, BUSTALK_SELECT_UNIT_SQL, BUSTALK_UPDATE_UNIT_SQL);
            BizLog.log("BUSTALK ：end");

            BizLog.log("ONLINE BUSTALK ：start");
            updateBaseUnitData(pageNum, BUSTALK_ONLINE_SELECT_UNIT_SQL, BUSTALK_ONLINE_UPDATE_UNIT_SQL);
            BizLog.log("ONLINE BUSTALK ：end");

            BizLog.log("BidBaseUnitHistoryUpdateServiceBImpl ：success");
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            BizLog.log("BidBaseUnitHistoryUpdateServiceBImpl ：error");
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                BizLog.log(stackTrace[0].getClassName() + stackTrace[0].getMethodName() + stackTrace[0].getLineNumber());
            }
            BizLog.log(e.getMessage());
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
    }

    public void updateBaseUnitData(int pageNum, String querySql, String updateSql) {
        List<Long> materialIdList = new ArrayList<>(16);
        // The callback copies column one of every row into the list before the query returns.
        // Returning null is harmless because the result is unused.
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
            // Unchecked cast: the list holds the Long ids read above. Empty or null groups are
            // skipped.
            List<Long> currentList = (List<Long>) listData.getValue();
            if (currentList == null || currentList.size() <= 0) {
                continue;
            }
            // Loads only id and baseunit for the ids in this batch, with one call per batch rather
            // than one per material.
            DynamicObject[] materialArray = BusinessDataServiceHelper.load(MATERIAL_ENTITY, "id,baseunit",
                    new QFilter[]{new QFilter("id", "in", currentList)});
            if (materialArray != null && materialArray.length > 0) {
                for (DynamicObject material : materialArray) {
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        // Parameters follow placeholder order: unit id, then material id. For
                        // example, material 2002 with base unit 7 runs the update with {7, 2002}.
                        Object[] param = new Object[2];
                        param[0] = baseUnit.getLong("id");
                        param[1] = material.getLong("id");
                        paramsList.add(param);
                    }
                }
            }

            // Materials without a base unit add nothing, so a batch may end with no update at all.
            if (paramsList != null && paramsList.size() > 0) {
                BizLog.log("DB.executeBatch1：" + paramsList.size());
                DB.executeBatch(DBRoute.of("scm"), updateSql, paramsList);
                BizLog.log("DB.executeBatch2：" + paramsList.size());
            }
        }
    }

}
