package com.android.wizardpager.wizard.model;

/**
 * Interface for a {@link Page} to notify the host that their data has changed.
 */
public interface ModelCallbacks {
    /**
     * Called when a page's own data changes. onPageTreeChanged signals that the page sequence may
     * differ.
     */
    void onPageDataChanged(Page page);
    void onPageTreeChanged();
}
