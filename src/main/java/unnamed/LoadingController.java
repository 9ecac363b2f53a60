/*
 * Runs every request as a task posted to the main looper, so calls return at once and take effect
 * later. The Context and InitListener are looked up from the manager when each task runs, not when
 * it is posted. Only a single loading toast is ever tracked.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows loading on the manager's Context and reports states and stages to its InitListener. Both
 * run on the main thread, and are skipped when the Context or the listener is missing.
 */
public class LoadingController {

    /**
     * Touched only inside main-looper tasks, so it needs no locking.
     */
    private Toast loading;

    public static LoadingController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void post(Runnable runnable) {
        // Posted rather than run inline, even from the main thread. In tests the work happens only
        // when the main looper is idled.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void showLoading(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                Context context = MirrorCameraManager.getInstance().getContext();
                if (context != null) {
                    // Cancels the previous toast, so only the newest text is shown.
                    if (loading != null) {
                        loading.cancel();
                    }
                    loading = Toast.makeText(context, text, Toast.LENGTH_LONG);
                    loading.show();
                }
            }
        });
    }

    public void hideLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.cancel();
                    loading = null;
                }
            }
        });
    }

    public void showError(final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, so a listener set after the call but before the task
                // still gets the code.
                InitListener listener = MirrorCameraManager.getInstance().getInitListener();
                if (listener != null) {
                    listener.onStateChanged(code);
                }
            }
        });
    }

    public void notifyError(int code) {
        // Reports exactly as showError does.
        showError(code);
    }

    /**
     * Stage 3 when a file on disk needs an update, stage 2 for a first download.
     */
    public void onAlgorithmUpdate(final boolean isUpdate) {
        post(new Runnable() {
            @Override
            public void run() {
                InitListener listener = MirrorCameraManager.getInstance().getInitListener();
                if (listener != null) {
                    // For example, onAlgorithmUpdate(true) reports stage 3 and
                    // onAlgorithmUpdate(false) reports stage 2.
                    listener.onStageReached(isUpdate ? 3 : 2);
                }
            }
        });
    }

    /**
     * The JVM creates the single instance on the first getInstance, once and thread-safely.
     */
    static class InstanceHolder {
        public static final LoadingController INSTANCE = new LoadingController();

        private InstanceHolder() {

        }
    }
}
