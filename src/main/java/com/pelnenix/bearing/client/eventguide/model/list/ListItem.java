package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * One entry of a sectioned list: the data shown in the row and the header of the section it
 * belongs to. A section's header entry carries no data.
 */
public class ListItem<T> {
    private final T data;
    private final String sectionHeader;

    public ListItem(T data, String sectionHeader) {
        this.data = data;
        this.sectionHeader = sectionHeader;
    }

    public T getData() {
        return data;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    @Override
    public String toString() {
        return "ListItem{header=" + sectionHeader + ", data=" + data + "}";
    }
}
