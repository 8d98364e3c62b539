package kd.scm.bid.business.basedata;

/**
 * 招标业务服务（标记接口）
 */
public interface IBidService
{
}
