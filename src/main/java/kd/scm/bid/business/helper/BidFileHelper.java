/*
 * Copies, syncs and removes attachments between business bills, and packs attachments into zip
 * archives that are served through short-lived download URLs. Copying reads each source file from
 * the attachment file service, uploads it again under a fresh storage path built from the
 * request's tenant and account, and saves new attachment records that point at the new path. Panel
 * attachments are bos_attachment records tied to a bill type, bill key and panel key; entry
 * attachments are bd_attachment records; separate methods convert in each direction. Downloads
 * gather file paths, from given URLs, attachment ids or a bill's section and supplier entries,
 * into a batch request, write the zip into memory and store it in the temporary file cache.
 */
package kd.scm.bid.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.scm.bid.common.util.BidFileDownLoadNameUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every member is static and the only shared state is the four key strings below, so methods may
 * be called in any order from any caller.
 */
public class BidFileHelper {


    /**
     * Appended to the caller's appId to form the source bill type, for example appId "bid" gives
     * "bid_biddocument_edit".
     */
    private static String BIDDOCUMENT_EDIT = "_biddocument_edit";

    /**
     * Panel key that holds the commercial attachments on the bid document and on targets that keep
     * panels separate.
     */
    private static String COM_ATTACHMENTPANEL = "com_attachmentpanel";

    /**
     * Panel key that holds the technical attachments.
     */
    private static String TECH_ATTACHMENTPANELAP = "tech_attachmentpanelap";

    /**
     * Panel key for the system file panel; the flattening copy sends every source panel here.
     */
    private static String ATTACHMENTPANEL = "attachmentpanel";


    /**
     * 从招标文件拷贝上传的文件列表到目标单据（全部拷贝到系统文件附件面板）
     */
    public static void copyBidDocumentFileToBill(String appId, Object sourceBillId, String sourceAttachKey,
                                                 String destinationBillType, Object destinationBillId) {
        // Both the "all" key and the system panel key copy all three source panels (system,
        // technical, commercial) into the single destination system panel, so the two branches
        // give the same result; any other key copies nothing.
        if (StringUtils.equals("all", sourceAttachKey)) {
            // 系统文件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, ATTACHMENTPANEL,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
            // 技术附件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, TECH_ATTACHMENTPANELAP,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
            // 商务附件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, COM_ATTACHMENTPANEL,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
        } else if (StringUtils.equals(ATTACHMENTPANEL, sourceAttachKey)) {
            // 系统文件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, ATTACHMENTPANEL,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
            // 技术附件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, TECH_ATTACHMENTPANELAP,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
            // 商务附件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, COM_ATTACHMENTPANEL,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
        }
    }

