package com.pelnenix.bearing.client.global.model.list;

/**
 * A list model whose rows are grouped into sections with header rows.
 */
public interface ISectionedModel extends IModel {

    /**
     * The title of the section header at the row position.
     */
    String getHeaderStringForPosition(int position);
}
