// Stand-in for the host's kd.bos.dataentity.entity.DynamicObjectCollection: a list of data entities (entry rows, multi-select values).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
