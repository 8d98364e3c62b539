/*
 * Reads and updates bid announcement records ("bid_announcement"), looked up by project id and
 * announcement type and sometimes by section, and also reads bid projects and decisions. Each
 * method builds QFilter conditions, loads records through BusinessDataServiceHelper, and for
 * writes sets fields and persists them with SaveServiceHelper. Localized titles and bid mode names
 * take the Chinese value for zh_CN or zh_TW request languages and the English value otherwise.
 * Publish state moves between BillStatusEnum values, and a deadline change rewrites the
 * announcement content and signendtime together.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Holds no fields, so each call works only from its arguments and the records it loads.
 */
public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

	/**
	 * 修改公告状态（根据项目id和公告类型，修改公告状态为撤销）
	 */
	@Override
	public void changeAnnoStatusToA(Object id, Object annotype) {
		// The project id is compared by its string form; calling toString on a null id throws
		// before any query runs.
		QFilter filter = new QFilter("bidproject", "=", id.toString());
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		// Only publishstatus is selected, and that is the only field this method changes before
		// saving.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "publishstatus",
				new QFilter[] { filter, filter2 });
		// publishstatus 为发布状态 billstatus为单据状态
		announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}

	/**
	 * 修改公告状态（根据项目id，公告类型和标段，修改公告状态为撤销）
	 */
	@Override
	public void changeAnnoStatusToA(Object id, Object annotype, Object sectionname) {
		QFilter filter = new QFilter("bidproject", "=", id.toString());
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		// The section is compared with sectionname as passed, not converted to a string as in
		// getBillStatus with a section.
		QFilter filter3 = new QFilter("section", "=", sectionname);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "publishstatus",
				new QFilter[] { filter, filter2, filter3 });
		// publishstatus 为发布状态 billstatus为单据状态
		announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}

	/**
	 * 根据原项目id，获取公告的pkvalue
	 */
	@Override
	public Object getAnnouncementPKId(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		// billno is selected only to load the record; the primary key is returned, or null when
		// nothing matches both filters.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "billno",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			return announcement.getPkValue();
		} else {
			return null;
		}
	}

	/**
	 * 根据原项目id和标段，获取公告的pkvalue
	 */
	@Override
	public Object getAnnouncementPKId(Object id, Object annotype, Object sectionname) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		QFilter filter3 = new QFilter("section", "=", sectionname);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "billno",
				new QFilter[] { filter, filter2, filter3 });
		if (announcement != null) {
			return announcement.getPkValue();
		} else {
			return null;
		}
	}

	/**
	 * 根据项目id，获取标题、发布日期和公告类型
	 */
	@Override
	public Map<String, Object> getAnnouncementPKIdMap(Object id, Object annotype, Boolean isAdd) {
		// Returns null, not an empty map, when no announcement matches or when the title, type or
		// content is missing.
		Map<String, Object> map = new HashMap<String, Object>(16);
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"annotitle,publishdate,annotype,content,signendtime,readtimes", new QFilter[] { filter, filter2 });
		if (announcement != null) {
			Object obj = announcement.get("readtimes");
			// readtimes must be non-null here, because its string form is parsed as an int.
			int readtimes = Integer.parseInt(obj.toString());
			// When isAdd is true the read count is raised and saved before the map is built, so
			// the stored value already includes this view.
			if (isAdd) {
				announcement.set("readtimes", readtimes + 1);
				SaveServiceHelper.save(new DynamicObject[] { announcement });
			}
			OrmLocaleValue orm = (OrmLocaleValue) announcement.get("annotitle");
			Lang lang = RequestContext.get().getLang();
			String annotitle = "";
			// Traditional Chinese requests also get the zh_CN value; any other language gets the
			// English value.
			if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
				// 如果是简体中文或繁体中文
				annotitle = orm.getLocaleValue_zh_CN();
			} else {
				// 如果是英文
				annotitle = orm.getLocaleValue_en();
			}
			// If the chosen locale has no title, the field's plain string value is used instead.
			if (annotitle == null || "".equals(annotitle)) {
				annotitle = announcement.getString("annotitle");
			}
			Date date = announcement.getDate("publishdate");
			Object annotypes = announcement.get("annotype");
			Object signendtime = announcement.get("signendtime");
			Object content = announcement.get("content");
			// publishdate and signendtime may be null and are still returned; only title, type and
			// content decide whether a map comes back.
			if (annotitle != null && annotypes != null && content != null) {
				map.put("annotitle", annotitle);
				// The map reports readtimes + 1 whether or not isAdd saved it; for example, a
				// stored 4 gives 5 in the map in both cases.
				map.put("readtimes", readtimes + 1);
				map.put("publishdate", date);
				map.put("annotype", annotypes);
				map.put("content", content);
				map.put("signendtime", signendtime);
				map.put("pkvalue", announcement.getPkValue());
				return map;
			}
		}
		return null;
	}

	/**
	 * 根据原项目id和标段，获取标题、发布日期和公告类型
	 */
	@Override
	public Map<String, Object> getAnnouncementPKIdMap(Object id, Object annotype, Object sectionname) {
		Map<String, Object> map = new HashMap<String, Object>(16);
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		QFilter filter3 = new QFilter("section", "=", sectionname);
		// This section-scoped variant selects no read count or signup deadline, and it never
		// writes to the record.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"annotitle,publishdate,annotype,content", new QFilter[] { filter, filter2, filter3 });
		if (announcement != null) {
			OrmLocaleValue orm = (OrmLocaleValue) announcement.get("annotitle");
			String annotitle = "";
			Lang lang = RequestContext.get().getLang();
			if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
				// 如果是简体中文或繁体中文
				annotitle = orm.getLocaleValue_zh_CN();
			} else {
				// 如果是英文
				annotitle = orm.getLocaleValue_en();
			}
			Date date = announcement.getDate("publishdate");
			Object annotypes = announcement.get("annotype");
			Object content = announcement.get("content");
			// Unlike the project-only variant, a missing publish date also yields null, and an
			// empty localized title gets no fallback.
			if (annotitle != null && date != null && annotypes != null && content != null) {
				map.put("annotitle", annotitle);
				map.put("publishdate", date);
				map.put("annotype", annotypes);
				map.put("content", content);
				map.put("pkvalue", announcement.getPkValue());
				return map;
			}
		}
		return null;
	}

	/**
	 * 根据公告id，获取标题、发布日期和公告类型
	 */
	@Override
	public Map<String, Object> getAnnouncementMapById(Long announcementId, Object annotype, Boolean isAdd) {
		Map<String, Object> map = new HashMap<String, Object>(16);
		// The record must match both the given id and the announcement type; if the id matches but
		// the type differs, the result is null.
		QFilter filter = new QFilter("id", "=", announcementId);
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		DynamicObject bidAnnouncement = BusinessDataServiceHelper.loadSingle("bid_announcement",
				"annotitle,publishdate,annotype,content,signendtime,readtimes", new QFilter[] { filter, filter2 });
		if (bidAnnouncement != null) {
			Object obj = bidAnnouncement.get("readtimes");
			int readtimes = Integer.parseInt(obj.toString());
			if (isAdd) {
				bidAnnouncement.set("readtimes", readtimes + 1);
				SaveServiceHelper.save(new DynamicObject[] { bidAnnouncement });
			}
			OrmLocaleValue orm = (OrmLocaleValue) bidAnnouncement.get("annotitle");
			Lang lang = RequestContext.get().getLang();
			String annotitle = "";
			if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
				// 如果是简体中文或繁体中文
				annotitle = orm.getLocaleValue_zh_CN();
			} else {
				// 如果是英文
				annotitle = orm.getLocaleValue_en();
			}
			if (annotitle == null || "".equals(annotitle)) {
				annotitle = bidAnnouncement.getString("annotitle");
			}

			Date date = bidAnnouncement.getDate("publishdate");
			Object annotypes = bidAnnouncement.get("annotype");
			Object signendtime = bidAnnouncement.get("signendtime");
			Object content = bidAnnouncement.get("content");
			if (annotitle != null && annotypes != null && content != null) {
				map.put("annotitle", annotitle);
				map.put("readtimes", readtimes + 1);
				map.put("publishdate", date);
				map.put("annotype", annotypes);
				map.put("content", content);
				map.put("signendtime", signendtime);
				map.put("pkvalue", bidAnnouncement.getPkValue());
				return map;
			}
		}
		return null;
	}

	/**
	 * 根据项目id，获取公告的billno
	 * @param id 项目id
	 * @param annotype 公告类型
	 */
	@Override
	public String getBillNo(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "billno",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			// The value is cast to String, so billno must hold text or be null.
			String billno = (String) announcement.get("billno");
			if (billno != null) {
				return billno;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 根据项目id，获取招标方式全名
	 */
	@Override
	public String getBidModeName(Object id) {
		// Loads the project by primary key with only the bidmode reference selected.
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "bid_project", "bidmode");
		if (project != null) {
			// The project is expected to carry a bidmode reference, because its name is read
			// without a null check.
			DynamicObject bidMode = (DynamicObject) project.get("bidmode");
			OrmLocaleValue name = (OrmLocaleValue) bidMode.get("name");
			if (name != null) {
				Lang lang = RequestContext.get().getLang();
				// Any language other than the two Chinese variants returns the English name.
				if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
					// 如果是英文
					return name.getLocaleValue_en();
				}
				return name.getLocaleValue_zh_CN();
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 根据项目id，获取公告的billstatus
	 */
	@Override
	public String getBillStatus(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "publishstatus",
				new QFilter[] { filter, filter2 });
		if (announcement != null) {
			String billstatus = (String) announcement.get("publishstatus");
			if (billstatus != null) {
				return billstatus;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 根据原项目id，标段获取公告的billstatus
	 */
	@Override
	public String getBillStatus(Object id, Object annotype, Object sectionname) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		// Here the section is converted to its string form before comparison.
		QFilter filter3 = new QFilter("section", "=", String.valueOf(sectionname));
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "publishstatus",
				new QFilter[] { filter, filter2, filter3 });
		if (announcement != null) {
			String billstatus = (String) announcement.get("publishstatus");
			if (billstatus != null) {
				return billstatus;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 获取单据附件面板中的附件信息（名称、地址、实体编码和单据pkid）
	 */
	@Override
	public List<Map<String, Object>> getBillAttach(Object attachformid, Object pkValue) {
		List<Map<String, Object>> attachs = new ArrayList<>();
		// Reads the attachments shown in the "attachmentpanel" panel of the form given by
		// attachformid for the record pkValue.
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(String.valueOf(attachformid),
				pkValue, "attachmentpanel", false);
		// An absent or empty attachment list gives null, not an empty list.
		if (attachments != null && attachments.size() != 0) {
			for (int i = 0; i < attachments.size(); i++) {
				// Each entry is reduced to four keys: name, url, entityNum and billPkId.
				Map<String, Object> attach = new HashMap<String, Object>(16);
				Map<String, Object> map = attachments.get(i);
				attach.put("name", map.get("name"));
				attach.put("url", map.get("url"));
				attach.put("entityNum", map.get("entityNum"));
				attach.put("billPkId", map.get("billPkId"));
				attachs.add(attach);
			}
			return attachs;
		}
		return null;
	}

	/**
	 * 根据公告pkid修改公告状态为撤销
	 */
	@Override
	public void changeBillStatusToA(Object pk) {
		// Loads by primary key; the record must exist, because the result is changed without a
		// null check.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pk,
				"bid_announcement", "publishstatus");
		// billstatus为审核状态 publishstatus为发布状态
		announcement.set("publishstatus", BillStatusEnum.UNRELEASED.getVal());
		SaveServiceHelper.save(new DynamicObject[] {
				announcement });
	}

	/**
	 * 根据公告pkid修改公告状态为发布
	 */
	@Override
	public void changeBillStatusToL(Object pk, Date newDate) {
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pk,
				"bid_announcement",
				"publishstatus,publishdate,bidproject,purtype,status,signendtime");
		// The deadline is read as text and must follow the pattern "yyyy-MM-dd HH:mm:ss"; other
		// text raises ParseException, which is rethrown as KDException.
		String signendtime = announcement.getString("signendtime");
		if (signendtime != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = format.parse(signendtime);
				// compareTo is positive when the current time is past the deadline; for a deadline
				// one hour ago, status becomes A, and for one an hour ahead it becomes B.
				if (new Date().compareTo(date) > 0) {
					announcement.set("status", "A");
				} else {
					announcement.set("status", "B");
				}
			} catch (ParseException e) {
				throw new KDException(e.getMessage(), e);
			}
		}
		// The bidproject value's string form must parse as a long to load the project.
		String tempId = announcement.get("bidproject").toString();
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(tempId), "bid_project",
				"purtype");
		// purtype is copied from the project so the published announcement carries the project's
		// current type.
		announcement.set("purtype", bidProject.get("purtype"));
		// billstatus为审核状态 publishstatus为发布状态
		announcement.set("publishstatus", BillStatusEnum.RELEASED.getVal());
		// publishdate is replaced with the caller's date, not the current time.
		announcement.set("publishdate", newDate);
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}

	/**
	 * 根据决策id获取对应的项目pkid和标段
	 */
	@Override
	public Map<String, Object> getPidAndSecCol(Object id) {
		// Returns null when the decision is missing, and an empty map when its project has no
		// primary key.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "bidproject");
		List<Map<String, Object>> sectionList = new ArrayList<Map<String, Object>>();
		if (decision != null) {
			// The decision is expected to reference a project, because its primary key is read
			// without a null check.
			Object bidproPkid = ((DynamicObject) decision.get("bidproject")).getPkValue();
			if (bidproPkid != null) {
				DynamicObject bidprojectsection = BusinessDataServiceHelper.loadSingle(bidproPkid, "bid_project",
						"bidsection");
				if (bidprojectsection != null) {
					DynamicObjectCollection sections = (DynamicObjectCollection) bidprojectsection.get("bidsection");
					if (sections != null && sections.size() != 0) {
						for (int i = 0; i < sections.size(); i++) {
							if (sections.get(i) != null) {
								Map<String, Object> sectionMap = new HashMap<String, Object>();
								Object sectionid = sections.get(i).getPkValue();
								// Each section is loaded on its own through the bidsection entry
								// type of bid_project, so its sectionname field can be read.
								MainEntityType dType = EntityMetadataCache.getDataEntityType("bid_project");
								EntityType eType = dType.getAllEntities().get("bidsection");
								DynamicObject section = BusinessDataServiceHelper.loadSingle(sectionid, eType);
								Object sectionname = section.get("sectionname");
								// A section without a name or key still adds a map, just without
								// that entry.
								if (sectionname != null) {
									sectionMap.put("sectionname", sectionname);
								}
								if (section.getPkValue() != null) {
									sectionMap.put("sectionPkid", section.getPkValue());
								}
								sectionList.add(sectionMap);
							}
						}
						// sectionList is put only when the project has at least one section, so
						// callers must expect the key to be absent.
						dataMap.put("sectionList", sectionList);
					}
				}
				// projectPkid is added whether or not sections were found.
				dataMap.put("projectPkid", bidproPkid);
			}
			return dataMap;
		}
		return null;
	}

	/**
	 * 根据决策id获取对应的项目pkid
	 */
	@Override
	public Object getProjectPKId(Object id) {
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, "bid_decision", "bidproject");
		if (decision != null) {
			return ((DynamicObject) decision.get("bidproject")).getPkValue();
		} else {
			return null;
		}
	}

	/**
	 * 根据项目pkid和公告类型,删除公告
	 */
	@Override
	public void deleteAnnouncementByProId(Object id, Object annotype) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter1 = new QFilter("annotype", "=", annotype);
		// Deletes every announcement that matches the project and type, not just the first one.
		DeleteServiceHelper.delete("bid_announcement", new QFilter[] { filter, filter1 });
	}

	/**
	 * 根据项目pkid和公告类型,获取公告
	 */
	@Override
	public DynamicObject getAnnouncementByProId(Object id, Object annotype, String selectProperties) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter1 = new QFilter("annotype", "=", annotype);
		// The caller picks the fields to load; null is returned when nothing matches.
		return BusinessDataServiceHelper.loadSingle("bid_announcement", selectProperties,
				new QFilter[] { filter, filter1 });
	}

	/**
	 * 根据项目pkid获取报名截止日期
	 */
	@Override
	public Date getProjectDeadLineDate(Object id) {
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "bid_project",
				"enrolldeadline");
		// The project must exist, because getDate is called on the loaded record without a check.
		return project.getDate("enrolldeadline");
	}

	/**
	 * 修改公告中的截止时间
	 */
	@Override
	public void changeAnnoComAndDate(Object id, Object annotype, Date newDate) {
		QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
		QFilter filter2 = new QFilter("annotype", "=", annotype);
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "content,signendtime",
				new QFilter[] { filter, filter2 });
		Date sigendtime = announcement.getDate("signendtime");
		String contentChange = "";
		if (sigendtime != null) {
			// replaceAll treats the old date text as a regex; a date formatted as yyyy-MM-dd
			// HH:mm:ss holds only digits, hyphens, colons and a space, so it matches literally,
			// and every copy in the content is replaced.
			contentChange = announcement.getString("content").replaceAll(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sigendtime),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
		} else {
			// With no stored deadline, the empty enrolldeadline span placeholder is replaced by
			// the formatted new date; the span is gone after that, so the next change goes through
			// the branch above.
			contentChange = announcement.getString("content").replaceAll("<span class=\"enrolldeadline\"></span>",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
		}
		announcement.set("content", contentChange);
		// signendtime is updated along with the content so the next change can find the date text
		// it has to replace.
		announcement.set("signendtime", newDate);
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}
	
	/**
	 * 根据公告id修改公告中的截止时间
	 */
	@Override
	public void newChangeAnnoComAndDate(Long announcementId, Date newDate) {

		// The same rewrite as changeAnnoComAndDate, but the announcement is loaded directly by its
		// primary key rather than by project and type.
		DynamicObject announcement = BusinessDataServiceHelper.loadSingle(announcementId, "bid_announcement",
				"content,signendtime");
		Date sigendtime = announcement.getDate("signendtime");
		String contentChange = "";
		if (sigendtime != null) {
			contentChange = announcement.getString("content").replaceAll(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sigendtime),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
		} else {
			contentChange = announcement.getString("content").replaceAll("<span class=\"enrolldeadline\"></span>",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newDate));
		}
		announcement.set("content", contentChange);
		announcement.set("signendtime", newDate);
		SaveServiceHelper.save(new DynamicObject[] { announcement });
	}

	/**
	 * 根据项目pkid获取项目实体
	 */
	@Override
	public DynamicObject getProjectAnnouncement(Object pkid) {
		// Selects only the project fields that announcement building reads, including the
		// bidsection entries.
		return BusinessDataServiceHelper.loadSingle(pkid, "bid_project",
				"name,purtype,enrolldeadline,bidsection,qualificationrequired,contact,contacttel,email,address,org");
	}

	/**
	 * 根据项目pkid获取单个项目信息
	 */
	@Override
	public DynamicObject getSingleBidProjectById(Object pkid) {
		// No field list is passed, so the full project record is loaded.
		return BusinessDataServiceHelper.loadSingle(pkid, "bid_project");
	}
	
	/**
	 * 按创建时间重置全部公告的单据编号，并根据单据状态同步发布状态
	 */
	@Override
	public void update() {
		// An empty filter array loads every announcement record.
		DynamicObject[] announcementList = BusinessDataServiceHelper.load("bid_announcement","publishstatus,billstatus,billno,createtime",new QFilter[] {});
		if (announcementList == null || announcementList.length == 0) {
			return;
		}
		Arrays.stream(announcementList).forEach(item -> {
			String billstatus = item.getString("billstatus");
			// billno becomes the creation time in epoch milliseconds as decimal text; a record
			// without createtime gets the current time instead.
			Long createtime = item.getDate("createtime")==null?new Date().getTime():item.getDate("createtime").getTime();
			item.set("billno",createtime.toString());
			// A billstatus of A maps to publishstatus N; any other status becomes published (L)
			// and its billstatus is forced to C.
			if (billstatus.equals("A")) {
				item.set("publishstatus", "N");
			} else {
				item.set("publishstatus", "L");
				item.set("billstatus", "C");
			}
		});
		// All changed records are saved together in one call after the loop.
		SaveServiceHelper.save(announcementList);
	}

	/**
	 * Loads the project with its name, contact details and address, plus the names of its org and
	 * contact references through dotted field paths.
	 */
	@Override
	public DynamicObject getDecisionAnnouncement(Object pkid) {
		return BusinessDataServiceHelper.loadSingle(pkid, "bid_project",
				"name,org.name,contact.name,contacttel,email,address"); 
	}

}
