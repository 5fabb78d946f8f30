// Stand-in for the app store SDK's exception for a missing store app.
package net.emome.hamiapps.sdk.exception;

public class AMNotFoundException extends Exception {
}
