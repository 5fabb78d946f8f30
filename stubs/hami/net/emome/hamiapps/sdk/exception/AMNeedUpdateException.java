// Stand-in for the app store SDK's exception for a store app that needs an update.
package net.emome.hamiapps.sdk.exception;

public class AMNeedUpdateException extends Exception {
}
