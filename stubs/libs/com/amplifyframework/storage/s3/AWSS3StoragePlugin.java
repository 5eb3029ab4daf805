// Stand-in for Amplify's S3 storage plugin (an outside storage service, not rebuilt).
package com.amplifyframework.storage.s3;

public class AWSS3StoragePlugin {
}
