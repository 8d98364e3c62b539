package kd.scm.bid.business.basedata.serviceImpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招标各环节服务的基类
 */
public abstract class BidServiceImpl implements IBidService, BidStepInteractiveServiceHelper {

	/**
	 * A step that creates its bill in the two-argument form gets it from the three-argument call as well.
	 */
	@Override
	public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
		createByLastStep(bidProject, lastStep);
	}
}
