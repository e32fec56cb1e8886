/*
 * Stand-in for the premium account status provider (outside code, not served): just the members
 * the app calls. There is no premium account on this machine: status is 0 (2 means premium), and
 * only a test's own assignment changes it. One provider per application.
 */
package premium.account.status.provider;

import android.content.Context;

public class PremiumStatusProvider {
    private static PremiumStatusProvider instance;

    private final Context context;
    public int status = 0;

    private PremiumStatusProvider(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new PremiumStatusProvider(context.getApplicationContext());
    }

    public static synchronized PremiumStatusProvider getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            init(context);
        return instance;
    }
}
