// Stand-in for the host's kd.bos.form.events.BeforeClosedEvent: a form about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
