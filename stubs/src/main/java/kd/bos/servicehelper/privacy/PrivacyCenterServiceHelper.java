// Stand-in for the host's kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper: a field's privacy flags as declared in t_meta_entityfield.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class PrivacyCenterServiceHelper {
    public static boolean isDesensitizeField(IDataEntityProperty property, String locale, String scene, Object value) {
        return property instanceof MainEntityType.Field && ((MainEntityType.Field) property).isDesensitize();
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        return property instanceof MainEntityType.Field && ((MainEntityType.Field) property).isEncrypt();
    }
}
