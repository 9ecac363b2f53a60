/*
 * Callback interface with one start hook and one finish hook.
 */
package unnamed;

public interface LifecycleListener {

    void onStart();

    void onFinish();
}
