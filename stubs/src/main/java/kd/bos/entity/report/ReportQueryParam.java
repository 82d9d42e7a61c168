// Stand-in for the host's kd.bos.entity.report.ReportQueryParam: the filter plus the grid's sort and column filters.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private final Map<String, String> columnFilters = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    /** The grid's sort, such as "number desc"; null when the grid has none. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    /** The grid's column filters: column to the value its rows must show. */
    public Map<String, String> getColumnFilters() {
        return columnFilters;
    }
}
