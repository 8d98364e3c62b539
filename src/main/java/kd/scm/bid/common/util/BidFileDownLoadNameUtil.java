package kd.scm.bid.common.util;

/**
 * 批量下载附件时压缩包内的目录名
 */
public class BidFileDownLoadNameUtil {

	/**
	 * @param supplierName the supplier's name, or its dark name when the bill hides suppliers
	 * @param formBillno the bill's form id
	 * @param formId the bill's pk
	 * @return sectionName_supplierName without path separators (the bill pk when both are empty)
	 */
	public String fileZipName(Object bidprojectId, String sectionName, String supplierName, String formBillno,
			Object formId, String appid) {
		StringBuilder name = new StringBuilder();
		// Empty or blank parts are skipped, so no stray "_" appears. Example: ("标段一", null) gives
		// "标段一".
		for (String part : new String[] { sectionName, supplierName }) {
			if (part == null || part.trim().isEmpty()) {
				continue;
			}
			if (name.length() > 0) {
				name.append('_');
			}
			// Path separators become "_" so each name stays one directory level in the archive.
			name.append(part.trim().replace('/', '_').replace('\\', '_'));
		}
		// When both parts are empty, the name is formId's value.
		return name.length() > 0 ? name.toString() : String.valueOf(formId);
	}
}
