package com.syvanex.alarms;

/**
 * Maps list positions to sections and back.
 */
public interface SectionIndexer {

    /**
     * Returns the sections of the list.
     * @return array containing the section objects
     */
    Object[] getSections();

    /**
     * Given the input section index, return the position of
     * the corresponding item in the list,
     * @param sectionIndex of the current section
     * @return position that can be used for setSelection(position) on
     * your list view object.
     */
    int getPositionForSection(int sectionIndex);

    /**
     * Given a position in the list, return the
     * section that contains that element.
     * @param position in the list
     * @return section index that the corresponding position is in.
     */
    int getSectionForPosition(int position);
}
