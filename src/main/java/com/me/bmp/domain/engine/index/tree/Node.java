package com.me.bmp.domain.engine.index.tree;

import de.malkusch.whoisServerList.publicSuffixList.rule.Rule;
import com.me.bmp.domain.engine.util.DomainUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 *  Represents shared information between index nodes.
 *
 *  @param <T> The type of node used below this node.
 */
abstract class Node<T extends Node<T>>
{
    private final String label;

    private final Map<String, T> children;

    Node(final String label)
    {
        this(label, new HashMap<String, T>());
    }

    Node(final String label, final Map<String, T> children)
    {
        // Labels are stored in canonical form, and getChild canonicalizes its argument too, so a
        // lookup matches however the label is written.
        this.label = TreeIndex.getCanonicalLabel(label);
        this.children = children;
    }

    T getChild(final String childLabel)
    {
        return children.get(TreeIndex.getCanonicalLabel(childLabel));
    }

    Collection<T> getChildren()
    {
        return children.values();
    }

    String getLabel()
    {
        return label;
    }

    void addChild(final T node)
    {
        addChild(node, children);
    }

    /**
     * This is static so that it can fill a map other than this node's own. A child with the same
     * canonical label replaces the earlier one.
     */
    static <T extends Node<T>> void addChild(
            final T child, final Map<String, T> children)
    {
        children.put(child.getLabel(), child);
    }

    abstract Rule getRule();

    T getWildcard()
    {
        // Wildcard children are stored under the literal label "*", which is used here without
        // canonicalizing.
        return children.get("*");
    }

    Deque<String> convertDomain(final String domain)
    {
        final String[] labels = DomainUtil.splitLabels(domain);
        // This returns a mutable deque in left-to-right order, e.g. "a.b.c" gives [a, b, c].
        return new LinkedList<>(Arrays.asList(labels));
    }

    @Override
    public String toString()
    {
        return label;
    }
}
