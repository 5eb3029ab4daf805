// Stand-in for Amplify's Cognito sign-in plugin (an outside sign-in service, not rebuilt).
package com.amplifyframework.auth.cognito;

public class AWSCognitoAuthPlugin {
}
