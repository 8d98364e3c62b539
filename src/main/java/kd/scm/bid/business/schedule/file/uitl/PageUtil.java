package kd.scm.bid.business.schedule.file.uitl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageUtil {

	/**
	 * 分页
	 * @param list the items
	 * @param pageSize items per page (the whole list is one page when not positive)
	 * @return page number (from 1) -> items of that page, in order
	 */
	public static Map<Integer, List<?>> listPage(List<?> list, int pageSize) {
		// LinkedHashMap keeps pages in number order.
		Map<Integer, List<?>> pages = new LinkedHashMap<>();
		if (list == null || list.isEmpty()) {
			return pages;
		}
		// A non-positive pageSize puts the whole list on one page.
		int size = pageSize > 0 ? pageSize : list.size();
		int pageNo = 1;
		for (int from = 0; from < list.size(); from += size) {
			// Each page is copied out of the subList view, so it does not follow later changes to
			// the source list. Example: 5 items, size 2 gives {1:[a,b], 2:[c,d], 3:[e]}.
			pages.put(pageNo++, new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
		}
		return pages;
	}
}
