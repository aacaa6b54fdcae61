package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric service kit (a crash-reporting service that no registry serves).
 */
public abstract class Kit {
}
