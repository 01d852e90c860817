// Stand-in for DeepAR's ARErrorType (ai.deepar.ar): the kind of an error reported through
// AREventListener.error. The stand-in engine has no error to report.
package ai.deepar.ar;

public enum ARErrorType {
}
