// Stand-in for the host's kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge: a localized text kept by its key, loaded on demand.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String module;

    public MultiLangEnumBridge(String text, String key, String module) {
        this.text = text;
        this.key = key;
        this.module = module;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, module);
    }
}
