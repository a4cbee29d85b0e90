package com.zenmevel.bandinabox.ui;

/**
 * Common interface between ChordsView and ChordsViewAdapter
 *
 */
interface ChordsViewAdapterInterface {
    /**
     * Column count used to split cell indexes into rows; it must not be zero.
     */
    public int getColumnsCount();
}
