package com.me.bmp.domain.engine.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 *  A class containing various methods used to work with domains.
 */
public final class DomainUtil {
    private DomainUtil() {}

    /**
     *  Splits a domain into all of its separate labels.
     *
     *  @param domain the domain to be split
     *
     *  @return {@code null} if {@code domain} is {@code null}, an empty array
     *          if {@code domain} is empty, or an array of domain labels
     */
    public static String[] splitLabels(final String domain) {
        if (domain == null) {
            return null;
        } else if (domain.isEmpty()) {
            return new String[0];
        }

        // split takes a regex, so the dot is escaped. Trailing empty labels are dropped but
        // leading ones are kept: "a.b." gives [a, b], while ".a" gives ["", "a"].
        return domain.split("\\.");
    }

    /**
     *  Joins each label of a domain into a single string.
     *
     *  @param labels the labels to be joined
     *
     *  @return a single string domain
     */
    public static String joinLabels(final Collection<String> labels) {
        return joinLabels(labels.toArray(new String[0]));
    }

    /**
     *  Joins each label of a domain into a single string.
     *
     *  @param labels the labels to be joined
     *
     *  @return a single string domain
     */
    public static String joinLabels(final String[] labels) {
        // For example, [a, b, c] gives "a.b.c". A null array gives null.
        return StringUtils.join(labels, '.');
    }
}
