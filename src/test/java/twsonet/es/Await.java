/*
 * Test helpers shared by the plugin tests. until runs the main looper over and over until a
 * condition holds, and find walks a view tree. message waits for a line in UnityPlayer.messages
 * and removes it, so each message is read only once.
 */
package twsonet.es;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

/** Polls as Unity does: runs the main thread's queued work until a condition holds. */
public final class Await {
    private Await() {
    }

    /**
     * Idles the main looper, checks the condition, and repeats every 10 ms; after 10 s it fails
     * and lists the messages Unity received. A condition that is already true costs a single
     * looper drain.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("timed out; Unity got " + UnityPlayer.messages);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the given type in the tree under root, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the root checked first, so a nested match under an earlier child wins
        // over a later sibling.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the Unity message "gameObject method message" and returns its message part. */
    public static String message(String gameObject, String method) {
        // The trailing space keeps "receiver" from matching a longer method name such as
        // "receiverX".
        String prefix = gameObject + " " + method + " ";
        // A one-slot array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        until(() -> {
            synchronized (UnityPlayer.messages) {
                for (String line : UnityPlayer.messages) {
                    if (line.startsWith(prefix)) {
                        found[0] = line.substring(prefix.length());
                        // The loop returns right after the removal, so iteration never goes on
                        // over the changed list; the lock covers both the scan and the removal.
                        UnityPlayer.messages.remove(line);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
