/*
 * Sets a bill's entitytypeid from a form type, replacing the type's prefix with that of the
 * referenced bid project's own entity type.
 */
package kd.scm.bid.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class EntityTypeHelper {

	/** 
	 * @param obj 设置数据模型的单据
	 * @param formType 每个表单对应的常量类型  finalField.ENTITY_TYPE_CONF_ATTACHMENT
	 * @param proKey 项目字段名
	 */
	@SdkDeprecated
	public static void setEntityType(DynamicObject obj, String formType, String proKey) {
		String type=formType;
		// A bill without the project field gets no entitytypeid set at all.
		if(!obj.getDataEntityType().getProperties().containsKey(proKey)){
			return;
	   }
		Object pid=obj.get(proKey);
		if (pid != null) {
			if(DynamicObject.class.isInstance(pid)){
				pid=((DynamicObject)pid).getPkValue();
			}
			DynamicObject project=BusinessDataServiceHelper.loadSingle(pid,"bid_project","id,entitytypeid");
			String entityType4Pro=project.getString("entitytypeid");
			if(!StringUtils.isBlank(entityType4Pro)){
				// E.g. project type "p1_proj" and formType "bid_doc" give "p1_doc"; if either
				// lacks '_', formType is used unchanged.
				int index4Pro=entityType4Pro.indexOf('_');
				int index4Form=formType.indexOf('_');
				if(index4Pro!=-1&&index4Form != -1){
					type=entityType4Pro.substring(0,index4Pro)+formType.substring(index4Form);
				}
			}
		}
	  if(obj.getDataEntityType().getProperties().containsKey("entitytypeid"))
	     obj.set("entitytypeid",type);
	}
}
