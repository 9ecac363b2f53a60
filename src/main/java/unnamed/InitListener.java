package unnamed;

/**
 * 初始化相关监听器
 */
public interface InitListener {

    /**
     * 状态变化通知
     *
     * @param state 状态
     */
    void onStateChanged(int state);

    /**
     * 状态到达通知
     *
     * @param stage 阶段
     */
    boolean onStageReached(int stage);

}
