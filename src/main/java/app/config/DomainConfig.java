package app.config;

/**
 * The custom URL an app may hand to {@code InitOptions.Builder.setEventListener}; SdkGlobal keeps
 * it as its custom domain config.
 */
public interface DomainConfig {
}
