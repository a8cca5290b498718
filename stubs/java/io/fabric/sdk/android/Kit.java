// Stand-in for Fabric (Kit): the base type of the SDK kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
