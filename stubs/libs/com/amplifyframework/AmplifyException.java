// Stand-in for Amplify's exception type (Amplify core is not servable here; AWS is an outside service).
package com.amplifyframework;

public class AmplifyException extends Exception {
}
