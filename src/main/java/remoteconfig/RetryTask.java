/*
 * Retry step for RemoteConfigCallback: bumps the service's shared retry count, then queues the
 * same keyed fetch again.
 */
package remoteconfig;

public class RetryTask implements Runnable {

    public final RemoteConfigCallback parent;

    public RetryTask(RemoteConfigCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        RemoteConfigService.incrementRetryCount(parent.service);
        parent.service.fetchRemoteConfigAsync(parent.key, parent.callback);
    }
}
