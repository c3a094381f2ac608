package com.SolraRia;

public final class KeyTable {
    /* Key codes with their lower- and upper-case letter equivalents */
    protected static final int[][] groups = {
        { -1, 117, 85 }, { -2, 110, 78 }, { -3, 104, 72 }, { -4, 107, 75 }, { -5, 106, 74 }
    };
    
    /**
     * The item ids shown in GameScene's language list.
     */
    public static final int[] languageIds = { 0, 1, 2, 3, 4 };
}
