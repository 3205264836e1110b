package com.me.bmp.server.config;

import com.adventnet.sym.server.admin.CustomGroupListener;

/**
 * Listener of custom-group membership changes, for the distribution of profiles to the groups.
 */
public class BMPProfileDistributionCGMemberListener implements CustomGroupListener {
}
