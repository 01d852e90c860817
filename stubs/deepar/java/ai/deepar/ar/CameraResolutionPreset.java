// Stand-in for DeepAR's CameraResolutionPreset (ai.deepar.ar): camera frame sizes for the AR
// screen. CameraGrabber reads the size from the name.
package ai.deepar.ar;

public enum CameraResolutionPreset {
    P640x480
}
