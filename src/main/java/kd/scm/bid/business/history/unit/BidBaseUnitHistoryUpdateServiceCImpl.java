/*
 * Copies each material's base unit from bd_material into three bid-decision detail tables.
 * updateData calls updateBaseUnitData for each table in turn, with that table's own select and
 * update SQL. Every call reads the table's distinct material ids, looks the materials up in
 * batches, and writes the unit ids back with one batched update per batch. If any call throws, the
 * rest are skipped and the result reports failure.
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

public class BidBaseUnitHistoryUpdateServiceCImpl {

    private static final String MATERIAL_ENTITY = "bd_material";

    // decision back detail
    private static final String DBACK_SELECT_UNIT_SQL = "select distinct fmaterialid from t_bid_decibackdetail where fmaterialid > 0";
    private static final String DBACK_UPDATE_UNIT_SQL = "update t_bid_decibackdetail set fbaseunitid = ? where fmaterialid = ?";

    // decision final detail
    private static final String DFINAL_SELECT_UNIT_SQL = "select distinct flmaterialid from t_bid_decifinaldetail where flmaterialid > 0";
    /**
     * This table uses the flmaterialid and flbaseunitid columns, so its SQL differs from the other
     * two. Both statements must name the same material column.
     */
    private static final String DFINAL_UPDATE_UNIT_SQL = "update t_bid_decifinaldetail set flbaseunitid = ? where flmaterialid = ?";

    // decision bottom entry
    private static final String DBOT_SELECT_UNIT_SQL = "select distinct fbotmaterialid from t_bid_biddec_bottomentry where fbotmaterialid > 0";
    /**
     * The bottom-entry table uses the fbot-prefixed columns for material and base unit.
     */
    private static final String DBOT_UPDATE_UNIT_SQL = "update t_bid_biddec_bottomentry set fbotbaseunitid = ? where fbotmaterialid = ?";

    /**
     * The result is marked successful only after the third pass. A failure partway leaves earlier
     * batches applied and logs the error instead of throwing.
     */
    public UpgradeResult updateData() {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            BizLog.log("BidBaseUnitHistoryUpdateServiceCImpl ：start");
            int pageNum = 200;
            BizLog.log("D ：start");
            updateBaseUnitData(pageNum, DBACK_SELECT_UNIT_SQL, DBACK_UPDATE_UNIT_SQL);
            updateBaseUnitData(pageNum, DFINAL_SELECT_UNIT_SQL, DFINAL_UPDATE_UNIT_SQL);
            updateBaseUnitData(pageNum, DBOT_SELECT_UNIT_SQL, DBOT_UPDATE_UNIT_SQL);
            BizLog.log("D ：end");

            BizLog.log("BidBaseUnitHistoryUpdateServiceCImpl ：success");
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            BizLog.log("BidBaseUnitHistoryUpdateServiceCImpl ：error");
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                BizLog.log(stackTrace[0].getClassName() + stackTrace[0].getMethodName() + stackTrace[0].getLineNumber());
            }
            BizLog.log(e.getMessage());
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
    }

    /**
     * Rows are changed only for materials that exist in bd_material with a base unit. Other rows
     * keep whatever the column held.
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
            // The param list is shared across batches and reset here, so each executeBatch sees
            // only the current batch.
            paramsList.clear();
            List<Long> currentList = (List<Long>) listData.getValue();
            if (currentList == null || currentList.size() <= 0) {
                continue;
            }
            DynamicObject[] materialArray = BusinessDataServiceHelper.load(MATERIAL_ENTITY, "id,baseunit",
                    new QFilter[]{new QFilter("id", "in", currentList)});
            if (materialArray != null && materialArray.length > 0) {
                for (DynamicObject material : materialArray) {
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        Object[] param = new Object[2];
                        // Set value first, then where value, as the update's placeholders expect.
                        // Material 3003 with unit 9 becomes {9, 3003}.
                        param[0] = baseUnit.getLong("id");
                        param[1] = material.getLong("id");
                        paramsList.add(param);
                    }
                }
            }

            // Skips executeBatch when no material in this batch had a base unit.
            if (paramsList != null && paramsList.size() > 0) {
                BizLog.log("DB.executeBatch1：" + paramsList.size());
                DB.executeBatch(DBRoute.of("scm"), updateSql, paramsList);
                BizLog.log("DB.executeBatch2：" + paramsList.size());
            }
        }
    }

}
