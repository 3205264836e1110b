package com.me.bmp.domain.engine;

import de.malkusch.whoisServerList.publicSuffixList.PublicSuffixListFactory;

/**
 * The public-suffix matcher the domain engine was taken from, built once from its bundled list.
 */
public class PublicSuffixList {

    private static de.malkusch.whoisServerList.publicSuffixList.PublicSuffixList instance;

    public static synchronized de.malkusch.whoisServerList.publicSuffixList.PublicSuffixList getInstance() {
        if (instance == null) {
            instance = new PublicSuffixListFactory().build();
        }
        return instance;
    }
}
