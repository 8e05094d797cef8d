/* Stand-in for the Xiaomi game SDK's native library "connectionbase": an empty shared library, built
 * for this machine, so that ChannelSdk's System.loadLibrary finds it and the SDK init runs. */
