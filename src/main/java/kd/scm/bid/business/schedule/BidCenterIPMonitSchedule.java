/*
 * A scheduled task that refreshes the IP monitoring result for bid projects with billstatus "C",
 * skipping projects whose audited bid_decision was approved more than one day ago. It first
 * collects the project ids from those decisions, then loads the remaining bid_project records,
 * newest audit first. The scope comes from the system parameter ip_monitor_scope at the root org.
 * Each project is checked with IPMonitorUtil.thisRange or IPMonitorUtil.histRange, its ipscope and
 * ipstatus are written back, and it is saved on its own. Any exception is logged and rethrown as a
 * KDException.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.IPMonitorUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidCenterIPMonitSchedule extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		try {
			BizLog.log(ResManager.loadKDString("IP监控开始", "BidCenterIPMonitSchedule_1", "scm-bid-business", new Object[0]));
			Calendar cal = Calendar.getInstance();
			// The cutoff is the current moment minus one calendar day. For example, a run at 10:00
			// matches decisions audited before 10:00 on the previous day.
			cal.add(Calendar.DATE, -1);
			Date time = cal.getTime();
			QFilter auditDateFilter = new QFilter("auditdate", "<", time);
			QFilter qFilter1 = new QFilter("billstatus", "=", "C");
			QFilter decisionTypeFilter = new QFilter("entitytypeid", "=", "bid_decision");
			DynamicObject[] decisions = BusinessDataServiceHelper.load("bid_decision", "bidproject.id",
					new QFilter[] { auditDateFilter, qFilter1, decisionTypeFilter });
			// The list is raw and may hold the same project id more than once when several
			// decisions point to one project. The "not in" filter below is unaffected by the
			// repeats.
			List ids = new ArrayList<>(decisions.length);
			for (DynamicObject decision : decisions) {
				ids.add(decision.get("bidproject.id"));
			}

			boolean isnormal = true;
			String ipscope = "thisbidding";
			// 获取监控范围
			Object systemParameterValue = SystemParamHelper.getSystemParameterValue("bid", OrgUnitHelper.getRootOrgId(), "ip_monitor_scope");
			if (systemParameterValue != null) {
				ipscope = systemParameterValue.toString().equals("1") ? "thisbidding" : "histbidding";
			}
			
			QFilter qFilter = new QFilter("billstatus", "=", "C");
			// Projects whose decision is older than the cutoff are left out, so their stored
			// ipstatus is no longer refreshed by this task.
			QFilter qFilter2 = new QFilter("id", "not in", ids);
			QFilter projectTypeFilter = new QFilter("entitytypeid", "=", "bid_project");
			DynamicObject[] load = BusinessDataServiceHelper.load("bid_project", "id,ipscope,ipstatus", new QFilter[] { qFilter, qFilter2, projectTypeFilter },
					"auditdate Desc");
			// isnormal is overwritten on every pass, so each project's status depends only on its
			// own check.
			for (DynamicObject dynamicObject : load) {
				if("thisbidding".equals(ipscope)) {
					isnormal = IPMonitorUtil.thisRange("bid", dynamicObject);
				}else {
					isnormal = IPMonitorUtil.histRange("bid", dynamicObject);
				}
			
				dynamicObject.set("ipscope", ipscope);
				dynamicObject.set("ipstatus", isnormal ? "normal" : "unusual");
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
				String str = String.format(ResManager.loadKDString("IP监控：%1$s状态为 %2$s。", "BidCenterIPMonitSchedule_2", "scm-bid-business", new Object[0]),
						dynamicObject.getLong("id"), isnormal);
				BizLog.log(str);
			}
			BizLog.log(ResManager.loadKDString("IP监控结束", "BidCenterIPMonitSchedule_3", "scm-bid-business", new Object[0]));
		} catch (Exception e) {
			BizLog.log("BidCenterIPMonitSchedule setupdate:" + e.getMessage());
			throw new KDException(e.getMessage(), e);
		}

	}

}
