// Stand-in for the host's kd.bos.form.events.MessageBoxClosedEvent: a confirmation box closed.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    public MessageBoxClosedEvent(Object source) {
        super(source);
    }
}
