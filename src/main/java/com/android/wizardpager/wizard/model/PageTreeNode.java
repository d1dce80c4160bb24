package com.android.wizardpager.wizard.model;

import java.util.ArrayList;

/**
 * Represents a page in the list sequence of pages.
 */
public interface PageTreeNode {
    /**
     * Looks up the page with the given key, starting at this node.
     */
    Page findByKey(String key);

    /*
     * Fill in the current page sequence, according to what the page decides
     * is its currently selected choice.
     */
    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
