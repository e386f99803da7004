/*
 * Declares a start and stop pair for a component's lifecycle.
 */
package cn.sy233;

public interface Lifecycle {
    void start();

    void stop();
}
