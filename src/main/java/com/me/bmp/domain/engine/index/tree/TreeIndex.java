package com.me.bmp.domain.engine.index.tree;

import org.apache.commons.lang3.StringUtils;

/**
 * Index of domain rules kept as a tree of labels; the nodes store their labels in canonical form.
 */
final class TreeIndex {

    private TreeIndex() {
    }

    /**
     * The canonical form of a label: lower case. The wildcard "*" stays as it is.
     */
    static String getCanonicalLabel(String label) {
        return StringUtils.lowerCase(label);
    }
}
