// Stand-in for the host's kd.bos.algo.GroupbyDataSet: grouping with sums and string concatenation.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add("sum(" + DataSet.quote(field) + ") as " + DataSet.quote(field));
        return this;
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        aggregates.add("listagg(" + DataSet.quote(field) + ", '" + separator.replace("'", "''") + "') within group (order by rn__) as "
                + DataSet.quote(alias));
        return this;
    }

    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        for (String f : groupFields) {
            cols.add(DataSet.quote(f));
        }
        String group = String.join(", ", cols);
        cols.addAll(aggregates);
        return source.sql("select " + String.join(", ", cols) + " from t group by " + group);
    }
}
