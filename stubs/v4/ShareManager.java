// Stand-in for another plug-in's class (the share plug-in's manager, v4.ShareManager), which no
// registry serves; only the two fields DeferredAction reads.
package v4;

import android.content.Context;

public class ShareManager {
    public Context preferredContext;
    public Context fallbackContext;
}