    /**
     * 从招标文件拷贝上传的文件列表到目标单据（对应附件字段分别为系统文件、技术文件和商务文件）
     */
    public static void copyBidDocumentFileToBillExpComAndTech(String appId, Object sourceBillId, String sourceAttachKey,
                                                              String destinationBillType, Object destinationBillId) {
        // Here each source panel goes to the destination panel of the same key: "all" copies all
        // three, one of the three panel keys copies only that panel, and any other key copies
        // nothing.
        if (StringUtils.equals("all", sourceAttachKey)) {
            // 系统文件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, ATTACHMENTPANEL,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
            // 技术附件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, TECH_ATTACHMENTPANELAP,
                destinationBillType, destinationBillId, TECH_ATTACHMENTPANELAP);
            // 商务附件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, COM_ATTACHMENTPANEL,
                destinationBillType, destinationBillId, COM_ATTACHMENTPANEL);
        } else if (StringUtils.equals(ATTACHMENTPANEL, sourceAttachKey)) {
            // 系统文件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, ATTACHMENTPANEL,
                destinationBillType, destinationBillId, ATTACHMENTPANEL);
        } else if (StringUtils.equals(TECH_ATTACHMENTPANELAP, sourceAttachKey)) {
            // 技术文件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, TECH_ATTACHMENTPANELAP,
                destinationBillType, destinationBillId, TECH_ATTACHMENTPANELAP);
        } else if (StringUtils.equals(COM_ATTACHMENTPANEL, sourceAttachKey)) {
            // 商务文件
            copyFileFromAToB(appId + BIDDOCUMENT_EDIT, sourceBillId, COM_ATTACHMENTPANEL,
                destinationBillType, destinationBillId, COM_ATTACHMENTPANEL);
        }
    }


    /**
     * 同步A单据附件至B单据（删除目标单据中uid不在源单据中的附件，再拷贝源单据附件）
     */
    public static void synFileFromAToB(String sourceBillType, Object sourceBillId, String sourceAttachKey,
                                       String destinationBillType, Object destinationBillId, String destinationAttachKey) {
        // 获取当前源单据关联的文件列表
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper
            .getAttachments(sourceBillType, sourceBillId, sourceAttachKey);
        // Collects the uid of every source attachment so destination entries can be matched
        // against it.
        List<Object> sourceFileIdList = new ArrayList<>(50);
        // An empty source list leaves this id list empty, so the loop below removes every
        // destination attachment before copying.
        for (Map<String, Object> sourceAttach : sourceFileList) {
            sourceFileIdList.add(sourceAttach.get("uid"));
        }

        // 删除目标单据中存在，但在源单据中不存在的附件
        List<Map<String, Object>> destinationFileList = AttachmentServiceHelper
            .getAttachments(destinationBillType, destinationBillId, destinationAttachKey);
        // Destination attachments whose uid appears among the source uids stay; the copy step that
        // follows still adds every source attachment as a new record.
        for (Map<String, Object> destinationAttach : destinationFileList) {
            // Matching uses List.contains, which compares with equals, so uids must have the same
            // type and value on both bills to count as present.
            if (!sourceFileIdList.contains(destinationAttach.get("uid"))) {
                // Removal goes through the attachment service by destination bill type, bill id
                // and uid, one call per missing attachment.
                AttachmentServiceHelper.remove(destinationBillType, destinationBillId, destinationAttach.get("uid"));
            }
        }

        // 将源单据的附件拷贝到目标单据
        BidFileHelper.copyFileFromAToB(sourceBillType, sourceBillId, sourceAttachKey,
            destinationBillType, destinationBillId, destinationAttachKey);

    }

    /**
     * 将A单据上传的文件拷贝到B单据上
     */
    @SdkDeprecated
    public static void copyFileFromAToB(String sourceBillType, Object sourceBillId, String sourceAttachKey,
                                        String destinationBillType, Object destinationBillId, String destinationAttachKey) {

        // 获取当前源单据关联的文件列表
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper
            .getAttachments(sourceBillType, sourceBillId, sourceAttachKey);

        // Delegates the upload and record creation for the whole source list to
        // copyFileToBillByPk; an empty source list saves nothing.
        BidFileHelper.copyFileToBillByPk(destinationBillType, destinationBillId, destinationAttachKey, sourceFileList);
    }

    /**
     * 删除目标单据上的附件
     */
    public static void removeAllFile(String billType, Object billId, String attachKey) {
        // 删除当前目标关联的文件
        List<Map<String, Object>> fileList = AttachmentServiceHelper.getAttachments(billType, billId, attachKey);

        // Removes each attachment of the given panel one call at a time; an empty panel makes this
        // a no-op.
        for (Map<String, Object> sourceAttach : fileList) {
            // Removal is by uid, so the panel key is only used to find the list, not in the remove
            // call.
            AttachmentServiceHelper.remove(billType, billId, sourceAttach.get("uid"));
        }
    }


    /**
     * Creates a new bos_attachment record per input map, each with its own copy of the file, and
     * saves them in one batch at the end. Each map must carry attPkId (Long id of an existing
     * bos_attachment), size (Long), createdate (non-null Long epoch millis) and name; lastModified
     * is an optional Timestamp.
     */
    public static void copyFileToBillByPk(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        // The bill key is stored as text, so a numeric id such as 1001L becomes "1001"; a null key
        // stays null.
        if (pkId != null) {
            pkId = pkId + "";
        }
        // Records are collected here and saved only after the loop, so none is written if an
        // exception stops the loop part-way.
        List<DynamicObject> attachmentFileList = new ArrayList<>();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_attachment");
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // Each iteration reads, re-uploads and builds one record; files are never shared between
        // the old and new records.
        for (Map<String, Object> attach : attachments) {
            // The source record id is taken from the map and then loaded to find where its file is
            // stored.
            Long attPkId = (Long) attach.get("attPkId");
            // A fresh random UUID names the new file in storage and also becomes the new record's
            // FNUMBER.
            String uid = UUID.randomUUID().toString();
            String fileName = String.valueOf(attach.get("name"));
            Long fileSize = (Long) attach.get("size");
            String fExtName = (String) attach.get("name");
            // The old record supplies the stored file path and the creator; the map supplies
            // everything else.
            DynamicObject oldAttachment = BusinessDataServiceHelper.loadSingle(attPkId, "bos_attachment");
            String fileRelativePath = oldAttachment.getString("FFileId");
            InputStream in = fileService.getInputStream(fileRelativePath);

            RequestContext requestContext = RequestContext.get();
            String appId = "bid";
            // Bill types starting with "rebm" store their files under the "rebm" app segment; all
            // others use "bid".
            if(formId.startsWith("rebm")){
                appId = "rebm";
            }
            // The storage path combines tenant, account, app segment, bill type, the new UUID and
            // the file name, so each copy lands at a distinct path even when names repeat.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                    appId, formId, uid, fileName);

            FileItem fileItem = new FileItem(fileName, pathParam, in);
            String filePath = fileService.upload(fileItem);
            // An empty path from the upload means the file was not stored, so that attachment is
            // skipped silently and no record is built for it.
            if (!StringUtils.isEmpty(filePath)) {
                DynamicObject newAttachment = new DynamicObject(mainType);
                newAttachment.set("id", ID.genLongId());
                newAttachment.set("FNUMBER", uid); //UID
                newAttachment.set("FBillType", formId);
                newAttachment.set("FInterID", pkId); // 单据主键
                // Keeps the source's last-modified time when present; otherwise the copy is
                // stamped with the current time.
                Timestamp lastModified = (Timestamp) attach.get("lastModified");
                if (lastModified != null) {
                    newAttachment.set("FModifyTime", new Date(lastModified.getTime()));
                } else {
                    newAttachment.set("FModifyTime", new Date());
                }
                // The creator reference is copied by id only when the old record has one.
                DynamicObject creator = oldAttachment.getDynamicObject("FCREATEMEN");
                if (creator != null) {
                    newAttachment.set("FCREATEMEN", creator.getLong("id"));
                }
                // createdate is unboxed here, so a missing value throws instead of falling back.
                newAttachment.set("fcreatetime", new Date((Long) attach.get("createdate")));
                newAttachment.set("FaliasFileName", fileName);
                newAttachment.set("FAttachmentName", fileName);
                // The extension is the text after the last dot: "plan.v2.docx" gives "docx"; a
                // name with no dot gives the whole name, since lastIndexOf returns -1 and the
                // substring starts at 0.
                newAttachment.set("FExtName", (fExtName != null) ? fExtName.substring(fExtName.lastIndexOf('.') + 1) : "");
                newAttachment.set("FATTACHMENTSIZE", fileSize);
                // The panel key decides which attachment panel of the target bill shows the copy.
                newAttachment.set("fattachmentpanel", attachKey); // 附件区域
                newAttachment.set("fdescription", attach.get("description"));
                newAttachment.set("FFileId", filePath);
                attachmentFileList.add(newAttachment);
            }
        }

        // Saves only when at least one upload succeeded, so an empty or fully failed input makes
        // no save call.
        if (!CollectionUtils.isEmpty(attachmentFileList)) {
            DynamicObject[] attachmentFileArray = new DynamicObject[attachmentFileList.size()];
            attachmentFileList.toArray(attachmentFileArray);
            SaveServiceHelper.save(attachmentFileArray);
        }
    }


    /**
     * 将A单据上传的文件拷贝到B单据上
     */
    public static Map<String, List<String>> copyFileFromAToBReturnMap(String sourceBillType, Object sourceBillId, String sourceAttachKey,
                                                                      String destinationBillType, Object destinationBillId, String destinationAttachKey) {

        // 获取当前源单据关联的文件列表
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper
            .getAttachments(sourceBillType, sourceBillId, sourceAttachKey);

        // 拷贝文件逻辑
        return BidFileHelper.copyFileToBillByPkReturnMap(destinationBillType,
            destinationBillId, destinationAttachKey, sourceFileList);

    }

    /**
     * 拷贝附件到目标单据，返回的updateUidList和addUidList均为空列表
     */
    public static Map<String, List<String>> copyFileToBillByPkReturnMap(String formId, Object pkId, String attachKey,
                                                                        List<Map<String, Object>> attachments) {
        // Same per-file steps as copyFileToBillByPk, including the text form of the bill key and
        // the "rebm" app rule.
        if (pkId != null) {
            pkId = pkId + "";
        }
        Map<String, List<String>> resultMap = new HashMap<>();
        // Both lists are sized to the input but never filled in this method.
        List<String> updateUidList = new ArrayList<>(attachments.size());
        List<String> addUidList = new ArrayList<>(attachments.size());
        List<DynamicObject> attachmentFileList = new ArrayList<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_attachment");
        for (Map<String, Object> attach : attachments) {
            // Two separate UUIDs are drawn: uid names the stored file path and newUid becomes the
            // record's FNUMBER, so they differ for every copy.
            String uid = UUID.randomUUID().toString();
            String newUid = UUID.randomUUID().toString();
            String fileName = String.valueOf(attach.get("name"));
            Long attPkId = (Long) attach.get("attPkId");
            Long fileSize = (Long) attach.get("size");
            String fExtName = (String) attach.get("name");
            // Loads the source record to read its file path and creator, as in copyFileToBillByPk.
            DynamicObject oldAttachment = BusinessDataServiceHelper.loadSingle(attPkId, "bos_attachment");
            String fileRelativePath = oldAttachment.getString("FFileId");
            InputStream in = fileService.getInputStream(fileRelativePath);

            RequestContext requestContext = RequestContext.get();
            String appId = "bid";
            if(formId.startsWith("rebm")){
                appId = "rebm";
            }
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                    appId, formId, uid, fileName);
            FileItem fileItem = new FileItem(fileName, pathParam, in);
            String filePath = fileService.upload(fileItem);
            // A failed upload (empty path) skips the record but the loop still continues with the
            // next attachment.
            if (!StringUtils.isEmpty(filePath)) {
                DynamicObject newAttachment = new DynamicObject(mainType);
                newAttachment.set("id", ID.genLongId());
                newAttachment.set("FNUMBER", newUid); //UID
                newAttachment.set("FBillType", formId);
                newAttachment.set("FInterID", pkId); // 单据主键
                Timestamp lastModified = (Timestamp) attach.get("lastModified");
                if (lastModified != null) {
                    newAttachment.set("FModifyTime", new Date(lastModified.getTime()));
                } else {
                    newAttachment.set("FModifyTime", new Date());
                }
                DynamicObject creator = oldAttachment.getDynamicObject("FCREATEMEN");
                if (creator != null) {
                    // The creator field is set through its lowercase key here, while
                    // copyFileToBillByPk uses the uppercase one.
                    newAttachment.set("fcreatemen", creator.getLong("id"));
                }
                newAttachment.set("fcreatetime", new Date((Long) attach.get("createdate")));
                newAttachment.set("FaliasFileName", fileName);
                newAttachment.set("FAttachmentName", fileName);
                newAttachment.set("FExtName", (fExtName != null) ? fExtName.substring(fExtName.lastIndexOf('.') + 1) : "");
                newAttachment.set("FATTACHMENTSIZE", fileSize);
                newAttachment.set("fattachmentpanel", attachKey); // 附件区域
                newAttachment.set("fdescription", attach.get("description"));
                newAttachment.set("FFileId", filePath);
                attachmentFileList.add(newAttachment);
            }

            attach.put("createdate", attach.get("createdate"));
            attach.put("creator", attach.get("creator"));
        }

        // One batch save for all successfully uploaded copies; nothing is saved if none succeeded.
        if (!CollectionUtils.isEmpty(attachmentFileList)) {
            DynamicObject[] attachmentFileArray = new DynamicObject[attachmentFileList.size()];
            attachmentFileList.toArray(attachmentFileArray);
            SaveServiceHelper.save(attachmentFileArray);
        }
        // The result always holds exactly these two keys.
        resultMap.put("updateUidList", updateUidList);
        resultMap.put("addUidList", addUidList);
        return resultMap;
    }

    /**
     * 根据uid列表批量删除附件
     */
    public static void removeSpecificFile(String formId, Object pkId, List<String> uidList) {
        // Removes one attachment per uid in list order; an empty list removes nothing.
        for(String uid:uidList){
            AttachmentServiceHelper.remove(formId, pkId, uid);
        }
    }

    /**
     * 复制为分录附件（bd_attachment）
     */
    public static List<DynamicObject> copyToEntryAttachment(List<Map<String, Object>> attachments) {
        // Any exception in the whole copy, including a failed save, is logged and turned into a
        // null return, so callers must tell null (failure) from an empty list (nothing to copy).
        try {
            List<DynamicObject> attachmentFileList = new ArrayList<>();
            // Null or empty input returns an empty list without touching the file service.
            if (CollectionUtils.isEmpty(attachments)) {
                return attachmentFileList;
            }
            FileService fileService = FileServiceFactory.getAttachmentFileService();

            for (Map<String, Object> attachment : attachments) {
                String fileName = String.valueOf(attachment.get("name"));

                // File type is the text after the last dot, for example "bid.pdf" gives "pdf";
                // with no dot the whole name is used.
                String type = fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
                // Each map's attPkId must name an existing bos_attachment; its FFileId gives the
                // stored file to read.
                DynamicObject oldAttachment = BusinessDataServiceHelper.loadSingle(attachment.get("attPkId"), "bos_attachment");
                String fileRelativePath = oldAttachment.getString("FFileId");
                InputStream in = fileService.getInputStream(fileRelativePath);

                RequestContext requestContext = RequestContext.get();
                // Unlike the panel copies, this path is built from a new long id and the file
                // name, with no app segment or bill type.
                String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                    ID.genLongId(), fileName);
                FileItem fileItem = new FileItem(fileName, pathParam, in);
                String filePath = fileService.upload(fileItem);

                // Attachments whose upload returns an empty path are left out of the result list
                // and are not saved.
                if (!StringUtils.isEmpty(filePath)) {
                    // Builds a bd_attachment entry record rather than a bos_attachment panel
                    // record.
                    DynamicObject newAttachment = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_attachment"));
                    // One generated id fills the id, number and uid fields, so all three match on
                    // each new record.
                    Long id = ID.genLongId();
                    newAttachment.set("name", fileName);
                    newAttachment.set("size", attachment.get("size"));
                    newAttachment.set("url", filePath);
                    newAttachment.set("type", type);
                    newAttachment.set("description", "");
                    newAttachment.set("tempfile", "1");
                    // The record is not tied to any open page.
                    newAttachment.set("pageid", ""); // 不关联前端页面
                    newAttachment.set("number", id.toString());
                    newAttachment.set("status", "B");
                    // Creation time, modification time and creator come from the source
                    // bos_attachment, not from the input map.
                    newAttachment.set("createtime", oldAttachment.get("fcreatetime"));
                    newAttachment.set("modifytime", oldAttachment.get("fmodifytime"));
                    newAttachment.set("creator", oldAttachment.get("fcreatemen"));
                    newAttachment.set("uid", id.toString());
                    newAttachment.set("id", id);
                    attachmentFileList.add(newAttachment);
                }

            }
            // The save runs in its own new transaction, so it commits or rolls back independently
            // of any transaction the caller has open.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(attachmentFileList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // On a failed save the new transaction is marked for rollback, the message
                    // logged, and the exception rethrown to the outer catch, which returns null.
                    h.markRollback();
                    BizLog.log(e.getMessage());
                    throw e;
                }
            }
            // Returns the saved records so the caller can link them into entry fields.
            return attachmentFileList;

        } catch (Exception e) {
            BizLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * Duplicates one bd_attachment: the file is re-uploaded under a new path and a new record
     * copying the source fields is saved. Returns null for null input, a failed upload or any
     * exception, which is logged.
     */
    public static DynamicObject copyBdAttachment(DynamicObject attachment) {
        if (attachment == null) {
            return null;
        }

        try {
            // bd_attachment metadata id
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("bd_attachment");
            FileService fileService = FileServiceFactory.getAttachmentFileService();

            // read attachment file content param
            String fileName = attachment.getString("name");
            // The source record's url is the stored path of its file.
            String fileRelativePath = attachment.getString("url");
            InputStream in = fileService.getInputStream(fileRelativePath);

            // write attachment file content param
            RequestContext requestContext = RequestContext.get();
            // The new storage path uses a fresh long id plus the original name, so the copy never
            // overwrites the source file.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                ID.genLongId(), fileName);
            FileItem fileItem = new FileItem(fileName, pathParam, in);

            // write attachment binary file content
            String filePath = fileService.upload(fileItem);
            // An empty upload path aborts before any record is built or saved.
            if (StringUtils.isEmpty(filePath)) {
                return null;
            }

            // save attachment DO data
            Long id = ID.genLongId();
            DynamicObject newAttachment = new DynamicObject(mainType);

            // All fields are copied first and then the identity fields and url are overwritten, so
            // the copy keeps name, size and other values but gets its own id and file.
            DynamicObjectUtils.copy(attachment, newAttachment);
            newAttachment.set("id", id);
            // number and uid are set to the text form of the new id so they stay unique per copy.
            newAttachment.set("number", id.toString());
            newAttachment.set("uid", id.toString());
            newAttachment.set("url", filePath);
            SaveServiceHelper.save(new DynamicObject[] { newAttachment });

            return newAttachment;
        } catch (Exception e) {
            BizLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * Turns bd_attachment entry records into bos_attachment panel records on the given bill and
     * panel, re-uploading each file, then saves all new records in one batch.
     */
    public static void entryToPanelAttachment(List<DynamicObject> attachments, String formId, Object pkId, String attachKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_attachment");
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        List<DynamicObject> attachmentFileList = new ArrayList<>();
        // Each entry record must carry a url to an existing stored file; its name, size, times,
        // creator and description move to the panel record.
        for (DynamicObject attach : attachments) {
            String fileName = String.valueOf(attach.get("name"));
            String newUid = UUID.randomUUID().toString();
            String fileRelativePath = attach.getString("url");
            InputStream in = fileService.getInputStream(fileRelativePath);

            RequestContext requestContext = RequestContext.get();
            // The app segment of the path is the bill type up to its first underscore:
            // "bid_bidopen" gives "bid"; a bill type with no underscore is used whole.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                formId.split("_")[0], formId, newUid, fileName);
            FileItem fileItem = new FileItem(fileName, pathParam, in);
            String filePath = fileService.upload(fileItem);
            // Records are created only for files whose upload returned a path.
            if (!StringUtils.isEmpty(filePath)) {
                DynamicObject newAttachment = new DynamicObject(mainType);
                newAttachment.set("id", ID.genLongId());
                newAttachment.set("FNUMBER", newUid); //UID
                newAttachment.set("FBillType", formId);
                // The bill key is stored as given, without the text conversion the other copy
                // methods apply.
                newAttachment.set("FInterID", pkId); // 单据主键
                newAttachment.set("FModifyTime", attach.get("modifytime"));
                // Creator is copied by id only when the entry record references one.
                DynamicObject creator = attach.getDynamicObject("creator");
                if (creator != null) {
                    newAttachment.set("FCREATEMEN", creator.getLong("id"));
                }
                newAttachment.set("fcreatetime", attach.get("createtime"));
                newAttachment.set("FaliasFileName", fileName);
                newAttachment.set("FAttachmentName", fileName);
                // Extension is the text after the last dot, or the whole name when there is none.
                newAttachment.set("FExtName", (fileName != null) ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
                newAttachment.set("FATTACHMENTSIZE", attach.get("size"));
                newAttachment.set("fattachmentpanel", attachKey); // 附件区域
                newAttachment.set("fdescription", attach.get("description"));
                newAttachment.set("FFileId", filePath);
                attachmentFileList.add(newAttachment);
            }
        }

        // A single batch save; no call is made when no upload succeeded.
        if (!CollectionUtils.isEmpty(attachmentFileList)) {
            DynamicObject[] attachmentFileArray = new DynamicObject[attachmentFileList.size()];
            attachmentFileList.toArray(attachmentFileArray);
            SaveServiceHelper.save(attachmentFileArray);
        }
    }

    /**
     * 根据attachmentIds下载多个附件
     */
    public static String downloadByAttachmentIds(String fileName,ArrayList<Long> attachmentIds){
        // Looks up the bd_attachment rows for the given ids, reading only id and url.
        QFilter qFilter = new QFilter("id", "in", attachmentIds);
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id,url", new QFilter[] { qFilter });
        // Each stored url is turned into the file service's real path, which the batch download
        // needs.
        String[] filePaths = Arrays.stream(attachments).map(attachment -> FileServiceExtFactory.getAttachFileServiceExt()
                .getRealPath(attachment.getString("url"))).toArray(String[]::new);
        // The collected paths are zipped under the given name by downloadByAttachmentUrls.
        return downloadByAttachmentUrls( fileName, filePaths);
    }

    /**
     * @param fileName 下载的压缩包文件名（null 时默认为 attachments.zip）
     * @param attachmentUrls 附件路径
     * @return 下载地址，获取此地址通过链接显示附件
     */
    public static String downloadByAttachmentUrls(String fileName, String... attachmentUrls) {
        // A null or empty URL array returns null without building an archive.
        if (attachmentUrls == null || attachmentUrls.length == 0) {
            return null;
        }

        // Normalizes the archive name: null gives "attachments.zip", "bids" gives "bids.zip", and
        // "Bids.ZIP" is kept because the suffix check lowercases with an English locale.
        if (attachmentUrls.length > 0) {
            fileName = (fileName == null) ? "attachments.zip"
                    : (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) ? fileName + ".zip" : fileName;
        } else if (fileName == null) {
            String attachmentUrl = attachmentUrls[0];
            if (attachmentUrl.lastIndexOf('/') != -1) {
                int i = attachmentUrl.lastIndexOf('/');
                fileName = attachmentUrl.substring(i + 1);
            }
        }

        FileService fs = FileServiceFactory.getAttachmentFileService();
        // A fixed browser user-agent string is passed to the file service download calls.
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.109 Safari/537.36";

        // The whole archive is built in memory, so its size is bounded by available heap.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (attachmentUrls.length > 0) {
                // Every URL goes into one batch request, which the file service writes to the
                // stream as a zip.
                BatchDownloadRequest bdr = getBatchDownloadRequest(attachmentUrls);
                fs.batchDownload(bdr, out, userAgent);
            } else {
                String attachmentUrl = attachmentUrls[0];
                fs.download(attachmentUrl, out, userAgent);
            }
            out.flush();

            // The zip bytes are handed to the temporary cache, and the returned URL is what the
            // caller shows as the download link.
            return download(fileName, out.toByteArray());
        } catch (Exception e) {
            // Any failure in building or caching the archive is rethrown as a KDException carrying
            // the original message and cause.
            throw new KDException(e.getMessage(), e);
        }
    }


    /**
     * Puts every URL into one zip folder named "attachments", naming each entry after the text
     * following its last slash.
     */
    private static BatchDownloadRequest getBatchDownloadRequest (String[] attachmentUrls) {
        BatchDownloadRequest.Dir srcDir = new BatchDownloadRequest.Dir("attachments");
        List<BatchDownloadRequest.File> srcFiles = new ArrayList<>(attachmentUrls.length);
        for (String attachmentUrl : attachmentUrls) {
            // URLs without a slash are left out of the archive; for example "docs/2/report.pdf"
            // becomes entry "report.pdf".
            if (attachmentUrl.lastIndexOf('/') != -1) {
                int i = attachmentUrl.lastIndexOf('/');
                String attachmentName = attachmentUrl.substring(i + 1);
                srcFiles.add(new BatchDownloadRequest.File(attachmentName, attachmentUrl));
            }
        }
        srcDir.setFiles(srcFiles.toArray(new BatchDownloadRequest.File[0]));
        // The request name is a fixed label; the folder layout comes from the dirs set below.
        BatchDownloadRequest bdr = new BatchDownloadRequest("test-batch-download");
        bdr.setDirs(new BatchDownloadRequest.Dir[] { srcDir });
        return bdr;
    }



    /**
     * Wraps the bytes in a stream and delegates to the stream overload.
     */
    public static String download(String fileName, byte[] bytes) {
        InputStream in = new ByteArrayInputStream(bytes);
        return download(fileName, in);
    }

    /**
     * Stores the stream in the shared temporary file cache and returns the URL the cache issues
     * for it.
     */
    public static String download(String fileName, InputStream in) {
        // 存入临时文件缓存，有效期2分钟
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(fileName, in, 2 * 60);
    }


    /**
     * 按标段、供应商分目录下载单据下的所有附件
     *
     * @param fileName 下载的压缩包文件名（null 时默认为 attachments.zip）
     * @param formId   单据id
     * @param formBillno  单据标识
     * @return 下载地址，获取此地址通过链接显示附件
     */
    public static String downAllFile(String fileName, Object formId,String formBillno,String appid,String evalType) {
        // Same archive name normalization as downloadByAttachmentUrls: null gives
        // "attachments.zip" and a missing ".zip" suffix is appended.
        fileName = (fileName == null) ? "attachments.zip"
                : (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) ? fileName + ".zip" : fileName;
        FileService fs = FileServiceFactory.getAttachmentFileService();
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.109 Safari/537.36";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The batch request holds one folder per section and supplier pair of the loaded bill.
            BatchDownloadRequest bdr = getBatchFile( formId,formBillno,appid,evalType);
            fs.batchDownload(bdr, out, userAgent);
            out.flush();
            return download(fileName, out.toByteArray());
        } catch (Exception e) {
            // Failures while loading, zipping or caching become a KDException with the original
            // cause.
            throw new KDException(e.getMessage(), e);
        }
    }

    /**
     * Builds a batch request with one folder per supplier entry under each section of the bill.
     * The bill's entity key decides which section collection, section name field and hidden-name
     * fields to read; the evaluation type decides which attachment fields go into each folder.
     */
    private static BatchDownloadRequest getBatchFile(Object formId,String formBillno,String appid,String evalType) {
        String sectionEntryKey="";
        String sectionNameKey="";
        String isDarkTag="";
        String supplierDarkTag="";
        // The checks run in this order, so a key containing "onlinebideval" is handled here even
        // if it also contains another of the words.
        if (formBillno.contains("onlinebideval")) {
            sectionEntryKey = "bidsectionenroll";
            sectionNameKey = "sectionname2";
            isDarkTag = "isdark";
            supplierDarkTag = "supplierdarkname_entry";
        } else if (formBillno.contains("decision")) {
            sectionEntryKey="bidsection";
            sectionNameKey="sectionname";
        } else if (formBillno.contains("bidopen")) {
            sectionEntryKey="bidsection";
            sectionNameKey="sectionname";
            isDarkTag ="isdark";
            supplierDarkTag = "darksuppliername";
        }
        List<BatchDownloadRequest.Dir> listDir = new ArrayList<>();
        // The formId parameter is passed as the primary key and formBillno as the entity to load.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, formBillno);
        boolean isDark=false;
        // The hidden-name flag is read for every bill except decision bills, where isDark stays
        // false.
        if(!formBillno.contains("decision")) {
            isDark = dynamicObject.getBoolean(isDarkTag);
        }
        DynamicObject bidProject = dynamicObject.getDynamicObject("bidproject");
        DynamicObjectCollection bidsectionenrollCol = dynamicObject.getDynamicObjectCollection(sectionEntryKey);
        // Each section row holds a supplierentry collection, and each supplier row becomes its own
        // zip folder.
        for (DynamicObject bidsectionenroll : bidsectionenrollCol) {
            String sectionName = bidsectionenroll.getString(sectionNameKey);
            DynamicObjectCollection supplierentryCol = bidsectionenroll.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierentry : supplierentryCol) {
                DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                String supplierName;
                // When names are hidden the folder is named from the hidden-name field of the
                // supplier row instead of the supplier's real name.
                if(isDark){
                    supplierName = supplierentry.getString(supplierDarkTag);
                }else {
                    supplierName = supplier.getString("name");
                }
                // The folder name comes from the download-name utility, given the project key,
                // section, supplier name, entity key, bill key and app id.
                String fileZipName = getFileZipName(bidProject.getPkValue(), sectionName, supplierName, formBillno, formId,appid);
                BatchDownloadRequest.Dir srcDir = new BatchDownloadRequest.Dir(fileZipName);
                ArrayList<Long> attachmentIds = new ArrayList<>();
                // Fills attachmentIds with the bd_attachment ids held in this supplier row's
                // attachment fields.
                getFileUrl(supplierentry,evalType,attachmentIds,formBillno,bidProject.getPkValue());

                List<BatchDownloadRequest.File> srcFiles = new ArrayList<>(attachmentIds.size());
                QFilter qFilter = new QFilter("id", "in", attachmentIds);
                // Only id and url are loaded, since the url is all the batch download needs.
                DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id,url", new QFilter[] { qFilter });
                String[] filePaths = Arrays.stream(attachments).map(attachment -> FileServiceExtFactory.getAttachFileServiceExt()
                        .getRealPath(attachment.getString("url"))).toArray(String[]::new);
                for (String attachmentUrl: filePaths) {
                    // As in getBatchDownloadRequest, paths without a slash are skipped and entry
                    // names are the text after the last slash.
                    if (attachmentUrl.lastIndexOf('/') != -1) {
                        int i = attachmentUrl.lastIndexOf('/');
                        String attachmentName = attachmentUrl.substring(i + 1);
                        srcFiles.add(new BatchDownloadRequest.File(attachmentName, attachmentUrl));
                    }
                }
                srcDir.setFiles(srcFiles.toArray(new BatchDownloadRequest.File[0]));
                // A folder is added even when it holds no files, so every supplier appears in the
                // archive.
                listDir.add(srcDir);
            }
        }
        // All supplier folders go into a single batch request.
        BatchDownloadRequest bdr = new BatchDownloadRequest("test-batch-download");
        bdr.setDirs(listDir.toArray(new BatchDownloadRequest.Dir[0]));
        return bdr;
    }

    /**
     * Delegates to a new BidFileDownLoadNameUtil instance for each folder name.
     */
    public static String getFileZipName(Object bidprojectId,String sectionName,String supplierName,String formBillno,Object formId,String appid){
        BidFileDownLoadNameUtil bidFileDownLoadNameUtil = new BidFileDownLoadNameUtil();
        return bidFileDownLoadNameUtil.fileZipName(bidprojectId,sectionName,supplierName,formBillno,formId,appid);
    }

    /**
     * Appends to attachmentIds the ids of attachments referenced by the supplier row, choosing
     * fields by entity key and evaluation type. Online evaluation and bid-opening bills use the
     * supplier technical and commercial fields; decision bills use their own pair.
     */
    public static void getFileUrl(DynamicObject supplierEntry,String evalType,ArrayList<Long> attachmentIds,String formBillno,Object bidprojectId){
        String tecName="";
        String comName="";
        if (formBillno.contains("onlinebideval")) {
            tecName="supplier_techattach";
            comName="supplier_comattach";
        } else if (formBillno.contains("decision")) {
            tecName="techfile_new";
            comName="commfile_new";
        } else if (formBillno.contains("bidopen")) {
            tecName="supplier_techattach";
            comName="supplier_comattach";
        }
        // "TECHNICAL" adds technical files, "BUSSINESS" adds commercial files, "MULTI" adds both,
        // and any other value adds none from these fields.
        if("TECHNICAL".equals(evalType)){
            DynamicObjectCollection supplierTechattachCol = supplierEntry.getDynamicObjectCollection(tecName);
            if(!supplierTechattachCol.isEmpty()){
                supplierTechattachCol.forEach(attachment->{
                    // Each row's file reference is a base-data object; rows without one are
                    // skipped, and the id is read as a Long.
                    DynamicObject fileFbasedataid= attachment.getDynamicObject("fbasedataid");
                    if (fileFbasedataid!=null) {
                        Long attachmentId = (Long)fileFbasedataid.get("id");
                        attachmentIds.add(attachmentId);
                    }
                });
            }
        } else if("BUSSINESS".equals(evalType)){
            DynamicObjectCollection supplierComattachCol = supplierEntry.getDynamicObjectCollection(comName);
            if(!supplierComattachCol.isEmpty()){
                supplierComattachCol.forEach(attachment->{
                    DynamicObject fileFbasedataid= attachment.getDynamicObject("fbasedataid");
                    if (fileFbasedataid!=null) {
                        Long attachmentId = (Long)fileFbasedataid.get("id");
                        attachmentIds.add(attachmentId);
                    }
                });
            }
        } else if("MULTI".equals(evalType)){
            DynamicObjectCollection supplierTechattachCol = supplierEntry.getDynamicObjectCollection(tecName);
            if(!supplierTechattachCol.isEmpty()){
                supplierTechattachCol.forEach(attachment->{
                    DynamicObject fileFbasedataid= attachment.getDynamicObject("fbasedataid");
                    if (fileFbasedataid!=null) {
                        Long attachmentId = (Long)fileFbasedataid.get("id");
                        attachmentIds.add(attachmentId);
                    }
                });
            }
            DynamicObjectCollection supplierComattachCol = supplierEntry.getDynamicObjectCollection(comName);
            if(!supplierComattachCol.isEmpty()){
                supplierComattachCol.forEach(attachment->{
                    DynamicObject fileFbasedataid= attachment.getDynamicObject("fbasedataid");
                    if (fileFbasedataid!=null) {
                        Long attachmentId = (Long)fileFbasedataid.get("id");
                        attachmentIds.add(attachmentId);
                    }
                });
            }
        }
        // The project entity is "rebm_project" when the bill key contains "rebm", otherwise
        // "bid_project".
        String entityName="bid_project";
        if (formBillno.contains("rebm")) {
            entityName = "rebm_project";
        }
        // Bid-opening bills load the project to read its document type before deciding on tender
        // and other attachments.
        if(formBillno.contains("bidopen")){
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidprojectId, entityName);
            String doctype = bidProject.getString("doctype");
            // Tender and other attachments are added when the project's doctype is "BUSSINESS" or
            // the evaluation type is "TECHNICAL" or "MULTI"; for example evalType "BUSSINESS" with
            // a doctype other than "BUSSINESS" adds only the commercial files.
            if("BUSSINESS".equals(doctype)||"TECHNICAL".equals(evalType)||"MULTI".equals(evalType)){
                DynamicObjectCollection tenAttach = supplierEntry.getDynamicObjectCollection("supplier_tenattach");
                DynamicObjectCollection otherAttach = supplierEntry.getDynamicObjectCollection("supplier_otherattach");
                // Tender-file ids are added before other-file ids, and rows without a file
                // reference are skipped.
                if(!tenAttach.isEmpty()){
                    tenAttach.forEach(attachment->{
                        DynamicObject fileFbasedataid= attachment.getDynamicObject("fbasedataid");
                        if (fileFbasedataid!=null) {
                            Long attachmentId = (Long)fileFbasedataid.get("id");
                            attachmentIds.add(attachmentId);
                        }
                    });
                }
                if(!otherAttach.isEmpty()){
                    otherAttach.forEach(attachment->{
                        DynamicObject fileFbasedataid= attachment.getDynamicObject("fbasedataid");
                        if (fileFbasedataid!=null) {
                            Long attachmentId = (Long)fileFbasedataid.get("id");
                            attachmentIds.add(attachmentId);
                        }
                    });
                }
            }
        }

    }
}
