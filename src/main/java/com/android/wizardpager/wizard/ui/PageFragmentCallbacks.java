package com.android.wizardpager.wizard.ui;

import com.android.wizardpager.wizard.model.Page;

/**
 * A callback interface that allows a {@link Fragment} to get access to its parent {@link
 * Activity}.
 */
public interface PageFragmentCallbacks {
    /**
     * Called by the fragment to get its corresponding {@link Page}.
     */
    Page onGetPage(String key);
}
