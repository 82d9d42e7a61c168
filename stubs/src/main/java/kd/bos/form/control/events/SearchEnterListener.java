// Stand-in for the host's kd.bos.form.control.events.SearchEnterListener: told when search text is entered.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
