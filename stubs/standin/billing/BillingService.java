/*
 * Stand-in for the app store's billing service, which is not available here. Every purchase is
 * answered unpaid. Only a test's own call to grantForTest marks a pack as owned.
 */
package standin.billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {

    private static final Set<String> owned = new HashSet<String>();

    private BillingService() {
    }

    public static synchronized boolean isOwned(String packId) {
        return owned.contains(packId);
    }

    /**
     * Returns whether the pack was paid for: never, here.
     */
    public static boolean purchase(String packId) {
        return false;
    }

    public static synchronized void grantForTest(String packId) {
        owned.add(packId);
    }

    public static synchronized void revokeForTest(String packId) {
        owned.remove(packId);
    }
}
