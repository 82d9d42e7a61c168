// Stand-in for the host's kd.bos.entity.report.AbstractReportListDataPlugin: the report's data query.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
