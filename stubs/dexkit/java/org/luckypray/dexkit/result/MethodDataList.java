/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. The list of methods a search or getInvokes returns, in result order.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;

public final class MethodDataList extends ArrayList<MethodData> {
    private static final long serialVersionUID = 1L;
}
