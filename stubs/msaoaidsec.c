/* Stand-in for the native library (libmsaoaidsec) of the MSA OAID SDK: the project only loads it
 * with System.loadLibrary("msaoaidsec"); the SDK's work is done by the Java stand-in beside it. */
int msaoaidsec_loaded(void) { return 1; }
