// Stand-in for the host's kd.bos.entity.MainEntityType: an entity's table and fields as declared in t_meta_entitydesign / t_meta_entityfield.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final String tableName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public MainEntityType(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        properties.forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    public Field getField(String key) {
        return (Field) properties.get(key);
    }

    /** One field: its column, data type ('string', 'long', 'int', 'date', 'boolean', 'basedata'), referenced entity and privacy flags. */
    public static class Field implements IDataEntityProperty {
        private final String name;
        private final String column;
        private final String dataType;
        private final String refEntity;
        private final boolean encrypt;
        private final boolean desensitize;

        public Field(String name, String column, String dataType, String refEntity, boolean encrypt, boolean desensitize) {
            this.name = name;
            this.column = column;
            this.dataType = dataType;
            this.refEntity = refEntity;
            this.encrypt = encrypt;
            this.desensitize = desensitize;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getColumn() {
            return column;
        }

        public String getDataType() {
            return dataType;
        }

        /** The referenced entity of a basedata field, else null. */
        public String getRefEntity() {
            return "basedata".equals(dataType) ? refEntity : null;
        }

        public boolean isEncrypt() {
            return encrypt;
        }

        public boolean isDesensitize() {
            return desensitize;
        }
    }
}
