/*
 * Keeps invited and won counters per supplier in bid_supplierstatistic rows, one row per supplier
 * id and entitytypeid, which stores the caller's formId. getSupplierStatistic reads a row, first
 * saving a zeroed one when none matches. Both insert methods go through insertSupplierStatistic,
 * which adds map values to one counter and saves every touched row in one batch. New rows on both
 * paths are built by createOneByBDSupplierId.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.sdk.annotation.SdkDeprecated;

public class SupplierStatisticServiceImpl
  implements ISupplierStatisticService
{
  @Override
  @SdkDeprecated
  public DynamicObject getSupplierStatistic(Long bdSupplierId, String formId)
  {
    if (bdSupplierId == null) {
      return null;
    }
    QFilter[] qFilters = new QFilter[2];
    qFilters[0] = new QFilter("supplier.id", "=", bdSupplierId);
    qFilters[1] = new QFilter("entitytypeid", "=", formId);
    // Because the zeroed row is saved before loadSingle runs, the first read for a given supplier
    // and form writes to the database.
    if (!QueryServiceHelper.exists("bid_supplierstatistic", qFilters))
    {
      DynamicObject supplierStaDynObj = createOneByBDSupplierId(bdSupplierId, formId);
      SaveServiceHelper.save(new DynamicObject[] { supplierStaDynObj });
    }
    return BusinessDataServiceHelper.loadSingle("bid_supplierstatistic", "id,supplier,invitedqty,wonqty", qFilters);
  }
  
  /**
   * Builds an unsaved row with both counters at 0; the supplier reference is a new bd_supplier
   * object that holds only the id.
   */
  protected DynamicObject createOneByBDSupplierId(Long bdSupplierId, String formId)
  {
    if (bdSupplierId == null) {
      return null;
    }
    DynamicObjectType supplierStaDynObjT = EntityMetadataCache.getDataEntityType("bid_supplierstatistic");
    DynamicObject supplierStaDynObj = new DynamicObject(supplierStaDynObjT);
    DynamicObjectType bdSupplierDynObjT = EntityMetadataCache.getDataEntityType("bd_supplier");
    DynamicObject bdSupplier = new DynamicObject(bdSupplierDynObjT);
    bdSupplier.set("id", bdSupplierId);
    supplierStaDynObj.set("supplier", bdSupplier);
    supplierStaDynObj.set("invitedqty", 0);
    supplierStaDynObj.set("wonqty", 0);
    supplierStaDynObj.set("entitytypeid", formId);
    return supplierStaDynObj;
  }
  
  /**
   * @param addQtyMap key:bd_supplier id ---- value:参加次数
   * @param formId 业务ID, 单据ID
   */
  @Override
  public void insertSupplierInvitedQty(Map<Long, Integer> addQtyMap, String formId)
  {
    insertSupplierStatistic(addQtyMap, "invitedqty", formId);
  }
  
  /**
   * name is the counter field, invitedqty or wonqty from the two public callers, and it is also
   * appended to the select list. A null map saves nothing; null or 0 values are skipped, and
   * negative values lower the counter.
   */
  private void insertSupplierStatistic(Map<Long, Integer> dataQtyMap, String name, String formId)
  {
    if (dataQtyMap == null) {
      return;
    }
    DynamicObject[] saveDatas = new DynamicObject[dataQtyMap.size()];
    int i = 0;
    for (Map.Entry<Long, Integer> dataQtyData : dataQtyMap.entrySet())
    {
      Integer addQty = dataQtyData.getValue();
      Long bdSupplierId = dataQtyData.getKey();
      if (addQty != null && addQty != 0)
      {
        QFilter[] qFilters = new QFilter[] {new QFilter("supplier.id", "=", bdSupplierId), new QFilter("entitytypeid", "=", formId)};
        
        // This narrow load only tells whether a row exists; the first match's primary key is then
        // used to load the full row.
        DynamicObject[] supplierStaDynObjs = BusinessDataServiceHelper.load("bid_supplierstatistic", "id ," + name, qFilters);
        DynamicObject supplierStaDynObj;
        if (supplierStaDynObjs.length == 0) {
          supplierStaDynObj = createOneByBDSupplierId(bdSupplierId, formId);
        } else {
          supplierStaDynObj = BusinessDataServiceHelper.loadSingle(supplierStaDynObjs[0].getPkValue(), "bid_supplierstatistic");
        }
        // Example: a stored invitedqty of 3 with a map value of 2 is saved as 5; a new row with a
        // value of 1 becomes 1.
        supplierStaDynObj.set(name, addQty + supplierStaDynObj.getInt(name));
        saveDatas[i++] = supplierStaDynObj;
      }
    }
    // only the filled slots are saved; skipped entries would leave nulls
    SaveServiceHelper.save(Arrays.copyOf(saveDatas, i));
  }
  
  /**
   * @param wonQty key:bd_supplier id ---- value:中标次数
   * @param formId 业务ID, 单据ID
   */
  @Override
  public void insertSupplierWonQty(Map<Long, Integer> wonQty, String formId)
  {
    insertSupplierStatistic(wonQty, "wonqty", formId);
  }
}
