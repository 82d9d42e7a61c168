// Stand-in for the host's kd.bos.algo.DataType: the column types of a DataSet.
package kd.bos.algo;

public enum DataType {
    StringType("varchar"), LongType("bigint"), IntegerType("int"), BigDecimalType("decimal(38,10)"),
    DateType("timestamp"), TimestampType("timestamp"), BooleanType("boolean"), NullType("varchar");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    static DataType ofJdbc(int type) {
        switch (type) {
            case java.sql.Types.BIGINT: return LongType;
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return IntegerType;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT: case java.sql.Types.REAL: return BigDecimalType;
            case java.sql.Types.DATE: return DateType;
            case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return TimestampType;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return BooleanType;
            case java.sql.Types.NULL: return NullType;
            default: return StringType;
        }
    }

    /** Fits a value to this type, as a DbInput does with the values of its query. */
    Object fit(Object v) {
        if (v == null) {
            return null;
        }
        switch (this) {
            case StringType: return v instanceof String ? v : String.valueOf(v);
            case LongType: return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
            case IntegerType: return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
            case BigDecimalType: return v instanceof java.math.BigDecimal ? v : new java.math.BigDecimal(v.toString().trim());
            default: return v;
        }
    }
}
