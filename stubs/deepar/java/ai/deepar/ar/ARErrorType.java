// Stand-in for DeepAR's ARErrorType (ai.deepar.ar): the kind of an error reported through
// AREventListener.error. The stand-in engine reports only plain errors.
package ai.deepar.ar;

public enum ARErrorType {
    ERROR
}
