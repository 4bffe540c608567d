/*
 * Retry step for ExtendedRemoteConfigCallback: increments the service's shared retry count, then
 * queues the same keyed, defaulted fetch again.
 */
package remoteconfig;

public class ExtendedRetryTask implements Runnable {

    public final ExtendedRemoteConfigCallback parent;

    public ExtendedRetryTask(ExtendedRemoteConfigCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        RemoteConfigService.incrementRetryCount(parent.service);
        parent.service.fetchRemoteConfigWithValueAsync(parent.key, parent.defaultValue, parent.callback);
    }
}
