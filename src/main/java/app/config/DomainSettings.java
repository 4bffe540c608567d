package app.config;

/**
 * Custom domains an app passes to {@code InitOptions.Builder.setSdkListener}: when enabled, the
 * SDK reaches these hosts instead of the built-in ones. Receiver and rule domains are base URLs
 * (e.g. {@code https://receiver.example.com}); TCP domains are host names (port 80).
 */
public class DomainSettings {
    /**
     * When false, the SDK uses its built-in hosts and the domains below are not used.
     */
    private final boolean enabled;
    private final String receiverDomain;
    private final String ruleDomain;
    private final String tcpReceiverDomain;
    private final String tcpRuleDomain;
    private final String tcpGatewayDomain;

    /**
     * Five positional strings in a fixed order: receiver, rule, then TCP receiver, TCP rule, TCP
     * gateway. They are stored unchecked, and null is accepted.
     */
    public DomainSettings(boolean enabled, String receiverDomain, String ruleDomain,
                          String tcpReceiverDomain, String tcpRuleDomain, String tcpGatewayDomain) {
        this.enabled = enabled;
        this.receiverDomain = receiverDomain;
        this.ruleDomain = ruleDomain;
        this.tcpReceiverDomain = tcpReceiverDomain;
        this.tcpRuleDomain = tcpRuleDomain;
        this.tcpGatewayDomain = tcpGatewayDomain;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getReceiverDomain() {
        return receiverDomain;
    }

    public String getRuleDomain() {
        return ruleDomain;
    }

    public String getTcpReceiverDomain() {
        return tcpReceiverDomain;
    }

    public String getTcpRuleDomain() {
        return tcpRuleDomain;
    }

    public String getTcpGatewayDomain() {
        return tcpGatewayDomain;
    }
}
